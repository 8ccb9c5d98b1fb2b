/*
 * Plain serializable value object. Unlike the entities around it, it holds its three values in
 * ordinary fields rather than in a dynamic object. The two-argument constructor sets only the flag
 * and the message, leaving auditNumber null until setAuditNumber is called; the no-argument
 * constructor leaves autoAudit false.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.io.Serializable;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * 自动审批信息：是否自动审批、审批意见与审批编码。
 */
public class AuditInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean autoAudit;
    private ILocaleString auditMsg;
    private String auditNumber;

    public AuditInfo() {
    }

    public AuditInfo(boolean autoAudit, ILocaleString auditMsg) {
        this.autoAudit = autoAudit;
        this.auditMsg = auditMsg;
    }

    public boolean isAutoAudit() {
        return autoAudit;
    }

    public void setAutoAudit(boolean autoAudit) {
        this.autoAudit = autoAudit;
    }

    public ILocaleString getAuditMsg() {
        return auditMsg;
    }

    public void setAuditMsg(ILocaleString auditMsg) {
        this.auditMsg = auditMsg;
    }

    public String getAuditNumber() {
        return auditNumber;
    }

    public void setAuditNumber(String auditNumber) {
        this.auditNumber = auditNumber;
    }
}
