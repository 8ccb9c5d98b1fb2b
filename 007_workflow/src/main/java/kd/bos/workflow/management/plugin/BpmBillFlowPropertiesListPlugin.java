/*
 * Variant of the bill subject model list that opens a different edit form and adds business trace
 * number and description columns after the inherited ones.
 */
package kd.bos.workflow.management.plugin;

import kd.bos.dataentity.resource.ResManager;

public class BpmBillFlowPropertiesListPlugin extends BillSubjectModelPlugin {
	
	@Override
	protected String getEditPageFormId() {
		return "bpm_billflowattrsettings";
	}

	@Override
	protected String[][] getColumns(){
		// Copies the inherited rows into an array two longer; with the seven base columns the new
		// ones land at indexes 7 and 8, and they get no width entry.
		String columns[][] = super.getColumns();
		int length = columns.length ;
		String cols[][] = new String[length+2][2];
		System.arraycopy(columns, 0, cols, 0	, length); 
		cols[length]= new String[]{ResManager.loadKDString("业务跟踪号", "BpmBillFlowPropertiesListPlugin_1", "bos-wf-formplugin", new Object[0]),"biztraceno"};
		cols[length+1]= new String[]{ResManager.loadKDString("业务跟踪号描述", "BpmBillFlowPropertiesListPlugin_2", "bos-wf-formplugin", new Object[0]),"biztracenodesc"};
		return cols;
	}
	
}
