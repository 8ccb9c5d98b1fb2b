/*
 * Evaluates a macro that names a call activity's subprocess result. parseMacro strips the
 * "SubProcessResult" suffix from the macro to get the activity id, then reads the process variable
 * "<id>_subProcessResult". During precomputation it returns "approve" without reading anything.
 * Both paths call buildEnumText, which acts only when a one-shot marker transient variable is
 * present: it removes the marker and publishes a single-item list that pairs the result with its
 * localized label.
 */
package kd.bos.workflow.engine.impl.calculator.callactivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.DefaultMacroParserImpl;
import kd.bos.workflow.engine.impl.calculator.MacroParser;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class CallActivityResultMacroParserImpl extends DefaultMacroParserImpl
		implements
			MacroParser
{
	private static Log logger = LogFactory.getLog(CallActivityResultMacroParserImpl.class.getName());
	
	/**
	 * Maps each result code to its display label. It is filled in the constructor and only read
	 * afterwards; a code not in the map gets an empty label.
	 */
	private Map<String,String> types = new LinkedHashMap<>();
	
	public CallActivityResultMacroParserImpl(String macro) {
		super(macro);
		types.put("approve", ResManager.loadKDString("审批通过", "ExpressionPropUtils_22", "bos-wf-engine", new Object[0]));
		types.put("reject", ResManager.loadKDString("审批不通过", "ExpressionPropUtils_32", "bos-wf-engine", new Object[0]));
		types.put("30", ResManager.loadKDString("审批终止", "ExpressionPropUtils_27", "bos-wf-engine", new Object[0]));
		types.put("40", ResManager.loadKDString("管理员终止", "ExpressionPropUtils_28", "bos-wf-engine", new Object[0]));
	}
	
	@Override
	public Object parseMacro(ExecutionEntity execution) {
		//预计算时默认按审批通过处理
		if(execution.getTransientVariable("percomputation_ctx")!=null) {
			String result = "approve";
			buildEnumText(execution,result);
			return result;
		}
		
		// For example, the macro "userTask1SubProcessResult" gives "userTask1" and the variable
		// "userTask1_subProcessResult". The macro must be at least as long as the suffix.
		String activityid = macro.substring(0, macro.length()-"SubProcessResult".length());
		Object ret = execution.getProcessInstance().getVariable(String.format("%s_%s", activityid,"subProcessResult"));
		logger.info(String.format("获取[%s]的子流程结果[%s]",activityid,ret));
		// A missing variable becomes the string "null", which has no label, so the item's name is
		// empty while the returned value stays null.
		buildEnumText(execution,String.valueOf(ret));
		return ret;
	}
	
	/**
	 * 单点触发生成枚举文本对象
	 */
	protected void buildEnumText(ExecutionEntity execution,String key) {
		// The marker is removed before the list is built, so one marker setting produces the enum
		// text at most once.
		if(execution.getTransientVariable("buildEnumMarcoMark")!=null) {
			execution.removeTransientVariable("buildEnumMarcoMark");
			List<ValueMapItem> items = new ArrayList<ValueMapItem>(1);
			ValueMapItem item = new ValueMapItem();
			item.setValue(key);
			String n = types.get(key);
			if(n==null) {
				n = "";
			}
			item.setName((LocaleString) WfUtils.getMultiLangValue(n));
			items.add(item);
			execution.setTransientVariable("enumMarcoCombos", items);
		}
	}
}
