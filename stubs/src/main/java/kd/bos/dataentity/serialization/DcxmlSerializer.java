// Stand-in for the host platform: writes bound objects as a text document and reads them back into the binder's root class.
package kd.bos.dataentity.serialization;

import java.util.Iterator;

public class DcxmlSerializer {
    private final DcBinder binder;
    private boolean colloctionIgnorePKValue;

    public DcxmlSerializer(DcBinder binder) {
        this.binder = binder;
    }

    public DcBinder getBinder() {
        return binder;
    }

    public void setColloctionIgnorePKValue(boolean ignore) {
        this.colloctionIgnorePKValue = ignore;
    }

    public boolean isColloctionIgnorePKValue() {
        return colloctionIgnorePKValue;
    }

    /**
     * This stub writes JSON and ignores base, where the platform's serializer writes XML.
     */
    public String serializeToString(Object obj, Object base) {
        return SerializationUtils.toJsonString(obj);
    }

    /** Reads the document as the binder's first registered class; null when it is not such a document. */
    public Object deserializeFromString(String text, Object base) {
        Iterator<Class<?>> it = binder.getTypes().values().iterator();
        if (text == null || !it.hasNext()) {
            return null;
        }
        try {
            return SerializationUtils.fromJsonString(text, it.next());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
