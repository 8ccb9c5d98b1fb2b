/*
 * Holds the locking settings of a repeated job: a lock key, a JobLockedStrategy of DISCARD or
 * NOTHING, and a type string, all replaceable through setters after construction.
 */
package kd.bos.workflow.engine.impl.asyncexecutor;

public class RepeatJobModel {

    /**
     * These constants hold the field names as strings but are typed Object, so a caller needing a
     * String must cast or call toString.
     */
    public static final Object REPEATJOBSTRATEGYKEY = "repeatJobStrategy";
    public static final Object LOCKKEY = "lockKey";
    public static final Object TYPE = "type";

    private String lockKey = null;
    private JobLockedStrategy repeatJobStrategy;
    private String type;

    public RepeatJobModel(String lockKey, JobLockedStrategy repeatJobStrategy, String type) {
        this.lockKey = lockKey;
        this.repeatJobStrategy = repeatJobStrategy;
        this.type = type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getLockKey() {
        return lockKey;
    }

    public JobLockedStrategy getRepeatJobStrategy() {
        return repeatJobStrategy;
    }

    public void setLockKey(String lockKey) {
        this.lockKey = lockKey;
    }

    public void setRepeatJobStrategy(JobLockedStrategy repeatJobStrategy) {
        this.repeatJobStrategy = repeatJobStrategy;
    }

    public enum JobLockedStrategy {
        DISCARD, NOTHING
    }
}
