/*
 * After a save on a form opened as add-new, reloads the new scene, copies its creation date into
 * its modify date and saves it again. It then writes an operation log entry, marked success or
 * failure, carrying the scene name. Forms opened in any other status do nothing here.
 */
package kd.bos.message.config.formplugin;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.utils.MessageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MessageTemplateScenePlugin extends AbstractFormPlugin {


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only the add-new status is handled, so saving from an edit form neither touches the
        // modify date nor logs.
        if (OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())) {
            if (args.getOperationResult().isSuccess()) {
                List<Object> ids = args.getOperationResult().getSuccessPkIds();
                // The first successful key is used, and the record is reloaded from storage so its
                // stored createdate can be read.
                DynamicObject tplScene = BusinessDataServiceHelper.loadSingle(ids.get(0), "msg_tplscene");
                tplScene.set("modifydate", tplScene.getDate("createdate"));
                // This second save persists the modifydate change made on the reloaded object.
                SaveServiceHelper.save(new DynamicObject[]{tplScene});
                MessageUtils.addOperateLog("tplScene"
                        , ResManager.loadKDString("保存", "MessageTemplateScenePlugin_1", "bos-message-formplugin")
                        , this.getModel().getValue("name") + ResManager.loadKDString("保存成功", "MessageTemplateScenePlugin_2", "bos-message-formplugin"));
            } else {
                MessageUtils.addOperateLog("tplScene"
                        , ResManager.loadKDString("保存", "MessageTemplateScenePlugin_1", "bos-message-formplugin")
                        , this.getModel().getValue("name") + ResManager.loadKDString("保存失败", "MessageTemplateScenePlugin_3", "bos-message-formplugin"));
            }
        }
    }

}
