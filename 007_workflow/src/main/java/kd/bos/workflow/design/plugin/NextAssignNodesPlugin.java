/*
 * Lists in a grid the approval-type nodes that follow a given node in a BPMN model, preselects the
 * rows whose node numbers were chosen before, and on confirm returns the chosen node ids mapped to
 * their names to the parent form. The row indexes to select pass from afterCreateNewData to
 * afterBindData through the page cache as a JSON list, and afterBindData applies them to the grid.
 */
package kd.bos.workflow.design.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 下一节点分配人插件
 *
 */
public class NextAssignNodesPlugin extends AbstractWorkflowPlugin {

	/**
	 * Page cache key for the JSON list of row indexes to preselect.
	 */
	private static final String SELECTROWS = "selectrows";

	private static final String FIDCONSTANT = "fid";

	private static final String NAMECONSTANT = "name";

	private static final String ENTRYENTITY = "entryentity";

	// 确定
	private static final String CONFIRM = "confirm";

	// 当前节点Id
	private static final String ITEMID = "itemId";

	// 模型的JSon
	private static final String MODELJSON = "modelJson";

	// 已选择的节点
	private static final String SELECTNODEIDS = "selectnodeids";

	// 节点编号
	private static final String NODENUM = "nodenum";

	// 节点描述
	private static final String DESCRIPTION = "description";

	@Override
	public void registerListener(EventObject e) {
		addClickListeners(new String[] { CONFIRM });
	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		// 获取参数
		String itemId = (String) this.getView().getFormShowParameter().getCustomParam(ITEMID);
		String modelJson = (String) this.getView().getFormShowParameter().getCustomParam(MODELJSON);
		String selectNodeIds = (String) this.getView().getFormShowParameter().getCustomParam(SELECTNODEIDS);
		// An empty list when nothing was chosen before, so contains is simply false for every
		// node.
		List<String> keyList = Collections.emptyList();
		List<Integer> selectRows = new ArrayList<Integer>();
		if (StringUtils.isNotBlank(selectNodeIds)) {
			// The selectnodeids param is a JSON array of node numbers, not node ids.
			keyList = (List<String>) SerializationUtils.fromJsonString(selectNodeIds, List.class);
		}

		// 获取BpmnModel
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(modelJson);

		// 获取后续的节点
		List<FlowElement> afterNodes = BpmnModelUtil.getFollowNodes(bpmnModel, itemId);
		List<FlowElement> afterElement = new ArrayList<FlowElement>();
		if (afterNodes.size() > 0) {
			for (FlowElement flowElement : afterNodes) {
				String elementType = flowElement.getType();
				// 仅保留审批类节点
				if (WfUtils.isAuditTypeNode(elementType)) {
					// Only approval-type nodes become rows; other follow nodes are dropped.
					afterElement.add(flowElement);
				}
			}
			IDataModel model = this.getModel();
			if (afterElement.size() > 0) {
				// 创建n行数据
				int elementCount = (afterElement.size() == 0) ? 1 : afterElement.size();
				// One row per kept node; row index i matches the node's position in afterElement.
				model.batchCreateNewEntryRow(ENTRYENTITY, elementCount);

				// 循环给行赋值
				int i = 0;
				for (FlowElement flowElement : afterElement) {
					String elementNum = flowElement.getNumber();
					// 如果编号存在于已经选择的集合中,则设置要选中的行
					if (keyList.contains(elementNum)) {
						// For example, chosen numbers ["n2"] and nodes n1 and n2 give the indexes
						// [1].
						selectRows.add(i);
					}
					// 设置节点ID和名称
					String elementId = flowElement.getId();
					model.setValue(FIDCONSTANT, elementId, i);
					String elementName = flowElement.getName();
					model.setValue(NAMECONSTANT, elementName, i);

					// 赋值编号
					model.setValue(NODENUM, elementNum, i);

					// 获取描述
					String description = flowElement.getDocumentation();
					model.setValue(DESCRIPTION, description, i);
					i += 1;
				}
			}
		}
		// Always written, even as an empty list, so that afterBindData has a list to parse.
		this.getPageCache().put(SELECTROWS, SerializationUtils.toJsonString(selectRows));
	}

	@Override
	public void afterBindData(EventObject e) {
		// 从缓存中获取要选中的行
		String selectRows = this.getPageCache().get(SELECTROWS);
		AbstractGrid grid = (AbstractGrid) this.getView().getControl(ENTRYENTITY);
		List<Integer> selectRowList = (List<Integer>) SerializationUtils.fromJsonString(selectRows, List.class);
		int[] rowIndex = new int[selectRowList.size()];

		// 把集合转换为数组
		for (int i = 0; i < selectRowList.size(); i++) {
			// Copies the cached indexes into the array form that the grid's selectRows takes.
			rowIndex[i] = selectRowList.get(i);
		}

		// 设置选中的行
		grid.selectRows(rowIndex, 0);
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case CONFIRM:
			this.confirm();
			break;
		default:
			break;
		}
	}

	private void confirm() {
		AbstractGrid grid = (AbstractGrid) this.getView().getControl(ENTRYENTITY);
		int[] selectIndex = grid.getEntryState().getSelectedRows();
		// 如果未选择行
		if (selectIndex.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行。", "NextAssignNodesPlugin_0",
            		"bos-wf-formplugin"));
		} else {
			// LinkedHashMap keeps the returned nodes in the order of the selected rows.
			Map<String, Object> nodeInfo = new LinkedHashMap<>(4);
			for (int i = 0; i < selectIndex.length; i++) {
				// 存放节点
				String fid = this.getModel().getValue(FIDCONSTANT, selectIndex[i]).toString();
				String fName = this.getModel().getValue(NAMECONSTANT, selectIndex[i]).toString();
				nodeInfo.put(fid, fName);
			}
			// The preselection cache is dropped before the data is returned and the window closes.
			this.getPageCache().remove(SELECTROWS);
			// 将存放的节点信息返回到调用页面
			this.getView().returnDataToParent(nodeInfo);

			// 关闭当前窗口
			this.getView().close();
		}

	}

}
