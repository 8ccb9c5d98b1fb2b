/*
 * Drives the event log list. It sets the list caption, pre-filters the list from key/value pairs
 * passed by the caller, rejects queries whose creation-date filters fail a check, and opens the
 * focused job in the evt_job form in view mode when a row link is clicked. A toolbar button passes
 * the selected row's primary key to PluginUtil.existBill. getSelectedRow lets that happen only
 * when exactly one row is chosen and shows a tip otherwise.
 */
package kd.bos.bec.log;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bec.util.PluginUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class EventLogListPlugin extends AbstractListPlugin implements ClickListener, IConfirmCallBack {
	public static final String BTNBILL = "btnbill";

	public static final String TABKEY = "_submaintab_";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e){
		ListShowParameter showParameter = (ListShowParameter) e.getSource();
		showParameter.setCaption(
				ResManager.loadKDString(
						"\u4e8b\u4ef6\u65e5\u5fd7",
						"EventLogListPlugin_0", "bos-bec-formplugin")
		);

		ListFilterParameter listFilterParameter = new ListFilterParameter();
		// The caller's "data" custom param maps field names to values. When it is absent or empty,
		// the list opens without any pre-filter.
		Map<String, String> map = (Map<String, String>) showParameter.getCustomParam("data");
		if (map == null || map.isEmpty()) { return; }
		List<QFilter> qFilters = new ArrayList<>(map.size());
		for(Map.Entry<String, String> entry : map.entrySet()){
			// Only keys that are properties of evt_job become equality filters, and any other key
			// is dropped silently. So a map with one known and one unknown key yields a single
			// QFilter.
			if(EntityMetadataCache.getDataEntityType("evt_job").getProperty(entry.getKey())!= null){
				QFilter qfilter = new QFilter(entry.getKey(), "=", entry.getValue());
				qFilters.add(qfilter);
			}
		}

		listFilterParameter.setQFilters(
				qFilters
		);
        showParameter.setListFilterParameter(listFilterParameter);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// the creation date range must not exceed three months
		List<QFilter> qfilters = e.getQFilters();
		// Throwing here stops the query, and the user sees the localized message instead of
		// results.
		boolean checkResult = PluginUtil.check(qfilters,"createdate");
		if (!checkResult) {
			throw new KDBizException(
				ResManager.loadKDString(
					"\u64cd\u4f5c\u65f6\u95f4\u67e5\u8be2\u8303\u56f4\u4e0d\u80fd\u8d85\u8fc7\u4e09\u4e2a\u6708\u3002",
					"EventLogListPlugin_1", "bos-bec-formplugin"
				)
			);
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		FilterContainerInitEvent filterContainerInitEvent = args.getFilterContainerInitEvent();
		PluginUtil.removeCobPassDate(filterContainerInitEvent);
	}

	@Override
	public void registerListener(EventObject e){
		this.addClickListeners(
				"businesskey",
				BTNBILL
		);
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args){
		// Cancelling the default link handling leaves the form opening below as the only reaction
		// to a link click.
		args.setCancel(true);
		BaseShowParameter parameter = new BaseShowParameter();
		parameter.setShowTitle(false);
		parameter.setCaption(
				ResManager.loadKDString("\u4e8b\u4ef6\u65e5\u5fd7",
						"EventLogListPlugin_0", "bos-bec-formplugin")
		);
		parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
		parameter.getOpenStyle().setTargetKey(TABKEY);
		parameter.setFormId("evt_job");
		// The focused row's primary key is both the record to load and the "FID" custom param of
		// the opened form.
		parameter.setPkId((Long)((ListView)this.getView()).getFocusRowPkId());
		parameter.setStatus(OperationStatus.VIEW);
		parameter.setCustomParam("FID",(Long)((ListView)this.getView()).getFocusRowPkId());
		// Inside a tab container, the form opens as a new tab targeted at TABKEY, and
		// sendFormAction pushes that action to the parent view. Otherwise it opens as a non-modal
		// window from this list view.
		IFormView parentView = PluginUtil.getTabControlView(this.getView());
		if (parentView != null) {
			parentView.showForm(parameter);
			getView().sendFormAction(parentView);
		} else {
			parameter.getOpenStyle().setShowType(ShowType.NonModal);
			getView().showForm(parameter);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
        if(BTNBILL.equals(key)){
            ListSelectedRowCollection rows = this.getSelectedRow();
            if(rows != null){
                // getSelectedRow returns null unless exactly one row is selected, so index 0 is
                // that row.
                Long jobrecordid = (Long)rows.get(0).getPrimaryKeyValue();
                PluginUtil.existBill(this, rows, jobrecordid);
            }
        }
	}

	/**
	 * Returns the selected rows if exactly one row is selected, otherwise shows a tip and returns null.
     */
	public ListSelectedRowCollection getSelectedRow(){
        ListSelectedRowCollection rows = this.getSelectedRows();
        if(rows == null || rows.isEmpty()) {
            this.getView().showTipNotification(
            		ResManager.loadKDString(
            				"\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002",
							"EventLogListPlugin_3", "bos-bec-formplugin"),
					2000
			);
            rows = null;
            return rows;
        }
        // With several rows, the tip puts the count into the %s placeholder; for example, three
        // selected rows show 3. Each tip stays for 2000 ms.
        if(1 < rows.size()) {
            this.getView().showTipNotification(
            		String.format(
            				ResManager.loadKDString(
            						"\u8bf7\u9009\u62e9\u4e00\u884c\u6570\u636e\uff0c\u60a8\u5f53\u524d\u9009\u62e9\u4e86[%s]\u884c\u3002",
									"EventLogListPlugin_2", "bos-bec-formplugin"),
							rows.size()),
					2000
			);
            rows = null;
            return rows;
        }
        return rows;
	}


}
