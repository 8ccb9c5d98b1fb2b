/*
 * Carries one row of the idempotent call log as a serializable bean: the xid that identifies the
 * call, what was called, its type, state, result and log, the process instance and business key it
 * belongs to, and when it was created and last changed.
 */
package kd.bos.workflow.engine.idempotent;

import java.io.Serializable;
import java.util.Date;

/**
 * A record of one idempotent external call: its xid, the call, its state and result.
 */
public class IdempotentInfo implements Serializable {

    /**
     * Kept fixed so serialized copies stay readable as long as the fields stay the same.
     */
    private static final long serialVersionUID = 1L;
    private Long id;
    private String xid;
    private String value;
    /**
     * State, type and result are free strings; nothing here limits them to a set of values.
     */
    private String state;
    private String result;
    /**
     * The getters and setters hand over the Date objects themselves, so changing a returned date
     * changes the stored one.
     */
    private Date createdate;
    private Date modifydate;
    private String type;
    private String log;
    private Long instanceid;
    private String businesskey;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }

    public Date getModifydate() {
        return modifydate;
    }

    public void setModifydate(Date modifydate) {
        this.modifydate = modifydate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public Long getInstanceid() {
        return instanceid;
    }

    public void setInstanceid(Long instanceid) {
        this.instanceid = instanceid;
    }

    public String getBusinesskey() {
        return businesskey;
    }

    public void setBusinesskey(String businesskey) {
        this.businesskey = businesskey;
    }
}
