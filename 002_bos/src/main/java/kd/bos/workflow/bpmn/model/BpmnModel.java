/*
 * Holds a whole process model: processes in a list whose order decides the main one, node
 * positions by key, and point lists for flows. Lookups walk the processes in list order and return
 * the first match. copy clones every process and position, keeps map order, and then overwrites
 * fields of the copy's main process from a DuplicateModel.
 */
package kd.bos.workflow.bpmn.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


/**
 * 流程模型：流程（第一个是主流程）以及节点与连线在图上的位置。
 */
public class BpmnModel implements Serializable {

	private static final long serialVersionUID = 1L;

	protected List<Process> processes = new ArrayList<>();

	/**
	 * LinkedHashMap keeps insertion order, and copy re-adds the entries in that order, so
	 * iterating the copy gives the same order.
	 */
	protected Map<String, GraphicInfo> locationMap = new LinkedHashMap<>();

	protected Map<String, List<GraphicInfo>> flowLocationMap = new LinkedHashMap<>();

	protected String targetNamespace;

	/**
	 * Set for a process that runs without people: plain user tasks are passed straight through.
	 */
	protected boolean autoFlow;

	public List<Process> getProcesses() {
		return processes;
	}

	/**
	 * Appends to the list; the first process added stays the main one unless the list is changed
	 * through getProcesses.
	 */
	public void addProcess(Process process) {
		processes.add(process);
	}

	/**
	 * The first process, or null for an empty model.
	 */
	public Process getMainProcess() {
		return processes.isEmpty() ? null : processes.get(0);
	}

	public Process getProcessById(String id) {
		for (Process process : processes) {
			// Processes with a null id are skipped, so a null argument never matches and the
			// method returns null.
			if (process.getId() != null && process.getId().equals(id)) {
				return process;
			}
		}
		return null;
	}

	/**
	 * Looks the element up in every process, sub-processes included.
	 */
	public FlowElement getFlowElement(String id) {
		for (Process process : processes) {
			// Asks each Process in turn; if two processes hold the same id, the one earlier in the
			// list wins.
			FlowElement element = process.getFlowElement(id);
			if (element != null) {
				return element;
			}
		}
		return null;
	}

	public Map<String, GraphicInfo> getLocationMap() {
		return locationMap;
	}

	public GraphicInfo getGraphicInfo(String key) {
		return locationMap.get(key);
	}

	public void addGraphicInfo(String key, GraphicInfo graphicInfo) {
		locationMap.put(key, graphicInfo);
	}

	public void removeGraphicInfo(String key) {
		locationMap.remove(key);
	}

	public Map<String, List<GraphicInfo>> getFlowLocationMap() {
		return flowLocationMap;
	}

	public List<GraphicInfo> getFlowLocationGraphicInfo(String key) {
		return flowLocationMap.get(key);
	}

	public void addFlowGraphicInfoList(String key, List<GraphicInfo> graphicInfoList) {
		flowLocationMap.put(key, graphicInfoList);
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}

	public void setTargetNamespace(String targetNamespace) {
		this.targetNamespace = targetNamespace;
	}

	public boolean isAutoFlow() {
		return autoFlow;
	}

	public void setAutoFlow(boolean autoFlow) {
		this.autoFlow = autoFlow;
	}

	/**
	 * Ids of every node reached from the node along its outgoing flows, nearest first.
	 */
	public List<String> getFollowNodeIds(String nodeId) {
		// A new OrderedNodesInfo is built from the current model on every call, and its result is
		// copied into a fresh ArrayList that the caller may change.
		return new ArrayList<>(new OrderedNodesInfo(this).getFollowNodeIds(nodeId));
	}

	/**
	 * A deep copy whose main process carries the new key, name, description and bill of the
	 * duplication; the positions are copied too.
	 */
	public BpmnModel copy(DuplicateModel duplicateModel) {
		BpmnModel copy = new BpmnModel();
		copy.setTargetNamespace(targetNamespace);
		copy.setAutoFlow(autoFlow);
		for (Process process : processes) {
			copy.addProcess(process.clone());
		}
		for (Map.Entry<String, GraphicInfo> entry : locationMap.entrySet()) {
			copy.addGraphicInfo(entry.getKey(), entry.getValue().clone());
		}
		for (Map.Entry<String, List<GraphicInfo>> entry : flowLocationMap.entrySet()) {
			List<GraphicInfo> points = new ArrayList<>();
			for (GraphicInfo point : entry.getValue()) {
				points.add(point.clone());
			}
			copy.addFlowGraphicInfoList(entry.getKey(), points);
		}
		Process main = copy.getMainProcess();
		// A null DuplicateModel or a model with no processes gives a plain deep copy with nothing
		// overwritten.
		if (main != null && duplicateModel != null) {
			// Each override applies only when its source value is non-null, so unset fields keep
			// the cloned values.
			if (duplicateModel.getModelKey() != null) {
				main.setNumber(duplicateModel.getModelKey());
			}
			if (duplicateModel.getModelName() != null) {
				main.setName(duplicateModel.getModelName().getLocaleValue());
			}
			if (duplicateModel.getModelDescription() != null) {
				main.setDocumentation(duplicateModel.getModelDescription().getLocaleValue());
			}
			// The bill number gates all three bill fields: when it is set, the id and the name are
			// written too, even if they are null.
			if (duplicateModel.getModelBillNumber() != null) {
				main.setEntraBill(duplicateModel.getModelBillNumber());
				main.setEntraBillId(duplicateModel.getModelBillId());
				main.setEntraBillName(duplicateModel.getModelBillName());
			}
		}
		return copy;
	}

}
