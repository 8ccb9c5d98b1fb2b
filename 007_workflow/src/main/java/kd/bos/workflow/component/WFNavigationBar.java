/*
 * A workflow navigation bar control that sends its item tree to the client and passes item clicks
 * on to registered listeners. setData and refreshNavData both queue a "SHOW_WFNAVIGATION" client
 * action carrying the navigation items, while refreshData queues a refresh action keyed by this
 * control. itemClick fires beforeItemClick to every listener and then, unless the event was
 * cancelled, fires itemClick. Deleting a custom folder is also logged before either event fires.
 */
package kd.bos.workflow.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ControlTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;
import kd.bos.workflow.engine.task.center.util.Navigationutils;
import kd.bos.workflow.message.service.MessageCenterService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

@DataEntityTypeAttribute(name = "kd.bos.workflow.component.WFNavigationBar")
public class WFNavigationBar extends Control
{
    public static final String ACTION_REFRESH = "refreshWfNavigation";
    /**
     * Holds the last map passed to setData; refreshNavData builds its own map and leaves this
     * field unchanged.
     */
    private Map<String, List> data;
    private String operationKey;

    public WFNavigationBar()
    {
        // The control's class is registered with ControlTypes each time an instance is
        // constructed.
        ControlTypes.register(getClass());
    }

    public String getOperationKey()
    {
        return this.operationKey;
    }

    public void setOperationKey(String operationKey)
    {
        this.operationKey = operationKey;
    }

    /**
     * Listeners are called in the order they were added, and the same list receives both the
     * before event and the click event.
     */
    protected List<ItemClickListener> barItemClickListeners = new ArrayList();

    public void addCustomListListener(ItemClickListener listener) {
        this.barItemClickListeners.add(listener);
    }

    public Map<String, List> getData() {
        return this.data;
    }

    /**
     * Stores the map, then sends it to the client with selectedTab, expandItem and this control's
     * key, so the client knows which tab to select and which item to expand.
     */
    public void setData(Map<String, List> data, String selectedTab, String expandItem)
    {
        this.data = data;

        Map<String, Object> param = new HashMap();
        param.put("wfNavigationItems", data);
        param.put("selectedTab", selectedTab);
        param.put("expandItem", expandItem);
        param.put("key", getKey());
        getView().getService(IClientViewProxy.class).addAction("SHOW_WFNAVIGATION", param);
    }

    /**
     * Passes a null operation key, so the custom folder delete log is never written on this path.
     */
    public void itemClick(LinkedHashMap<?, ?> id) {
        itemClick(id, null);
    }

    /**
     * Queues the action on the given view instead of getView(), so the refresh can go to a view
     * other than the one holding this control.
     */
    public void refreshData(IFormView view)
    {
        Map<String, Object> param = new HashMap();
        param.put("key", getKey());
        (view.getService(IClientViewProxy.class)).addAction(ACTION_REFRESH, param);
    }

    public void refreshNavData()
    {
        String uid = RequestContext.get().getUserId();
        // parseLong throws NumberFormatException if the context user id is not numeric.
        long userId = Long.parseLong(uid);
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        MessageCenterService messageService = ServiceFactory.getService(MessageCenterService.class);
        Map<String, Object> param = new HashMap();
        Map<String, List<?>> data = new HashMap();
        // Only the "wf_msg_center" entity gets nodes; for any other entity the action is still
        // sent, but with an empty data map.
        if (getView().getEntityId().equals("wf_msg_center"))
        {
          HashMap<String, List<TaskCenterNavigationEntity>> taskData = wfService.getTaskService().getMCNavigationData(userId);
          List<NavigationTreeNode> taskNodes = Navigationutils.getNavigationNodes(
                  taskData.get("task"));
          List<NavigationTreeNode> transfer = Navigationutils
            .getNavigationNodes(
            taskData
            .get("transfer"));
          // Transfer, delegate and custom nodes are appended after the task nodes in that order,
          // forming the single "task" list the client receives.
          taskNodes.addAll(transfer);
          List<NavigationTreeNode> delegate = Navigationutils
            .getNavigationNodes(
          taskData.get("delegate"));
          taskNodes.addAll(delegate);
          List<NavigationTreeNode> customs = Navigationutils
            .getNavigationNodes(
          taskData
          .get("custom"));
          taskNodes.addAll(customs);
          data.put("task", taskNodes);
          List<NavigationTreeNode> msgNodes = 
            messageService.getMsgNavigationNodes(uid);
          data.put("message", msgNodes);
        }

        param.put("wfNavigationItems", data);
        // Uses the fixed key "wfnavigationbarap" rather than getKey(), so the action is addressed
        // to that control key.
        param.put("key", "wfnavigationbarap");
        getView().getService(IClientViewProxy.class).addAction("SHOW_WFNAVIGATION", param);
    }

    public void itemClick(LinkedHashMap<?, ?> id, String operationKey)
    {
        // Only the "deleteCustomFolder" key is logged, with the folder name read from the item's
        // "name" entry. The log is written before listeners get a chance to cancel.
        if ("deleteCustomFolder".equals(operationKey)) {
            WfUtils.addLog("customFolder", "delete", 
              ResManager.loadKDString("删除文件夹，名称为：", "WFNavigationBar_1", "bos-wf-formplugin", new Object[0]) + id.get("name"));
        }
        // The item map is serialized to JSON and used as the item key, so listeners receive it as
        // a string.
        BeforeItemClickEvent evt = new BeforeItemClickEvent(this, 
          SerializationUtils.toJsonString(id), 
          operationKey);
        fireBeforeItemClick(evt);
        // A cancel from any listener stops the click event. Listeners after the cancelling one
        // still receive beforeItemClick, because the loop does not check for cancellation.
        if (!evt.isCancel()) {
            ItemClickEvent evt1 = new ItemClickEvent(this, evt
              .getItemKey(), operationKey);
            fireItemClick(evt1);
        }
    }

    private void fireBeforeItemClick(BeforeItemClickEvent e)
    {
        for (ItemClickListener l : this.barItemClickListeners)
            l.beforeItemClick(e);
    }

    private void fireItemClick(ItemClickEvent e)
    {
        for (ItemClickListener l : this.barItemClickListeners)
            l.itemClick(e);
    }
}
