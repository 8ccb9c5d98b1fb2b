// Stand-in for the host platform: bill conversion (push). The host has no conversion rules here:
// each selected source bill becomes one new target bill carrying the values of the properties
// both entities have (entries and the primary key left out) and a row naming its source in each
// link entry of the target entity; the new bills are saved when asked, and each source-target link
// is recorded in the business-flow tracker, so a target the user saves later is found as made
// from its source.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        result.setTargetEntityNumber(args.getTargetEntityNumber());
        List<DynamicObject> links = new ArrayList<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), args.getSourceEntityNumber());
            if (source == null) {
                continue;
            }
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(args.getTargetEntityNumber());
            String pk = target.getDataEntityType().getPrimaryKey().getName();
            for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
                String name = p.getName();
                Object value = source.get(name);
                if (!name.equals(pk) && !(value instanceof DynamicObjectCollection) && target.getDataEntityType().getProperty(name) != null) {
                    target.set(name, value);
                }
            }
            long targetId = ID.genLongId();
            target.set(pk, targetId);
            for (LinkSetItemElement link : EntityMetadataCache.getLinkSet(args.getTargetEntityNumber()).getItems()) {
                target.getDynamicObjectCollection(link.getLinkEntityKey()).addNew()
                        .set(link.getLinkEntityKey() + "_sbillid", Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
            }
            result.getTargetDataObjects().add(target);
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject(BFTrackerServiceHelper.TRACKER);
            link.set("id", ID.genLongId());
            link.set("sentitynumber", args.getSourceEntityNumber());
            link.set("sbillid", Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
            link.set("tentitynumber", args.getTargetEntityNumber());
            link.set("tbillid", targetId);
            links.add(link);
        }
        if (args.isAutoSave() && !result.getTargetDataObjects().isEmpty()) {
            SaveServiceHelper.save(result.getTargetDataObjects().toArray(new DynamicObject[0]));
        }
        if (!links.isEmpty()) {
            SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
        }
        result.setSuccess(!result.getTargetDataObjects().isEmpty());
        if (!result.isSuccess()) {
            result.setMessage("no source bill to convert");
        }
        return result;
    }
}
