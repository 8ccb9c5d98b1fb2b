// Stand-in for the host platform: the ORM entry point (ids, new objects, queries as DataSets).
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface ORM {
    static ORM create() {
        return new kd.bos.orm.impl.ORMImpl();
    }

    long genLongId(String entityName);

    String[] genStringIds(String entityName, int count);

    DynamicObject newDynamicObject(String entityName);

    boolean exists(String entityName, Object pk);

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters);

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys);

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top);

    DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters);

    DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys);

    DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters);

    /** Whole objects of the entity that match. */
    DynamicObjectCollection query(String entityName, QFilter[] filters);

    DynamicObject queryOne(String entityName, QFilter[] filters);

    DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds);

    DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int start, int limit);
}
