// Stand-in for the host platform: the view of an open list (no grid is drawn; the selection is kept).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private int focusRow = -1;
    private int refreshCount;

    public ListView(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }

    /** A list plug-in hears the item clicks of the list's tool bar ("toolbarap"), as on the host's lists. */
    @Override
    public void addPlugin(IFormPlugin plugin) {
        super.addPlugin(plugin);
        if (plugin instanceof AbstractListPlugin) {
            getControl("toolbarap").addItemClickListener((AbstractListPlugin) plugin);
        }
    }

    /** The list's grid ("billlistap") is a bill list, as on the host's lists. */
    @Override
    protected Control createControl(String key) {
        if ("billlistap".equals(key)) {
            BillList list = new BillList();
            list.setKey(key);
            return list;
        }
        return super.createControl(key);
    }

    /** The user selected rows; the last one takes the focus. */
    public void setSelectedRows(ListSelectedRowCollection rows) {
        this.selectedRows = rows == null ? new ListSelectedRowCollection() : rows;
        this.focusRow = selectedRows.isEmpty() ? -1 : selectedRows.size() - 1;
    }

    /** The user selected the rows with these keys: each carries its row of the list (index, number, name), as on the host:
     * the number is the entity's bill number field, else its number field. */
    public void selectRows(List<?> pks) {
        DynamicObjectCollection page = loadData(0, Integer.MAX_VALUE);
        String billNo = EntityMetadataCache.exists(getBillFormId()) ? EntityMetadataCache.getDataEntityType(getBillFormId()).getBillNo() : null;
        String numberField = billNo != null ? billNo : "number";
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            for (int i = 0; i < page.size(); i++) {
                DynamicObject o = page.get(i);
                if (String.valueOf(pk).equals(String.valueOf(o.containsProperty("id") ? o.get("id") : o.getPkValue()))) {
                    row.setRowKey(i);
                    row.setNumber(o.containsProperty(numberField) ? o.getString(numberField) : null);
                    row.setName(o.containsProperty("name") ? o.getString("name") : null);
                }
            }
            rows.add(row);
        }
        setSelectedRows(rows);
    }

    /** The user clicked a row: it becomes the selection and the list plug-ins hear the click. */
    public void clickRow(ListSelectedRow row) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(row);
        setSelectedRows(rows);
        ListRowClickEvent e = new ListRowClickEvent(this, 0, row, rows);
        getService(FormViewPluginProxy.class).fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).listRowClick(e);
            }
        });
    }

    /** The user clicked a row's hyperlink in a field: the row takes the focus and the list plug-ins hear it. */
    public void clickHyperLink(String fieldName, ListSelectedRow row) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(row);
        setSelectedRows(rows);
        HyperLinkClickArgs e = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap"), fieldName, 0));
        getService(FormViewPluginProxy.class).fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(e);
            }
        });
        if (!e.isCancel() && EntityMetadataCache.exists(getBillFormId())) {
            // not handled by a plug-in: the host opens the row's record in its entity's form
            showRecord(row.getPrimaryKeyValue());
        }
    }

    /** New, and Edit on a focused row, that no plug-in took open the entity's form, as the host's list does. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        int shown = getShownForms().size();
        OperationResult result = super.invokeOperation(operateKey);
        Object pk = "edit".equals(operateKey) ? getFocusRowPkId() : null;
        if (result.isSuccess() && getShownForms().size() == shown && ("new".equals(operateKey) || pk != null)
                && EntityMetadataCache.exists(getBillFormId())) {
            showRecord(pk);
        }
        return result;
    }

    /** Shows the entity's form: its stored record with this key, or a new one for none. */
    private void showRecord(Object pk) {
        FormShowParameter p;
        if (EntityMetadataCache.getDataEntityType(getBillFormId()) instanceof BasedataEntityType) {
            p = new BaseShowParameter();
            ((BaseShowParameter) p).setPkId(pk);
        } else {
            p = new BillShowParameter();
            ((BillShowParameter) p).setPkId(pk);
        }
        p.setFormId(getBillFormId());
        showForm(p);
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    /**
     * Loads one page of the list the way the host does: the plug-ins set the filter and may put in
     * their own data provider, which then gives the rows.
     */
    public DynamicObjectCollection loadData(int start, int limit) {
        List<QFilter> filters = new ArrayList<>();
        FormShowParameter p = getFormShowParameter();
        if (p instanceof ListShowParameter) {
            ListFilterParameter lfp = ((ListShowParameter) p).getListFilterParameter();
            if (lfp.getFilter() != null) {
                filters.add(lfp.getFilter());
            }
            filters.addAll(lfp.getQFilters());
        }
        SetFilterEvent filterEvent = new SetFilterEvent(this, filters);
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        FormViewPluginProxy proxy = getService(FormViewPluginProxy.class);
        proxy.fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(filterEvent);
            }
        });
        proxy.fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListDataProvider(providerArgs);
            }
        });
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider()
                : new ListDataProvider();
        if (provider.getEntityName() == null) {
            provider.setEntityName(getBillFormId());
        }
        List<QFilter> all = new ArrayList<>(filterEvent.getQFilters());
        all.addAll(filterEvent.getCustomQFilters());
        provider.setQFilters(all);
        return provider.getData(start, limit);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    protected ListSelectedRowCollection getOperationRows() {
        return selectedRows;
    }

    @Override
    public void clearSelection() {
        setSelectedRows(null);
    }

    /**
     * In this stub a refresh only counts the call for getRefreshCount, while the host's list view
     * reloads and redraws the list's rows.
     */
    @Override
    public void refresh() {
        refreshCount++;
    }

    /** The index of the focused row among the selected rows; -1 when none. */
    public int getFocusRow() {
        return focusRow < selectedRows.size() ? focusRow : -1;
    }

    @Override
    public Object getFocusRowPkId() {
        int row = getFocusRow();
        return row < 0 ? null : selectedRows.get(row).getPrimaryKeyValue();
    }

    @Override
    public String getBillFormId() {
        FormShowParameter p = getFormShowParameter();
        return p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
    }

    @Override
    public IListModel getListModel() {
        return this::getBillFormId;
    }
}
