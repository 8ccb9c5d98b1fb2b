/*
 * Works out the per-language subject text of a workflow task for a business bill. getSubjectDef
 * reads the bill's subject model (PC or mobile variant). For each language key it calls
 * getMatchSubjectDef, which picks an entry from a JSON array by the scope's "taskscene" transient
 * variable and by rule conditions evaluated through ConditionUtil. When nothing matches and
 * same-scene-only matching is off, a default built from entity metadata is used. getSubjectValue
 * then loads the business object and turns a definition into text, either through an external
 * interface or through ExpressionCalculatorUtil.contentParser, and clears the transient variables
 * afterward; the multi-language overload chains the two steps.
 */
package kd.bos.workflow.engine.impl.calculator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

public class BillSubjectCalculatorUtil {
	private static Log logger = LogFactory.getLog(BillSubjectCalculatorUtil.class);

	/**
	 * Returns a LocaleString keyed by language; it starts empty and only languages with a
	 * non-empty definition are added. subjectForPC and isOnlyMatchSameScene are unboxed, so both
	 * must be non-null.
	 */
	public static ILocaleString getSubjectDef(BillSubjectModelEntityManager dataManager,
			String entityNumber, VariableScope scope, Boolean subjectForPC, Boolean isOnlyMatchSameScene) {
		ILocaleString subjectDef = new LocaleString();
		logger.info(String.format("从单据流程属性查询单据 %s 的主题！", entityNumber));
		BillSubjectModelEntity subjectEntity = dataManager.findBillSubjectByEntityNumber(entityNumber);
		ILocaleString billSubject = null;
		if (subjectEntity != null) {
			if(subjectForPC){
				billSubject = subjectEntity.getBillSubject();
			}else{
				billSubject = subjectEntity.getBillSubjectMob();
			}
			
			if (billSubject != null){
				// The metadata default is shared by all languages in this loop, so it is built at
				// most once, on the first language that misses, rather than once per key.
				ILocaleString def = new LocaleString();
				for (Map.Entry<String, String> entry : billSubject.entrySet()) {
					String key = entry.getKey();
					String subjectStr = entry.getValue();

					String matchSubjectDef = getMatchSubjectDef(subjectStr, entityNumber, scope, isOnlyMatchSameScene);
					if (WfUtils.isEmpty(matchSubjectDef) && !isOnlyMatchSameScene) {
						if(WfUtils.isEmpty(def)){
							def = getSubjectFrommainEntity(entityNumber, new LocaleString());
						}
						
						logger.info(String.format(
								"%s 单据定义单据流程属性在【%s】语音环境中未找到符合条件的单据主题，生成默认的单据主题！",
								entityNumber, key));
						// The default may have no text for this language key, in which case the
						// check below leaves the key out of the result.
						matchSubjectDef = def.get(key);
					}
					if (WfUtils.isNotEmpty(matchSubjectDef)) {
						subjectDef.put(key, matchSubjectDef);
					}
				}
			}
		}
		// Covers a missing model, a model with no subject for the chosen device, and the case
		// where every language missed; the still-empty subjectDef is passed as the value to keep
		// if metadata yields no template.
		if (WfUtils.isEmpty(subjectDef) && !isOnlyMatchSameScene) {
			logger.info(String.format("%s 单据未定义单据流程属性，生成默认的单据主题！", entityNumber));
			subjectDef = getSubjectFrommainEntity(entityNumber, subjectDef);
		}

		return subjectDef;
	}
	
	/**
	 * If the metadata lookup throws, a localized error prompt becomes the result and the template
	 * step is skipped. An entity that is neither basedata nor a bill keeps the subjectDef passed
	 * in.
	 */
	private static ILocaleString getSubjectFrommainEntity(String entityNumber, ILocaleString subjectDef){
		MainEntityType mainEntityType = null;
		try {
			mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		} catch (KDException e) {
			logger.error("mainEntityType number[" + entityNumber + "] error:" + e.getMessage());
			subjectDef = WfUtils.getPromptWordLocaleString("获取元数据异常，可能已经删除，无法解析任务主题!", "BillSubjectCalculatorUtil_1", "bos-wf-engine");
		}
		
		if (!WfUtils.isNullObject(mainEntityType)) {
			// 基础资料默认主题为名称，单据默认主题为单据编号
			String billNoOrName = null;
			if (mainEntityType instanceof BasedataEntityType) {
				billNoOrName = ((BasedataEntityType) mainEntityType).getNameProperty();
				// The %s is filled with the field name, not its value, giving a template such as
				// 名称:{name} for a name property "name"; the field is then resolved later in
				// getSubjectValue.
				subjectDef = WfUtils.getPromptWordLocaleString("名称:{%s}", "BillSubjectCalculatorUtil_6", "bos-wf-engine");
			} else if (mainEntityType instanceof BillEntityType) {
				billNoOrName = ((BillEntityType) mainEntityType).getBillNo();
				subjectDef = WfUtils.getPromptWordLocaleString("单据编号：{%s}", "BillSubjectCalculatorUtil_7", "bos-wf-engine");
			}
			if (!WfUtils.isEmpty(billNoOrName)) {
				for (Map.Entry<String, String> entry : subjectDef.entrySet()) {
					subjectDef.setItem(entry.getKey(), String.format(entry.getValue(), billNoOrName));
				}
			}
		}
		
		return subjectDef;
	}

	/***
	 * 查找符合条件的单据主题内容，如果没有找到则返回null
	 * 
	 * @param subjectStr
	 * @param scope
	 * @return
	 */
	private static String getMatchSubjectDef(String subjectStr, String entityNumber, VariableScope scope, Boolean isOnlyMatchSameScene) {
		// Any exception, including subjectStr not being a JSON array, ends in the catch below,
		// which returns subjectStr unchanged as a plain subject.
		try {
			logger.info(String.format("从单据流程属性中找满足条件的单据主题：%s %s", entityNumber, subjectStr));
			String subjectRuleStr = null;
			String activityId = getNodeNumber(scope);
			String key = ConditionUtil.getConInstKey(activityId, "billSubject");
			JSONObject subjectWithMatchRule = null;
			JSONObject subjectWithOutRule = null;
			JSONObject subjectWithMatchRuleAndScene = null;
			JSONObject subjectWithOutRuleButScene = null;
			if (WfUtils.isEmpty(subjectStr)) {
				return null;
			}

			// Each array element is an object with optional "scene", "rule" and "customSubject"
			// fields.
			JSONArray subjectJson = JSONArray.parseArray(subjectStr);
			// Without a "taskscene" transient variable the scene defaults to COMMONTASKSCENE
			// ("task").
			String taskScene = (String) (scope.getTransientVariable("taskscene") != null
					? scope.getTransientVariable("taskscene") : COMMONTASKSCENE);
			for (Object subjectObject : subjectJson) {
				JSONObject subject = (JSONObject) subjectObject;
				String subjectScene = subject.getString("scene");
				boolean isSameScene = (StringUtils.isNotBlank(subjectScene) && subjectScene.equals(taskScene)) ? true
						: false;
				// Entries with a blank scene or a different scene are skipped here.
				if (!isSameScene){
					continue;
				}
				subjectRuleStr = subject.getString("rule");
				// Only same-scene entries get this far, so each rule-less entry overwrites the
				// previous one and the last in the array is kept.
				if (!WfUtils.isNotEmpty(subjectRuleStr)) {
					if (subjectWithOutRule == null && isSameScene) {
						subjectWithOutRuleButScene = subject;
					} else if (subjectWithOutRule == null && !isSameScene){
						subjectWithOutRule = subject;
					}
					continue;
				}

				JSONObject ruleObject = JSON.parseObject(subjectRuleStr);
				// The rule object carries either an "expression" or, if that is empty, a "plugin"
				// to evaluate.
				String rule = ruleObject.getString("expression");
				if (WfUtils.isEmpty(rule)) {
					rule = ruleObject.getString("plugin");
				}
				// The condition is evaluated under a key built from the node id and "billSubject",
				// so results for the same node share that key.
				boolean hasTrueCondition = ConditionUtil.hasTrueCondition(rule, scope, key);
				if (!hasTrueCondition) {
					logger.info("没有找到有条件并且条件为真的单据主题内容！");
					continue;
				} else {
					if (isSameScene) {
						subjectWithMatchRuleAndScene = subject;
						// The first same-scene entry whose condition is true wins and ends the
						// scan.
						break;// 找到满足条件的记录，直接结束循环
					} else {
						if (subjectWithMatchRule == null) {
							subjectWithMatchRule = subject;
						}
					}
				}
			}
			String subjectDef = null;
			// Precedence is: a matched rule in the same scene, then a rule-less entry in the same
			// scene; the other candidates are used only when isOnlyMatchSameScene is false, and
			// with it true the method returns null here.
			if (subjectWithMatchRuleAndScene != null) {
				subjectDef = subjectWithMatchRuleAndScene.getString("customSubject");
			} else if (subjectWithOutRuleButScene != null) {
				subjectDef = subjectWithOutRuleButScene.getString("customSubject");
			} else {
				if (isOnlyMatchSameScene) {
					return subjectDef;
				}
				if (subjectWithMatchRule != null) {
					subjectDef = subjectWithMatchRule.getString("customSubject");
				} else if (subjectWithOutRule != null) {
					subjectDef = subjectWithOutRule.getString("customSubject");
				}
			}

			logger.info(String.format("从单据流程属性中解析找到的单据主题：%s", subjectDef));
			return subjectDef;
		} catch (Exception e) {
			logger.info(String.format("编码为[%s]的单据上的单据主题是旧版的！", entityNumber));
			return subjectStr;
		}
	}

	/**
	 * Gives the activity id for an execution, the task definition key for a task, and null for any
	 * other scope.
	 */
	private static String getNodeNumber(VariableScope scope) {
		String activityId = null;
		if (scope instanceof ExecutionEntity) {
			activityId = ((ExecutionEntity) scope).getActivityId();
		} else if (scope instanceof TaskEntity) {
			activityId = ((TaskEntity) scope).getTaskDefinitionKey();
		}
		return activityId;
	}

	public static final String COMMONTASKSCENE = "task";

	/**
	 * Returns "" when the business object is not found or evaluation throws; the exception is
	 * logged, not rethrown.
	 */
	public static String getSubjectValue(String businessKey,
			String entityNumber, String subjectDef, VariableScope scope, String lang) {
		logger.info(String.format("开始计算 %s 单据 %s 在 %s 下的单据主题！ %s", entityNumber, businessKey, lang, subjectDef));
		String subject = "";
		try {
			DynamicObject dynObj = WfUtils.findBusinessObject(businessKey, entityNumber);
			if (dynObj == null)
				return subject;
			// The language is exposed to the evaluation as the transient variable "lang" and
			// removed in the finally block.
			scope.setTransientVariable("lang", lang);
			if (ExternalInterfaceUtil.isValidValue(subjectDef)) {
				if (scope instanceof TaskEntity) {
					// For the "taskscene" scene, coordinate user and message are copied onto the
					// execution under keys prefixed by the task id, e.g. task id 100 gives
					// "100_taskcoordinateuser", with "" when absent.
					if (scope.getTransientVariable("taskscene") != null && "taskscene"
							.equalsIgnoreCase((String) scope.getTransientVariable("taskscene"))) {
						((TaskEntity) scope).getExecution()
								.setTransientVariable(((TaskEntity) scope).getId() + "_taskcoordinateuser",
										scope.getTransientVariable("taskcoordinateuser") != null
												? scope.getTransientVariable("taskcoordinateuser") : "");
						((TaskEntity) scope).getExecution()
								.setTransientVariable(((TaskEntity) scope).getId() + "_taskcoordinatemsg",
										scope.getTransientVariable("taskcoordinatemsg") != null
												? scope.getTransientVariable("taskcoordinatemsg") : "");
					}
					// External interfaces for a task run against the task's execution, not against
					// the task itself.
					subject = (String) ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.BILLSUBJECT, subjectDef,
							((TaskEntity) scope).getExecution(), lang);
				} else {
					subject = (String) ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.BILLSUBJECT, subjectDef,
							scope, lang);
				}
			} else {
				// The boolean passed to contentParser follows the configured currency-format
				// switch.
				if (!WfConfigurationUtil.isCurrencyFormat()) {
					subject = ExpressionCalculatorUtil.contentParser(subjectDef, dynObj, scope, false);
				} else {
					subject = ExpressionCalculatorUtil.contentParser(subjectDef, dynObj, scope, true);
				}
			}
			logger.info(String.format("解析后的单据主题：%s", subject));
		} catch (Exception e) {
			logger.info(WfUtils.getExceptionStacktrace(e));
		} finally {
			// Cleanup runs even on failure, so a later call on the same scope sees the default
			// scene "task" unless taskscene is set again.
			scope.removeTransientVariable("lang");
			scope.removeTransientVariable("taskcoordinateuserid");
			scope.removeTransientVariable("taskcoordinateusername");
			scope.removeTransientVariable("taskcoordinatemsg");
			scope.removeTransientVariable("taskscene");
		}

		return subject;
	}


	/***
	 * 返回多语中最终的值
	 * 
	 * @param businessKey
	 * @param entityNumber
	 * @param scope
	 * @param dataManager
	 * @param subjectForPC
	 */
	public static ILocaleString getSubjectValue(String businessKey,
			String entityNumber, VariableScope scope, BillSubjectModelEntityManager dataManager, Boolean subjectForPC) {
		// Resolves definitions with isOnlyMatchSameScene false, then evaluates each one, passing
		// its language key as lang.
		ILocaleString ret = new LocaleString();
		ILocaleString subject = getSubjectDef(dataManager, entityNumber, scope, subjectForPC, false);
		if (subject != null) {
			for (Map.Entry<String, String> entry : subject.entrySet()) {
			       String key = entry.getKey();
		    	   String value = entry.getValue();
		    	   ret.put(key, getSubjectValue(businessKey, entityNumber, value, scope, key));
			}

		} else {
			logger.info(String.format("%s %s 的单据主题为空！", entityNumber, subjectForPC));
		}

		return ret;
	}
}
