// Stand-in for the host platform: one object (head or entry row) found in an ExtendedDataEntitySet.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int rowIndex) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getValue(String name) {
        return dataEntity.containsProperty(name) ? dataEntity.get(name) : null;
    }

    public Object getBillPkId() {
        DynamicObject o = dataEntity;
        while (o.getParent() instanceof DynamicObject) {
            o = (DynamicObject) o.getParent();
        }
        return o.getPkValue();
    }
}
