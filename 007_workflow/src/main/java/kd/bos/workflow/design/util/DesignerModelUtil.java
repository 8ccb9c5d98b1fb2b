package kd.bos.workflow.design.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.design.plugin.AbstractWorkflowDesignerPlugin;
import kd.bos.workflow.design.plugin.model.StateItem;
import kd.bos.workflow.design.plugin.model.StencilConfig;
import kd.bos.workflow.design.plugin.model.StencilCtrlState;
import kd.bos.workflow.design.plugin.model.StencilProperty;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.validation.ValidationError;

/**
 * Helpers of the process designer: the stencil (node type) configuration, reading cell
 * properties, and the pages the designer opens.
 * <p>
 * The stencil configuration ships as the classpath resource {@value #RESOURCE}, one list of
 * stencils per model type:
 * {"WorkflowModel": [{"id": "AuditTask", "name": "…", "image": "…", "baseType": "UserTask",
 * "formId": "…", "container": false, "visible": true,
 * "properties": {"key": {"group": "base", "name": "name", "default": …}},
 * "ctrlState": {"designer": {"hidden": {"ctrl": true}, "readonly": {"ctrl": true}}},
 * "hide": {"management": ["propertyKey"]}}]}.
 * A stencil missing from it has no configurable properties.
 */
public class DesignerModelUtil {

	public static final String RESOURCE = "workflow/stencils.json";

	/** The form of the process designer. */
	public static final String FORMID_DESIGNER = "ide_workflowdesigner";

	/** The entity picker the designer's pages open. */
	public static final String FORMID_SELECTENTITY = "wf_selectentity";

	/** The page that lists the results of a process validation. */
	public static final String FORMID_VALIDATERESULT = "wf_validateresult";

	/**
	 * Volatile so the loaded tree is seen by other threads. Two threads may both load it on first
	 * use; either tree ends up kept.
	 */
	private static volatile JsonNode config;

	private DesignerModelUtil() {
	}

	private static JsonNode config() {
		if (config == null) {
			// A missing resource leaves an empty tree, so every stencil then has no configuration
			// and callers get bare configs or null states.
			JsonNode loaded = new ObjectMapper().createObjectNode();
			try (InputStream in = DesignerModelUtil.class.getClassLoader().getResourceAsStream(RESOURCE)) {
				if (in != null) {
					loaded = new ObjectMapper().readTree(in);
				}
			} catch (IOException e) {
				// An unreadable resource fails on this first use. config stays null, so the next
				// call tries again.
				throw new IllegalStateException("unreadable " + RESOURCE, e);
			}
			config = loaded;
		}
		return config;
	}

	private static JsonNode stencilNode(String modelType, String stencilType) {
		if (modelType == null || stencilType == null) {
			return null;
		}
		// path gives an empty node for an unknown model type, so the loop does not run and the
		// result is null. When ids repeat, the first match wins.
		for (JsonNode node : config().path(modelType)) {
			if (stencilType.equals(node.path("id").asText())) {
				return node;
			}
		}
		return null;
	}

	private static StencilConfig toConfig(String id, JsonNode node) {
		StencilConfig sc = new StencilConfig();
		sc.setId(id);
		// The name falls back to the id. With no node, the config carries only id and name, and
		// its base type then falls back to the id.
		sc.setStencilName(node == null ? id : node.path("name").asText(id));
		if (node == null) {
			return sc;
		}
		// asText(null) gives null for a missing key or a JSON null, so unset values stay null.
		sc.setImage(node.path("image").asText(null));
		sc.setBaseType(node.path("baseType").asText(null));
		sc.setFormId(node.path("formId").asText(null));
		sc.setContainer(node.path("container").asBoolean(false));
		sc.setVisible(node.path("visible").asBoolean(true));
		Iterator<Map.Entry<String, JsonNode>> props = node.path("properties").fields();
		while (props.hasNext()) {
			Map.Entry<String, JsonNode> p = props.next();
			StencilProperty sp = new StencilProperty();
			sp.setGroupId(p.getValue().path("group").asText(null));
			// A property without "name" uses its key as the property name.
			sp.setPropertyName(p.getValue().path("name").asText(p.getKey()));
			JsonNode def = p.getValue().get("default");
			// The default is set only when present and not a JSON null. It is converted to plain
			// Java values, such as Map, List, String or Number.
			if (def != null && !def.isNull()) {
				sp.setDefaultValue(new ObjectMapper().convertValue(def, Object.class));
			}
			sc.getPropertiesMap().put(p.getKey(), sp);
		}
		return sc;
	}

	/**
	 * The configuration of a stencil of the model type. An extended node type takes the
	 * configuration of the type it inherits, under its own id.
	 */
	public static StencilConfig getStencilConfig(String modelType, String stencilType) {
		JsonNode node = stencilNode(modelType, stencilType);
		// The stencil's own entry wins. Only an unconfigured type is looked up as an extended
		// type.
		if (node == null) {
			String inherit = ModelConfigUtil.getExtendNodeInheritStencilType(stencilType);
			if (inherit != null) {
				node = stencilNode(modelType, inherit);
				// The config carries the extended type's id but the inherited type's settings.
				// When the inherited type is also unconfigured, there are no properties, yet
				// baseType still names the inherited type.
				StencilConfig sc = toConfig(stencilType, node);
				sc.setBaseType(inherit);
				return sc;
			}
		}
		return toConfig(stencilType, node);
	}

	/**
	 * The stencils of a model type in their configured order; with extended, also the extended
	 * node types whose inherited type belongs to the model type.
	 */
	public static List<StencilConfig> getStencilConfigs(String modelType, boolean extended) {
		List<StencilConfig> list = new ArrayList<>();
		List<String> ids = new ArrayList<>();
		for (JsonNode node : config().path(modelType)) {
			String id = node.path("id").asText();
			ids.add(id);
			list.add(toConfig(id, node));
		}
		// Extended types come after the configured ones. A type is skipped when it is configured
		// directly or when its inherited type is not in this model type's list.
		if (extended) {
			for (String type : ModelConfigUtil.getAllExtendedStencilTypes()) {
				String inherit = ModelConfigUtil.getExtendNodeInheritStencilType(type);
				if (!ids.contains(type) && ids.contains(inherit)) {
					list.add(getStencilConfig(modelType, type));
				}
			}
		}
		return list;
	}

	/** A property of a stencil, by its key or by its property name; null when not configured. */
	public static StencilProperty getConfigProperty(String modelType, String stencilType, String prop) {
		StencilConfig sc = getStencilConfig(modelType, stencilType);
		StencilProperty property = sc.getPropertiesMap().get(prop);
		// The lookup by key comes first. Otherwise the first property whose name matches is
		// returned, in configured order.
		if (property == null) {
			for (StencilProperty p : sc.getPropertiesMap().values()) {
				if (prop != null && prop.equals(p.getPropertyName())) {
					return p;
				}
			}
		}
		return property;
	}

	/** The path of a property in the node's properties: "group.name", or the name alone. */
	public static String getPropertyPath(String groupId, String propertyName) {
		// For example, ("base","name") gives "base.name", while (null,"name") and ("","name") give
		// "name".
		if (groupId == null || groupId.isEmpty()) {
			return propertyName;
		}
		return groupId + "." + propertyName;
	}

	/** The hidden and read-only controls a stencil sets in the given designer type. */
	public static StencilCtrlState getStencilCtrlState(String modelType, String stencilType, String ideType) {
		JsonNode node = stencilNodeOrInherited(modelType, stencilType);
		// Null, not an empty state, means the stencil or its inherited type is not configured.
		if (node == null) {
			return null;
		}
		// A null designer type looks under "", which normally finds nothing and so gives null.
		JsonNode states = node.path("ctrlState").path(ideType == null ? "" : ideType);
		if (states.isMissingNode()) {
			return null;
		}
		StencilCtrlState state = new StencilCtrlState();
		fillStates(states.path("hidden"), state.getHidden());
		fillStates(states.path("readonly"), state.getReadonly());
		return state;
	}

	/** The stencil's node, or that of the stencil an extended node inherits from. */
	private static JsonNode stencilNodeOrInherited(String modelType, String stencilType) {
		JsonNode node = stencilNode(modelType, stencilType);
		if (node == null) {
			String inherit = ModelConfigUtil.getExtendNodeInheritStencilType(stencilType);
			// An extended type without an entry of its own uses its inherited type's entry.
			node = inherit == null ? null : stencilNode(modelType, inherit);
		}
		return node;
	}

	private static void fillStates(JsonNode node, Collection<StateItem> items) {
		Iterator<Map.Entry<String, JsonNode>> it = node.fields();
		while (it.hasNext()) {
			Map.Entry<String, JsonNode> e = it.next();
			// JSON booleans stay Boolean. Anything else is kept as text, so a quoted "true" stays
			// a String.
			items.add(new StateItem(e.getKey(), e.getValue().isBoolean() ? e.getValue().asBoolean()
					: e.getValue().asText()));
		}
	}

	/** Whether a property of the stencil is hidden in the given scene (e.g. "management"). */
	public static boolean isPropertyNeedHide(String modelType, String stencilType, String property, String scene) {
		JsonNode node = stencilNodeOrInherited(modelType, stencilType);
		// A null scene, or an unconfigured stencil, never hides a property.
		if (node == null || scene == null) {
			return false;
		}
		for (JsonNode p : node.path("hide").path(scene)) {
			// Names must match exactly, including case.
			if (p.asText().equals(property)) {
				return true;
			}
		}
		return false;
	}

	/** The key of the image control of a stencil in the designer's side bar. */
	public static String getStencilImageKey(String type) {
		return "stencil_image_" + type;
	}

	/** The key of the label control of a stencil in the designer's side bar. */
	public static String getStencilLabelKey(String type) {
		return "stencil_label_" + type;
	}

	/** The value at a dotted path (e.g. "message.notify") of a node's properties. */
	public static Object getProperty(Map<String, Object> properties, String path) {
		// The path is resolved by BpmnModelUtil. The JSONObject overload below does the same.
		return BpmnModelUtil.getProperty(properties, path);
	}

	public static Object getProperty(JSONObject properties, String path) {
		return BpmnModelUtil.getProperty(properties, path);
	}

	/** True for Boolean.TRUE and for the texts "true" and "1". */
	public static Boolean getBooleanValue(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value == null) {
			return Boolean.FALSE;
		}
		// Surrounding blanks are trimmed and case is ignored for "true". For example, " TRUE " and
		// integer 1 give true, while "yes" and 1.0 (text "1.0") give false.
		String s = value.toString().trim();
		return "true".equalsIgnoreCase(s) || "1".equals(s);
	}

	/** The process model the designer's graph json stands for. */
	public static BpmnModel getBpmnModel(String graphJson) throws JsonProcessingException, IOException {
		return new BpmnJsonConverter().convertToBpmnModel(new ObjectMapper().readTree(graphJson));
	}

	/**
	 * The page that holds the main tab control a page was opened in (the top of its parent
	 * chain); null for a page opened on its own.
	 */
	public static IFormView getTabControlView(IFormView view) {
		// A page with no parent is not inside a tab control, so the result is null.
		if (view == null || view.getParentView() == null) {
			return null;
		}
		return view.getMainView();
	}

	/** The designer plug-in of the designer page. */
	public static AbstractWorkflowDesignerPlugin getWorkflowDesignerPlugin(IFormView designerView) {
		if (designerView == null) {
			return null;
		}
		FormViewPluginProxy proxy = designerView.getService(FormViewPluginProxy.class);
		if (proxy == null) {
			return null;
		}
		// The first designer plug-in found is the one returned.
		for (IFormPlugin plugin : proxy.getPlugIns()) {
			if (plugin instanceof AbstractWorkflowDesignerPlugin) {
				return (AbstractWorkflowDesignerPlugin) plugin;
			}
		}
		return null;
	}

	/**
	 * Opens the entity picker; the chosen entity (a map of id, number and name) comes back to
	 * the plug-in's closedCallBack under actionId.
	 */
	public static void openSelectEntitiesPage(IFormView view, AbstractFormPlugin plugin, String actionId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(FORMID_SELECTENTITY);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
		view.showForm(parameter);
	}

	private static String openDesigner(Long modelId, IFormView view, String modelType) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(FORMID_DESIGNER);
		// The model id is passed as text. A null id becomes "null".
		parameter.setCustomParam("id", String.valueOf(modelId));
		parameter.setCustomParam("model_type", modelType);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		view.showForm(parameter);
		// The page id is read from the parameter after showForm, so callers can find the new tab.
		return parameter.getPageId();
	}

	/** Opens the designer of an approval process model in a new tab; returns the page id. */
	public static String openAuditFlowDesigner(Long modelId, IFormView view) {
		return openDesigner(modelId, view, "WorkflowModel");
	}

	/** Opens the designer of a business flow model in a new tab; returns the page id. */
	public static String openBizFlowDesigner(Long modelId, IFormView view) {
		return openDesigner(modelId, view, "BizFlowModel");
	}

	/** Shows the validation errors of a process in the validation result page. */
	public static void showProcessValidateInfo(AbstractFormPlugin plugin, List<ValidationError> errors) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(FORMID_VALIDATERESULT);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The errors travel to the page as one JSON string.
		parameter.setCustomParam("validateResults", SerializationUtils.toJsonString(errors));
		plugin.getView().showForm(parameter);
	}

	/** Shows the messages of a failed model check under a title. */
	public static void showProcessValidateResult(AbstractFormPlugin plugin, List<String> messages, String title) {
		// Messages are shown one per line. An empty list shows only the title.
		plugin.getView().showMessage(title, String.join("\n", messages), MessageTypes.Default);
	}
}
