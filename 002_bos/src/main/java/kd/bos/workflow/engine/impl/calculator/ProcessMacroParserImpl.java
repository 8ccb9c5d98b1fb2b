/*
 * Resolves process-level macros: the initiator's name, the initiator's id, the last assignee, and
 * fork results written as prefix$forkNode$firstNodeForkResult. Fork results are resolved from the
 * fork's recorded entry cycle, and each is also passed to buildEnumText, which labels it from the
 * types map. A macro that matches no case, or that cannot be resolved, yields "".
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class ProcessMacroParserImpl extends DefaultMacroParserImpl implements MacroParser {
	private Log logger = LogFactory.getLog(getClass());
	//发起人名称
	public static final String INITIATORNAME = "initiatorName";
	
	/**
	 * Maps the result keys emptyVal, approve and reject to their localized labels for
	 * buildEnumText.
	 */
	private Map<String, String> types = new LinkedHashMap<String, String>();
	
	public ProcessMacroParserImpl(String macro) {
		super(macro);
		types.put("emptyVal", ResManager.loadKDString("\u7a7a", "ExpressionPropUtils_12", "bos-wf-engine", new Object[0]));
		types.put("approve", ResManager.loadKDString("\u540c\u610f", "ExpressionPropUtils_13", "bos-wf-engine", new Object[0]));
		types.put("reject", ResManager.loadKDString("\u9a73\u56de", "ExpressionPropUtils_14", "bos-wf-engine", new Object[0]));
	}

	@Override
	public Object parseMacro(ExecutionEntity execution) {
		
		String prop = macro;
		// Only the initiator-name macro is compared ignoring case; the other macros must match
		// exactly.
		if (INITIATORNAME.equalsIgnoreCase(prop)) {
			long startUserId = execution.getProcessInstance().getStartUserId();
			// A non-positive id means there is no initiator. A failed or nameless user lookup also
			// falls back to "", and failures are only logged.
			if (startUserId > 0) {
				try {
					Map<String, Object> user = UserServiceHelper.getUserInfoByID(startUserId);
					if (user != null && user.get("name") != null) {
						return user.get("name");
					}
				} catch (Exception e) {
					logger.error(String.format("cannot feture user name for id[%s]", startUserId));	
				}
			}
			return "";
		}else if(CalculatorConstants.MACRO_INITIATOR.equals(prop)){
			// the initiator and the last assignee are users: their ids, as the reference person of a relation reads them
			return String.valueOf(execution.getProcessInstance().getStartUserId());
		}else if(CalculatorConstants.MACRO_LASTASSIGNEE.equals(prop)){
			// A new LastAssigneeMacroParserImpl is created on each call to parse this macro.
			return new LastAssigneeMacroParserImpl(prop).parseMacro(execution);
		}else if(prop.endsWith("ForkResult")){
			// split into prefix, fork node and first node of the fork
			String[] exps = prop.substring(0, prop.length()-"ForkResult".length()).split("\\$");
			
			// Example: "p$fork1$task2ForkResult" becomes ["p", "fork1", "task2"]. Any other number
			// of parts yields "".
			if (exps != null && exps.length == 3 ) {
				String forkNode = exps[1];
				String forkNumber = ForkJoinUtils.getNumber(exps[1], execution.getProcessInstance());
				String forkFirstNode = exps[2];
				// The historic variable named forkNumber plus "_forkNodeEnterCycle" supplies the
				// cycle number passed to getItemForkResult.
				String[] variables = {forkNumber+"_"+"forkNodeEnterCycle"};
				HistoricVariableInstanceEntityManager hivarMgr = Context.getCommandContext().getHistoricVariableInstanceEntityManager();
				Map<String,Object> vals = hivarMgr.findHistoricVariableInstancesByExecutionId(execution.getProcessInstanceId(), variables);
				if(vals != null && !vals.isEmpty()){
					String cycle = String.valueOf(vals.get(variables[0]));
					// A stored value that is not an integer string makes parseInt throw
					// NumberFormatException.
					int cycleInt = Integer.parseInt(cycle);
					String result = ForkJoinUtils.getItemForkResult(forkNode, forkFirstNode, cycleInt, execution.getProcessInstance());
					buildEnumText(execution, result);
					return result;
				}else{
					// If the variable is missing outside precomputation, the result is "".
					if(execution.getTransientVariable("percomputation_ctx") != null)
					{	//预计算时，全部返回同意
						String result = "approve";
						buildEnumText(execution, result);
						return result;
					}
				}
			}
			
		}
		return "";
	}
	
	
	/**
	 * Acts only when the "buildEnumMarcoMark" transient variable is present, and consumes it.
	 * Stores a one-item list in "enumMarcoCombos" whose value is key and whose label comes from
	 * the types map. A key not in the map gets an empty label, so "approve" is labelled but an
	 * unknown result is not.
	 */
	protected void buildEnumText(ExecutionEntity execution, String key){
		if(execution.getTransientVariable("buildEnumMarcoMark") == null){
			return;
		}
		execution.removeTransientVariable("buildEnumMarcoMark");
		List<ValueMapItem> items = new ArrayList<ValueMapItem>(1);
		ValueMapItem item = new ValueMapItem();
		item.setValue(key);
		String n = types.get(key);
		if(n == null)
			n = "";
		item.setName((LocaleString)WfUtils.getMultiLangValue(n));
		items.add(item);
		execution.setTransientVariable("enumMarcoCombos", items);
	}
	
	
}
