package kd.bos.workflow.taskcenter.plugin.udlayout;

/**
 * The approval page's task handling plug-in: the node's decisions become the approval toolbar's
 * decision button and its drop-down; onGetControl and the click handling find them by the keys
 * kept in the page cache.
 */
public class ApprovalPageUDPlugin extends AbstractApprovalPageUDPlugin {

    @Override
    protected void initApprovalDecision() {
        // The keys of the decision buttons created here are collected into btnKeys.
        StringBuilder btnKeys = new StringBuilder();
        this.creatDecisionToolbar(this.getDecisionOptionList(), btnKeys, TOOLBARAP);
        // The buttons are made at runtime, so later requests find them through this cached key
        // list.
        this.getPageCache().put("btnKeys", btnKeys.toString());
    }
}
