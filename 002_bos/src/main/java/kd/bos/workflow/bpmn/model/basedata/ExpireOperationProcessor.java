/*
 * Records the role referenced by a task's expire-operation setting. It reads the "roleId" field
 * from the operation's JSON config and records it through the management service as
 * "workflowRole", along with the element's id and the record's key. It records nothing when the
 * config yields no node, when roleId is absent, or when roleId is 0. Base data of any type other
 * than ExpireOperation is ignored.
 */
package kd.bos.workflow.bpmn.model.basedata;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 任务到期动作设置，角色字段的基础资料引用
 */
public class ExpireOperationProcessor implements IBaseDataProcessor {

    private final static String ROLE_ID = "roleId";

    @Override
    public void process(BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
        IBaseData iBaseData = baseDataRecord.getBaseData();
        if (iBaseData instanceof ExpireOperation) {
            String config = ((ExpireOperation)iBaseData).getConfig();
            JsonNode configNode = BpmnDiffUtil.getNode(config);
            if (configNode == null) {
                return;
            }
            JsonNode roleIdNode = configNode.get(ROLE_ID);
            if (roleIdNode == null) {
                return;
            }
            // The node's text must be a decimal number. Other text throws NumberFormatException,
            // which is not caught here.
            long roleId = Long.parseLong(roleIdNode.asText());
            if (roleId == 0) {
                return;
            }
            String acticityId = baseDataRecord.getFlowElement().getId();
            String property = baseDataRecord.getKey();
            WorkflowService service = ServiceFactory.getService(WorkflowService.class);
            // Writes directly through the management service instead of queuing a batch like
            // BaseDataHelper.
            service.getManagementService().recordBaseDataRef(procDefId, schemeId, "workflowRole",
                roleId, acticityId, property);
        }
    }
}
