// Stand-in for the host platform: an error or validation message of an operation.
package kd.bos.entity.operate.result;

import java.io.Serializable;

public class OperateInfo implements IOperateInfo, Serializable {
    private static final long serialVersionUID = 1L;
    private final String title;
    private final String message;
    private final Object pkValue;
    private final String level;

    public OperateInfo(String title, String message, Object pkValue, String level) {
        this.title = title;
        this.message = message;
        this.pkValue = pkValue;
        this.level = level;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return title + ": " + message;
    }
}
