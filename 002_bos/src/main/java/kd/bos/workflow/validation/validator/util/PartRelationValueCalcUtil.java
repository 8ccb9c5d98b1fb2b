/*
 * Collects keys for the user-valued fields a process can draw people from. It looks at the bill's
 * header, each entry declared on the header, and the process macros of type user. Each key carries
 * its source as a prefix: ENTI_ for header fields, ENTRY_ plus the entry name and a dot for entry
 * fields, and PROC_ for macros. The three sets are merged into one, so a key found twice appears
 * once.
 */
package kd.bos.workflow.validation.validator.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.engine.WfUtils;

public class PartRelationValueCalcUtil {
    public static Set<String> getExtractUserItems(kd.bos.workflow.bpmn.model.Process process) {
        Set<String> ret = new HashSet();
        MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(process.getEntraBill());
        Set<String> itemsFromEntity = extractUserItemsFromEntityCache(mainEntity);
        ret.addAll(itemsFromEntity);
        // Only entries declared directly on the header are scanned; entries nested inside them are
        // not visited.
        for (IDataEntityProperty prop : mainEntity.getProperties()) {
            if (prop instanceof EntryProp) { 
                ret.addAll(extractUserItemsFromEntityCache(((EntryProp) prop).getDynamicCollectionItemPropertyType()));
            }
        }
        Set<String> itemsFromProcess = extractUserItemsFromProcess(process);
        ret.addAll(itemsFromProcess);
        return ret;
    }

    public static Set<String> extractUserItemsFromEntityCache(DynamicObjectType entityType) {
        Set<String> items = new HashSet();
        String valuePrefix = "ENTI_";
        // For an entry named e1 holding a user field applier, the key becomes "ENTRY_e1.applier".
        if ((entityType instanceof EntryType)) {
            valuePrefix = "ENTRY_" + entityType.getName() + ".";
        }
        boolean isUserProp = false;
        String refPersonType = "bos_user";
        String baseEntityId = null;
        for (IDataEntityProperty item : entityType.getProperties()) {
            // Both values are reset for each property so a previous field's base entity cannot
            // mark this one as a user field.
            baseEntityId = null;
            isUserProp = false;
            if ((item instanceof BasedataProp)) {
                baseEntityId = ((BasedataProp) item).getBaseEntityId();
            }
            if ((item instanceof MulBasedataProp)) {
                baseEntityId = ((MulBasedataProp) item).getBaseEntityId();
            }
            // The test is contains on "bos_user", so it matches "bos_user" itself or any id that
            // is part of that string.
            isUserProp = (WfUtils.isNotEmpty(baseEntityId)) && (refPersonType.contains(baseEntityId));
            if (isUserProp) {
                String value = item.getName();
                // The modifier and auditor fields are left out even when they reference users.
                if ((!"modifier".equals(value)) && (!"auditor".equals(value))) {
                    String newValue = valuePrefix + value;
                    items.add(newValue);
                }
            }
        }
        return items;
    }

    public static Set<String> extractUserItemsFromProcess(kd.bos.workflow.bpmn.model.Process process) {
        Set<String> items = new HashSet();
        // A null process yields an empty set instead of reading macros.
        if (WfUtils.isNullObject(process)) {
            return items;
        }
        for (Macro marco : process.getMacros()) {
            if ("user".equals(marco.getDataType())) {
                String value = marco.getName();
                items.add("PROC_" + value);
            }
        }
        return items;
    }
}
