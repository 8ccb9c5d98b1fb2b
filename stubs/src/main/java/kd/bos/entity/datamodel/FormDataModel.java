// Stand-in for the host platform: the data model of an open form, kept in memory on a DynamicObject.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.mvc.form.FormMeta;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Head fields live on one data object named after the form; each entry is a collection of rows
 * kept under its key. A field given with a row index belongs to the entry that already has it,
 * else to the entry rows were last added to. Changes fire the listeners unless the model is
 * between beginInit and endInit.
 */
public class FormDataModel implements IBillModel {
    private final String formId;
    private DynamicObjectType type;
    private DynamicObject data;
    private final Map<String, DynamicObjectCollection> entries = new LinkedHashMap<>();
    private final Map<String, String> fieldEntry = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private String lastEntry;
    private int initLevel;
    private boolean dataChanged;
    private Object pkValue;

    public FormDataModel(String formId) {
        this.formId = formId;
        createNewData();
    }

    @Override
    public void createNewData() {
        type = new DynamicObjectType(formId == null ? "PlainObject" : formId);
        data = new DynamicObject(type);
        entries.clear();
        fieldEntry.clear();
        currentRows.clear();
        lastEntry = null;
        // A new object of a form starts with its yes/no fields set to no, its texts empty, its
        // multi-language texts an empty locale value and its multi base data fields no rows.
        for (IDataEntityProperty p : FormMeta.headFields(formId)) {
            if (p instanceof MulBasedataProp) {
                data.set(p.getName(), baseDataRows(p.getName(), (MulBasedataProp) p, null));
            }
            if (!(p instanceof DynamicSimpleProperty) || ((DynamicSimpleProperty) p).isPrimaryKey()) {
                continue;
            }
            DynamicSimpleProperty sp = (DynamicSimpleProperty) p;
            if (sp.isLocalizable()) {
                data.set(p.getName(), new OrmLocaleValue());
            } else if (sp.getDefaultValue() != null) {
                data.set(p.getName(), sp.getDefaultValue());
            } else if ("boolean".equals(sp.getFieldType())) {
                data.set(p.getName(), Boolean.FALSE);
            } else if ("string".equals(sp.getFieldType()) || "text".equals(sp.getFieldType())) {
                data.set(p.getName(), "");
            }
        }
        dataChanged = false;
    }

    /** Loads the stored object of the form's entity with this primary key into the head fields. */
    public void load(Object pk) {
        pkValue = pk;
        String entity = FormMeta.entityOf(formId);
        DynamicObject stored = entity == null || !EntityMetadataCache.exists(entity) ? null
                : BusinessDataServiceHelper.loadSingle(pk, entity);
        if (stored == null) {
            return;
        }
        for (IDataEntityProperty p : stored.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                // entry rows come in as rows of the model's entry
                DynamicObjectCollection rows = getEntryEntity(p.getName());
                for (DynamicObject storedRow : stored.getDynamicObjectCollection(p.getName())) {
                    DynamicObject row = rows.addNew();
                    for (IDataEntityProperty q : storedRow.getDataEntityType().getProperties()) {
                        fieldEntry.put(q.getName(), p.getName());
                        row.set(q.getName(), storedRow.get(q.getName()));
                    }
                }
            } else {
                data.set(p.getName(), stored.get(p.getName()));
            }
        }
        dataChanged = false;
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    private boolean firing() {
        return initLevel == 0;
    }

    private String entryOf(String key) {
        String e = fieldEntry.get(key);
        return e != null ? e : lastEntry;
    }

    /** The entry a field of the form's metadata stands in, or null for a head field. */
    private String entryField(String key) {
        IDataEntityProperty p = fieldEntry.containsKey(key) ? null : FormMeta.findField(formId, key);
        if (p != null && p.getParent() instanceof kd.bos.entity.EntryType) {
            fieldEntry.put(key, p.getParent().getName());
        }
        return fieldEntry.get(key);
    }

    @Override
    public Object getValue(String key) {
        if (entries.containsKey(key)) {
            return entries.get(key);
        }
        String entry = entryField(key);
        if (entry != null) {
            int row = getEntryCurrentRowIndex(entry);
            return row < 0 ? null : getValue(key, row);
        }
        if (key.toLowerCase().endsWith("_id") && data.get(key.substring(0, key.length() - 3)) instanceof DynamicObject) {
            // a base data field's id
            return ((DynamicObject) data.get(key.substring(0, key.length() - 3))).getPkValue();
        }
        return data.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        if (row < 0) {
            return getValue(key);
        }
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryField(key);
        if (entry != null) {
            int row = getEntryCurrentRowIndex(entry);
            if (row >= 0) {
                setValue(key, value, row);
            }
            return;
        }
        Object old = data.get(key);
        value = typed(key, value, old);
        data.set(key, value);
        changed(key, data, -1, old, value);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        if (row < 0) {
            setValue(key, value);
            return;
        }
        String entry = entryOf(key);
        if (entry == null) {
            setValue(key, value);
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row >= rows.size()) {
            throw new IndexOutOfBoundsException("row " + row + " of entry " + entry + " (" + rows.size() + " rows)");
        }
        fieldEntry.put(key, entry);
        DynamicObject target = rows.get(row);
        Object old = target.get(key);
        value = typed(key, value, old);
        target.set(key, value);
        changed(key, target, row, old, value);
    }

    /**
     * A value as the form's field holds it (the field of the form's entity or of its own fields): a
     * base data field loads the row of the id it is given, a multi base data field wraps each of a
     * list of ids (or "1,2") in a row's fbasedataid, a multi-language field holds the host's locale
     * value (a text sets the current language on the old value, keeping the others), a text field
     * holds text (never null: cleared, it is empty; a locale string its current language's text,
     * other characters their text; any other value as its JSON text), a number or yes/no field
     * converts the text it is given.
     */
    private Object typed(String key, Object value, Object old) {
        IDataEntityProperty p = FormMeta.findField(formId, key);
        if (p instanceof MulBasedataProp) {
            return value instanceof DynamicObjectCollection ? value : baseDataRows(key, (MulBasedataProp) p, value);
        }
        if (p instanceof DynamicComplexProperty) {
            return value == null || value instanceof DynamicObject ? value
                    : "".equals(value) ? null : reference(((DynamicComplexProperty) p).getRefEntity(), value);
        }
        if (!(p instanceof DynamicSimpleProperty)) {
            return value;
        }
        DynamicSimpleProperty sp = (DynamicSimpleProperty) p;
        String fieldType = String.valueOf(sp.getFieldType());
        if (sp.isLocalizable()) {
            if (value instanceof String) {
                OrmLocaleValue text = new OrmLocaleValue();
                if (old instanceof LocaleString) {
                    text.putAll((LocaleString) old);
                }
                text.setLocaleValue((String) value);
                return text;
            }
            if (value instanceof LocaleString && !(value instanceof OrmLocaleValue)) {
                OrmLocaleValue text = new OrmLocaleValue();
                text.putAll((LocaleString) value);
                return text;
            }
            return value;
        }
        if ("string".equals(fieldType) || "text".equals(fieldType)) {
            return value == null ? "" : value instanceof CharSequence ? value.toString()
                    : value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : JSON.toJSONString(value);
        }
        if (!(value instanceof String)) {
            return value;
        }
        String text = (String) value;
        switch (fieldType) {
            case "long":
                return text.isEmpty() ? 0L : Long.valueOf(text);
            case "int":
                return text.isEmpty() ? 0 : Integer.valueOf(text);
            case "decimal":
                return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
            case "boolean":
                return Boolean.valueOf(text);
            default:
                return value;
        }
    }

    /** The rows of a multi base data field for ids (a list, an array or "1,2"); none for null. */
    private DynamicObjectCollection baseDataRows(String key, MulBasedataProp p, Object value) {
        Iterable<?> ids = value == null ? List.of() : value instanceof Iterable ? (Iterable<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : Arrays.asList(value.toString().isEmpty() ? new String[0] : value.toString().split(","));
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key), data);
        for (Object id : ids) {
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", id instanceof DynamicObject ? id : reference(p.getBaseEntityId(), id));
            row.set("fbasedataid_id", id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id(id));
        }
        return rows;
    }

    private static Object id(Object id) {
        return id instanceof String && ((String) id).matches("-?\\d+") ? Long.valueOf((String) id) : id;
    }

    private static Object reference(String ref, Object id) {
        if (ref == null || !EntityMetadataCache.exists(ref)) {
            return id;
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id(id), ref);
        return row == null ? id : row;
    }

    private void changed(String key, DynamicObject target, int row, Object old, Object value) {
        // the host holds null and an empty text for the same value
        if (Objects.equals(old, value) || (old == null || "".equals(old)) && (value == null || "".equals(value))) {
            return;
        }
        dataChanged = true;
        if (!firing()) {
            return;
        }
        IDataEntityProperty p = target.getDataEntityType().getProperty(key);
        PropertyChangedArgs e = new PropertyChangedArgs(this, p,
                new ChangeData[] {new ChangeData(row, target, old, value)});
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.propertyChanged(e);
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // The includeEntry flag is ignored in this stub, which gives back the same in-memory
        // object, with its entry rows, either way; the platform's model uses the flag to decide
        // whether the entry rows are included.
        return data;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = type.getProperty(key);
        if (p == null && fieldEntry.containsKey(key)) {
            p = getEntryEntity(fieldEntry.get(key)).getDynamicObjectType().getProperty(key);
        }
        return p;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectCollection rows = entries.get(entryKey);
        if (rows == null) {
            EntryProp prop = type.addProperty(new EntryProp(entryKey, new DynamicObjectType(entryKey)));
            rows = (DynamicObjectCollection) data.get(prop);
            entries.put(entryKey, rows);
        }
        return rows;
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int length) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int end = Math.min(rows.size(), start + length);
        return start >= end ? new DynamicObject[0] : rows.subList(start, end).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        lastEntry = entryKey;
        int[] idx = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            idx[i] = rows.size() - 1;
            added[i] = new RowDataEntity(idx[i], row);
        }
        if (count > 0) {
            currentRows.put(entryKey, idx[count - 1]);
            dataChanged = true;
            if (firing()) {
                AfterAddRowEventArgs e = new AfterAddRowEventArgs(this, entryProperty(entryKey), added);
                for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                    l.afterAddRow(e);
                }
            }
        }
        return idx;
    }

    private EntryProp entryProperty(String entryKey) {
        getEntryEntity(entryKey);
        return (EntryProp) type.getProperty(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] all = new int[rows.size()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        deleteEntryRows(entryKey, all);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        List<RowDataEntity> removed = new ArrayList<>();
        for (int i = sorted.length - 1; i >= 0; i--) {
            int r = sorted[i];
            if (r >= 0 && r < rows.size()) {
                removed.add(0, new RowDataEntity(r, rows.remove(r)));
            }
        }
        if (removed.isEmpty()) {
            return;
        }
        int current = getEntryCurrentRowIndex(entryKey);
        currentRows.put(entryKey, Math.min(current, rows.size() - 1));
        dataChanged = true;
        if (firing()) {
            AfterDeleteRowEventArgs e = new AfterDeleteRowEventArgs(this, entryProperty(entryKey),
                    removed.toArray(new RowDataEntity[0]));
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.afterDeleteRow(e);
            }
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer r = currentRows.get(entryKey);
        if (r != null) {
            return r;
        }
        return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        if (initLevel > 0) {
            initLevel--;
        }
    }

    @Override
    public DynamicObject loadReferenceData(DynamicObjectType refType, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, refType);
    }

    @Override
    public Object getPKValue() {
        return pkValue;
    }

    @Override
    public void setPKValue(Object pk) {
        this.pkValue = pk;
    }
}
