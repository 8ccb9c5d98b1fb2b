/*
 * Two outcomes, each carrying the lowercase string returned by getNumber: "success" or "fail".
 */
package kd.bos.workflow.engine.msg.model.yzj;

/**
 * 云之家待办推送的结果
 */
public enum YzjToDoResult {
    SUCCESS("success"), FAIL("fail");

    private final String number;

    YzjToDoResult(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
