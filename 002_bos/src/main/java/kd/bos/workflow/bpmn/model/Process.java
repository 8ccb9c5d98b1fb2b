/*
 * Holds one process: its process-level settings and its flow elements, kept both in a list, which
 * gives order, and in a map by id, which gives lookup. The add and remove methods keep list, map,
 * parent links and the cached structure in step, while the getters hand out the live collections.
 * Fork/join and boundary views come from a ProcessStructure cached until the elements change; base
 * data and dynamic partials are collected afresh by ModelPartCollector on each call. clone copies
 * the settings, clones each element and relinks flows to the clones.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.workflow.bpmn.model.basedata.BaseDataRecord;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicModelPartial;
import kd.bos.workflow.domain.model.NodeForkJoinModel;

/**
 * 流程：流程级设置与它的全部流程元素（节点与连线），元素按 id 查找。
 */
public class Process extends BaseElement implements FlowElementsContainer {

	private static final long serialVersionUID = 1L;

	protected String name;
	protected String documentation;
	protected String resourceId;
	protected String version;
	/**
	 * Defaults to true, so a process is executable unless set otherwise.
	 */
	protected boolean executable = true;
	protected String processType;
	protected String processMode;
	protected String entraBill;
	protected String entraBillId;
	protected String entraBillName;
	protected String flowRecordFormatter;
	/**
	 * Starts as FALSE rather than null, while withdrawProcInAuditing starts as null.
	 */
	protected Boolean autoAuditWhenSamePerson = Boolean.FALSE;
	protected Boolean withdrawProcInAuditing;
	protected AllowNextPersonSettingModel allowNextPersonSettingModel;
	protected List<ActivitiListener> executionListeners = new ArrayList<>();
	protected List<EventListener> eventListeners = new ArrayList<>();
	protected List<Lane> lanes = new ArrayList<>();
	protected List<Variable> variables = new ArrayList<>();
	protected List<Macro> macros = new ArrayList<>();
	protected List<Artifact> artifactList = new ArrayList<>();
	protected List<ValuedDataObject> dataObjects = new ArrayList<>();
	protected List<BillExceptionOp> billExceptionOp = new ArrayList<>();
	protected List<StartItem> startItems = new ArrayList<>();
	protected List<EventStartItem> evtStartItems = new ArrayList<>();

	/**
	 * The list holds every added element, including any without an id; the map indexes by id and
	 * can also take entries through addFlowElementToMap alone, such as ones whose parent is
	 * another container.
	 */
	@JsonIgnore
	protected List<FlowElement> flowElementList = new ArrayList<>();
	@JsonIgnore
	protected Map<String, FlowElement> flowElementMap = new LinkedHashMap<>();
	/**
	 * Index of artifactList by id; setArtifactList does not rebuild it, only addArtifact and
	 * cloneBasicProperties fill it.
	 */
	@JsonIgnore
	protected Map<String, Artifact> artifactMap = new LinkedHashMap<>();

	/**
	 * Worked out from the flows on first use and dropped whenever an element is added or removed.
	 */
	@JsonIgnore
	protected transient ProcessStructure structure;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDocumentation() {
		return documentation;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isExecutable() {
		return executable;
	}

	public void setExecutable(boolean executable) {
		this.executable = executable;
	}

	public String getProcessType() {
		return processType;
	}

	public void setProcessType(String processType) {
		this.processType = processType;
	}

	public String getProcessMode() {
		return processMode;
	}

	public void setProcessMode(String processMode) {
		this.processMode = processMode;
	}

	public String getEntraBill() {
		return entraBill;
	}

	public void setEntraBill(String entraBill) {
		this.entraBill = entraBill;
	}

	public String getEntraBillId() {
		return entraBillId;
	}

	public void setEntraBillId(String entraBillId) {
		this.entraBillId = entraBillId;
	}

	public String getEntraBillName() {
		return entraBillName;
	}

	public void setEntraBillName(String entraBillName) {
		this.entraBillName = entraBillName;
	}

	public String getFlowRecordFormatter() {
		return flowRecordFormatter;
	}

	public void setFlowRecordFormatter(String flowRecordFormatter) {
		this.flowRecordFormatter = flowRecordFormatter;
	}

	public Boolean getAutoAuditWhenSamePerson() {
		return autoAuditWhenSamePerson;
	}

	public void setAutoAuditWhenSamePerson(Boolean autoAuditWhenSamePerson) {
		this.autoAuditWhenSamePerson = autoAuditWhenSamePerson;
	}

	public Boolean getWithdrawProcInAuditing() {
		return withdrawProcInAuditing;
	}

	public void setWithdrawProcInAuditing(Boolean withdrawProcInAuditing) {
		this.withdrawProcInAuditing = withdrawProcInAuditing;
	}

	public AllowNextPersonSettingModel getAllowNextPersonSettingModel() {
		return allowNextPersonSettingModel;
	}

	public void setAllowNextPersonSettingModel(AllowNextPersonSettingModel allowNextPersonSettingModel) {
		this.allowNextPersonSettingModel = allowNextPersonSettingModel;
	}

	public List<ActivitiListener> getExecutionListeners() {
		return executionListeners;
	}

	public void setExecutionListeners(List<ActivitiListener> executionListeners) {
		this.executionListeners = executionListeners;
	}

	public List<EventListener> getEventListeners() {
		return eventListeners;
	}

	public void setEventListeners(List<EventListener> eventListeners) {
		this.eventListeners = eventListeners;
	}

	public List<Lane> getLanes() {
		return lanes;
	}

	public void setLanes(List<Lane> lanes) {
		this.lanes = lanes;
	}

	public List<Variable> getVariables() {
		return variables;
	}

	public void setVariables(List<Variable> variables) {
		this.variables = variables;
	}

	public List<Macro> getMacros() {
		return macros;
	}

	public void setMacros(List<Macro> macros) {
		this.macros = macros;
	}

	public List<Artifact> getArtifactList() {
		return artifactList;
	}

	public void setArtifactList(List<Artifact> artifactList) {
		this.artifactList = artifactList;
	}

	public List<ValuedDataObject> getDataObjects() {
		return dataObjects;
	}

	public void setDataObjects(List<ValuedDataObject> dataObjects) {
		this.dataObjects = dataObjects;
	}

	public List<BillExceptionOp> getBillExceptionOp() {
		return billExceptionOp;
	}

	public void setBillExceptionOp(List<BillExceptionOp> billExceptionOp) {
		this.billExceptionOp = billExceptionOp;
	}

	public List<StartItem> getStartItems() {
		return startItems;
	}

	public void setStartItems(List<StartItem> startItems) {
		this.startItems = startItems;
	}

	public List<EventStartItem> getEvtStartItems() {
		return evtStartItems;
	}

	public void setEvtStartItems(List<EventStartItem> evtStartItems) {
		this.evtStartItems = evtStartItems;
	}

	// ---- flow elements ----

	@Override
	public FlowElement getFlowElement(String id) {
		// A null id finds nothing. The map is tried first; only on a miss are the top-level
		// sub-processes asked, in list order, and the first match wins.
		if (id == null) {
			return null;
		}
		FlowElement element = flowElementMap.get(id);
		if (element == null) {
			for (FlowElement candidate : flowElementList) {
				if (candidate instanceof SubProcess) {
					element = ((SubProcess) candidate).getFlowElement(id);
					if (element != null) {
						break;
					}
				}
			}
		}
		return element;
	}

	/**
	 * With searchRecursive the element may sit in a sub-process; without, only the process's own
	 * elements count.
	 */
	public FlowElement getFlowElement(String id, boolean searchRecursive) {
		if (searchRecursive) {
			return getFlowElement(id);
		}
		FlowElement element = flowElementMap.get(id);
		// The parent check drops map entries that belong to a nested container, so only the
		// process's own elements come back.
		return element != null && element.getParentContainer() == this ? element : null;
	}

	@Override
	@JsonIgnore
	public Collection<FlowElement> getFlowElements() {
		// Both getters return the live list, so adding to it directly skips the map, the parent
		// link and the structure reset.
		return flowElementList;
	}

	public List<FlowElement> getFlowElementList() {
		return flowElementList;
	}

	public Map<String, FlowElement> getFlowElementMap() {
		return flowElementMap;
	}

	@Override
	public void addFlowElement(FlowElement flowElement) {
		// The list serves iteration, the parent link serves getFlowElement(id, false) and the map
		// serves lookup. An element with a null id is listed but cannot be found by id; a repeated
		// id replaces the earlier map entry while the list keeps both.
		flowElementList.add(flowElement);
		flowElement.setParentContainer(this);
		addFlowElementToMap(flowElement);
	}

	@Override
	public void addFlowElementToMap(FlowElement flowElement) {
		if (flowElement != null && flowElement.getId() != null) {
			flowElementMap.put(flowElement.getId(), flowElement);
		}
		structure = null;
	}

	@Override
	public void removeFlowElement(String id) {
		// Only an element found in the map is taken out of the list, and List.remove drops the
		// first equal entry; the structure is reset even when the id was unknown.
		FlowElement element = flowElementMap.get(id);
		if (element != null) {
			flowElementList.remove(element);
			flowElementMap.remove(id);
		}
		structure = null;
	}

	@Override
	public void removeFlowElementFromMap(String id) {
		// Leaves the element in the list, so findFlowElementsOfType and getInitialFlowElement
		// still see it.
		flowElementMap.remove(id);
		structure = null;
	}

	@Override
	public Artifact getArtifact(String id) {
		return artifactMap.get(id);
	}

	@Override
	@JsonIgnore
	public Collection<Artifact> getArtifacts() {
		return artifactList;
	}

	@Override
	public void addArtifact(Artifact artifact) {
		// As with flow elements, an artifact with a null id is listed but not indexed.
		artifactList.add(artifact);
		if (artifact.getId() != null) {
			artifactMap.put(artifact.getId(), artifact);
		}
	}

	@Override
	public void removeArtifact(String id) {
		// Found through the map, so an artifact listed without an id cannot be removed this way.
		Artifact artifact = artifactMap.remove(id);
		if (artifact != null) {
			artifactList.remove(artifact);
		}
	}

	/**
	 * Elements of the given type (subclasses too), sub-processes included.
	 */
	public <T extends FlowElement> List<T> findFlowElementsOfType(Class<T> type) {
		return findFlowElementsOfType(type, true);
	}

	@SuppressWarnings("unchecked")
	public <T extends FlowElement> List<T> findFlowElementsOfType(Class<T> type, boolean goIntoSubprocesses) {
		List<T> found = new ArrayList<>();
		// Each element is tested, then a sub-process's results follow it, so a matching
		// sub-process comes before its contents: list [start, sp, end] gives start, sp, what sp
		// returns for the type, then end.
		for (FlowElement element : flowElementList) {
			if (type.isInstance(element)) {
				found.add((T) element);
			}
			if (goIntoSubprocesses && element instanceof SubProcess) {
				found.addAll(((SubProcess) element).findFlowElementsOfType(type));
			}
		}
		return found;
	}

	/**
	 * The element with the id when it is of the type, else null.
	 */
	@SuppressWarnings("unchecked")
	public <T extends FlowElement> T findFlowElementsOfTypeAndId(Class<T> type, String id, boolean goIntoSubprocesses) {
		// Without sub-processes only the map is read, with no parent check, unlike
		// getFlowElement(id, false); a miss and a wrong type both give null.
		FlowElement element = goIntoSubprocesses ? getFlowElement(id) : flowElementMap.get(id);
		return type.isInstance(element) ? (T) element : null;
	}

	/**
	 * The start event the process begins at: the first start event of the top level.
	 */
	@JsonIgnore
	public FlowElement getInitialFlowElement() {
		// Only the top-level list is searched, in insertion order; with no start event the result
		// is null.
		for (FlowElement element : flowElementList) {
			if (element instanceof StartEvent) {
				return element;
			}
		}
		return null;
	}

	// ---- worked-out structure ----

	private ProcessStructure structure() {
		// Built lazily; the field is transient, so after Java deserialization it is null and is
		// rebuilt on first use.
		if (structure == null) {
			structure = new ProcessStructure(this);
		}
		return structure;
	}

	/**
	 * Fork/join position of every node, by node id. Throws when forks and joins do not pair up.
	 */
	@JsonIgnore
	public Map<String, NodeForkJoinModel> getForkJoinModels() {
		return structure().getForkJoinModels();
	}

	/**
	 * For every node inside a fork, the incoming flows of the pair join that its branch reaches.
	 */
	@JsonIgnore
	public Map<String, Set<String>> getNodeAffectJoinNodeComeFlow() {
		return structure().getNodeAffectJoinNodeComeFlow();
	}

	/**
	 * Nodes reached from each boundary event, by boundary event id.
	 */
	@JsonIgnore
	public Map<String, List<FlowNode>> getBoundaryNodes() {
		return structure().getBoundaryNodes();
	}

	/**
	 * Compensation boundary events by the id of the activity they hang on.
	 */
	@JsonIgnore
	public Map<String, BoundaryEvent> getCompensateBoundaryAttachedNodes() {
		Map<String, BoundaryEvent> result = new LinkedHashMap<>();
		// When one activity has more than one compensation boundary event, the last one found in
		// findFlowElementsOfType order holds the key.
		for (BoundaryEvent event : findFlowElementsOfType(BoundaryEvent.class)) {
			if (isCompensation(event)) {
				result.put(event.getAttachedToRefId(), event);
			}
		}
		return result;
	}

	/**
	 * For every activity with a compensation boundary event, the node that event's flow leads to.
	 */
	@JsonIgnore
	public Map<String, FlowNode> getCompensateNodeAttachedNodes() {
		Map<String, FlowNode> result = new LinkedHashMap<>();
		for (BoundaryEvent event : findFlowElementsOfType(BoundaryEvent.class)) {
			// Only the first outgoing flow is followed, and only once its target element has been
			// set, as linkFlows does; an event with no outgoing flows is left out.
			if (isCompensation(event) && !event.getOutgoingFlows().isEmpty()
					&& event.getOutgoingFlows().get(0).getTargetFlowElement() instanceof FlowNode) {
				result.put(event.getAttachedToRefId(), (FlowNode) event.getOutgoingFlows().get(0).getTargetFlowElement());
			}
		}
		return result;
	}

	private static boolean isCompensation(BoundaryEvent event) {
		// True as soon as any one definition of the event is a compensate definition.
		for (EventDefinition definition : event.getEventDefinitions()) {
			if (definition instanceof CompensateEventDefinition) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The id of the boundary event whose branch holds the node, or null.
	 */
	public String getBoundaryEventId(String nodeId) {
		// Scans the cached boundary map; the first boundary event, in map order, whose node list
		// holds the id wins. A null nodeId matches nothing, since equals(null) is false.
		for (Map.Entry<String, List<FlowNode>> entry : getBoundaryNodes().entrySet()) {
			for (FlowNode node : entry.getValue()) {
				if (node.getId().equals(nodeId)) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * Every setting that refers to base data, by base data type.
	 */
	@JsonIgnore
	public Map<String, List<BaseDataRecord>> getBaseData() {
		// Not cached: every call walks the whole model again by reflection.
		return ModelPartCollector.collectBaseData(this);
	}

	/**
	 * Every dynamic partial of the process and its elements, by partial type.
	 */
	@JsonIgnore
	public Map<String, List<DynamicModelPartial>> getDynamicModelPartial() {
		// Walked afresh on every call too, so callers that need it more than once should keep the
		// result.
		return ModelPartCollector.collectDynamicPartials(this);
	}

	/**
	 * Copies the process-level settings (not the elements) of source into target.
	 */
	public void cloneBasicProperties(Process target, Process source) {
		// Works only on its arguments, not on this; setValues passes this as target. Of the
		// BaseElement settings only id and number are copied here.
		target.setId(source.getId());
		target.setNumber(source.getNumber());
		target.setName(source.getName());
		target.setDocumentation(source.getDocumentation());
		target.setResourceId(source.getResourceId());
		target.setVersion(source.getVersion());
		target.setExecutable(source.isExecutable());
		target.setProcessType(source.getProcessType());
		target.setProcessMode(source.getProcessMode());
		target.setEntraBill(source.getEntraBill());
		target.setEntraBillId(source.getEntraBillId());
		target.setEntraBillName(source.getEntraBillName());
		target.setFlowRecordFormatter(source.getFlowRecordFormatter());
		target.setAutoAuditWhenSamePerson(source.getAutoAuditWhenSamePerson());
		target.setWithdrawProcInAuditing(source.getWithdrawProcInAuditing());
		// The settings object is shared, not copied, so both processes refer to the same instance.
		target.setAllowNextPersonSettingModel(source.getAllowNextPersonSettingModel());
		// Each list is a new ArrayList holding the same items, so one process's lists can be
		// changed without the other's while the items themselves stay shared.
		target.setExecutionListeners(copy(source.getExecutionListeners()));
		target.setEventListeners(copy(source.getEventListeners()));
		target.setLanes(copy(source.getLanes()));
		target.setVariables(copy(source.getVariables()));
		target.setMacros(copy(source.getMacros()));
		target.setArtifactList(copy(source.getArtifactList()));
		// Rebuilt from the copied list because setArtifactList does not touch the map; without
		// this, getArtifact on target would read a stale or empty map.
		target.artifactMap = new LinkedHashMap<>();
		if (target.getArtifactList() != null) {
			for (Artifact artifact : target.getArtifactList()) {
				if (artifact.getId() != null) {
					target.artifactMap.put(artifact.getId(), artifact);
				}
			}
		}
		target.setDataObjects(copy(source.getDataObjects()));
		target.setBillExceptionOp(copy(source.getBillExceptionOp()));
		target.setStartItems(copy(source.getStartItems()));
		target.setEvtStartItems(copy(source.getEvtStartItems()));
	}

	private static <T> List<T> copy(List<T> list) {
		// null stays null; anything else becomes a shallow copy.
		return list == null ? null : new ArrayList<>(list);
	}

	/**
	 * A copy of the settings and of every element (each cloned); flows are linked again to the
	 * cloned nodes.
	 */
	@Override
	public Process clone() {
		Process clone = new Process();
		clone.setValues(this);
		return clone;
	}

	public void setValues(Process otherElement) {
		cloneBasicProperties(this, otherElement);
		// The element collections are replaced first, so setValues on a process that already has
		// elements drops them instead of merging.
		flowElementList = new ArrayList<>();
		flowElementMap = new LinkedHashMap<>();
		for (FlowElement element : otherElement.getFlowElementList()) {
			// Each clone gets this process as parent and enters the map through addFlowElement.
			addFlowElement(element.clone());
		}
		// Runs only after every clone is added, since a flow may name a node later in the list;
		// lookups go through this process, so flows end up pointing at the cloned nodes.
		ModelPartCollector.linkFlows(flowElementList, this);
	}

}
