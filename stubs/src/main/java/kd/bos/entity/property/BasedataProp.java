// Stand-in for the host platform: a field referring to a base data object (its column holds the id).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {
    private static final long serialVersionUID = 1L;

    public BasedataProp() {
    }

    public BasedataProp(String name, String refEntity) {
        super(name, refEntity);
    }

    public String getBaseEntityId() {
        return refEntity;
    }

    @Override
    public LocaleString getDisplayName() {
        return super.getDisplayName();
    }
}
