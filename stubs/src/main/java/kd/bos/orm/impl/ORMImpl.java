// Stand-in for the host platform: the ORM on the embedded database.
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORMImpl implements ORM {
    @Override
    public long genLongId(String entityName) {
        return ID.genLongId();
    }

    @Override
    public String[] genStringIds(String entityName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.genStringId();
        }
        return ids;
    }

    @Override
    public DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    @Override
    public boolean exists(String entityName, Object pk) {
        return QueryServiceHelper.exists(entityName, pk);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        // The algoKey argument is ignored in this stub and the result comes from EntityStore; on
        // the platform, algoKey identifies the DataSet the query produces.
        return EntityStore.query(entityName, selectFields, filters, null, -1);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return EntityStore.query(entityName, selectFields, filters, orderBys, -1);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top) {
        return EntityStore.query(entityName, selectFields, filters, orderBys, top);
    }

    @Override
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }

    @Override
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
    }

    @Override
    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityName, selectFields, filters);
    }

    @Override
    public DynamicObjectCollection query(String entityName, QFilter[] filters) {
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName);
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (DynamicObject o : EntityStore.load(type, filters, null, 0)) {
            out.add(o);
        }
        return out;
    }

    @Override
    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        DynamicObject[] all = EntityStore.load(kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName), filters, null, 1);
        return all.length == 0 ? null : all[0];
    }

    @Override
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        return EntityStore.toPlain(ds);
    }

    @Override
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int start, int limit) {
        DynamicObjectCollection all = EntityStore.toPlain(ds);
        DynamicObjectCollection out = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = Math.max(0, start); i < all.size() && (limit < 0 || out.size() < limit); i++) {
            out.add(all.get(i));
        }
        return out;
    }
}
