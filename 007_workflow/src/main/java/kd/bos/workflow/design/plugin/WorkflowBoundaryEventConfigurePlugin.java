/*
 * Handles boundary-event property pages. After the normal initialization it shows the compensate
 * savepoint field for compensation boundaries and the error reference for all others. Changing the
 * boundary type converts the node through changeNodeType.
 */
package kd.bos.workflow.design.plugin;

import java.util.EventObject;

public class WorkflowBoundaryEventConfigurePlugin extends AbstractWorkflowConfigurePlugin {


	private final String BOUNDARYTYPE = "boundarytype";
	@Override
	public void afterCreateNewData(EventObject e) {
		// Nothing is set up without a stencil type, since the visibility choice below depends on
		// it.
		if (stencilType == null) {
			return;
		}
		try {
			beginInit();
			super.afterCreateNewData(e);
		} catch (Exception ex) {
			showInitErrorMessage(ex);
		} finally {
			initComplete(WorkflowBoundaryEventConfigurePlugin.class);
			// This sits in finally, so the matching field is shown even when initialization
			// failed.
			if(stencilType.equals("BoundaryCompensateEvent")){
				this.getView().setVisible(false,new String[]{"errorref"});
				this.getView().setVisible(true,new String[]{"compensatesavepoint"});
			}else{
				this.getView().setVisible(false,new String[]{"compensatesavepoint"});
				this.getView().setVisible(true,new String[]{"errorref"});
			}
		}
	}


	@Override
	protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
		if (BOUNDARYTYPE.equals(propName)) {
			changeNodeType(itemId, getView(), String.valueOf(newValue));
		} else {
			super.propertyChanged(propName, newValue, oldValue, rowIndex);
		}
	}

}
