/*
 * Carries out the task-center transfer operation and describes the form it needs. execute parses
 * the JSON in params["params"], takes the first user in the "Transfer" list as the transferee and
 * the message under "transferMsg". It stops if that user is not enabled or already takes part in
 * the task. Otherwise it runs TaskTransferCmd directly in the current command context, then has
 * the task helper handle repeated approval for the transferee. getOperationMeta returns the
 * matching form: a user picker keyed "Transfer" and a text box keyed "transferMsg".
 */
package kd.bos.workflow.engine.task.center.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskTransferCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

public class TransferOperation implements ITaskCenterOperation {

	private static Log logger = LogFactory.getLog(TransferOperation.class);

	@Override
	public void execute(OperationContext context, Map<String, Object> params) {
		Object param = params.get("params");
		Long taskId = (Long) params.get("taskId");
		// Passed to the transfer command as the rule owner.
		Long ruleOwnerId = (Long)params.get("userId");
		if (WfUtils.isNotEmptyString(param)) {
			Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(param.toString(),
					Map.class);
			// An empty JSON object, or a missing or empty "params" entry, ends the call without
			// transferring.
			if (paramMap == null || paramMap.size() < 1) {
				return;
			}
			Object msgObj = paramMap.get("transferMsg");
			String msg = msgObj == null ? "" : msgObj.toString();
			ILocaleString msgLocale = WfUtils.getMultiLangValue(msg);
			Object transferUsers = paramMap.get(OperationKeys.TRANSFER_PERATION);
			if (transferUsers instanceof List) {
				if (((List<?>) transferUsers).size() > 0) {
					// Only the first entry is used: [{"value":"200"},{"value":"300"}] transfers to
					// user 200 alone. The entry must be a map with a "value", or the cast or
					// toString throws.
					Map<String, Object> valMap = (Map<String, Object>) ((List<?>) transferUsers).get(0);
					String userId = valMap.get("value").toString();
					Long transfererId = Long.valueOf(userId);
                    // A user who is not enabled is logged and the task is left as it is.
                    if (!UserServiceHelper.isUserEnable(transfererId)) {
                        logger.info("user is not legal, userid is: " + transfererId);
                        return;
                    }
                    List<Long> ownerids = TaskUtils.getParticipantIdsByTaskId(taskId);
                    // When the transferee already takes part in the task, the transfer is skipped
                    // and only logged.
                    if (ownerids.contains(transfererId)) {
                        logger.info(String.format("任务[%s]的处理人包含被转交人", taskId));
                        return;
                    }
					CommandContext commandContext = Context.getCommandContext();
					// Unlike circulation, this runs in the caller's command context and
					// transaction, so it commits or fails together with the surrounding work.
					new TaskTransferCmd(taskId, transfererId, msgLocale, false,ruleOwnerId,true,true).execute(commandContext);
					// Runs after the transfer command, with the same context, task and transferee.
					Context.getProcessEngineConfiguration().getTaskHelper().autoTransferRepeaterApproval(commandContext,
							taskId, transfererId);
				}
			}
		}
	}

	@Override
	public Map<String,Object> getOperationMeta(){
		Map<String,Object> operation = new HashMap<String,Object>();
		operation.put("fieldCaption", 
                String.format(ResManager.loadKDString("将任务%s给", "TransferOperation_1", "bos-wf-engine", new Object[0]), WfConfigurationUtil.getTransferName()));
		// The field name and the user-picker number are both "Transfer", the key execute reads.
		operation.put("fieldName",OperationKeys.TRANSFER_PERATION);
		List<Map<String,Object>> values = new ArrayList<Map<String,Object>>();
		Map<String,Object> transferedUserMap = new HashMap<String,Object>();
		transferedUserMap.put("number", OperationKeys.TRANSFER_PERATION);
		transferedUserMap.put("type", "user");
		transferedUserMap.put("entityId", "bos_user");
		values.add(transferedUserMap);
		Map<String,Object> transferedMsgMap = new HashMap<String,Object>();
		transferedMsgMap.put("number", "transferMsg");
		// The placeholder also embeds the configured transfer name.
		transferedMsgMap.put("placeholder", String.format(ResManager.loadKDString("%s意见","TransferOperation_2","bos-wf-engine", new Object[0]), WfConfigurationUtil.getTransferName()));
		transferedMsgMap.put("type", "text");
		values.add(transferedMsgMap);
		operation.put("value",values);
		return operation;
	}

}
