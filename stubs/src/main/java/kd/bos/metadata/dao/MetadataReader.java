// Stand-in for the host platform: reads designer metadata, built from the entity metadata files.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public class MetadataReader {
    private final boolean runtime;

    public MetadataReader() {
        this(false);
    }

    /** runtime: read the runtime (merged) metadata; both read the same files here. */
    public MetadataReader(boolean runtime) {
        this.runtime = runtime;
    }

    public boolean isRuntime() {
        return runtime;
    }

    /** The metadata id of a number; null when there is none. */
    public String loadIdByNumber(String number, MetaCategory category) {
        return MetadataDao.getIdByNumber(number, category);
    }

    public Object readMeta(String id, MetaCategory category) {
        if (id == null || !EntityMetadataCache.exists(id)) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        return category == MetaCategory.Entity ? toEntityMetadata(type) : toFormMetadata(type);
    }

    private static LocaleString name(IDataEntityProperty p) {
        return p.getDisplayName() != null ? p.getDisplayName() : new LocaleString(p.getName());
    }

    private EntityMetadata toEntityMetadata(MainEntityType type) {
        EntityMetadata md = new EntityMetadata();
        md.setId(type.getName());
        Entity root = new Entity();
        root.setId(type.getName());
        root.setKey(type.getName());
        root.setName(type.getDisplayName() != null ? type.getDisplayName() : new LocaleString(type.getName()));
        md.getItems().add(root);
        addFields(md, type, root.getId());
        return md;
    }

    private void addFields(EntityMetadata md, DynamicObjectType type, String parentId) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                Entity entry = new Entity();
                entry.setId(p.getName());
                entry.setKey(p.getName());
                entry.setName(name(p));
                entry.setParentId(parentId);
                md.getItems().add(entry);
                addFields(md, ((EntryProp) p).getItemType(), entry.getId());
            } else {
                Field<Object> f = new Field<>();
                f.setId(p.getName());
                f.setKey(p.getName());
                f.setName(name(p));
                f.setParentId(parentId);
                md.getItems().add(f);
            }
        }
    }

    private FormMetadata toFormMetadata(MainEntityType type) {
        FormMetadata md = new FormMetadata();
        md.setId(type.getName());
        BillFormAp root = new BillFormAp();
        root.setId(type.getName());
        root.setKey(type.getName());
        root.setName(type.getDisplayName());
        md.getItems().add(root);
        addAps(md, type, root.getId(), false);
        md.createIndex();
        return md;
    }

    private void addAps(FormMetadata md, DynamicObjectType type, String parentId, boolean inEntry) {
        for (IDataEntityProperty p : type.getProperties()) {
            ControlAp<?> ap;
            if (p instanceof EntryProp) {
                ap = new EntryAp();
            } else {
                ap = inEntry ? new EntryFieldAp() : new FieldAp();
            }
            ap.setId(p.getName());
            ap.setKey(p.getName());
            ap.setName(name(p));
            ap.setParentId(parentId);
            md.getItems().add(ap);
            if (p instanceof EntryProp) {
                addAps(md, ((EntryProp) p).getItemType(), ap.getId(), true);
            }
        }
    }
}
