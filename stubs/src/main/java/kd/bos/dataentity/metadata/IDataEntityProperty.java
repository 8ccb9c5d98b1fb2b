// Stand-in for the host platform: one property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    void setValueFast(Object dataEntity, Object value);

    /** True when the property has no column. */
    boolean isDbIgnore();

    IDataEntityType getParent();

    int getOrdinal();

    LocaleString getDisplayName();
}
