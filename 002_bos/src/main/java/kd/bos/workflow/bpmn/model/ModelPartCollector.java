/*
 * Finds, by reflection, the settings of a process and its elements that are base data or dynamic
 * partials, and relinks flows to nodes. walkProcess reads the process and then each flow element
 * as owner; walk calls every model getter of a bean, visitValue hands each result to a visitor and
 * descends only into BaseElement values, and one identity map shared by the whole walk keeps a
 * bean's getters from being read twice. linkFlows rebuilds node, flow and boundary event links
 * from the ids the flows and events hold.
 */
package kd.bos.workflow.bpmn.model;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.workflow.bpmn.model.basedata.BaseDataRecord;
import kd.bos.workflow.bpmn.model.basedata.IBaseData;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicModelPartial;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;

/**
 * Walks the settings of a process and its elements (their getters, into nested settings and
 * lists) to find the parts that refer to base data or are stored apart; and links flows to the
 * nodes they join.
 */
public final class ModelPartCollector {

	private ModelPartCollector() {
	}

	/**
	 * Groups each IBaseData value under its base data type, types in first-met order; a record
	 * keeps the top-level owner and a dotted getter path, so getA returning a BaseElement whose
	 * getB gives the value yields "a.b".
	 */
	public static Map<String, List<BaseDataRecord>> collectBaseData(Process process) {
		Map<String, List<BaseDataRecord>> result = new LinkedHashMap<>();
		walkProcess(process, (owner, path, value) -> {
			if (value instanceof IBaseData) {
				IBaseData data = (IBaseData) value;
				result.computeIfAbsent(data.getBaseDataType(), k -> new ArrayList<>())
						.add(new BaseDataRecord(owner, path, data));
			}
		});
		return result;
	}

	/**
	 * Unlike a base data record, each partial is stored with its partial type rather than its
	 * getter path.
	 */
	public static Map<String, List<DynamicModelPartial>> collectDynamicPartials(Process process) {
		Map<String, List<DynamicModelPartial>> result = new LinkedHashMap<>();
		walkProcess(process, (owner, path, value) -> {
			if (value instanceof IDynamicPartial) {
				IDynamicPartial partial = (IDynamicPartial) value;
				// stored under its kind ("participant", "circulator", "coordinator"…), the
				// property name the participant rows are read back by
				result.computeIfAbsent(partial.getPartialType(), k -> new ArrayList<>())
						.add(new DynamicModelPartial(owner, partial.getPartialType(), partial));
			}
		});
		return result;
	}

	/**
	 * Sets every flow's source and target elements and rebuilds every node's incoming and
	 * outgoing flows from the flows among the elements; boundary events are hung on their
	 * activities again.
	 */
	public static void linkFlows(Collection<FlowElement> elements, FlowElementsContainer container) {
		// All lists are cleared in a pass of their own, so a second call does not add flows twice
		// and no flow lands in a list that a later reset would wipe.
		for (FlowElement element : elements) {
			if (element instanceof FlowNode) {
				((FlowNode) element).setIncomingFlows(new ArrayList<>());
				((FlowNode) element).setOutgoingFlows(new ArrayList<>());
			}
			if (element instanceof Activity) {
				((Activity) element).setBoundaryEvents(new ArrayList<>());
			}
		}
		for (FlowElement element : elements) {
			if (element instanceof SequenceFlow) {
				SequenceFlow flow = (SequenceFlow) element;
				// Lookups go through the container, so an unknown id leaves the flow with a null
				// end and no list changed. With flow f1 from "a" to "b", a ends with outgoing [f1]
				// and b with incoming [f1].
				FlowElement source = container.getFlowElement(flow.getSourceRef());
				FlowElement target = container.getFlowElement(flow.getTargetRef());
				flow.setSourceFlowElement(source);
				flow.setTargetFlowElement(target);
				if (source instanceof FlowNode) {
					((FlowNode) source).getOutgoingFlows().add(flow);
				}
				if (target instanceof FlowNode) {
					((FlowNode) target).getIncomingFlows().add(flow);
				}
			} else if (element instanceof BoundaryEvent) {
				BoundaryEvent event = (BoundaryEvent) element;
				// An event whose attached id does not name an Activity keeps whatever
				// attachedToRef it had.
				FlowElement attached = container.getFlowElement(event.getAttachedToRefId());
				if (attached instanceof Activity) {
					event.setAttachedToRef((Activity) attached);
					((Activity) attached).getBoundaryEvents().add(event);
				}
			}
		}
	}

	private interface Visitor {
		void visit(BaseElement owner, String path, Object value);
	}

	private static void walkProcess(Process process, Visitor visitor) {
		// Shared by the process walk and every element walk, so a bean reachable from both is read
		// only under its first owner, the process coming first.
		Map<Object, Boolean> seen = new IdentityHashMap<>();
		walk(process, process, "", visitor, seen);
		for (FlowElement element : process.findFlowElementsOfType(FlowElement.class)) {
			walk(element, element, "", visitor, seen);
		}
	}

	private static void walk(BaseElement owner, Object bean, String prefix, Visitor visitor, Map<Object, Boolean> seen) {
		if (seen.put(bean, Boolean.TRUE) != null) {
			return;
		}
		// getMethods gives public methods, inherited ones included, in no fixed order, so the
		// order of records within one type can vary between runs.
		for (Method method : bean.getClass().getMethods()) {
			String property = propertyOf(method);
			if (property == null) {
				continue;
			}
			Object value;
			// A getter that throws is skipped and the walk goes on.
			try {
				value = method.invoke(bean);
			} catch (ReflectiveOperationException | RuntimeException e) {
				continue;
			}
			String path = prefix.isEmpty() ? property : prefix + "." + property;
			// Each collection item gets the collection's path, with no index; a Map is not a
			// Collection, so it is visited once as a whole and its entries are not read.
			if (value instanceof Collection) {
				for (Object item : (Collection<?>) value) {
					visitValue(owner, item, path, visitor, seen);
				}
			} else {
				visitValue(owner, value, path, visitor, seen);
			}
		}
	}

	private static void visitValue(BaseElement owner, Object value, String path, Visitor visitor, Map<Object, Boolean> seen) {
		// Flow elements and processes stop here because walkProcess walks each under its own
		// owner; this also keeps a walk from climbing back through getParentContainer.
		if (value == null || value instanceof FlowElement || value instanceof Process) {
			return;
		}
		// The visitor sees every non-null value, Strings included, each time it is reached; seen
		// only stops a bean's getters being read twice.
		visitor.visit(owner, path, value);
		if (value instanceof BaseElement) {
			walk(owner, value, path, visitor, seen);
		}
	}

	/**
	 * The property a public getter of a model class reads, or null for any other method.
	 */
	private static String propertyOf(Method method) {
		// Only no-argument instance methods declared in the model package count; @JsonIgnore
		// getters such as getBaseData are dropped, which keeps the walk from calling the
		// collectors again, and Object's getClass fails the package test.
		if (method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers())
				|| method.isAnnotationPresent(JsonIgnore.class)
				|| !method.getDeclaringClass().getName().startsWith("kd.bos.workflow.bpmn.model")) {
			return null;
		}
		String name = method.getName();
		if (name.startsWith("get") && name.length() > 3) {
			name = name.substring(3);
		} else if (name.startsWith("is") && name.length() > 2) {
			name = name.substring(2);
		} else {
			return null;
		}
		// Lowers the first letter only: getBizIdentifyKey gives "bizIdentifyKey" and isDynamic
		// gives "dynamic"; return types are not checked, so a Boolean is-method counts too.
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

}
