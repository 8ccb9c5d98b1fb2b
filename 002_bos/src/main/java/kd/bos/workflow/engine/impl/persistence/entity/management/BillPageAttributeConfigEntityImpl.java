/*
 * Page-attribute config row backed by a wf_billpageattrcfg data object. Every getter reads one
 * named property afresh, with no setters. BillPageAttributeConfigEntityManagerImpl uses isHide and
 * isModify to decide which rows count as configured.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class BillPageAttributeConfigEntityImpl extends AbstractEntity implements BillPageAttributeConfigEntity {

    private static final long serialVersionUID = 1L;

    public BillPageAttributeConfigEntityImpl() {
    }

    public BillPageAttributeConfigEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_billpageattrcfg";
    }

    @Override
    public String getFieldname() {
        return dynamicObject.getString("fieldname");
    }

    @Override
    public String getFieldnumber() {
        return dynamicObject.getString("fieldnumber");
    }

    @Override
    public boolean isHide() {
        return dynamicObject.getBoolean("hide");
    }

    /**
     * A true value means the field may be edited. A false value marks the row as configured for
     * the onlyConfigured filter.
     */
    @Override
    public boolean isModify() {
        return dynamicObject.getBoolean("modify");
    }
}
