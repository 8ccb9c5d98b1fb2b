package kd.bos.workflow.engine.msg.util.welink;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * WeLink 待办的公共方法
 */
public class WeLinkCommonUtil {

    /** 删除流程实例在 WeLink 上的待办状态记录（msg_welinktodo） */
    public static void deleteWeLinkTodoStateByProcessInstanceId(Long processInstanceId) {
        // Deletes every row whose procinstid equals the given id.
        DeleteServiceHelper.delete("msg_welinktodo", new QFilter[]{new QFilter("procinstid", "=", processInstanceId)});
    }
}
