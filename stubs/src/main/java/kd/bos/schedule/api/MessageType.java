// Stand-in for the host platform: kind of a scheduler message, the key handlers register under.
package kd.bos.schedule.api;

public enum MessageType {
    JOB, WorkFlowJOB
}
