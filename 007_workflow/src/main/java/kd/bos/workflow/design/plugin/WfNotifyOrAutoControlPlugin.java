/*
 * Sets the visibility of the outgoing, incoming and pass-type panels of a node configuration form
 * from its fork, join and outset properties. It does this once from the cell's stored properties
 * after creation, and again when those properties change. The pass-type panel is shown when outset
 * is leavewhenallmeet and the inherited model type is WorkflowModel; at creation and on fork
 * changes this test runs only while fork is on. Other changes go straight to the parent handler.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.workflow.design.util.DesignerModelUtil;

/**
 * 通知 - 自动控制设置Plugin
 */
public class WfNotifyOrAutoControlPlugin extends AbstractWorkflowConfigurePlugin {

	private static final String FORK = "fork";
	private static final String JOIN = "join";
	private static final String PASSTYPEAFTERINNERREJECT = "passtypeafterinnerreject";
	private static final String OUTSET_PANEL = "outset_panel";
	private static final String INSET_PANEL = "inset_panel";
	private static final String PASSTYPEPANEL = "passtypepanel";
	private static final String OUTSET = "outset";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		JSONObject properties = getCellProperties();
		
		initOutSetPanel(properties);
	}
	
	private void initOutSetPanel(JSONObject properties) {

		Object enableOutSet = DesignerModelUtil.getProperty(properties, FORK);

		Object enableInSet = DesignerModelUtil.getProperty(properties, JOIN);

		// A missing fork property counts as off; a present value must be a Boolean, or the cast
		// fails.
		if (enableOutSet != null && (Boolean) enableOutSet) {

			getView().setVisible(Boolean.TRUE, new String[] { OUTSET_PANEL });

			// Here outset is read from the stored cell properties; in propertyChanged it is read
			// from the form model.
			Object out = DesignerModelUtil.getProperty(properties, OUTSET);
			
			//所有后继处理完毕才进入合并分支时，如果内部拒绝，要控制合并分支的审批方式
			if("leavewhenallmeet".equals(out) && "WorkflowModel".equals(modelType)) {
				
				getView().setVisible(Boolean.TRUE, new String[] { PASSTYPEPANEL });
			}else {
				
				getView().setVisible(Boolean.FALSE, new String[] { PASSTYPEPANEL });
			}
		} else {

			getView().setVisible(Boolean.FALSE, new String[] { OUTSET_PANEL });
		}
		
		//进入合并分支
		if(enableInSet != null && (Boolean) enableInSet) {
			
			getView().setVisible(Boolean.TRUE, new String[] { INSET_PANEL });
		}else {
			
			getView().setVisible(Boolean.FALSE, new String[] { INSET_PANEL });
		}
	}
	
	
	
	@Override
	protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
		// Each branch adjusts visibility first and then still calls the parent handler.
		switch (propName) {
			case FORK:
				// newValue must be a non-null Boolean here. Turning fork off hides the outgoing
				// panel but leaves the pass-type panel's own visibility unchanged.
				this.getView().setVisible((Boolean)newValue , new String[] { OUTSET_PANEL });
				
				if ((Boolean)newValue) {
					String value = (String)getModel().getValue(OUTSET);
					if("leavewhenallmeet".equals(value) && "WorkflowModel".equals(modelType)) {
						
						getView().setVisible(Boolean.TRUE, new String[] { PASSTYPEPANEL });
					}else {
						
						getView().setVisible(Boolean.FALSE, new String[] { PASSTYPEPANEL });
					}
				}
				super.propertyChanged(propName, newValue, oldValue, rowIndex);
				
				break;
				
			case JOIN:
					
					getView().setVisible((Boolean)newValue , new String[] { INSET_PANEL });
					
					super.propertyChanged(propName, newValue, oldValue, rowIndex);
					
					break;
					
			case OUTSET:
				
				// The outset value is read back from the model rather than from newValue, and the
				// pass-type panel is toggled here whatever the fork setting.
				String value = (String)getModel().getValue(OUTSET);
				if("leavewhenallmeet".equals(value) && "WorkflowModel".equals(modelType)) {
					
					getView().setVisible(Boolean.TRUE, new String[] { PASSTYPEPANEL });
				}else {
					
					getView().setVisible(Boolean.FALSE, new String[] { PASSTYPEPANEL });
				}
				super.propertyChanged(propName, newValue, oldValue, rowIndex);
				
				break;
				
			default:
				super.propertyChanged(propName, newValue, oldValue, rowIndex);
				break;
		}
	}

}
