// Stand-in for the host platform: who gets the answer of a confirmation.
package kd.bos.form;

import java.io.Serializable;

public class ConfirmCallBackListener implements Serializable {
    private static final long serialVersionUID = 1L;
    private String callBackId;
    private transient Object plugin;
    private String className;

    public ConfirmCallBackListener() {
    }

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
    }

    public String getCallBackId() { return callBackId; }
    public void setCallBackId(String callBackId) { this.callBackId = callBackId; }
    public Object getPlugin() { return plugin; }
    public String getClassName() { return className; }
}
