// Stand-in for the host platform: the data entity type of a Java class.
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;
    private final Class<?> javaType;

    public DataEntityType(Class<?> javaType) {
        super(javaType.getSimpleName());
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }
}
