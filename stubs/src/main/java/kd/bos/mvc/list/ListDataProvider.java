// Stand-in for the host platform: provides the rows of a list from the list's entity.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityName;
    private String selectFields;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;

    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    /** The fields each row carries; by default every head field of the entity. */
    public String getSelectFields() {
        if (selectFields != null) {
            return selectFields;
        }
        StringBuilder fields = new StringBuilder();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                fields.append(fields.length() == 0 ? "" : ",").append(p.getName());
            }
        }
        return fields.length() == 0 ? "id" : fields.toString();
    }
    public void setSelectFields(String selectFields) { this.selectFields = selectFields; }
    public List<QFilter> getQFilters() { return qFilters; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters == null ? new ArrayList<>() : qFilters; }
    /** Adds filters the rows must pass. */
    public void addQFilters(QFilter... filters) {
        for (QFilter f : filters) {
            qFilters.add(f);
        }
    }

    public String getOrderByExpr() { return orderByExpr; }
    public void setOrderByExpr(String orderByExpr) { this.orderByExpr = orderByExpr; }

    /** One page of rows: from start, at most limit rows. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = QueryServiceHelper.query(entityName, getSelectFields(),
                qFilters.toArray(new QFilter[0]), orderByExpr);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = Math.max(0, start); i < all.size() && page.size() < limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }

    /** How many rows the list has in all. */
    public int getRealCount() {
        return QueryServiceHelper.query(entityName, "id", qFilters.toArray(new QFilter[0])).size();
    }
}
