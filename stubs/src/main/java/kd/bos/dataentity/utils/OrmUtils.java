// Stand-in for the host platform: ORM helpers.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    /** The type of a Java class. */
    public static DynamicObjectType getDataEntityType(Class<?> clazz) {
        return new kd.bos.dataentity.metadata.clr.DataEntityType(clazz);
    }
}
