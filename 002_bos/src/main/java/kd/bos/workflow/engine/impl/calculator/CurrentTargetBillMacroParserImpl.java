/*
 * Macro parser that asks BFTrackerServiceHelper.findTargetBills for the bills downstream of the
 * execution's business bill and returns the keys of the result joined with commas, or "" when
 * there are none.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.HashSet;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * @Description 下游业务单据解析器
 */
public class CurrentTargetBillMacroParserImpl extends DefaultMacroParserImpl {
	
	protected static Log logger = LogFactory.getLog(CurrentTargetBillMacroParserImpl.class);
	
	public CurrentTargetBillMacroParserImpl(String macro) {
		super(macro);
	}

	@Override
	public Object parseMacro(ExecutionEntity execution)  {
		// The business key is parsed with Long.valueOf, so a non-numeric key throws
		// NumberFormatException.
		Map<String,HashSet<Long>> ret = BFTrackerServiceHelper.findTargetBills(
				execution.getEntityNumber(),
				new Long[] {Long.valueOf(execution.getBusinessKey())});
		if(!ret.isEmpty()) {
			String op = WfUtils.listToString(ret.keySet(), ",");
			logger.info("CurrentTargetBillMacroParserImpl:" + op);
			return op;
		}
		return "";
	}
}
