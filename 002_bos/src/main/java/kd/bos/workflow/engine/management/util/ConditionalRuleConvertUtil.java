/*
 * Converts conditional rule entities to and from JSON using the platform's DynamicObject
 * serializer and the "wf_conditionalrule" entity metadata. JSON is first deserialized into a
 * DynamicObject, and packageConfig then copies its fields onto either a new rule or, in the query
 * variant, a rule loaded by id. A rule holds either an expression with its condition entries or a
 * plugin name, depending on whether the expression is empty.
 */
package kd.bos.workflow.engine.management.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class ConditionalRuleConvertUtil {

	/**
	 * Entity number used both to load metadata for deserialization and to fetch existing rules by
	 * id.
	 */
	private static final String WF_CONDITIONALRULE = "wf_conditionalrule";

	// 流程表字段信息
	private static final String ID = "id";
	private static final String SHOWTEXT = "showtext";
	private static final String TYPE = "type";
	private static final String DESCRIPTION = "description";
	private static final String ELEMENTID = "elementid";
	private static final String VERSION = "version";
	private static final String ENTRY = "entryentity";
	private static final String LEFTBRACKET = "leftbracket";
	private static final String PARAMTYPE = "paramtype";
	private static final String PARAM = "param";
	private static final String PARAMNUMBER = "paramnumber";
	private static final String PARAMDATATYPE = "paramdatatype";
	private static final String OPERATION = "operation";
	private static final String VALUE = "value";
	private static final String RIGHTBRACKET = "rightbracket";
	private static final String LOGIC = "logic";
	private static final String VALUETYPE = "valueType";
	private static final String ENTITYNUMBER = "entitynumber";
	private static final String EXPRESSION = "expression";
	private static final String PLUGIN = "plugin";

	/**
	 * Full locale values and complex properties are serialized, and non-database properties are
	 * included, so the JSON keeps multilingual text and nested entries.
	 */
	public static String conditionalRuleToJson(ConditionalRuleEntity conditionalRuleModel) {
		DynamicObject dynamicObject = conditionalRuleModel.getDynamicObject();
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(
				dynamicObject.getDynamicObjectType());
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		jser.setIsLocaleValueFull(true);
		jser.setSerializeComplexProperty(true);
		binder.setOnlyDbProperty(false);
		return jser.serializeToString(dynamicObject, null);
	}

	/**
	 * Always builds a new rule object, so any stored state is ignored and only the JSON fields are
	 * used.
	 */
	public static ConditionalRuleEntity jsonToConditionalRuleModel(String json) {
		DynamicObject dataEntity = getDynamicObject(json);
		return getCondRuleModel(dataEntity);
	}

	/**
	 * Unlike jsonToConditionalRuleModel, this starts from the stored rule when the JSON carries a
	 * non-empty id, then overlays the JSON fields on it.
	 */
	public static ConditionalRuleEntity jsonConditionalRuleModelWithQuery(String json) {
		DynamicObject dataEntity = getDynamicObject(json);
		ConditionalRuleEntity condRuleModel = getCondRuleModelWithQuery(dataEntity);
		condRuleModel.getDynamicObject();
		return condRuleModel;
	}

	/**
	 * 获取对象
	 * 
	 * @param dynamicObject
	 * @return
	 */
	public static ConditionalRuleEntity getCondRuleModel(DynamicObject dynamicObject) {
		ConditionalRuleEntity condRule = new ConditionalRuleEntityImpl();
		packageConfig(dynamicObject, condRule);
		return condRule;
	}

	/**
	 * 根据条件路由的ID，查询出数据找到对应对象，避免传入数据为新增的时候id为空
	 * 
	 * @param dynamicObject
	 * @return
	 */
	private static ConditionalRuleEntity getCondRuleModelWithQuery(DynamicObject dynamicObject) {
		ConditionalRuleEntity condRule;
		// A non-empty id means an existing rule to modify and is fetched from the repository; an
		// empty id, as for new data, yields a fresh entity.
		if (WfUtils.isNotEmpty(Long.valueOf(dynamicObject.getLong(ID)))) {// 修改
			condRule = (ConditionalRuleEntity) getRepositoryService()
					.findEntityById(Long.valueOf(dynamicObject.getLong(ID)), WF_CONDITIONALRULE);
		} else {
			condRule = new ConditionalRuleEntityImpl();
		}
		packageConfig(dynamicObject, condRule);
		return condRule;
	}

	/**
	 * Copies fields from the deserialized object onto the rule, skipping null optional fields so
	 * values already on a loaded rule are kept.
	 */
	private static void packageConfig(DynamicObject dynamicObject, ConditionalRuleEntity condRule) {

		if (dynamicObject.get(SHOWTEXT) != null) {
			condRule.setShowtext((ILocaleString) dynamicObject.get(SHOWTEXT));
		}
		if (dynamicObject.get(TYPE) != null) {
			condRule.setType(dynamicObject.get(TYPE).toString());
		}
		if (dynamicObject.get(DESCRIPTION) != null) {
			condRule.setDescription((ILocaleString) dynamicObject.get(DESCRIPTION));
		}
		if (dynamicObject.get(ELEMENTID) != null) {
			condRule.setElementid(dynamicObject.get(ELEMENTID).toString());
		}
		if (dynamicObject.get(VERSION) != null) {
			condRule.setVersion(dynamicObject.get(VERSION).toString());
		}
		// Id, procdefid and validtime are copied unconditionally, so a missing id overwrites a
		// loaded rule's id with whatever getLong returns.
		condRule.setId(dynamicObject.getLong(ID));
		condRule.setProcdefid(dynamicObject.getLong("procdefid"));
		condRule.setValidtime(dynamicObject.getDate("validtime"));
		String expression = null;
		// A non-empty expression selects the condition-list form and the plugin is not copied;
		// otherwise only the plugin is set and the entries are left untouched.
		if (dynamicObject.get(EXPRESSION) != null && WfUtils.isNotEmpty((expression = dynamicObject.get(EXPRESSION).toString()))) {
		    condRule.setExpression(expression);
		    if (dynamicObject.get("property") != null) {
		            condRule.setProperty(dynamicObject.get("property").toString());
		    }
    		List<ConditionalEntity> conditionals = new ArrayList<>();
    		DynamicObjectCollection entity = dynamicObject.getDynamicObjectCollection(ENTRY);
    		if (!entity.isEmpty()) {
    			ConditionalEntityImpl conditionalEntity;
    			String id = null;
    			String value = null;
    			for (DynamicObject dynObj : entity) {
    				id = dynObj.getString(ID);
    				value = dynObj.getString(VALUE);
    				// Entries without an id use the constructor without one, while entries that
    				// have an id keep it; both are linked to the rule through condRule.getId().
    				if (id == null || !WfUtils.isNotEmpty(id)) {
    					conditionalEntity = new ConditionalEntityImpl(condRule.getId(), dynObj.getString(LEFTBRACKET),
    							dynObj.getString(PARAMNUMBER), dynObj.getString(OPERATION), value,
    							dynObj.getString(RIGHTBRACKET), dynObj.getString(LOGIC), dynObj.getString(VALUETYPE),
    							dynObj.getString(ENTITYNUMBER));
    				} else {
    					conditionalEntity = new ConditionalEntityImpl(id, condRule.getId(), dynObj.getString(LEFTBRACKET),
    							dynObj.getString(PARAMNUMBER), dynObj.getString(OPERATION), value,
    							dynObj.getString(RIGHTBRACKET), dynObj.getString(LOGIC), dynObj.getString(VALUETYPE),
    							dynObj.getString(ENTITYNUMBER));
    				}

    				conditionals.add(conditionalEntity);
    			}
    		}
    		// The list is set even when the entry collection is empty, replacing any entries a
    		// loaded rule had with an empty list.
    		condRule.setEntryentity(conditionals);
		} else {
		    if (dynamicObject.get(PLUGIN) != null) {
		        condRule.setPlugin(dynamicObject.get(PLUGIN).toString());
            }
		}
	}

	private static DynamicObject getDynamicObject(String json) {
		// Deserialization is bound to the conditional rule entity type, so the JSON must match its
		// fields, including the "entryentity" collection.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(WF_CONDITIONALRULE);
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(mainEntityType);
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		return (DynamicObject) jser.deserializeFromString(json, null);
	}


	/**
	 * Looks up the repository service on each call instead of caching it.
	 */
	private static RepositoryService getRepositoryService(){
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		return wfService.getRepositoryService();
	}
}
