/*
 * Transfers a timed-out task to other users. execute builds one participant model from string
 * entries in params and resolves it to user ids using the task's execution and the context's
 * business key. It then passes the comma-joined task id and user ids, with the optional opinion,
 * to AdminTransferTaskCmd. An empty resolution raises a KDException. getOperationMeta takes its
 * display name from the workflow configuration.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cmd.task.AdminTransferTaskCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 
 * 超时转办<br>
 * 
 */

public class ExpireTransferOperation implements IExpireOperation {

    private static final String VALUE = "value";
    public static final String OPINION = "opinion";
    public static final String TRANSFER_PERSION = "transferpersion";
    public static final Long EXPIRE_TRANSFERERID = -1L;

    @Override
    public void execute(OperationContext context, Map<String, Object> params) {
        // With null params no transfer happens.
        if (params != null) {
            List<ParticipantModelEntityImpl> pmes = new ArrayList<>();

            ParticipantModelEntityImpl p = new ParticipantModelEntityImpl();
            // Each participant field is set only when its parameter is a non-empty string; other
            // fields keep their defaults.
            if (WfUtils.isNotEmptyString(params.get("reportType"))) {
                p.setReportType((String)params.get("reportType"));
            }
            if (WfUtils.isNotEmptyString(params.get("valueshowtext"))) {
                p.setShowValue((String)params.get("valueshowtext"));
            }
            if (WfUtils.isNotEmptyString(params.get("referencePerson"))) {
                p.setReferencePerson((String)params.get("referencePerson"));
            }
            if (WfUtils.isNotEmptyString(params.get("type"))) {
                p.setType((String)params.get("type"));
            }
            if (WfUtils.isNotEmptyString(params.get(VALUE))) {
                p.setValue((String)params.get(VALUE));
            }
            if (WfUtils.isNotEmptyString(params.get("personRelation"))) {
                p.setPersonRelation((String)params.get("personRelation"));
            }
            if (WfUtils.isNotEmptyString(params.get("businessOrgField"))) {
                p.setBusinessOrgField((String)params.get("businessOrgField"));
            }
            //角色
            if (WfUtils.isNotEmptyString(params.get("roleId"))) {
                // Converting through a string lets roleId arrive as a number or as text: 12L and
                // "12" both give 12.
                p.setRoleId(Long.valueOf(params.get("roleId") + ""));
            }
            // 组织
            if (!WfUtils.isNullObject(params.get("orgUnitId"))) {
                p.setOrgUnitId(Long.valueOf(params.get("orgUnitId") + ""));
            }

            // The list always holds exactly this one model.
            pmes.add(p);

            ParticipantCalculator participantCalculator = Context.getProcessEngineConfiguration().getParticipantCalculator();
            // A task that was already handled or removed is skipped, as in the other operations.
            TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(context.getTaskId());
            if (task == null) {
                return;
            }
            // The business key comes from the context, while the execution comes from the reloaded
            // task.
            List<Long> userIds = participantCalculator.getUserIds(context.getBusinessKey(),task.getExecution(), pmes);
            if(userIds.isEmpty()){
                throw new KDException(WFErrorCode.participantParseError(),ResManager.loadKDString("参与人解析结果为空","ExpireTransferOperation_1","bos-wf-engine"));
            }
            
            // Each id gets a trailing comma, so users 101 and 102 give "101,102,"; the task id
            // below uses the same format, e.g. "5001,".
            StringBuilder transferIds = new StringBuilder();
            for (Long userId : userIds) {
                transferIds.append(String.valueOf(userId)).append(',');
            }

            // A missing or empty opinion becomes "", which is wrapped in a LocaleString for the
            // command.
            String suggestion =
                WfUtils.isEmptyString(params.get(OPINION)) ? "" : params.get(OPINION).toString();

            Long taskId = context.getTaskId();
            String taskIds = String.format("%s,", String.valueOf(taskId));
            new AdminTransferTaskCmd(taskIds, transferIds.toString(), new LocaleString(suggestion), Boolean.FALSE, Boolean.TRUE)
                    .execute(Context.getCommandContext());
        }
    }

    @Override
    public Map<String, Object> getOperationMeta() {

        Map<String, Object> meta = new HashMap<>();
        meta.put("value", "transferExpire");
        // Unlike the other operations, the display name comes from WfConfigurationUtil rather than
        // a fixed resource string.
        meta.put("name", WfConfigurationUtil.getTransferName());
        meta.put("formId", "wf_transferoperation");

        return meta;
    }

}
