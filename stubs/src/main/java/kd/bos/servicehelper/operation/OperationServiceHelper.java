// Stand-in for the host platform: runs an entity operation (save, delete, submit, audit...) on objects or ids.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.impl.EntityStore;

public class OperationServiceHelper {

    /**
     * The option is ignored and the objects go straight to the store, so no validators or
     * operation plugins run here, unlike the host platform, which runs those configured for the
     * operation.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        OperationResult r = new OperationResult();
        String op = operationKey == null ? "" : operationKey.toLowerCase();
        try {
            switch (op) {
                case "save":
                    EntityStore.save(dataEntities);
                    break;
                case "delete":
                    List<Object> ids = new ArrayList<>();
                    for (DynamicObject o : dataEntities) {
                        ids.add(o.getPkValue());
                    }
                    EntityStore.delete(type, ids);
                    break;
                case "submit":
                case "audit":
                case "unsubmit":
                case "unaudit":
                    if (!type.getProperties().containsKey("billstatus")) {
                        return fail(r, operationKey, entityNumber + " has no bill status");
                    }
                    String status = op.equals("submit") ? "B" : op.equals("audit") ? "C" : "A";
                    for (DynamicObject o : dataEntities) {
                        o.set("billstatus", status);
                    }
                    EntityStore.save(dataEntities);
                    break;
                default:
                    return fail(r, operationKey, "operation " + operationKey + " is not defined for " + entityNumber);
            }
        } catch (RuntimeException e) {
            return fail(r, operationKey, e.getMessage());
        }
        for (DynamicObject o : dataEntities) {
            r.getSuccessPkIds().add(o.getPkValue());
        }
        return r;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        if ("delete".equalsIgnoreCase(operationKey)) {
            OperationResult r = new OperationResult();
            EntityStore.delete(type, Arrays.asList(pkIds));
            r.getSuccessPkIds().addAll(Arrays.asList(pkIds));
            return r;
        }
        List<DynamicObject> objs = EntityStore.loadByIds(type, Arrays.asList(pkIds));
        return executeOperate(operationKey, entityNumber, objs.toArray(new DynamicObject[0]), option);
    }

    private static OperationResult fail(OperationResult r, String title, String message) {
        r.setMessage(message);
        r.addErrorInfo(new OperateInfo(title, message, null, "Error"));
        return r;
    }
}
