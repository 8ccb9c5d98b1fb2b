/*
 * Handles an approval page shown as a floating full-screen page. After base initialization it
 * registers click listeners and item clicks on the "toolbarap1" toolbar; the other constants name
 * its workflow toolbar buttons.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

/**
 * 基于浮动全屏页面的处理业务
 */
public class WorkflowFloatFullPageUDPlugin
        extends AbstractFullApprovalPageUDPlugin {
    // hint ---工具栏工作流荐
    protected static final String TOOLBARAP = "toolbarap1";
    protected static final String BTNWORKFLOW = "btnworkflow";
    protected static final String BTNCIRCULATION = "btncirculation";
    protected static final String TASKTRANSFER = "tasktransfer";
    protected static final String BTNCO_TRANSFER = "btnco_transfer";
    protected static final String BTNADDSIGN = "btnaddsign";

    @Override
    public void initialize() {
        super.initialize();

        addClickListeners();
        addItemClickListeners(TOOLBARAP);
    }

}
