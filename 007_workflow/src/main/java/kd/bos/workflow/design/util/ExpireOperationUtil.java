package kd.bos.workflow.design.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.task.center.operation.OperationKeys;
import kd.bos.workflow.engine.task.center.operation.OperationsRegister;

/**
 * Helpers of the operations a node runs when its time runs out (send a message, approve, skip,
 * transfer).
 */
public class ExpireOperationUtil {

	private ExpireOperationUtil() {
	}

	/**
	 * What the expire operation page opens with: the operations the node offers (approving only
	 * for approval nodes) and the operation chosen so far.
	 */
	public static Map<String, Object> getExpireOperation(Object currentOperation, String stencilType, String controlType) {
		// Numbers are joined with commas in a fixed order: send message, auto-approve (approval
		// nodes only), skip, transfer (approval and bill nodes). Example: "BillTask" gives
		// SENDMESSAGEEXPIRE,SKIPEXPIRE,TRANSFEREXPIRE. Any other type gets only send message and
		// skip.
		StringBuilder numbers = new StringBuilder(OperationKeys.SENDMESSAGEEXPIRE);
		boolean approval = "AuditTask".equals(stencilType) || "UserTask".equals(stencilType)
				|| "YunzhijiaTask".equals(stencilType);
		if (approval) {
			numbers.append(',').append(OperationKeys.AUTOAUDITEXPIRE);
		}
		numbers.append(',').append(OperationKeys.SKIPEXPIRE);
		if (approval || "BillTask".equals(stencilType)) {
			numbers.append(',').append(OperationKeys.TRANSFEREXPIRE);
		}
		List<Map<String, Object>> operations = OperationsRegister.getInstance()
				.getExpireOperationMetasByNumbers(numbers.toString());
		Map<String, Object> params = new HashMap<>();
		params.put("operations", operations);
		params.put("controlType", controlType);
		params.put("value", currentOperation);
		return params;
	}
}
