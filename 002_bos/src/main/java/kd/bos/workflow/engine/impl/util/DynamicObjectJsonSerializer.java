/*
 * Turns an entity object into a nested map and writes it as JSON with fastjson, and reads such
 * JSON back into a new object of a named entity type. Writing walks the object's own properties
 * recursively. Reading walks the properties of the target type and uses only the keys it finds, so
 * the JSON should come from the same or a compatible entity.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Carries a bill (or any entity object) as JSON, e.g. in message parameters: plain values as they
 * are, multi-language texts in the current language, base data by id, entries as lists of rows.
 * Reading it back loads the base data again by id.
 */
public class DynamicObjectJsonSerializer {

    private DynamicObjectJsonSerializer() {
    }

    public static String convertDynamicObjectToJson(DynamicObject object) {
        // A null object gives a null string.
        return object == null ? null : JSON.toJSONString(toMap(object));
    }

    private static Map<String, Object> toMap(DynamicObject object) {
        // LinkedHashMap keeps the JSON keys in the type's property order.
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            Object value = object.get(property.getName());
            // Collections are checked before single objects. Each row becomes its own map through
            // recursion, so a bill with two entry rows yields a list of two maps under the entry's
            // name.
            if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toMap(row));
                }
                map.put(property.getName(), rows);
            } else if (value instanceof DynamicObject) {
                // Only the primary key is kept; for example, a referenced record with pk 1 is
                // written as 1, and its other fields are not written.
                map.put(property.getName(), ((DynamicObject) value).getPkValue());
            } else if (value instanceof ILocaleString) {
                map.put(property.getName(), ((ILocaleString) value).getLocaleValue());
            } else {
                map.put(property.getName(), value);
            }
        }
        return map;
    }

    public static DynamicObject parseDynamicObjectJson(String json, String entityNumber) {
        // Null or empty text gives null rather than an empty object.
        if (json == null || json.isEmpty()) {
            return null;
        }
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        fill(object, JSON.parseObject(json));
        return object;
    }

    private static void fill(DynamicObject object, JSONObject json) {
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            String name = property.getName();
            // Missing keys and JSON nulls are skipped, so those properties keep the values the new
            // object started with.
            if (!json.containsKey(name) || json.get(name) == null) {
                continue;
            }
            Object value = json.get(name);
            if (property instanceof EntryProp) {
                // Rows are appended to the existing collection with addNew. Elements that are not
                // JSON objects are ignored, and so is an entry value that is not an array.
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                if (value instanceof JSONArray) {
                    for (Object row : (JSONArray) value) {
                        if (row instanceof JSONObject) {
                            fill(rows.addNew(), (JSONObject) row);
                        }
                    }
                }
            } else if (property instanceof BasedataProp) {
                // The stored id is loaded again as a whole object of the property's base entity,
                // e.g. a pk of 1 comes back as that entity's record with id 1. This means one load
                // per base data property and per row.
                object.set(name, BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) property).getBaseEntityId()));
            } else {
                // Other values are set as fastjson parsed them, so their Java type need not match
                // the one that was written. A multi-language text comes back as the single string
                // that was written.
                object.set(name, value);
            }
        }
    }
}
