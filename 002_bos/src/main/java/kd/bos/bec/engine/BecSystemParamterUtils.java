/*
 * Reads the event center's limits from JVM system properties, falling back to fixed defaults.
 */
package kd.bos.bec.engine;

/**
 * 事件中心的系统参数（系统属性，未设时取缺省值）
 */
public class BecSystemParamterUtils {

    /** 每次取到期定时事件作业的最大条数：bec.timerjob.querycount，缺省 1000 */
    public static int getQuerytimerJobCount() {
        // Integer.getInteger also returns the default when the property is set but is not a
        // decodable integer.
        return Integer.getInteger("bec.timerjob.querycount", 1000);
    }

    /** 已结束事件作业的保留天数：bec.job.retentiontime，缺省 30 */
    public static Integer getRetentionTime() {
        return Integer.getInteger("bec.job.retentiontime", 30);
    }
}
