// Stand-in for the host platform: receives scheduler messages of the type it is registered for.
package kd.bos.schedule.api;

import kd.bos.context.RequestContext;

public interface JobHandler {
    void execute(RequestContext rc, MessageInfo messageInfo, JobInfo jobInfo);
}
