// Stand-in for the host platform: base of a scheduler message handler.
package kd.bos.schedule.api;

public abstract class AbstractJobHandler implements JobHandler {
}
