/*
 * Models a user task bound to a bill, adding a source bill, a source entity number and an optional
 * BillTaskCallActivity child. setValues copies UserTask state through super, then clones the
 * child. getCallActivity hands out that child only when it is enabled, after first loading this
 * task's entity, message and id data into it.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 单据任务节点
 */
public class BillTask extends UserTask {

    protected BillTaskCallActivity billTaskCallActivity;

    private static final long serialVersionUID = 1L;



    private String sourceBill;

    private String sourceEntityNumber;



    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    @Override
    public BillTask clone() {
        BillTask clone = new BillTask();
        clone.setValues(this);
        return clone;
    }

    public void setValues(BillTask otherElement) {
        super.setValues(otherElement);
        // When the source has no child, the copy's field keeps its default of null.
        if (otherElement.getBillTaskCallActivity() != null) {
            this.setBillTaskCallActivity(otherElement.getBillTaskCallActivity().clone());
        }
        setSourceBill(otherElement.getSourceBill());
        setSourceEntityNumber(otherElement.getSourceEntityNumber());
    }

    public BillTaskCallActivity getBillTaskCallActivity() {
        return billTaskCallActivity;
    }

    public void setBillTaskCallActivity(BillTaskCallActivity billTaskCallActivity) {
        this.billTaskCallActivity = billTaskCallActivity;
    }

    /**
     * 初始化billTaskCallActiviti元素
     */
    private void initCallActivity() {
        // 初始化子流程元素
        billTaskCallActivity.setEntityId(this.getEntityId());
        billTaskCallActivity.setEntityName(this.getEntityName());
        billTaskCallActivity.setEntityNumber(this.getEntityNumber());
        billTaskCallActivity.setInMsg(this.getInMsg());
        billTaskCallActivity.setOutMsg(this.getOutMsg());
        // Links the child to this task through the task's id.
        billTaskCallActivity.setBillTaskId(this.getId());
    }

    /**
     * 获取billTaskCallActiviti元素，不存在元素子流程结点时返回null
     */
    public CallActivity getCallActivity() {
        // The returned object is the held child itself, not a copy. Each call rewrites its entity,
        // message and bill task id fields from this task, so any values set on it directly are
        // overwritten.
        CallActivity callActivity = null;
        // 存在子流程定义并且应用的情况下执行
        if (billTaskCallActivity != null && billTaskCallActivity.isEnableCallActivity()) {
            initCallActivity();
            callActivity = billTaskCallActivity;
        }
        return callActivity;
    }

}
