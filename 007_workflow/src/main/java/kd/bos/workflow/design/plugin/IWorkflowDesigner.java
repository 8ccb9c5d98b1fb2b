package kd.bos.workflow.design.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.graph.model.GraphCell;

/**
 * What the process designer control asks of the page it sits on: the data to open with, and the
 * edits the user made on the diagram. Every edit call defaults to doing nothing, so a page takes
 * only the calls it needs.
 */
public interface IWorkflowDesigner {

	/** The data the designer opens with (model, stencils, panels ...), given the open parameters. */
	Map<String, Object> getDesignerInitData(Map<String, Object> params);

	/**
	 * A single cell was inserted on its own.
	 */
	default void afterInsertCells(GraphCell cell) {
	}

	/** An edge was drawn from sourceId and the target cell was inserted with it. */
	default void afterInsertCells(GraphCell edge, String sourceId, GraphCell target, String type) {
	}

	/**
	 * An edge now joins sourceId to targetId.
	 */
	default void connect(GraphCell edge, String sourceId, String targetId) {
	}

	/**
	 * An edge was split, adding newEdge.
	 */
	default void afterSplitEdge(GraphCell edge, GraphCell newEdge) {
	}

	/**
	 * Called with the cells about to be pasted.
	 */
	default void beforePasteCells(List<GraphCell> cells) {
	}

	/**
	 * Called with the cells just pasted.
	 */
	default void afterPasteCells(List<GraphCell> cells) {
	}

	default void afterRemoveCells(List<GraphCell> cells) {
	}

	default void afterParentChanged(String parentId, Map<String, String> changed) {
	}

	default void change(String type, String itemId, Map<String, Object> params) {
	}

	default void expandedConfigurePanel(Map<String, Object> param) {
	}

	/** The client holds the diagram as this model json: it is kept for the next request. */
	default void cacheModelJson(String modelJson) {
	}

	/** The model json of the item (a node, or the whole model). */
	default String getModelJson(String itemId) {
		// Null by default, for a page that keeps no model json.
		return null;
	}

	/** The designer now shows another process instance. */
	default void updateProcInstId(String procInstId, Map<String, Object> data) {
	}

	default void handleCustomEvent(String type, Map<String, Object> param) {
	}
}
