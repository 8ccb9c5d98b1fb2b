// Stand-in for the host platform: the operation log; entries go to the host's log.
package kd.bos.servicehelper.log;

import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LogServiceHelper {
    private static final Log log = LogFactory.getLog(LogServiceHelper.class);

    public static void addLog(AppLogInfo info) {
        log.info("operation log " + info);
    }
}
