/*
 * Converts the process designer's JSON into a BpmnModel with one Process, and converts a model's
 * main process back into that JSON. Reading takes the root settings first, then walks the shapes
 * recursively, putting each sub-process child into its sub-process and also into the process's
 * element map. Flows that lack a source then get the shape that lists them as outgoing, marked
 * defaults are set on their sources, and flows are linked to nodes last. Writing walks the
 * elements the same way. Property JSON is deep-copied before it is normalized and mapped, and one
 * shared ModelJsonMapper maps properties in both directions.
 */
package kd.bos.workflow.bpmn.converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.model.AdhocSubProcess;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.BroadcastTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.CancelEventDefinition;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.ErrorEventDefinition;
import kd.bos.workflow.bpmn.model.Event;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.EventGateway;
import kd.bos.workflow.bpmn.model.ExclusiveGateway;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowElementsContainer;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.InclusiveGateway;
import kd.bos.workflow.bpmn.model.MessageEventDefinition;
import kd.bos.workflow.bpmn.model.ModelPartCollector;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.ParallelGateway;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.SignalEventDefinition;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.bpmn.model.ThrowEvent;
import kd.bos.workflow.bpmn.model.TimerEventDefinition;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;

/**
 * Turns the designer's process JSON into a BpmnModel and back.
 * <p>
 * The JSON: the root holds the process settings under "properties" and the shapes under
 * "childShapes"; each shape has "resourceId" (the element id), "stencil": {"id": type},
 * "properties" (named as the model's getters name them, or as the pages name them where they
 * differ), "outgoing" (ids of the flows or target), "bounds" (upperLeft/lowerRight points) and,
 * for a sub-process, its own "childShapes".
 * A flow also names its target under "target" and its bend points under "dockers".
 */
public class BpmnJsonConverter {

	private static final Log log = LogFactory.getLog(BpmnJsonConverter.class);

	public static final String STENCIL_DIAGRAM = "BPMNDiagram";
	public static final String STENCIL_SEQUENCEFLOW = "SequenceFlow";

	private static final String RESOURCE_ID = "resourceId";
	private static final String STENCIL = "stencil";
	private static final String PROPERTIES = "properties";
	private static final String CHILD_SHAPES = "childShapes";
	private static final String OUTGOING = "outgoing";
	private static final String TARGET = "target";
	private static final String BOUNDS = "bounds";
	private static final String DOCKERS = "dockers";

	/**
	 * Matches language keys such as zh_CN or en_US: two lowercase letters, an underscore and two
	 * uppercase letters. zh and zh-CN do not match. It tells multi-language values apart from
	 * other objects.
	 */
	private static final Pattern LOCALE = Pattern.compile("[a-z]{2}_[A-Z]{2}");

	/**
	 * Element class of each stencil type the designer offers.
	 */
	private static final Map<String, Class<? extends FlowElement>> STENCIL_CLASSES = new HashMap<>();

	static {
		// Several stencils share one class; for example, FirstUserTask and SSCImageUpload both
		// build a UserTask. readShapes stores the stencil id as the element type, and writing uses
		// that type as the stencil, so the id survives a round trip. Event stencils are absent
		// from this map because createElement derives them from their names.
		STENCIL_CLASSES.put("UserTask", UserTask.class);
		STENCIL_CLASSES.put("FirstUserTask", UserTask.class);
		STENCIL_CLASSES.put("SSCImageUpload", UserTask.class);
		STENCIL_CLASSES.put("SSCImageUploadNew", UserTask.class);
		STENCIL_CLASSES.put("AuditTask", AuditTask.class);
		STENCIL_CLASSES.put("SSCApprove", AuditTask.class);
		STENCIL_CLASSES.put("YunzhijiaTask", YunzhijiaTask.class);
		STENCIL_CLASSES.put("AutoTask", AutoTask.class);
		STENCIL_CLASSES.put("WaitTask", WaitTask.class);
		STENCIL_CLASSES.put("BillTask", BillTask.class);
		STENCIL_CLASSES.put("NotifyTask", NotifyTask.class);
		STENCIL_CLASSES.put("BroadcastTask", BroadcastTask.class);
		STENCIL_CLASSES.put("CallActivity", CallActivity.class);
		STENCIL_CLASSES.put("SubProcess", SubProcess.class);
		STENCIL_CLASSES.put("AdhocSubProcess", AdhocSubProcess.class);
		STENCIL_CLASSES.put("InclusiveGateway", InclusiveGateway.class);
		STENCIL_CLASSES.put("ExclusiveGateway", ExclusiveGateway.class);
		STENCIL_CLASSES.put("ParallelGateway", ParallelGateway.class);
		STENCIL_CLASSES.put("EventGateway", EventGateway.class);
		STENCIL_CLASSES.put(STENCIL_SEQUENCEFLOW, SequenceFlow.class);
	}

	/**
	 * One mapper serves both directions: apply fills a model object from a property node, and
	 * toTree turns an object back into one.
	 */
	private final ModelJsonMapper mapper = ModelJsonMapper.get();

	// ------------------------------------------------------------------ JSON -> model

	public BpmnModel convertToBpmnModel(JsonNode modelNode) {
		BpmnModel bpmnModel = new BpmnModel();
		Process process = new Process();
		initProcessInfo(bpmnModel, modelNode, process);
		bpmnModel.addProcess(process);
		JsonNode shapes = modelNode.get(CHILD_SHAPES);
		if (shapes != null) {
			readShapes(bpmnModel, shapes, process, process);
			// Sources are gathered from every nesting level in one pass, so flows inside
			// sub-processes are covered too. The shapes must already be read, because the loop
			// below walks the flows that readShapes created.
			Map<String, String> sources = new HashMap<>();
			List<String> defaultFlows = new ArrayList<>();
			fillFlowSources(shapes, sources, defaultFlows);
			for (SequenceFlow flow : process.findFlowElementsOfType(SequenceFlow.class)) {
				// A source set from the flow's own properties is kept; the outgoing list only
				// fills a gap.
				if (flow.getSourceRef() == null) {
					flow.setSourceRef(sources.get(flow.getId()));
				}
				// A flow becomes the default only if its shape carried defaultflow true and its
				// source resolves to a FlowNode. For example, flow f2 marked default and listed as
				// outgoing by gateway g1 makes f2 the default of g1. Otherwise the mark is
				// ignored.
				if (defaultFlows.contains(flow.getId()) && process.getFlowElement(flow.getSourceRef()) instanceof FlowNode) {
					((FlowNode) process.getFlowElement(flow.getSourceRef())).setDefaultFlow(flow.getId());
				}
			}
		}
		// Runs even without shapes. It runs only after every sourceRef and targetRef is set,
		// because links are made by id.
		rebuildFlowNodeSequenceRelation(process, process.getFlowElements());
		return bpmnModel;
	}

	/**
	 * Reads the process settings: the root's "resourceId" and its "properties" (number, name,
	 * processType, entraBill, listeners, variables…).
	 */
	public void initProcessInfo(BpmnModel bpmnModel, JsonNode modelNode, Process process) {
		JsonNode properties = modelNode.get(PROPERTIES);
		if (properties != null && properties.isObject()) {
			// The shape list and nextNodes are left out so they never reach the process through
			// the mapper. Locale maps are flattened before apply so that text fields receive plain
			// text.
			ObjectNode props = copyProperties(properties, PROPERTIES, CHILD_SHAPES, "nextNodes");
			normalizeLocales(props);
			mapper.apply(process, props);
			bpmnModel.setTargetNamespace(text(props, "targetNamespace"));
			JsonNode autoFlow = props.get("autoFlow");
			// A missing autoFlow reads as false, which matches convertToJson writing the key only
			// when it is true.
			bpmnModel.setAutoFlow(autoFlow != null && autoFlow.asBoolean());
			// The id falls back to the process number when the properties gave none.
			if (process.getId() == null) {
				process.setId(text(props, "number"));
			}
		}
		String resourceId = text(modelNode, RESOURCE_ID);
		// The root's resourceId is kept separately, and convertToJson writes it back at the root.
		if (resourceId != null) {
			process.setResourceId(resourceId);
		}
	}

	private void readShapes(BpmnModel bpmnModel, JsonNode shapes, Process process, FlowElementsContainer container) {
		for (JsonNode shape : shapes) {
			// A missing stencil id yields null, so createElement returns null and the shape is
			// skipped with a log line, as is any stencil createElement cannot map.
			String stencilId = shape.path(STENCIL).path("id").asText(null);
			FlowElement element = createElement(stencilId);
			if (element == null) {
				log.info(String.format("BpmnJsonConverter: stencil %s is no flow element, skipped", stencilId));
				continue;
			}
			element.setId(text(shape, RESOURCE_ID));
			JsonNode properties = shape.get(PROPERTIES);
			if (properties != null && properties.isObject()) {
				applyProperties(element, (ObjectNode) properties);
			}
			// The type is set after the properties because applyProperties drops any type key, so
			// the stencil id is always the type.
			element.setType(stencilId);
			// A shape without a resourceId is dropped after its properties were read and is never
			// added to the model.
			if (element.getId() == null) {
				continue;
			}
			if (element instanceof SequenceFlow) {
				readFlowEnds((SequenceFlow) element, shape);
				readDockers(bpmnModel, element.getId(), shape);
			} else {
				readBounds(bpmnModel, element.getId(), shape);
			}
			container.addFlowElement(element);
			// Nested elements go into their sub-process and are also registered on the process, so
			// process.getFlowElement finds them by id.
			if (container != process) {
				process.addFlowElementToMap(element);
			}
			if (element instanceof SubProcess && shape.get(CHILD_SHAPES) != null) {
				SubProcess subProcess = (SubProcess) element;
				readShapes(bpmnModel, shape.get(CHILD_SHAPES), process, subProcess);
				// Sources inside a sub-process are filled and linked here, within the sub-process
				// only. The default-flow list is discarded, which leaves default marks to the
				// caller's pass.
				Map<String, String> innerSources = new HashMap<>();
				fillFlowSources(shape.get(CHILD_SHAPES), innerSources, new ArrayList<>());
				for (FlowElement child : subProcess.getFlowElements()) {
					if (child instanceof SequenceFlow && ((SequenceFlow) child).getSourceRef() == null) {
						((SequenceFlow) child).setSourceRef(innerSources.get(child.getId()));
					}
				}
				ModelPartCollector.linkFlows(subProcess.getFlowElements(), subProcess);
			}
		}
	}

	/**
	 * The element class for a stencil type; an extended node type takes the class of the type it
	 * inherits. Null when the stencil is no flow element (pools, lanes, annotations).
	 */
	public FlowElement createElement(String stencilId) {
		if (stencilId == null) {
			return null;
		}
		Class<? extends FlowElement> cls = STENCIL_CLASSES.get(stencilId);
		try {
			if (cls != null) {
				// Uses the class's no-argument constructor; any reflective failure is rethrown as
				// IllegalStateException.
				return cls.getDeclaredConstructor().newInstance();
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// Event stencils are recognised by name, checked in this order. For example,
		// StartTimerEvent gives a StartEvent with a timer definition, and BoundaryErrorEvent gives
		// a BoundaryEvent with an error definition. Start and End also need the Event suffix.
		if (stencilId.startsWith("Start") && stencilId.endsWith("Event")) {
			return withDefinition(new StartEvent(), stencilId);
		}
		if (stencilId.startsWith("End") && stencilId.endsWith("Event")) {
			return withDefinition(new EndEvent(), stencilId);
		}
		if (stencilId.startsWith("Boundary")) {
			return withDefinition(new BoundaryEvent(), stencilId);
		}
		if (stencilId.startsWith("Throw") || stencilId.startsWith("Intermediate")) {
			return withDefinition(new ThrowEvent(), stencilId);
		}
		String inherited = ModelConfigUtil.getExtendNodeInheritStencilType(stencilId);
		// The check against the same id stops a type that names itself from recursing forever. A
		// chain of inherited types is followed level by level until it reaches a known stencil or
		// null.
		if (inherited != null && !inherited.equals(stencilId)) {
			return createElement(inherited);
		}
		return null;
	}

	private static Event withDefinition(Event event, String stencilId) {
		EventDefinition definition = null;
		// The first keyword found wins, in the order Timer, Signal, Message, Error, Cancel,
		// Compensate. A stencil with none of them, such as StartEvent, gets no definition.
		if (stencilId.contains("Timer")) {
			definition = new TimerEventDefinition();
		} else if (stencilId.contains("Signal")) {
			definition = new SignalEventDefinition();
		} else if (stencilId.contains("Message")) {
			definition = new MessageEventDefinition();
		} else if (stencilId.contains("Error")) {
			definition = new ErrorEventDefinition();
		} else if (stencilId.contains("Cancel")) {
			definition = new CancelEventDefinition();
		} else if (stencilId.contains("Compensate")) {
			definition = new CompensateEventDefinition();
		}
		if (definition != null) {
			event.addEventDefinition(definition);
		}
		return event;
	}

	private void applyProperties(FlowElement element, ObjectNode properties) {
		// The dropped keys are set or rebuilt by the converter itself: id from resourceId, type
		// from the stencil, flows by linking and definitions from the stencil name.
		ObjectNode props = copyProperties(properties, "id", "type", "incomingFlows", "outgoingFlows", "eventDefinitions");
		normalizeLocales(props);
		mapper.apply(element, props);
		if (element instanceof Event) {
			// Each definition reads the same flat property set, because writeShapes merges
			// definition fields into the shape's properties. Its id is cleared, matching the write
			// side, which also drops it.
			for (EventDefinition definition : ((Event) element).getEventDefinitions()) {
				mapper.apply(definition, props);
				definition.setId(null);
			}
		}
	}

	private void readFlowEnds(SequenceFlow flow, JsonNode shape) {
		// The target comes from the properties first, then from target.resourceId, then from the
		// first entry of outgoing. For example, a flow with only outgoing [{resourceId: n2}]
		// targets n2.
		if (flow.getTargetRef() == null) {
			flow.setTargetRef(text(shape.path(TARGET), RESOURCE_ID));
		}
		if (flow.getTargetRef() == null && shape.path(OUTGOING).size() > 0) {
			flow.setTargetRef(text(shape.path(OUTGOING).get(0), RESOURCE_ID));
		}
	}

	/**
	 * The source of a flow that names none is the shape that lists the flow among its outgoing;
	 * a flow its page marked default ("defaultflow") is the default of its source.
	 */
	private static void fillFlowSources(JsonNode shapes, Map<String, String> sources, List<String> defaultFlows) {
		for (JsonNode shape : shapes) {
			String id = text(shape, RESOURCE_ID);
			if (shape.path(PROPERTIES).path("defaultflow").asBoolean()) {
				defaultFlows.add(id);
			}
			for (JsonNode out : shape.path(OUTGOING)) {
				String flowId = text(out, RESOURCE_ID);
				// Flow shapes are skipped because their outgoing names the target node, not a
				// flow. putIfAbsent keeps the first shape that lists a given flow.
				if (flowId != null && id != null && !STENCIL_SEQUENCEFLOW.equals(shape.path(STENCIL).path("id").asText())) {
					sources.putIfAbsent(flowId, id);
				}
			}
			if (shape.get(CHILD_SHAPES) != null) {
				fillFlowSources(shape.get(CHILD_SHAPES), sources, defaultFlows);
			}
		}
	}

	private void readBounds(BpmnModel bpmnModel, String id, JsonNode shape) {
		JsonNode bounds = shape.get(BOUNDS);
		if (bounds == null) {
			return;
		}
		JsonNode upperLeft = bounds.path("upperLeft");
		JsonNode lowerRight = bounds.path("lowerRight");
		GraphicInfo info = new GraphicInfo();
		// Width and height are the distance between the corners. For example, upperLeft (100,50)
		// and lowerRight (200,130) give x 100, y 50, width 100 and height 80. A missing coordinate
		// reads as 0.
		info.setX(upperLeft.path("x").asDouble());
		info.setY(upperLeft.path("y").asDouble());
		info.setWidth(lowerRight.path("x").asDouble() - info.getX());
		info.setHeight(lowerRight.path("y").asDouble() - info.getY());
		bpmnModel.addGraphicInfo(id, info);
	}

	private void readDockers(BpmnModel bpmnModel, String id, JsonNode shape) {
		JsonNode dockers = shape.get(DOCKERS);
		// Missing or empty dockers record no bend points for the flow.
		if (dockers == null || dockers.size() == 0) {
			return;
		}
		List<GraphicInfo> points = new ArrayList<>();
		for (JsonNode docker : dockers) {
			GraphicInfo point = new GraphicInfo();
			point.setX(docker.path("x").asDouble());
			point.setY(docker.path("y").asDouble());
			points.add(point);
		}
		bpmnModel.addFlowGraphicInfoList(id, points);
	}

	/**
	 * Links every flow of the container to its source and target nodes and rebuilds the nodes'
	 * incoming and outgoing flows.
	 */
	public void rebuildFlowNodeSequenceRelation(FlowElementsContainer container, Collection<FlowElement> flowElements) {
		ModelPartCollector.linkFlows(flowElements, container);
	}

	/**
	 * Fills an element of a free flow (a flow added while the process runs) from its JSON node,
	 * whose settings sit on the node itself; "elementid" gives the element's id when present.
	 */
	public void parseFreeFlowJsonNode(String elemType, JsonNode jsonNode, FlowElement flowElement, Process process) {
		if (jsonNode == null || !jsonNode.isObject()) {
			return;
		}
		// The settings come from the node's properties object when there is one, otherwise from
		// the node itself.
		JsonNode source = jsonNode.get(PROPERTIES) != null && jsonNode.get(PROPERTIES).isObject()
				? jsonNode.get(PROPERTIES) : jsonNode;
		String elementId = text(source, "elementid");
		// name, elementid and the link keys are left out of the mapping. The id and name are set
		// from the node afterwards, so elementid overrides any id the mapper applied.
		applyProperties(flowElement, copyProperties(source, "nextNodes", "incomings", "elementid", "name", PROPERTIES));
		if (elementId != null) {
			flowElement.setId(elementId);
		}
		// elemType applies only when nothing set a type already, since applyProperties never
		// applies one.
		if (flowElement.getType() == null) {
			flowElement.setType(elemType);
		}
		if (flowElement.getName() == null && jsonNode.get("name") != null) {
			JsonNode name = jsonNode.get("name").deepCopy();
			// A multi-language name object becomes its zh_CN text or its first value.
			flowElement.setName(name.isObject() ? localeText((ObjectNode) name) : name.asText());
		}
		// The element is added only when it has an id the process does not hold yet, so parsing
		// the same node twice adds it once.
		if (process != null && process.getFlowElement(flowElement.getId()) == null && flowElement.getId() != null) {
			process.addFlowElement(flowElement);
		}
	}

	// ------------------------------------------------------------------ model -> JSON

	/**
	 * The designer JSON of the model's main process.
	 */
	public ObjectNode convertToJson(BpmnModel bpmnModel) {
		ObjectNode root = mapper.createObjectNode();
		Process process = bpmnModel.getMainProcess();
		// Without a process resourceId, the root id is node_1.
		root.put(RESOURCE_ID, process != null && process.getResourceId() != null ? process.getResourceId() : "node_1");
		root.putObject(STENCIL).put("id", STENCIL_DIAGRAM);
		// Without a main process, the result has empty properties and an empty shape list.
		ObjectNode properties = process == null ? mapper.createObjectNode() : mapper.toTree(process);
		if (bpmnModel.getTargetNamespace() != null) {
			properties.put("targetNamespace", bpmnModel.getTargetNamespace());
		}
		if (bpmnModel.isAutoFlow()) {
			properties.put("autoFlow", true);
		}
		// resourceId sits at the root, so it is removed from the settings.
		properties.remove(RESOURCE_ID);
		root.set(PROPERTIES, properties);
		ArrayNode shapes = root.putArray(CHILD_SHAPES);
		if (process != null) {
			writeShapes(bpmnModel, process.getFlowElements(), shapes);
		}
		return root;
	}

	public String convertToJsonString(BpmnModel bpmnModel) {
		return convertToJson(bpmnModel).toString();
	}

	private void writeShapes(BpmnModel bpmnModel, Collection<FlowElement> elements, ArrayNode shapes) {
		for (FlowElement element : elements) {
			ObjectNode shape = shapes.addObject();
			shape.put(RESOURCE_ID, element.getId());
			shape.putObject(STENCIL).put("id", stencilOf(element));
			ObjectNode properties = mapper.toTree(element);
			// These removals mirror the keys applyProperties drops, so reading the output back
			// does not feed them to the mapper.
			properties.remove("id");
			properties.remove("type");
			properties.remove("incomingFlows");
			properties.remove("outgoingFlows");
			properties.remove("eventDefinitions");
			// the fork and join settings stand under the keys their pages and stencils give them
			for (String getter : new String[] {"outSet", "inSet"}) {
				if (properties.has(getter)) {
					// For example, a getter property outSet is written as outset.
					properties.set(getter.toLowerCase(), properties.remove(getter));
				}
			}
			if (element instanceof Event) {
				for (EventDefinition definition : ((Event) element).getEventDefinitions()) {
					ObjectNode definitionProps = mapper.toTree(definition);
					definitionProps.remove("id");
					// Definition fields are merged flat into the shape's properties. A key present
					// on both takes the definition's value, and a later definition overwrites an
					// earlier one.
					properties.setAll(definitionProps);
				}
			}
			shape.set(PROPERTIES, properties);
			ArrayNode outgoing = shape.putArray(OUTGOING);
			// A flow lists its target both in outgoing and under target, and its sourceRef is not
			// written. Reading recovers the source from the outgoing list of the node that owns
			// the flow.
			if (element instanceof SequenceFlow) {
				SequenceFlow flow = (SequenceFlow) element;
				if (flow.getTargetRef() != null) {
					outgoing.addObject().put(RESOURCE_ID, flow.getTargetRef());
					shape.putObject(TARGET).put(RESOURCE_ID, flow.getTargetRef());
				}
				// Dockers are always written, as an empty array when the model has no bend points
				// for the flow.
				writeDockers(bpmnModel.getFlowLocationMap().get(element.getId()), shape);
			} else {
				if (element instanceof FlowNode) {
					// A node's outgoing list comes from its linked flows. Flows must therefore be
					// linked before writing, or their sources cannot be recovered when the JSON is
					// read back.
					for (SequenceFlow flow : ((FlowNode) element).getOutgoingFlows()) {
						outgoing.addObject().put(RESOURCE_ID, flow.getId());
					}
				}
				writeBounds(bpmnModel.getGraphicInfo(element.getId()), shape);
			}
			if (element instanceof SubProcess) {
				writeShapes(bpmnModel, ((SubProcess) element).getFlowElements(), shape.putArray(CHILD_SHAPES));
			}
		}
	}

	private static String stencilOf(FlowElement element) {
		// For example, a UserTask with no type is written with the stencil UserTask.
		return element.getType() != null ? element.getType() : element.getClass().getSimpleName();
	}

	private void writeBounds(GraphicInfo info, ObjectNode shape) {
		// No graphic info means no bounds key, and readBounds then records nothing for the
		// element.
		if (info == null) {
			return;
		}
		ObjectNode bounds = shape.putObject(BOUNDS);
		bounds.putObject("upperLeft").put("x", info.getX()).put("y", info.getY());
		bounds.putObject("lowerRight").put("x", info.getX() + info.getWidth()).put("y", info.getY() + info.getHeight());
	}

	private void writeDockers(List<GraphicInfo> points, ObjectNode shape) {
		ArrayNode dockers = shape.putArray(DOCKERS);
		if (points != null) {
			for (GraphicInfo point : points) {
				dockers.addObject().put("x", point.getX()).put("y", point.getY());
			}
		}
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * A copy of the settings without the named fields, so the caller's JSON stays as it is. The
	 * free flow puts a node under its own "properties"; such a field is never followed.
	 */
	private static ObjectNode copyProperties(JsonNode properties, String... leaveOut) {
		ObjectNode copy = ModelJsonMapper.get().createObjectNode();
		List<String> skipped = Arrays.asList(leaveOut);
		Iterator<Map.Entry<String, JsonNode>> fields = properties.fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			// Values are deep-copied, so normalizing and mapping the copy leave the caller's JSON
			// unchanged.
			if (!skipped.contains(field.getKey()) && field.getValue() != properties) {
				copy.set(field.getKey(), field.getValue().deepCopy());
			}
		}
		return copy;
	}

	private static String text(JsonNode node, String field) {
		JsonNode value = node == null ? null : node.get(field);
		// Missing fields, JSON null, objects and arrays give null. Numbers and booleans give their
		// text, so 5 becomes "5".
		return value == null || value.isNull() || value.isContainerNode() ? null : value.asText();
	}

	/**
	 * A multi-language value {"zh_CN": "…", "en_US": "…"} read into a text field becomes the text
	 * of the first language present, Chinese first.
	 */
	private static void normalizeLocales(JsonNode node) {
		if (node.isObject()) {
			ObjectNode object = (ObjectNode) node;
			Iterator<Map.Entry<String, JsonNode>> fields = object.fields();
			// Field names are collected first, so values are replaced only after the iteration
			// over the object has ended.
			List<String> names = new ArrayList<>();
			while (fields.hasNext()) {
				names.add(fields.next().getKey());
			}
			for (String name : names) {
				JsonNode value = object.get(name);
				// Nested objects and arrays are flattened too, so {"name": {"zh_CN": "A", "en_US":
				// "B"}} becomes {"name": "A"}.
				if (isLocaleValue(value)) {
					object.set(name, new TextNode(localeText((ObjectNode) value)));
				} else {
					normalizeLocales(value);
				}
			}
		} else if (node.isArray()) {
			for (JsonNode item : node) {
				normalizeLocales(item);
			}
		}
	}

	private static boolean isLocaleValue(JsonNode value) {
		// Every key must be a language key and every value must be text. An empty object, or one
		// with any other field such as {"zh_CN": "A", "x": 1}, stays an object.
		if (value == null || !value.isObject() || value.size() == 0) {
			return false;
		}
		Iterator<String> names = value.fieldNames();
		while (names.hasNext()) {
			String name = names.next();
			if (!LOCALE.matcher(name).matches() || !value.get(name).isTextual()) {
				return false;
			}
		}
		return true;
	}

	private static String localeText(ObjectNode value) {
		if (value.get("zh_CN") != null) {
			return value.get("zh_CN").asText();
		}
		Iterator<JsonNode> values = value.elements();
		// Without zh_CN, the first field in the object's order wins; an empty object gives null.
		return values.hasNext() ? values.next().asText() : null;
	}

}
