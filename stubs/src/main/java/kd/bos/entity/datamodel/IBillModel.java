// Stand-in for the host platform: the data model of an open bill.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    Object getPKValue();

    void setPKValue(Object pk);
}
