package kd.bos.workflow.design.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.engine.WfUtils;

/**
 * Helpers for pasting cells in the designer.
 */
public class DesignerPasteUtil {

	private DesignerPasteUtil() {
	}

	/**
	 * Checks copied cells before they are pasted into a process of the bill entraBillId: a node
	 * bound to another bill cannot be pasted. Returns why not, or null when they can be.
	 */
	public static String pasteValidate(List<GraphCell> cells, String entraBillId, IFormView view) {
		// No cells at all is a refusal, not a pass. Empty child lists are skipped before the
		// recursive call, so only the top call can reach this.
		if (cells == null || cells.isEmpty()) {
			return ResManager.loadKDString("没有可粘贴的节点。", "DesignerPasteUtil_1", "bos-wf-formplugin", new Object[0]);
		}
		for (GraphCell cell : cells) {
			Map<String, Object> props = cell.getProperties();
			Object entityId = props == null ? null : props.get("entityId");
			// Only two non-empty, different bill ids block the paste. A cell without an entityId
			// passes, and so does every cell when the process has no bill.
			if (WfUtils.isNotEmpty(entraBillId) && entityId != null && WfUtils.isNotEmpty(entityId.toString())
					&& !entraBillId.equals(entityId.toString())) {
				Object name = props.get("name");
				return String.format(ResManager.loadKDString("节点[%s]所属单据与当前流程的单据不一致，不能粘贴。", "DesignerPasteUtil_2",
						"bos-wf-formplugin", new Object[0]), DesignerPluginUtil.getLocaleValue(name));
			}
			// Nested cells get the same check, depth first. The first refusal found is returned,
			// and the remaining cells are not looked at.
			String nested = cell.getChildShapes() == null || cell.getChildShapes().isEmpty() ? null
					: pasteValidate(cell.getChildShapes(), entraBillId, view);
			if (nested != null) {
				return nested;
			}
		}
		return null;
	}
}
