package kd.bos.workflow.bpmn.graph.codec;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.graph.model.GraphIcon;
import kd.bos.workflow.bpmn.graph.model.IValueContext;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowElementsContainer;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.context.Context;

/**
 * Turns a BpmnModel into what the designer and the flow chart show: the designer JSON, or the
 * graph XML (mxGraphModel: one mxCell per node or flow, with its geometry). Also builds new
 * elements with their defaults.
 */
public final class GraphCodecUtils {

	public static final String MODELTYPE_WORKFLOW = "WorkflowModel";
	public static final String MODELTYPE_BIZFLOW = "BizFlowModel";

	/**
	 * Parent id of top-level cells. Cells inside a sub-process take the sub-process's id as parent
	 * instead.
	 */
	private static final String ROOT_PARENT = "1";

	private GraphCodecUtils() {
	}

	public static String convertBpmnModelToJSON(BpmnModel bpmnModel) {
		return new BpmnJsonConverter().convertToJson(bpmnModel).toString();
	}

	public static String convertBpmnModelToXML(BpmnModel bpmnModel) {
		return convertBpmnModelToXML(bpmnModel, new GraphCodecContext(bpmnModel));
	}

	public static String convertBpmnModelToXML(BpmnModel bpmnModel, GraphCodecContext context) {
		return convertBpmnModelToNode(bpmnModel, context).asXML();
	}

	/**
	 * The graph XML as a dom4j node: the diagram root holds the process settings as JSON in its
	 * "properties" attribute, then one cell per node and per flow, sub-process contents inside
	 * their sub-process.
	 */
	public static Node convertBpmnModelToNode(BpmnModel bpmnModel, GraphCodecContext context) {
		Document document = DocumentHelper.createDocument();
		Element graph = document.addElement("mxGraphModel");
		// A null context is allowed and draws the plain process graph, with no billRelation
		// attribute.
		if (context != null && context.isBillRelation()) {
			graph.addAttribute("billRelation", "true");
		}
		Element root = graph.addElement("root");
		// Cell "0" and the diagram cell under it always come first, even when the model has no
		// main process.
		root.addElement("mxCell").addAttribute("id", "0");
		Element diagram = root.addElement("mxCell").addAttribute("id", ROOT_PARENT).addAttribute("parent", "0");
		Process process = bpmnModel.getMainProcess();
		// Without a main process the XML holds only the two fixed cells and no properties.
		if (process != null) {
			ObjectNode properties = new BpmnJsonConverter().convertToJson(bpmnModel);
			// Only the "properties" part of the designer JSON is kept here; the shapes are written
			// as cells below.
			diagram.addAttribute("properties", properties.get("properties").toString());
			addCells(root, bpmnModel, process, ROOT_PARENT);
		}
		return graph;
	}

	private static void addCells(Element root, BpmnModel bpmnModel, FlowElementsContainer container, String parent) {
		// Cells are added flat under root in flow element order. Nesting is shown only by the
		// parent attribute.
		for (FlowElement element : container.getFlowElements()) {
			Element cell = root.addElement("mxCell");
			cell.addAttribute("id", element.getId());
			cell.addAttribute("value", element.getName() == null ? "" : element.getName());
			// The style starts with the type, then the element's own style. For example,
			// "UserTask" with "shape=ierp.bpmn.UserTask;" gives
			// "UserTask;shape=ierp.bpmn.UserTask;".
			String type = element.getType() != null ? element.getType() : element.getClass().getSimpleName();
			cell.addAttribute("style", element.getStyle() == null ? type : type + ";" + element.getStyle());
			cell.addAttribute("parent", parent);
			Element geometry;
			if (element instanceof SequenceFlow) {
				SequenceFlow flow = (SequenceFlow) element;
				cell.addAttribute("edge", "1");
				cell.addAttribute("source", flow.getSourceRef());
				cell.addAttribute("target", flow.getTargetRef());
				// A flow's geometry is relative, and its bend points come from the flow location
				// map. Without points, no Array element is written.
				geometry = cell.addElement("mxGeometry").addAttribute("relative", "1").addAttribute("as", "geometry");
				List<GraphicInfo> points = bpmnModel.getFlowLocationMap().get(element.getId());
				if (points != null && !points.isEmpty()) {
					Element array = geometry.addElement("Array").addAttribute("as", "points");
					for (GraphicInfo point : points) {
						array.addElement("mxPoint").addAttribute("x", num(point.getX())).addAttribute("y", num(point.getY()));
					}
				}
			} else {
				cell.addAttribute("vertex", "1");
				geometry = cell.addElement("mxGeometry").addAttribute("as", "geometry");
				// A node without graphic info still gets a geometry element, but with no position
				// or size.
				GraphicInfo info = bpmnModel.getGraphicInfo(element.getId());
				if (info != null) {
					geometry.addAttribute("x", num(info.getX())).addAttribute("y", num(info.getY()))
							.addAttribute("width", num(info.getWidth())).addAttribute("height", num(info.getHeight()));
				}
			}
			addIcon(cell, element.getIcon());
			// A null data value is written as an empty string.
			for (Map.Entry<String, Object> data : element.getDatas().entrySet()) {
				cell.addElement("data").addAttribute("key", data.getKey())
						.addAttribute("value", data.getValue() == null ? "" : String.valueOf(data.getValue()));
			}
			// Children are added after the sub-process's own cell, naming its id as parent.
			if (element instanceof SubProcess) {
				addCells(root, bpmnModel, (SubProcess) element, element.getId());
			}
		}
	}

	private static void addIcon(Element cell, GraphIcon icon) {
		if (icon == null) {
			return;
		}
		Element iconElement = cell.addElement("icon");
		if (icon.getShape() != null) {
			iconElement.addAttribute("shape", icon.getShape());
		}
		// Width and height are always written, as "0" when never set.
		iconElement.addAttribute("width", num(icon.getWidth())).addAttribute("height", num(icon.getHeight()));
		if (icon.getOffset() != null) {
			iconElement.addAttribute("dx", num(icon.getOffset().getX())).addAttribute("dy", num(icon.getOffset().getY()));
		}
		for (Map.Entry<String, String> data : icon.getIconData().entrySet()) {
			iconElement.addElement("data").addAttribute("key", data.getKey()).addAttribute("value", data.getValue());
		}
	}

	/**
	 * Whole numbers lose the ".0": 120.0 gives "120", while 36.5 stays "36.5".
	 */
	private static String num(double value) {
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}

	/**
	 * The designer's model type for a process type: business flows use the business flow
	 * designer, every other process the workflow designer.
	 */
	public static String getModelTypeByProcessType(String processType) {
		// Null or any other value gives the workflow model type.
		return "BizFlow".equals(processType) ? MODELTYPE_BIZFLOW : MODELTYPE_WORKFLOW;
	}

	/**
	 * A new process for the wizard: a start event, the first user task (提交), one node per
	 * feature (a stencil type; an audit task when none is given for a workflow) and an end event,
	 * linked in a row from left to right.
	 */
	public static BpmnModel getDefaultBpmnModel(String modelType, List<String> features) {
		BpmnModel bpmnModel = new BpmnModel();
		Process process = new Process();
		process.setResourceId("node_1");
		bpmnModel.addProcess(process);
		List<String> types = new ArrayList<>();
		types.add("StartSignalEvent");
		types.add("UserTask");
		// Features replace the default audit task. A business flow without features gets only
		// start, submit and end.
		if (features != null && !features.isEmpty()) {
			types.addAll(features);
		} else if (MODELTYPE_WORKFLOW.equals(modelType)) {
			types.add("AuditTask");
		}
		types.add("EndNoneEvent");
		FlowElement previous = null;
		double x = 40;
		for (String type : types) {
			FlowElement node = getDefaultElement(modelType, type, bpmnModel, null);
			// The node is added before the next element is created, so the next free id is looked
			// up with this one already in the model.
			process.addFlowElement(node);
			GraphicInfo info = new GraphicInfo();
			// A type counts as an event only by its "Event" suffix.
			boolean event = type.endsWith("Event");
			info.setWidth(event ? 36 : 120);
			info.setHeight(event ? 36 : 60);
			info.setX(x);
			info.setY(event ? 142 : 130);
			bpmnModel.addGraphicInfo(node.getId(), info);
			x += info.getWidth() + 80;
			// The first node has no incoming flow; each later node is linked from the one before
			// it.
			if (previous != null) {
				SequenceFlow flow = getDefaultElement(SequenceFlow.class, bpmnModel, null);
				flow.setSourceRef(previous.getId());
				flow.setTargetRef(node.getId());
				process.addFlowElement(flow);
			}
			previous = node;
		}
		// This runs once, after every node and flow is in the process.
		new BpmnJsonConverter().rebuildFlowNodeSequenceRelation(process, process.getFlowElements());
		return bpmnModel;
	}

	/**
	 * A new element of the stencil type. config may give "itemId" (else a free id like
	 * "UserTask3" is taken), "is_dynamic_node" (marks it dynamic) and settings such as
	 * "entityNumber" that are set where the element has them.
	 */
	public static FlowElement getDefaultElement(String modelType, String stencilType, BpmnModel bpmnModel, Map<String, Object> config) {
		BpmnJsonConverter converter = new BpmnJsonConverter();
		FlowElement element = converter.createElement(stencilType);
		// An unknown stencil type fails with an IllegalArgumentException naming both the type and
		// the model type.
		if (element == null) {
			throw new IllegalArgumentException("unknown stencil type " + stencilType + " in " + modelType);
		}
		element.setType(stencilType);
		return initDefaultElement(element, stencilType, bpmnModel, config);
	}

	/**
	 * The stencil type is the class's simple name. The class needs a no-argument constructor;
	 * reflection failures are rethrown as IllegalArgumentException.
	 */
	public static <T extends FlowElement> T getDefaultElement(Class<T> type, BpmnModel bpmnModel, Map<String, Object> config) {
		try {
			T element = type.getDeclaredConstructor().newInstance();
			element.setType(type.getSimpleName());
			return initDefaultElement(element, type.getSimpleName(), bpmnModel, config);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(type.getName(), e);
		}
	}

	private static <T extends FlowElement> T initDefaultElement(T element, String stencilType, BpmnModel bpmnModel, Map<String, Object> config) {
		// Works on a copy, so removing itemId and is_dynamic_node leaves the caller's map
		// unchanged. A null config means no settings.
		Map<String, Object> settings = config == null ? new HashMap<>() : new HashMap<>(config);
		Object itemId = settings.remove("itemId");
		Object dynamic = settings.remove("is_dynamic_node");
		element.setId(itemId != null ? itemId.toString() : freeId(stencilType, bpmnModel));
		// Only Boolean.TRUE marks the node dynamic; the string "true" does not.
		element.setDynamic(Boolean.TRUE.equals(dynamic));
		// a node is drawn as its stencil's designer shape (the bill relation's card swaps it); a line adds its own style entries
		element.setStyle(element instanceof SequenceFlow ? "" : String.format("shape=ierp.bpmn.%s;", stencilType));
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		for (Map.Entry<String, Object> entry : settings.entrySet()) {
			// A setting is applied only when it is non-null, the element's getter gives null or is
			// missing, and a one-argument setter exists. Primitive properties read back as false
			// or 0, so config never sets them here.
			if (entry.getValue() != null && safeGetPropertyValue(element, entry.getKey()) == null && hasProperty(element, entry.getKey())) {
				node.set(entry.getKey(), mapper.valueToTree(entry.getValue()));
			}
		}
		new BpmnJsonConverter().parseFreeFlowJsonNode(stencilType, node, element, null);
		// a new approval node has its bill settings (the export reads the mobile form of each one)
		if (element instanceof UserTask && ((UserTask) element).getBillSetting() == null) {
			((UserTask) element).setBillSetting(new BillSetting());
		}
		return element;
	}

	private static String freeId(String stencilType, BpmnModel bpmnModel) {
		// Ids are numbered from 1 and the first unused one is taken: with UserTask1 and UserTask3
		// present, this gives UserTask2. A null model always gives "1".
		int n = 1;
		while (bpmnModel != null && bpmnModel.getFlowElement(stencilType + n) != null) {
			n++;
		}
		return stencilType + n;
	}

	private static boolean hasProperty(Object bean, String name) {
		// For example, "entityNumber" looks for setEntityNumber with one parameter of any type.
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method method : bean.getClass().getMethods()) {
			if (method.getName().equals(setter) && method.getParameterCount() == 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The value of the bean's property (by its getX or isX getter), or null when the bean has no
	 * such property or reading it fails.
	 */
	public static Object safeGetPropertyValue(Object bean, String name) {
		// A null bean, null name or empty name gives null.
		if (bean == null || name == null || name.isEmpty()) {
			return null;
		}
		// Maps are read by key; no getter is looked up.
		if (bean instanceof Map) {
			return ((Map<?, ?>) bean).get(name);
		}
		String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		// Only public getters are found. A getter that throws counts as missing, and the next form
		// is tried.
		for (String getter : new String[] {"get" + suffix, "is" + suffix}) {
			try {
				Method method = bean.getClass().getMethod(getter);
				return method.invoke(bean);
			} catch (ReflectiveOperationException | RuntimeException e) {
				// no such getter, try the next form
			}
		}
		return null;
	}

	/**
	 * Resolves a default value that refers to the model: "${process.path}" takes the process
	 * setting at the path, "${node.path}" the current node's; any other value is returned as it
	 * is.
	 */
	public static Object handlSpecialValue(IValueContext context, Object value) {
		// Values that are not strings are returned unchanged.
		if (!(value instanceof String)) {
			return value;
		}
		String text = ((String) value).trim();
		// Surrounding spaces are ignored for the check, but a non-matching value is returned
		// untrimmed.
		if (!text.startsWith("${") || !text.endsWith("}")) {
			return value;
		}
		// For example, "${ process.entraBill }" becomes "process.entraBill".
		String expression = text.substring(2, text.length() - 1).trim();
		if (expression.startsWith("process.")) {
			return context.getProcessValue(expression.substring("process.".length()));
		}
		if (expression.startsWith("node.")) {
			return context.getNodeValue(expression.substring("node.".length()));
		}
		// A "${...}" value with any other prefix is returned as it is.
		return value;
	}

	/**
	 * Whether the node is hung up by hand in the process instance: 1 when it is, else 0.
	 */
	public static Long getDurationsByFilter(Long procInstId, String activityId) {
		Map<String, String> hangUpNodes = Context.getCommandContext().getDurationDetailEntityManager()
				.getManualHangUpNodeIdsByProcInstId(procInstId);
		// Only whether the activity id is a key matters; a null map gives 0.
		return hangUpNodes != null && hangUpNodes.containsKey(activityId) ? 1L : 0L;
	}

	/**
	 * The label of a shared-service (共享审批) task's handle state, in brackets; empty for a state
	 * without a label.
	 */
	public static String getSSCStateName(String handleState) {
		// A null or unknown state gives "" without brackets.
		String name;
		if ("willApproval".equals(handleState)) {
			name = "待审批";
		} else if ("willHandled".equals(handleState)) {
			name = "待处理";
		} else if ("dismissed".equals(handleState)) {
			name = "已驳回";
		} else if ("converting".equals(handleState)) {
			name = "转换中";
		} else if ("unConverted".equals(handleState)) {
			name = "未转换";
		} else {
			return "";
		}
		return "(" + name + ")";
	}

}
