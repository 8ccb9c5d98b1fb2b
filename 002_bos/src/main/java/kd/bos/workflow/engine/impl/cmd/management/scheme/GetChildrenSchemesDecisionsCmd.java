/*
 * Collects, for each child scheme of the given scheme, the decision option numbers of one shape in
 * that child's JSON resource. Children are found by parentschemeid equal to schemeId. Each child's
 * resource data is parsed and its top-level childShapes are searched for the shape whose
 * resourceId equals itemId, and that shape's decisionOptions numbers are lowercased. The result
 * maps "name[number]" to the list. Children with empty resource data or no childShapes are left
 * out. Children whose childShapes exist but contain no matching shape map to an empty list.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class GetChildrenSchemesDecisionsCmd implements Command<Map<String, List<String>>>, Serializable {

	private static final long serialVersionUID = 1L;
	private Long schemeId;
	private String itemId;

	public GetChildrenSchemesDecisionsCmd(Long schemeId, String itemId) {
		this.schemeId = schemeId;
		this.itemId = itemId;
	}

	@Override
	public Map<String, List<String>> execute(CommandContext commandContext) {
		Map<String, List<String>> result = null;
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
		QFilter[] filters = new QFilter[] { new QFilter("parentschemeid", "=", schemeId) };
		List<DynamicConfigSchemeEntity> childrenSchemes = commandContext.getDynamicConfigSchemeEntityManager()
				.findByQueryFilters(filters);
		// When there are no children, an empty mutable map is returned rather than null.
		if (childrenSchemes == null || childrenSchemes.isEmpty()) {
			return new HashMap<>();
		}

		ResourceEntity resource = null;
		result = new HashMap<>(childrenSchemes.size());
		for (DynamicConfigSchemeEntity entity : childrenSchemes) {
			resource = resourceManager.findById(entity.getJsonResourceId());
			String data = resource.getData();
			if (WfUtils.isEmpty(data)) {
				// 没有资源数据的方案跳过
				continue;
			}

			JSONObject node = JSON.parseObject(data);
			List<String> numberList = getConditionPatchNode(node, itemId);
			if (numberList == null) {
				continue;
			}
			// The key uses the string form of getName() plus the number, e.g. "A[S01]". Two
			// children with the same key keep only the last list.
			result.put(String.format("%s[%s]", entity.getName(), entity.getNumber()), numberList);
		}

		return result;
	}

	/**
	 * 获取差量JSON中指定节点的决策项编码，没有子节点时返回null
	 */
	private List<String> getConditionPatchNode(JSONObject node, String itemId) {
		// Only the top-level childShapes array is scanned, and nested shapes are not searched. A
		// missing or empty array returns null, which makes the caller drop the child.
		JSONArray childShapes = node.getJSONArray("childShapes");
		if (childShapes == null || childShapes.isEmpty()) {
			return null;
		}

		List<String> resultList = new ArrayList<>();
		JSONObject child = null;
		JSONArray decisionOptions = null;
		for (int i = 0; i < childShapes.size(); i++) {
			child = childShapes.getJSONObject(i);
			// Only the first shape with a matching resourceId is used, because of the break.
			if (itemId.equals(child.getString("resourceId"))) {
				decisionOptions = (JSONArray) BpmnModelUtil.getProperty(child, "properties.decisionOptions");
				getDecisionOptionNumbers(resultList, decisionOptions);
				break;
			}
		}

		return resultList;
	}

	private void getDecisionOptionNumbers(List<String> resultList, JSONArray decisionOptions) {
		if (decisionOptions == null || decisionOptions.isEmpty()) {
			return;
		}

		String number = null;
		for (int j = 0; j < decisionOptions.size(); j++) {
			// Null or empty numbers are skipped and the rest are lowercased, so "Agree" is stored
			// as "agree".
			number = decisionOptions.getJSONObject(j).getString("number");
			if (WfUtils.isNotEmpty(number)) {
				resultList.add(number.toLowerCase());
			}
		}
	}
}
