package kd.bos.workflow.engine.impl.cmd.management;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidatorFactory;

/**
 * Imports one exported process with its schemes (one file of "导入流程及方案").
 * <p>
 * The package holds the data of the process as data objects, grouped by kind (definition,
 * schemes, resources, rules, …; whatever the package's readable properties give as data objects
 * or collections of them). Each group is saved as it is: an object whose id already exists is
 * overwritten, the others are added. A package imported as CREATE must not overwrite: an object
 * whose id is already stored makes the import fail before anything is saved.
 * <p>
 * After saving, the models of the imported process definitions are validated; the result map
 * gives the errors as json under "validateResults", and the number of saved objects under
 * "count".
 */
public class ImportSchemeCmd implements Command<Map<String, Object>>, Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(ImportSchemeCmd.class);

    private static final String PROCESS_DEFINITION = "wf_processdefinition";

    /**
     * Transient: a command read back from its serialized form has no package and fails the check
     * in execute.
     */
    private final transient ExportScheme exportScheme;
    private final ImportSchemeParameter parameter;

    public ImportSchemeCmd(ExportScheme exportScheme, ImportSchemeParameter parameter) {
        this.exportScheme = exportScheme;
        this.parameter = parameter;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        if (exportScheme == null || parameter == null) {
            throw new WFIllegalArgumentException(ResManager.loadKDString("导入方案需要的参数为空。", "ImportSchemeCmd_1", "bos-wf-engine"));
        }
        // Any import type other than COVER is treated as a create import and checked.
        boolean cover = ImportType.COVER == parameter.getImportType();
        Map<String, List<DynamicObject>> groups = collectGroups(exportScheme);
        if (!cover) {
            // All groups are checked before the first save, so a clash leaves nothing saved.
            checkNotExisting(groups);
        }
        int count = 0;
        List<Long> definitionIds = new ArrayList<>();
        for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()) {
            List<DynamicObject> objects = group.getValue();
            if (objects.isEmpty()) {
                continue;
            }
            // One save per group, in the order collectGroups gives.
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
            // Counts the objects handed to save.
            count += objects.size();
            for (DynamicObject object : objects) {
                // Only definitions with a Long id are validated.
                if (PROCESS_DEFINITION.equals(entityName(object)) && object.getPkValue() instanceof Long) {
                    definitionIds.add((Long) object.getPkValue());
                }
            }
        }
        List<ValidationError> errors = new ArrayList<>();
        for (Long definitionId : definitionIds) {
            BpmnModel model = ProcessDefinitionUtil.getBpmnModelByProcDefId(definitionId);
            // A definition whose model cannot be found is passed over without an error.
            if (model != null) {
                // The errors of all definitions go into one list.
                new ValidatorFactory().createMainProcessValidator().validate(model, errors, new HashMap<>());
            }
        }
        log.info(String.format("imported %s objects of %s[%s]", count, parameter.getName(), parameter.getNumber()));
        Map<String, Object> result = new HashMap<>();
        result.put("count", count);
        // An import without errors gives the json of an empty list.
        result.put("validateResults", SerializationUtils.toJsonString(errors));
        return result;
    }

    /** The package's data objects by property, in the order of the properties. */
    private static Map<String, List<DynamicObject>> collectGroups(ExportScheme scheme) {
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        try {
            // Stopping at Object drops getClass, which would otherwise show up as a property.
            BeanInfo info = Introspector.getBeanInfo(scheme.getClass(), Object.class);
            for (PropertyDescriptor property : info.getPropertyDescriptors()) {
                // Write-only properties have nothing to read.
                if (property.getReadMethod() == null) {
                    continue;
                }
                Object value = property.getReadMethod().invoke(scheme);
                List<DynamicObject> objects = new ArrayList<>();
                // Single objects, collections and arrays count. Any other value, such as text or a
                // number, is ignored, and so are null items and items that are not data objects.
                if (value instanceof DynamicObject) {
                    objects.add((DynamicObject) value);
                } else if (value instanceof Collection) {
                    for (Object item : (Collection<?>) value) {
                        if (item instanceof DynamicObject) {
                            objects.add((DynamicObject) item);
                        }
                    }
                } else if (value instanceof DynamicObject[]) {
                    for (DynamicObject item : (DynamicObject[]) value) {
                        if (item != null) {
                            objects.add(item);
                        }
                    }
                }
                if (!objects.isEmpty()) {
                    groups.put(property.getName(), objects);
                }
            }
        } catch (ReflectiveOperationException | java.beans.IntrospectionException e) {
            throw new WFException(String.format(ResManager.loadKDString("读取导入的方案包失败：%s", "ImportSchemeCmd_2", "bos-wf-engine"),
                    e.getMessage()));
        }
        return groups;
    }

    /** A CREATE import adds only: any object already stored (same entity and id) stops it. */
    private static void checkNotExisting(Map<String, List<DynamicObject>> groups) {
        for (List<DynamicObject> objects : groups.values()) {
            for (DynamicObject object : objects) {
                Object pk = object.getPkValue();
                String entity = entityName(object);
                // An object without an entity or an id, or with id 0, counts as new and is not
                // checked.
                if (entity == null || pk == null || (pk instanceof Long && (Long) pk == 0L)) {
                    continue;
                }
                // The first object that is already stored stops the import.
                if (kd.bos.servicehelper.QueryServiceHelper.exists(entity, pk)) {
                    throw new WFException(String.format(ResManager.loadKDString("数据[%1$s:%2$s]已经存在，请选择覆盖导入。",
                            "ImportSchemeCmd_3", "bos-wf-engine"), entity, pk));
                }
            }
        }
    }

    private static String entityName(DynamicObject object) {
        return object.getDataEntityType() == null ? null : object.getDataEntityType().getName();
    }
}
