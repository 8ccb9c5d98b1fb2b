/*
 * Immutable outcome of triggering an event, with SUCCESS and FAIL as the intended type values. The
 * throwable is transient, so a copy that went through Java serialization carries only type and
 * desc, and getThrowable returns null on it.
 */
package kd.bos.bec.engine.pojo;

import java.io.Serializable;

/**
 * 触发事件的结果：type 为 success 或 fail，desc 为说明，失败时 throwable 为原因
 */
public class TriggerEventResult implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String SUCCESS = "success";
    public static final String FAIL = "fail";
    private final String type;
    private final String desc;
    private final transient Throwable throwable;

    public TriggerEventResult(String type, String desc, Throwable throwable) {
        this.type = type;
        this.desc = desc;
        this.throwable = throwable;
    }

    public String getType() { return type; }
    public String getDesc() { return desc; }
    public Throwable getThrowable() { return throwable; }
}
