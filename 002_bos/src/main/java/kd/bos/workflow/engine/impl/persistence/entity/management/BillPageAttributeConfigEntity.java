/*
 * One field's page setting: its name, its number, and hide and modify flags.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface BillPageAttributeConfigEntity extends Entity {

    String getFieldname();

    String getFieldnumber();

    boolean isHide();

    boolean isModify();
}
