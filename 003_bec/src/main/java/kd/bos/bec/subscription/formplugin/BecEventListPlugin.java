/*
 * List plugin for event definitions (evt_event) that guards deletion and keeps a distributed
 * "workflow" cache of enabled event numbers in step with enable and disable operations. Before a
 * delete, it queries the selected rows and cancels if any of them is both preset and modified. A
 * row click hands the selection to PluginUtil.judgePreinsData. After enable or disable, it
 * collects the affected event numbers, groups them by the prefix before the first dot, and adds
 * them to or removes them from one cache set per group. A refresh operation re-enables the delete
 * button.
 */
package kd.bos.bec.subscription.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.util.PluginUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BecEventListPlugin extends AbstractListPlugin implements ClickListener {
    public final static String BARDELETE = "bardelete";
    public static final String EVT_EVENT = "evt_event";
    private static final String ISPREINSDATA = "ispreinsdata";
    private static final String ISMODIFIED = "ismodified";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        final FormShowParameter showParameter = (FormShowParameter)e.getSource();
        //设置单据标题
        showParameter.setCaption(ResManager.loadKDString("事件定义", "BecEventListPlugin_0", "bos-bec-formplugin", new Object[0]));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        final Object key = evt.getSource();
        // Only Delete operations are checked; the preset and modified flags are read for the
        // selected ids.
        if (key instanceof Delete) {
            ListSelectedRowCollection ids=evt.getListSelectedData();
            List<Object> list= PluginUtil.collectionToList(ids);

            DynamicObjectCollection dyObj =QueryServiceHelper.query(EVT_EVENT,"ispreinsdata,ismodified",
                    new QFilter[]{new QFilter("id", "in", list)});
            for (int i = 0; i < dyObj.size(); i++)
            {
                // The delete is cancelled at the first row with both flags set, and the tip shows
                // for 3000 ms. A row with only one of the flags set does not block it.
                if(dyObj.get(i).getBoolean(ISPREINSDATA)
                        && dyObj.get(i).getBoolean(ISMODIFIED))
                {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "预制事件不能删除", "BecEventListPlugin_1", "bos-bec-formplugin", new Object[0]), 3000);
                    evt.setCancel(Boolean.TRUE);
                    return;
                }
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        final String key = evt.getOperateKey();
        if ("enable".equals(key)) {
            this.enableOrDisableEvent(evt, true);
        }
        else if ("disable".equals(key)) {
            this.enableOrDisableEvent(evt, false);
        }
        else if ("refresh".equals(key)) {
            this.getView().setEnable(true, new String[] { BARDELETE });
        }
    }

	@Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRowCollection key= evt.getListSelectedRowCollection();
        PluginUtil.judgePreinsData(key,this,EVT_EVENT);
    }

    private void enableOrDisableEvent(final AfterDoOperationEventArgs evt, final boolean enable) {
        // Only records whose operation succeeded are considered.
        final List<Object> savedPks = evt.getOperationResult().getSuccessPkIds();
        final DynamicObject[] preDeleteDatas = BusinessDataServiceHelper.load(savedPks.toArray(), MetadataServiceHelper.getDataEntityType(EVT_EVENT));
        if (preDeleteDatas != null && preDeleteDatas.length > 0) {
            List<String> enableOrDisableDatas = new ArrayList<String>();
            for (final DynamicObject obj : preDeleteDatas) {
                final String event = obj.getString("number");
                // Keeps each distinct, non-blank event number once.
                if (event != null && !"".equals(event.trim()) && !enableOrDisableDatas.contains(event)) {
                    enableOrDisableDatas.add(event);
                }
            }

            // On enable, the list is replaced by the event numbers of evt_subscription rows with
            // status "1" for those events. An enabled event with no such subscription adds nothing
            // to the cache. Disable removes the event numbers themselves.
            if (enable) {
                QFilter filter=new QFilter("eventnumber","in", enableOrDisableDatas);
                QFilter enableFilter=new QFilter("status", "=", "1");
                DynamicObject[] dynObjs= BusinessDataServiceHelper.load("evt_subscription","event,service,eventnumber",
                        new QFilter[]{filter,enableFilter});
                enableOrDisableDatas= new ArrayList<>(dynObjs.length);
                for (int i = 0; i < dynObjs.length; i++) {
                    String subscribeEventNumber  = dynObjs[i].getString("eventnumber");
                    enableOrDisableDatas.add(subscribeEventNumber);
                }
            }
            if (!enableOrDisableDatas.isEmpty()) {
                final DistributeSessionlessCache  cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow");
                StringBuilder sb = new StringBuilder();
                // Cache keys are scoped to the current account, in the form accountId +
                // ".evt.cacheEvent".
                sb.append(RequestContext.get().getAccountId()).append(".evt.").append("cacheEvent");
                Map<String,List<String>> needaddEvents = new HashMap<>();
                for(String eventNum:enableOrDisableDatas){
                    String groupNumber ;
                    // The group is the text before the first dot. For example, "sys.billSaved"
                    // goes into group "sys" and cache key "<accountId>.evt.cacheEvent.sys", while
                    // a number with no dot goes into "defaultGroup".
                    if(eventNum.contains(".")){
                        String[] strs =  eventNum.split("\\.");
                        groupNumber=strs[0];
                    }else{
                        groupNumber="defaultGroup";
                    }
                    List<String> needRemovedEvent =needaddEvents.get(groupNumber);
                    if(needRemovedEvent == null ){
                        needRemovedEvent = new ArrayList<>();
                        needaddEvents.put(groupNumber,needRemovedEvent);
                    }
                    needRemovedEvent.add(eventNum);
                }


                Set<Map.Entry<String,List<String>>> entrySet =needaddEvents.entrySet();
                int i=0;
                for(Map.Entry<String,List<String>> entry:entrySet){
                    if(i>1000){
                        break;
                    }
                    // Each group gets one cache set, and all of the group's numbers go in one
                    // call, added on enable and removed on disable.
                    String key = String.format("%s.%s",sb,entry.getKey());
                    if(enable){
                        cache.addToSet(key,entry.getValue().toArray(new String[0]));
                    }else{
                        cache.removeSetValues(key,entry.getValue().toArray(new String[0]));
                    }

                }
            }
        }
    }

}
