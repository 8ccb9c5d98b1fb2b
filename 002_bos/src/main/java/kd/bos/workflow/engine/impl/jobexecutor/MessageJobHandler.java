/*
 * Runs asynchronous notification jobs. It restores the job's configuration payload, reads the JSON
 * message model stored under the "model" key, converts it to a MessageInfo and sends it through
 * the message center. Failures are converted so that callers always receive a
 * WFMessageServiceException tied to the job.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

public class MessageJobHandler extends AbstractJobHandler {
	private static Log logger = LogFactory.getLog(MessageJobHandler.class);

	public static final String CONTEXT = "context";
	public static final String MODEL = "model";

	public static final String SERVICE_KEY = "service";

	public static final String TYPE = "async-msg";

	public String getType() {
		return TYPE;
	}

	public String getName() {
		return ResManager.loadKDString("通知", "MessageJobHandler_0", "bos-wf-engine", new Object[0]);
	}

	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		try {
			// restoreContext is expected to return a map containing "model". A missing value gives
			// a null model string, and what follows it fails inside the generic catch.
			Map<String, Object> payload = restoreContext(configuration);
			String jsonModel = (String) payload.get(MODEL);
			MessageInfo model = MessageServiceUtil.getMessageInfoFromString(jsonModel);
			MessageCenterServiceHelper.sendMessage(model);
		} catch (WFMessageServiceException e) {
			throw e;
		} catch (KDException e) {
			throw ExceptionUtil.createWFMessageServiceException(job, e);
		} catch (Exception e) {
			// Any other failure is wrapped with the messageJobHandlerException error code.
			throw ExceptionUtil.createWFMessageServiceException(job, e, WFErrorCode.messageJobHandlerException());
		}
	}

}
