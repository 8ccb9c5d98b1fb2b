// Stand-in for the host platform: ORM helpers.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    /** A type named after a class (its properties are declared by its users). */
    public static DynamicObjectType getDataEntityType(Class<?> clazz) {
        return new DynamicObjectType(clazz.getSimpleName());
    }
}
