/*
 * Reads a process scheme from a wf_dynconfscheme dynamic object. The class declares no setters, so
 * its values come only from the loaded object.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class DynamicConfigSchemeEntityImpl extends AbstractEntity implements DynamicConfigSchemeEntity {

    private static final long serialVersionUID = 1L;

    public DynamicConfigSchemeEntityImpl() {
    }

    public DynamicConfigSchemeEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_dynconfscheme";
    }

    @Override
    public Long getConditionId() {
        // Each id getter passes the stored long through the inherited normalizeId before returning
        // it.
        return normalizeId(dynamicObject.getLong("conditionId"));
    }

    @Override
    public Long getJsonPatchId() {
        return normalizeId(dynamicObject.getLong("jsonPatchId"));
    }

    @Override
    public Long getJsonResourceId() {
        return normalizeId(dynamicObject.getLong("jsonResourceId"));
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public Long getParentSchemeId() {
        return normalizeId(dynamicObject.getLong("parentSchemeId"));
    }

    @Override
    public Long getProcDefId() {
        // The process definition id is read from the key processdefinitionid, the same key that
        // DynamicConfigSchemeEntityManagerImpl filters on.
        return normalizeId(dynamicObject.getLong("processdefinitionid"));
    }

    @Override
    public String getState() {
        return dynamicObject.getString("state");
    }

    @Override
    public boolean isAcquiescence() {
        // The default flag is stored under isdefault, which the manager also uses to find the
        // default scheme and to sort default schemes first.
        return dynamicObject.getBoolean("isdefault");
    }
}
