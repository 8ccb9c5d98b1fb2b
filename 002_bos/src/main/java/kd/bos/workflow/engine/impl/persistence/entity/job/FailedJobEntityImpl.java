/*
 * Failed job backed by a wf_failedjob data object. Each getter reads one named property on every
 * call.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class FailedJobEntityImpl extends AbstractJobEntityImpl implements FailedJobEntity {

    private static final long serialVersionUID = 1L;

    public FailedJobEntityImpl() {
    }

    public FailedJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_failedjob";
    }

    /**
     * Locale text, not a plain string, because FailedJobEntityManagerImpl wraps the dead-letter
     * FELEMENTNAME column in a LocaleString.
     */
    @Override
    public ILocaleString getElementName() {
        return dynamicObject.getLocaleString("elementName");
    }

    /**
     * The key and version sit together in one string field.
     */
    @Override
    public String getKeyversion() {
        return dynamicObject.getString("keyversion");
    }

    @Override
    public boolean isExclusive() {
        return dynamicObject.getBoolean("exclusive");
    }
}
