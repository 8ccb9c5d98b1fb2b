// Stand-in for the host platform: a form's client metadata, the resource formmeta/<formId>.json that the
// metadata service serves (entity or own fields, plug-ins, list plug-ins, nested controls, operations).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.service.metadata.MetadataService;

public class FormMeta {
    private static final Map<String, Optional<FormMeta>> CACHE = new ConcurrentHashMap<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container."};

    private final String formId;
    private final JSONObject json;
    private MainEntityType ownFields;

    private FormMeta(String formId, JSONObject json) {
        this.formId = formId;
        this.json = json;
    }

    /** The form's client metadata; null when the form has none. */
    public static FormMeta get(String formId) {
        if (formId == null) {
            return null;
        }
        return CACHE.computeIfAbsent(formId, id -> {
            String text = new MetadataService().loadClientFormMeta(id);
            return Optional.ofNullable(text == null ? null : new FormMeta(id, JSON.parseObject(text)));
        }).orElse(null);
    }

    /** The entity the form's data binds to: the declared one, else the entity of the form's own id. */
    public static String entityOf(String formId) {
        FormMeta meta = get(formId);
        if (meta != null && meta.json.getString("entity") != null) {
            return meta.json.getString("entity");
        }
        return formId;
    }

    /**
     * The type of a field of the form: of the bound entity (head or entry), else of the form's own
     * fields; null when the form knows no such field.
     */
    public static IDataEntityProperty findField(String formId, String key) {
        String entity = entityOf(formId);
        if (entity != null && EntityMetadataCache.exists(entity)) {
            IDataEntityProperty p = EntityMetadataCache.getDataEntityType(entity).findProperty(key);
            if (p != null) {
                return p;
            }
        }
        FormMeta meta = get(formId);
        MainEntityType own = meta == null ? null : meta.ownFields();
        return own == null ? null : own.findProperty(key);
    }

    /** The head fields of the form: its bound entity's, then its own. */
    public static List<IDataEntityProperty> headFields(String formId) {
        List<IDataEntityProperty> fields = new ArrayList<>();
        String entity = entityOf(formId);
        if (entity != null && EntityMetadataCache.exists(entity)) {
            fields.addAll(EntityMetadataCache.getDataEntityType(entity).getProperties());
        }
        FormMeta meta = get(formId);
        MainEntityType own = meta == null ? null : meta.ownFields();
        if (own != null) {
            fields.addAll(own.getProperties());
        }
        return fields;
    }

    private synchronized MainEntityType ownFields() {
        if (ownFields == null && json.getJSONArray("fields") != null) {
            JSONObject type = new JSONObject();
            type.put("number", formId);
            type.put("fields", json.getJSONArray("fields"));
            ownFields = EntityMetadataCache.parseFields(type);
            // a form's own fields are plain fields: none is a primary key
            ownFields.getProperties().stream().filter(p -> p instanceof DynamicSimpleProperty)
                    .forEach(p -> ((DynamicSimpleProperty) p).setPrimaryKey(false));
        }
        return ownFields;
    }

    public List<String> getPlugins() {
        return names("plugins");
    }

    public List<String> getListPlugins() {
        return names("listPlugins");
    }

    private List<String> names(String key) {
        JSONArray a = json.getJSONArray(key);
        return a == null ? Collections.emptyList() : a.toJavaList(String.class);
    }

    /** The operation class the form names for an operation key, or null. */
    public String getOperation(String key) {
        JSONObject ops = json.getJSONObject("operations");
        return ops == null ? null : ops.getString(key);
    }

    /** New instances of the plug-in classes named. */
    public static List<IFormPlugin> newPlugins(List<String> classNames) {
        List<IFormPlugin> plugins = new ArrayList<>();
        for (String name : classNames) {
            plugins.add((IFormPlugin) newInstance(name));
        }
        return plugins;
    }

    static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make " + className, e);
        }
    }

    /**
     * The form's controls, each made with its declared type and nested as the file nests them, by
     * key; the top-level ones go into the root container when one is given, an entry grid's into
     * its columns.
     */
    public Map<String, Control> buildControls(Container root) {
        Map<String, Control> controls = new LinkedHashMap<>();
        build(json.getJSONArray("items"), root, controls);
        return controls;
    }

    private void build(JSONArray items, Control parent, Map<String, Control> controls) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            Control c = newControl(item.getString("type"));
            c.setKey(item.getString("key"));
            for (Map.Entry<String, Object> e : item.entrySet()) {
                if (!"key".equals(e.getKey()) && !"type".equals(e.getKey()) && !"items".equals(e.getKey())) {
                    c.setProperty(e.getKey(), e.getValue());
                }
            }
            if (c instanceof FieldEdit) {
                IDataEntityProperty p = findField(formId, c.getKey());
                if (p != null) {
                    ((FieldEdit) c).setProperty(p);
                    if (p.getParent() instanceof kd.bos.entity.EntryType) {
                        ((FieldEdit) c).setEntryKey(p.getParent().getName());
                    }
                }
                if (parent instanceof EntryGrid && ((FieldEdit) c).getEntryKey() == null) {
                    ((FieldEdit) c).setEntryKey(parent.getKey());
                }
            }
            if (parent instanceof Container) {
                ((Container) parent).getItems().add(c);
            } else if (parent instanceof EntryGrid) {
                ((EntryGrid) parent).getItems().add(c);
            }
            controls.put(c.getKey(), c);
            build(item.getJSONArray("items"), c instanceof Container || c instanceof EntryGrid ? c : null, controls);
        }
    }

    private static Control newControl(String type) {
        if (type == null) {
            return new Control();
        }
        if (type.contains(".")) {
            return (Control) newInstance(type);
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make control " + type, e);
            }
        }
        throw new IllegalStateException("no host control type " + type);
    }
}
