// Stand-in for the host platform: entity metadata (designer side).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {
    private String id;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    /** Every item: the root entity first, then entries and fields. */
    public List<EntityItem<?>> getItems() { return items; }

    public Entity getRootEntity() {
        for (EntityItem<?> item : items) {
            if (item instanceof Entity) {
                return (Entity) item;
            }
        }
        return null;
    }

    public Field<?> getFieldById(String fieldId) {
        for (EntityItem<?> item : items) {
            if (item instanceof Field && item.getId() != null && item.getId().equals(fieldId)) {
                return (Field<?>) item;
            }
        }
        return null;
    }
}
