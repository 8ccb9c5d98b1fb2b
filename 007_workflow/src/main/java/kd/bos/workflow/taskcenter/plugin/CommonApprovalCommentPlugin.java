/*
 * Shows the common audit comments that apply to one decision number, and returns the clicked
 * comment to the parent form. afterCreateNewData reads auditComments, auditNumber and content, a
 * JSON list of decision options, from the show parameters. It keeps each comment whose
 * comma-separated decision list contains auditNumber and writes content and id into one
 * entryentity row per kept comment. afterBindData focuses the first row, and entryRowClick returns
 * a map from that row's id to its text, then closes the view.
 */
package kd.bos.workflow.taskcenter.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.workflow.engine.WfUtils;

public class CommonApprovalCommentPlugin extends AbstractFormPlugin implements RowClickEventListener {

	private static final String ENTRYENTITY = "entryentity";

	@Override
	public void registerListener(EventObject e) {
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRYENTITY);
		entryGrid.addRowClickListener(this);
	}

	@Override
    public void afterCreateNewData(EventObject e) {
        @SuppressWarnings("unchecked")
		List<JSONObject> auditComments = (List<JSONObject>) this.getView().getFormShowParameter().getCustomParam("auditComments");
        IDataModel model = this.getModel();
        
        if (null == auditComments || auditComments.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("没有相应的列表数据", "CommonApprovalCommentPlugin_1", "bos-wf-formplugin", new Object[0]));
            return;
        }

        String auditNumber = (String) this.getView().getFormShowParameter().getCustomParam("auditNumber");
        List<JSONObject> realAuditComments = new ArrayList<JSONObject>(auditComments.size());
        
        String content = (String) this.getView().getFormShowParameter().getCustomParam("content");
        List<JSONObject> decisionOptions = SerializationUtils.fromJsonStringToList(content, JSONObject.class);

        for (int i = 0; i < auditComments.size(); ++i) {
            JSONObject comment = auditComments.get(i);
            String decisionStr = (String) comment.get("decision");
			// A comment with no decision applies to every option whose auditType is approve.
			// Options A1 (approve), R1 (reject) and A2 (approve) give "A1,A2,", and the split
			// below drops the trailing empty part, leaving A1 and A2.
			if (WfUtils.isEmpty(decisionStr)) {
				StringBuilder decisionsSB = new StringBuilder();
				for (JSONObject decisionOption : decisionOptions) {
					if ("approve".equals(decisionOption.get("auditType"))) {
						decisionsSB.append(decisionOption.get("number")).append(',');
					}
				}
				decisionStr = decisionsSB.toString();
			}

            String[] decisions = decisionStr.split(",");
            for (int j = 0; j < decisions.length; ++j) {
                // An empty auditNumber matches nothing, so every comment is dropped and the tip
                // below is shown.
                if (WfUtils.isNotEmpty(auditNumber) && auditNumber.equals(decisions[j])) {
                    realAuditComments.add(comment);
                }
            }
        }
        
        if (realAuditComments == null || realAuditComments.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("没有相应的列表数据", "CommonApprovalCommentPlugin_1", "bos-wf-formplugin", new Object[0]));
            return;
        }

        // Rows are created in one batch, and index i lines up with realAuditComments.get(i).
        model.batchCreateNewEntryRow(ENTRYENTITY, realAuditComments.size());
        for (int i = 0; i < realAuditComments.size(); ++i) {
            JSONObject realAuditComment = realAuditComments.get(i);

            model.setValue("auditcomments_content", realAuditComment.getString("content"), i);
            String id = realAuditComment.getString("id");
            // A comment without an id gets a new global long id, so each row has a key for the map
            // returned in entryRowClick.
            if (WfUtils.isEmpty(id)) {
                id = String.valueOf(DBServiceHelper.genGlobalLongId());
            }
            model.setValue("id", id, i);
        }
    }

	@Override
    public void afterBindData(EventObject e) {
        int index = 0;
        AbstractGrid grid = (AbstractGrid)this.getControl(ENTRYENTITY);
        // Focusing row 0 matters because entryRowClick reads the focused row, not the row from the
        // click event.
        grid.getEntryState().setFocusRow(index);
    }

	@Override
	public void entryRowClick(RowClickEvent evt) {
        AbstractGrid grid = (AbstractGrid)evt.getSource();
        IDataModel model = grid.getModel();
        int row = grid.getEntryState().getFocusRow();
        Map<String, String> returnData = new HashMap<String, String>();
        // With no focused row (negative index), an empty map is returned to the parent and the
        // view still closes.
        if (row >= 0) {
            // The id was written as a String; its text form is the key of the returned map.
            String rowId = String.valueOf(model.getValue("id", row));
            String rtData = (String) model.getValue("auditcomments_content", row);
            returnData.put(rowId, rtData);
        }
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
