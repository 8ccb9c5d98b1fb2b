/*
 * Helpers for workflow model validation: they walk the participants, message send models,
 * execution listeners and condition rules of a process. Each user, role, org, script, bill
 * operation or rule problem they find becomes a ValidationData carrying its own ValidationInfo,
 * and collatValidationDatas later sorts these into a ValidationDataCollator by type. Each
 * ValidationInfo built here starts as a copy of the seven text entries in the shared keyMap, so
 * callers fill title, objName, info and similar keys first. The collectors append to keyMap "info"
 * and write "ruleType" and "validateFlag" back into that same map, so entries created later in a
 * pass inherit those changes. The remaining methods check process structure: task id sets,
 * outgoing flow conditions, duplicate lines, and expression extension keywords that no longer
 * exist.
 */
package kd.bos.workflow.validation.validator.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.comparetype.CompareTypesUtils;
import kd.bos.workflow.engine.comparetype.WfCompareTypeDto;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;

public class ValidatorUtil {
	/**
	 * Used only when hasIllegalSequenceFlowOrNot receives a true fork flag.
	 */
	private static Log logger = LogFactory.getLog(ValidatorUtil.class);
	
	/**
	 * JSON keys shared by the participant, listener and condition value parsing below: TYPE picks
	 * the kind, VALUE holds the payload or id, and NUMBER the code.
	 */
	private static final String VALUE = "value";
	private static final String NUMBER = "number";
	private static final String TYPE = "type";

	/**
	 * Builds an error from the same seven keys that buildValidationInfo reads; each absent or null
	 * key becomes an empty string rather than null.
	 */
	public static ValidationError getValidationError(Map<String,Object> param) {
		ValidationError error = new ValidationError();
		error.setDefaultDescription(getStringValueByKey(param, "defaultDescription"));
		error.setTitle(getStringValueByKey(param, "title"));
		error.setSecondTitle(getStringValueByKey(param, "secondTitle"));
		error.setObjName(getStringValueByKey(param, "objName"));
		error.setObjType(getStringValueByKey(param, "objType"));
		error.setInfo(getStringValueByKey(param, "info"));
		error.setInfoType(getStringValueByKey(param, "infoType"));
		return error;
	}

	/**
	 * Copies the seven text fields one to one, turning a collected ValidationInfo into a
	 * reportable error; its info type is what hasErrorInfo looks at.
	 */
	public static ValidationError getValidationError(ValidationInfo validationInfo) {
		ValidationError error = new ValidationError();
		error.setDefaultDescription(validationInfo.getDefaultDescription());
		error.setTitle(validationInfo.getTitle());
		error.setSecondTitle(validationInfo.getSecondTitle());
		error.setObjName(validationInfo.getObjName());
		error.setObjType(validationInfo.getObjType());
		error.setInfo(validationInfo.getInfo());
		error.setInfoType(validationInfo.getInfoType());
		return error;
	}

	/**
	 * Called afresh for every ValidationData the collectors create, so each entry gets its own
	 * object seeded from keyMap, and changing one entry's info leaves the others and the map
	 * untouched.
	 */
	public static ValidationInfo buildValidationInfo(Map<String,Object> param) {
		ValidationInfo validationInfo = new ValidationInfo();
		validationInfo.setDefaultDescription(getStringValueByKey(param, "defaultDescription"));
		validationInfo.setTitle(getStringValueByKey(param, "title"));
		validationInfo.setSecondTitle(getStringValueByKey(param, "secondTitle"));
		validationInfo.setObjName(getStringValueByKey(param, "objName"));
		validationInfo.setObjType(getStringValueByKey(param, "objType"));
		validationInfo.setInfo(getStringValueByKey(param, "info"));
		validationInfo.setInfoType(getStringValueByKey(param, "infoType"));
		return validationInfo;
	}
	
	/**
	 * The value is cast to String, so a non-String value under a key raises ClassCastException; a
	 * missing or null value gives an empty string.
	 */
	private static String getStringValueByKey(Map<String,Object> param,String key) {
		String ret = "";
		if (null != param.get(key)) {
			return (String)param.get(key);
		}
		return ret;
	}

	/**
	 * The type argument is the key collatValidationDatas sorts on; with "bill" the entry lands in
	 * the bills list.
	 */
	public static ValidationData getValidationDataByBill(String type, String bill, ValidationInfo validationInfo) {
		ValidationData validationData = new ValidationData();
		validationData.setType(type);
		validationData.setBillNumber(bill);
		validationData.setValidationInfo(validationInfo);
		return validationData;
	}
	
	/**
	 * The listener collector passes "billoperation" as type, so these entries reach the operations
	 * list carrying both the bill number and the operation key.
	 */
	public static ValidationData getValidationDataByBillOperation(String type, String bill, String billOperation, ValidationInfo validationInfo) {
		ValidationData validationData = new ValidationData();
		validationData.setType(type);
		validationData.setBillNumber(bill);
		validationData.setBillOperation(billOperation);
		validationData.setValidationInfo(validationInfo);

		return validationData;
	}
	
	/**
	 * Type is fixed to "extItf" rather than passed in, so these entries always go to the extItfs
	 * list.
	 */
	public static ValidationData getValidationDataByExtItf(String billNumber, String extItf, ValidationInfo validationInfo) {
		ValidationData validationData = new ValidationData();
		validationData.setType("extItf");
		validationData.setBillNumber(billNumber);
		validationData.setExtItf(extItf);
		validationData.setValidationInfo(validationInfo);

		return validationData;
	}
	
	public static ValidationData getValidationDataByBillSummary(String type, String billSummary, ValidationInfo validationInfo) {
		ValidationData validationData = new ValidationData();
		validationData.setType(type);
		validationData.setBillSummary(billSummary);
		validationData.setValidationInfo(validationInfo);

		return validationData;
	}
	
	public static ValidationData getValidationDataByRole(String type, String roleNumber, ValidationInfo validationInfo) {
		ValidationData validationData = new ValidationData();
		validationData.setType(type);
		validationData.setRoleNumber(roleNumber);
		validationData.setValidationInfo(validationInfo);

		return validationData;
	}
	
	public static ValidationData getValidationDataByUser(String type, String userId, ValidationInfo validationInfo) {
		ValidationData validationData = new ValidationData();
		validationData.setType(type);
		validationData.setUserId(userId);
		validationData.setValidationInfo(validationInfo);

		return validationData;
	}
	
	public static ValidationData getValidationDataByKSScript(String type, String ksScript, ValidationInfo validationInfo) {
		ValidationData validationData = new ValidationData();
		validationData.setType(type);
		validationData.setKsScript(ksScript);
		validationData.setValidationInfo(validationInfo);

		return validationData;
	}
	
	public static ValidationData getValidationDataByOrg(String type, String orgId, ValidationInfo validationInfo) {
		ValidationData validationData = new ValidationData();
		validationData.setType(type);
		validationData.setOrg(orgId);
		validationData.setValidationInfo(validationInfo);

		return validationData;
	}
	
	/**
	 * Holds no target value, only the message; the collectors use it with "condrule" to report a
	 * problem already found here, such as an unknown reference person or a disabled org type.
	 */
	public static ValidationData getValidationDataByCondRule(String type,ValidationInfo validationInfo) {
		ValidationData validationData = new ValidationData();
		validationData.setType(type);
		validationData.setValidationInfo(validationInfo);
		
		return validationData;
	}

	/**
	 * Adds one ValidationData per referenced target of each participant: each id in a person list,
	 * the role, the script behind a script plugin, or a bad reference person of a relation.
	 * Participants with a condition rule also have that rule's entries checked through
	 * collectValidationDatasFromConditionRules. The rule label is appended to keyMap "info" only
	 * before the first such rule and stays there for every entry created afterwards in this call.
	 */
	public static void collectValidationDatasFromParticipant(Process process, List<ParticipantModelEntityImpl> participant,
			List<ValidationData> validationDatas, Map<String, Object> keyMap) {
		if (participant == null || participant.isEmpty()) {
			return;
		}
		// countNum counts participants that carry a condition rule; countElse counts those flagged
		// as the default branch.
		int countNum = 0;
		int countElse = 0;
		for (ParticipantModelEntityImpl participantModelEntityImpl : participant) {
			DynamicObject dynamicObject = participantModelEntityImpl.getDynamicObject();
			String type = participantModelEntityImpl.getType();
			Object defaultCond = participantModelEntityImpl.getDefaultCondition();
			// The default condition must be a Boolean here, as it is cast and unboxed; two
			// participants with true give countElse 2 and trigger the check after the loop.
			if (WfUtils.isNotEmptyString(defaultCond) && (boolean)defaultCond) {
				countElse++;
			}
			if ("person".equals(type)) {
				// The value is a comma-separated id list and each piece becomes its own user
				// check: "1001,1002" yields two entries. Pieces are not trimmed.
				String personsStr = dynamicObject.getString("value");
				String[] persons = personsStr.split(",");
				for (String person : persons) {
					ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
					String info = ValidatorUtil.strConcat(validationInfo.getInfo(),
							ResManager.loadKDString("人员", "ValidatorUtil_6", "bos-wf-engine") + '(' + person
							+ ')');
					validationInfo.setInfo(info);

					validationDatas.add(ValidatorUtil.getValidationDataByUser("user", person, validationInfo));
				}

			} else if ("role".equals(type)) {
				// The role id goes into the check, while the displayed text uses the participant's
				// value.
				String roleId = String.valueOf(participantModelEntityImpl.getRoleId());
				String roleDesc = participantModelEntityImpl.getValue();
				ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
				String info = ValidatorUtil.strConcat(validationInfo.getInfo(),
						ResManager.loadKDString("工作流角色", "ValidatorUtil_7", "bos-wf-engine") + '(' + roleDesc + ')');
				validationInfo.setInfo(info);

				validationDatas.add(ValidatorUtil.getValidationDataByRole("role", roleId, validationInfo));
			} else if ("plugin".equals(type)) {
				String valueStr = dynamicObject.getString("value");
				// The value holds JSON whose type names the plugin kind; only "script" is checked,
				// and other kinds add nothing.
				JSONObject value = (JSONObject) JSONObject.parse(valueStr);
				String pluginType = value.getString(TYPE);
				if ("script".equals(pluginType)) {					
					// For scripts the inner value is itself a JSON string, so it is parsed a
					// second time to read its number, which is the script looked up later.
					String ksScript = ((JSONObject) JSONObject.parse(value.getString(VALUE))).getString(NUMBER);
					ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
					String info = ValidatorUtil.strConcat(validationInfo.getInfo(), 
							ResManager.loadKDString("插件", "ValidatorUtil_8", "bos-wf-engine") + '(' + ksScript + ')');
					validationInfo.setInfo(info);

					validationDatas.add(ValidatorUtil.getValidationDataByKSScript("ks", ksScript, validationInfo));
				}
			}else if("relation".equals(type)){
				@SuppressWarnings("unchecked")
				Set<String> userItems =  (Set<String>)keyMap.get("extractUserItems");
				String relationType = dynamicObject.getString("relationtype");
				if("person".equals(relationType)) {
					String referenceperson = dynamicObject.getString("referenceperson");
					// Only a person-type relation whose reference person lies outside that set is
					// reported; other relation types pass through.
					if(null !=userItems && !userItems.contains(referenceperson)) {
						ValidationInfo validationInfo = buildValidationInfo(keyMap);
						String info = ValidatorUtil.strConcat(validationInfo.getInfo(),
								ResManager.loadKDString("参照人选择错误", "ValidatorUtil_23", "bos-wf-engine") + '(' + referenceperson + ')');
						validationInfo.setInfo(info);
						
						validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
					}
				}
			}
			ConditionalRuleEntity conditionalRule = participantModelEntityImpl.getCondrule();
			if (null != conditionalRule) {
				// The rule label is added once per call; keyMap keeps it, so it prefixes the info
				// of every later entry in this call, including entries from later participants.
				if (countNum == 0) {
					String info = ValidatorUtil.strConcat((String)keyMap.get("info"),
							ResManager.loadKDString("条件规则 ", "ValidatorUtil_9", "bos-wf-engine"));
					keyMap.put("info", info);
				}
				// ruleType is left in keyMap for the condition collector and its expression
				// lookups to read.
				keyMap.put("ruleType", conditionalRule.getType());
				collectValidationDatasFromConditionRules(process, conditionalRule.getEntryentity(), validationDatas, keyMap);
				countNum++;
			}
		}
		// Only one default branch may exist; with two or more, a single condrule error is added,
		// not one per extra branch.
		if (countElse > 1) {
			ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
			String info = ValidatorUtil.strConcat(validationInfo.getInfo(),
					ResManager.loadKDString("逻辑符存在多个 ", "ValidatorUtil_18", "bos-wf-engine")
					+ ResManager.loadKDString("否则", "ValidatorUtil_17", "bos-wf-engine"));
			validationInfo.setInfo(info);
			
			validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
		}
	}

	/**
	 * Checks each message's receivers as participants, then the message's own condition rule. Each
	 * call of the participant collector keeps its own first-rule counter, so keyMap info gains the
	 * rule label once for each message whose receivers carry rules, plus once before the first
	 * message rule.
	 */
	public static void collectValidationDatasFromMessageSendModel(Process process, List<MessageSendModel> msg,
			List<ValidationData> validationDatas,Map<String,Object> keyMap) {
		if (msg == null || msg.isEmpty()) {
			return;
		}
		int countNum = 0;
		for (MessageSendModel messageSendModel : msg) {
			List<ParticipantModelEntityImpl> receiver = messageSendModel.getReceiver();
			collectValidationDatasFromParticipant(process, receiver, validationDatas,keyMap);
			ConditionalRuleEntity conditionalRule = messageSendModel.getRule();
			if (null != conditionalRule) {
				List<ConditionalEntity> condRules = conditionalRule.getEntryentity();
				if (countNum == 0) {
					keyMap.put("info",
							ValidatorUtil.strConcat((String)keyMap.get("info"),
									ResManager.loadKDString("条件规则 ", "ValidatorUtil_9", "bos-wf-engine")));
				}
				keyMap.put("ruleType", conditionalRule.getType());
				collectValidationDatasFromConditionRules(process, condRules, validationDatas,keyMap);
				countNum++;
			} 
		}
	}
	
	/**
	 * Reads each listener's implementation as JSON with a type and a value object. An "operation"
	 * type yields up to two bill operation checks against billNumber, one for forward and one for
	 * withdraw, each labelled with its display name; a "script" type yields one script check from
	 * value.number. Other types add nothing.
	 */
	public static void collectValidationDatasFromActivitiListener(List<ActivitiListener> executionListeners, List<ValidationData> validationDatas,String billNumber,
			Map<String, Object> keyMap) {
		if (executionListeners == null || executionListeners.isEmpty()) {
			return;
		}
		for (ActivitiListener executionListener : executionListeners) {
			String implementation = executionListener.getImplementation();
			if (WfUtils.isEmpty(implementation)) {
				return;
			}
			JSONObject activity = (JSONObject) JSONObject.parse(implementation);
			String type = activity.getString(TYPE);
			if ("operation".equals(type)) {
				JSONObject value = activity.getJSONObject(VALUE);
				String operation = value.getString("forward");
				String reOperation = value.getString("withdraw");
				
				// Blank keys are skipped, so a listener with only a forward operation adds one
				// entry.
				if (StringUtils.isNotBlank(operation)) {
					ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
					String info = ValidatorUtil.strConcat(validationInfo.getInfo(),ResManager.loadKDString("操作 ", "ValidatorUtil_4", "bos-wf-engine"),value.getString("forward_name"));
					validationInfo.setInfo(info);
					
					validationDatas.add(ValidatorUtil.getValidationDataByBillOperation("billoperation",billNumber,operation,validationInfo));
				}
				if (StringUtils.isNotBlank(reOperation)) {
					ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
					String info = ValidatorUtil.strConcat(validationInfo.getInfo(),ResManager.loadKDString("操作 ", "ValidatorUtil_4", "bos-wf-engine"),value.getString("withdraw_name"));
					validationInfo.setInfo(info);
					
					validationDatas.add(ValidatorUtil.getValidationDataByBillOperation("billoperation",billNumber,reOperation,validationInfo));
				}
				
			} else if ("script".equals(type)) {
				JSONObject value = activity.getJSONObject(VALUE);
				String classname = value.getString("number");
				if (StringUtils.isNotBlank(classname)) {
					ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
					String info = ValidatorUtil.strConcat(validationInfo.getInfo(),ResManager.loadKDString("脚本 ", "ValidatorUtil_10", "bos-wf-engine"),classname);
					validationInfo.setInfo(info);
					
					validationDatas.add(ValidatorUtil.getValidationDataByKSScript("ks",classname,validationInfo));
				}
			}
		}
	}
	
	/**
	 * Checks the entries of a condition rule that refer to users, roles, orgs or org types. The
	 * target entity of an entry comes from its own entity number or, when that is empty, from
	 * resolving its parameter expression against the bill metadata and the process. Entries whose
	 * value type is a field value are skipped.
	 */
	public static void collectValidationDatasFromConditionRules(Process mainProcess, List<ConditionalEntity> conditionRules,
			List<ValidationData> validationDatas,Map<String, Object> keyMap) {
		if (null == conditionRules || conditionRules.isEmpty()) {
			return;
		}
		// org、orgtype、role、person等规则需要验证，公式类的规则不验证
		String entityNumber = (String)keyMap.get("entityNumber");
		EntityMetadata metadata = null;
		// Metadata is read once per call, and only when keyMap names an entity; otherwise null is
		// passed to the expression lookup.
		if (WfUtils.isNotEmpty(entityNumber)) {
			metadata = (EntityMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity),
					MetaCategory.Entity);
		}
		for (ConditionalEntity conditionalEntity : conditionRules) {
			String option = conditionalEntity.getOperation();
			String valueType = conditionalEntity.getValuetype();
			if ("fieldVal".equals(valueType)) {
				continue;
			}
			String expressionObj = conditionalEntity.getParamnumber();
			String expression = expressionObj;
			// When the parameter is written as an assignment, only the run of word characters and
			// dots after "value=" is kept: "value=org.id,x" gives "org.id". The pattern allows no
			// space after '=', so for "value = org.id" nothing matches and the whole text stays
			// the expression.
			if (expressionObj.contains("value=") || expressionObj.contains("value =")) {
				Pattern pattern = Pattern.compile("value=([\\w\\.]+)");
		        Matcher matcher = pattern.matcher(expressionObj);
		        //匹配
		        if (matcher.find()) {
		            expression = matcher.group(1).trim();
		        } 
			}
			
			String eNum = "";
			if (WfUtils.isEmpty(conditionalEntity.getEntitynumber())) {
				try {
					// Tells the expression lookup that it runs for validation; the flag remains in
					// keyMap afterwards.
					keyMap.put("validateFlag", Boolean.TRUE);//flag标记此次调用是用于验证
					ExpressionProperty prop = ExpressionPropUtils.getPropByExpression(expression, metadata, mainProcess, keyMap);
					// A null property leaves eNum empty, so the entry adds no checks.
					if (null != prop) {
						String controlType = prop.getControlType();
						// Any control type other than F7 skips the entry.
						if ("F7".equals(controlType)) {
							eNum = prop.getEntityNumber();
							// The compare types for the control may redirect the entity: when the
							// entry's operation equals the id of a WfCompareTypeDto, that type's
							// entity id replaces eNum, and the last match wins.
							List<CompareTypeDto> compareTypeDtoList = CompareTypesUtils.get().getCompareTypesByType(prop.getControlType(), eNum);
							if (null != compareTypeDtoList && !compareTypeDtoList.isEmpty()) {
								for (CompareTypeDto c  : compareTypeDtoList) {
									if (null != option && option.equals(c.getId()) && c instanceof WfCompareTypeDto) {
										eNum = ((WfCompareTypeDto)c).getEntityId();
									}
								}
							}
						}else {
							continue;
						}
						
					}
					
				}catch(KDException e) {
					// A lookup failure is reported as a condrule entry carrying the exception
					// message; eNum stays empty, so no further checks follow for this entry.
					ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
					String info = ValidatorUtil.strConcat(validationInfo.getInfo(),e.getMessage());
					validationInfo.setInfo(info);
					
					validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule",validationInfo));
				}
				
			}else {
				eNum = conditionalEntity.getEntitynumber();

			}
			
			// Only these four entity numbers lead to checks; entries on any other entity are
			// ignored.
			if (WfUtils.isNotEmpty(eNum) && ("bos_user".equals(eNum) || "wf_role".equals(eNum) || "bos_org".equals(eNum) || "wf_orgtype".equals(eNum))) {
				List<Map<String, Object>> valueList = new ArrayList<>();
				Object valueObject = conditionalEntity.getValue();
				if (WfUtils.isNotEmptyString(valueObject)) {
					String valueObjectString = valueObject.toString();
					// The stored value is either a JSON array of maps or a single JSON object;
					// both end as a list of maps keyed by number and value, and roles also use
					// alias.
					if (valueObjectString.startsWith("[")) {
						List<Map<String, Object>> retList = SerializationUtils.fromJsonStringToList(valueObjectString, Map.class);
						valueList.addAll(retList);
					} else {
						Map<String, Object> valueMap = (Map<String, Object>) JSON.parse(valueObjectString);
						valueList.add(valueMap);
					}
				}
				if(valueList == null || valueList.isEmpty()) {
					continue;
				}
				for (int i = 0; i < valueList.size(); i++) {
					// number is the display code, and value the id sent for checking.
					String number = (String) valueList.get(i).get(NUMBER);
					String id = (String) valueList.get(i).get(VALUE);
					if ("bos_user".equals(eNum)) {
						ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
						String info = ValidatorUtil.strConcat(validationInfo.getInfo(),
								ResManager.loadKDString("人员", "ValidatorUtil_6", "bos-wf-engine")
								+ ((WfUtils.isEmpty(number)) ? ("")
										: ('(' + number + ')')));
						validationInfo.setInfo(info);

						validationDatas.add(ValidatorUtil.getValidationDataByUser("user", id, validationInfo));
					}
					if ("wf_role".equals(eNum)) {
						String roleId = (String) valueList.get(i).get(VALUE);
						String roleDesc = (String) valueList.get(i).get("alias");
						ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
						String info = ValidatorUtil.strConcat(validationInfo.getInfo(),
								ResManager.loadKDString("工作流角色", "ValidatorUtil_7", "bos-wf-engine") + '(' + roleDesc + ')');
						validationInfo.setInfo(info);

						validationDatas.add(ValidatorUtil.getValidationDataByRole("role", roleId, validationInfo));
					}
					if ("bos_org".equals(eNum)) {
						ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
						String info = ValidatorUtil.strConcat(validationInfo.getInfo(),
								ResManager.loadKDString("组织", "ValidatorUtil_11", "bos-wf-engine") + '(' + number
								+ ')');
						validationInfo.setInfo(info);

						validationDatas.add(ValidatorUtil.getValidationDataByOrg("org", id, validationInfo));
					}
					if ("wf_orgtype".equals(eNum)) {
						String orgTypeId = (String) valueList.get(i).get(VALUE);
						String orgTypeNumber = (String) valueList.get(i).get(NUMBER);
						// Org types are resolved right here: the org type record and its entry
						// rows are read by id, which must parse as a long.
						DynamicObjectCollection orgObjects = QueryServiceHelper.query("wf_orgtype",
								"status,entryentity.orgid,entryentity.orgnumber",
								new QFilter[] { new QFilter("id", "=", Long.valueOf(orgTypeId)) });
						if (null != orgObjects && !orgObjects.isEmpty()) {
							for (DynamicObject dObject : orgObjects) {
								String status = dObject.getString("status");
								String orgId = dObject.getString("entryentity.orgid");
								String orgNumber = dObject.getString("entryentity.orgnumber");
								// A status other than "1" marks the org type as not enabled; this
								// is reported only as a warning, and break stops looking at
								// further rows.
								if (!"1".equals(status)) {
									ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
									String info = ValidatorUtil.strConcat(validationInfo.getInfo(),
											ResManager.loadKDString("组织类型", "ValidatorUtil_12",
													"bos-wf-engine"),
											ResManager.loadKDString("(编码：", "ValidatorUtil_13",
													"bos-wf-engine"),
											orgTypeNumber + ')',
											ResManager.loadKDString("未启用", "ValidatorUtil_16",
													"bos-wf-engine"));
									validationInfo.setInfo(info);
									validationInfo.setInfoType("warning");
									validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
									break;
								}
								// A row without an org number is reported as a missing org and
								// ends the scan.
								if (WfUtils.isEmpty(orgNumber)) {
									ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
									String info = ValidatorUtil.strConcat(validationInfo.getInfo(),
											ResManager.loadKDString("组织类型", "ValidatorUtil_12",
													"bos-wf-engine"),
											ResManager.loadKDString("(编码：", "ValidatorUtil_13",
													"bos-wf-engine"),
											orgTypeNumber + ')',
											ResManager.loadKDString("所属组织缺失", "ValidatorUtil_14",
													"bos-wf-engine"));
									validationInfo.setInfo(info);
									
									validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
									break;
								}
								// Each remaining row yields an org check for its org id, labelled
								// with the org type code and the org number.
								ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
								String info = ValidatorUtil.strConcat(validationInfo.getInfo(),
										ResManager.loadKDString("组织类型", "ValidatorUtil_12", "bos-wf-engine"),
										ResManager.loadKDString("(编码：", "ValidatorUtil_13",
												"bos-wf-engine"),
										orgTypeNumber + ')',
										ResManager.loadKDString("所属组织(", "ValidatorUtil_15",
												"bos-wf-engine"),
										orgNumber + ')');
								validationInfo.setInfo(info);
								
								validationDatas.add(ValidatorUtil.getValidationDataByOrg("org", orgId, validationInfo));
							}
						} else {
							ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
							String info = ValidatorUtil.strConcat(validationInfo.getInfo(), 
									ResManager.loadKDString("组织类型", "ValidatorUtil_12",
											"bos-wf-engine"),
									ResManager.loadKDString("(编码：", "ValidatorUtil_13",
											"bos-wf-engine"),
									orgTypeNumber + ')',
									ResManager.loadKDString("所属组织缺失", "ValidatorUtil_14",
											"bos-wf-engine"));
							validationInfo.setInfo(info);
							
							validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sorts entries into nine lists by their type string, keeping input order within each list;
	 * unknown types are dropped, and a null type makes the switch throw NullPointerException.
	 */
	public static ValidationDataCollator collatValidationDatas(List<ValidationData> validationDatas) {
		ValidationDataCollator validationDataCollator = new ValidationDataCollator();
		List<ValidationData> bills = new ArrayList<>();
		List<ValidationData> summarys = new ArrayList<>();
		List<ValidationData> ks = new ArrayList<>();
		List<ValidationData> operations = new ArrayList<>();
		List<ValidationData> extItfs = new ArrayList<>();
		List<ValidationData> roles = new ArrayList<>();
		List<ValidationData> userIds = new ArrayList<>();
		List<ValidationData> orgs = new ArrayList<>();
		List<ValidationData> rules = new ArrayList<>();
		for (ValidationData validationData : validationDatas) {
			switch (validationData.getType()) {
				case "bill":
					bills.add(validationData);
					break;
				case "billsummary":
					summarys.add(validationData);
					break;
				case "ks":
					ks.add(validationData);
					break;			
				case "billoperation":
					operations.add(validationData);
					break;
				case "extItf":
					extItfs.add(validationData);
					break;
				case "role":
					roles.add(validationData);
					break;
				case "user":
					userIds.add(validationData);
					break;
				case "org":
					orgs.add(validationData);
					break;
				case "condrule":
					rules.add(validationData);	
					break;	
				default:
					break;
			}
		}
	
		validationDataCollator.setBills(bills);
		validationDataCollator.setKs(ks);
		validationDataCollator.setOperations(operations);
		validationDataCollator.setExtItfs(extItfs);
		validationDataCollator.setSummarys(summarys);
		validationDataCollator.setUserIds(userIds);
		validationDataCollator.setRoles(roles);
		validationDataCollator.setOrgs(orgs);
		validationDataCollator.setRules(rules);
		return validationDataCollator;
	}

	/**
	 * Joins its arguments, skipping null and empty ones: ("a", null, "", "b") gives "ab". A null
	 * array gives an empty string.
	 */
	public static String strConcat(String ... strs) {
		if (null == strs) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String s : strs) {
			if (WfUtils.isNotEmpty(s)) {
				sb.append(s);
			}
		}
		return sb.toString();
	}

	/**
	 * Only entries with info type "systemError" count; "warning" and other types do not, and a
	 * null or empty list gives false.
	 */
	public static boolean hasErrorInfo(List<ValidationError> errorList) {
		if (null == errorList || errorList.isEmpty()) {
			return false;
		}
		for (ValidationError e : errorList) {
			if ("systemError".equals(e.getInfoType())) {
				return true;
			}
		}
		return false;
	}
	/**
	 * 获取所有用户任务节点
	 * @param process
	 * @return
	 */
	public static Set<String> getAllUserTaskInfos(Process process){
		// Returns an empty set for a null process, so callers can test membership without a null
		// check.
		Set<String> ret = new HashSet<>();
		if (null == process) {
			return ret;
		}
		//获取流程中所有的userTask
		List<FlowElement> flowElementList = process.getFlowElementList();
		for (FlowElement flowElement : flowElementList) {
			if (flowElement instanceof UserTask) {
				ret.add(flowElement.getId());
			}
		}
		return ret;
	}
	
	/**
	 * 获取所有可以驳回的节点（包括AutoTask）
	 * @param process
	 * @return
	 */
	public static Set<String> getCanRejectTaskInfos(Process process){
		// Same as the user task set, but AutoTask ids are also included as reject targets.
		Set<String> ret = new HashSet<>();
		if (null == process) {
			return ret;
		}
		List<FlowElement> flowElementList = process.getFlowElementList();
		for (FlowElement flowElement : flowElementList) {
			if (flowElement instanceof UserTask || flowElement instanceof AutoTask) {
				ret.add(flowElement.getId());
			}
		}
		return ret;
	}
	
	
	public static Set<String> getAllFlowElementIds(Process process){
		// Ids of every element in the list, whatever its kind; duplicate ids collapse into one.
		Set<String> ret = new HashSet<>(16);
		if (null == process) {
			return ret;
		}
		List<FlowElement> flowElementList = process.getFlowElementList();
		for (FlowElement flowElement : flowElementList) {
			ret.add(flowElement.getId());
		}
		return ret;
	}
	
	
	/**
	 * 判断连出去的线是否有非法的情况
	 * @param fork
	 * @param outgoingFlows
	 * @return
	 */
	public static boolean hasIllegalSequenceFlowOrNot(Object fork,List<SequenceFlow> outgoingFlows) {
		// fork must be null or a Boolean. When it is true the result is false whatever the flows.
		// Otherwise two or more outgoing flows are illegal unless at least one carries a condition
		// rule: two plain flows give true, one plain and one conditional give false, and zero or
		// one flow gives false.
		boolean ret = false;
		if (null != fork && (boolean)fork)	{
			logger.info("empty infos!");
		}else if (null != outgoingFlows && outgoingFlows.size() > 1) {
			ret = true;
			for (int i = 0;i < outgoingFlows.size();i++) {
				SequenceFlow goingFlow = outgoingFlows.get(i);
				if (null != goingFlow.getConditionalRule()) {
					ret = false;
					return ret;
				}
			}
		}
		return ret;
	}

	public static List<String> getSameSequneceFlowInfo(FlowNode flowNode){
		List<String> ret = new ArrayList<>(0);
		// Fewer than two outgoing flows cannot hold a duplicate.
		if (null == flowNode || null == flowNode.getOutgoingFlows() || flowNode.getOutgoingFlows().size() <= 1) {
			return ret; 
		}
		String nodeName = flowNode.getName();
		Map<String,String> sMap = new HashMap<>();
		// The map records targets already seen, and each later flow to the same target adds one
		// message, so targets A, B, A, A give two messages. A duplicate whose target element is
		// not resolved is not reported.
		for (SequenceFlow outSeq : flowNode.getOutgoingFlows()) {
			String targetRef = outSeq.getTargetRef();
			if (sMap.containsKey(targetRef) ) {
				//说明已经存在从该节点出去的线，同样的数量已经大于1了
				if (null != outSeq.getTargetFlowElement()) {
					String info = nodeName + ResManager.loadKDString("节点到", "ValidatorUtil_19", "bos-wf-engine")
							+ outSeq.getTargetFlowElement().getName() + ResManager.loadKDString("节点有重复的线", "ValidatorUtil_20", "bos-wf-engine") 
							+ '(' + outSeq.getNumber() + ')';
					ret.add(info);
				}	
			}else {
				sMap.put(targetRef,"");
			}
		}
		return ret;
	}


	/**
	 * Returns a comma-separated list of the mc_ keywords in displayInfo that have no
	 * wf_expressionext record. The result is empty when displaySetting is false, when displayInfo
	 * is empty, or when nothing is missing.
	 */
	public static String checkoutExpressionExt(boolean displaySetting, String displayInfo) {
		StringBuilder disappearExSB = new StringBuilder();

		if (WfUtils.isEmpty(displayInfo)) {
			return disappearExSB.toString();
		}

		if (displaySetting) {

			List<String> keys = ExpressionCalculatorUtil.getKeywords(displayInfo);
			if (keys == null || keys.isEmpty()) {
				return disappearExSB.toString();
			}
			int size = keys.size();
			List<String> expressionExtNumber = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				// Only keywords with the mc_ prefix are looked up; all others are ignored.
				if (keys.get(i)!=null && keys.get(i).startsWith("mc_")) {
					expressionExtNumber.add(keys.get(i));
				}
			}
			QFilter filter1 = new QFilter("number", "in", expressionExtNumber);
			QFilter[] filters = { filter1 };
			// A single query fetches all matching numbers, and the set of found numbers is then
			// compared with the requested list.
			DynamicObjectCollection expressionExtColl = QueryServiceHelper.query("wf_expressionext", "number", filters);

			Set<String> numberSet = new HashSet<>();

			if (expressionExtColl != null && !expressionExtColl.isEmpty()) {

				for (DynamicObject expressionExt : expressionExtColl) {
					String number = (String) expressionExt.get("number");
					numberSet.add(number);
				}

			}

			for (String expressionExtNumberOne : expressionExtNumber) {

				if (!numberSet.contains(expressionExtNumberOne)) {
					// For keys mc_a, x and mc_b with only mc_a stored, the builder holds "mc_b,"
					// and the trailing comma is cut below, giving "mc_b".
					disappearExSB.append(expressionExtNumberOne).append(',');
				}

			}
		}
		String result = disappearExSB.toString();
		if (WfUtils.isNotEmpty(result)) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}
}
