/*
 * Runs an attachment dialog. When the form opens, it loads the attachment ids passed in as a JSON
 * array into the attachment panel. On "confirm" it saves the page's temporary attachments, hands
 * the panel's contents back to the parent view and closes itself.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;

public class WorkflowAttachmePlugin extends AbstractWorkflowPlugin {
    @Override
    public void initialize() {
        super.addClickListeners("confirm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The "attachmentIds" custom parameter is a JSON array string; when it is empty, the panel
        // starts with no attachments.
        String attachmentIdsStr = (String) this.getView().getFormShowParameter().getCustomParam("attachmentIds");
        if(WfUtils.isNotEmpty(attachmentIdsStr)) {
            Object[] attachmentIds = SerializationUtils.fromJsonString(attachmentIdsStr, Object[].class);
            this.getModel().setValue("attachmentpanelap", attachmentIds);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        if ("confirm".equals(key)) {
            DynamicObjectCollection attachmentData = (DynamicObjectCollection)this.getModel().getValue("attachmentpanelap");
            // Temporary attachments for this page id are saved first, then the data is returned to
            // the parent before the dialog closes.
            AttachmentFieldServiceHelper.saveTempAttachments(this.getView().getPageId());
            this.getView().returnDataToParent(attachmentData);
            this.getView().close();
        }
    }

}
