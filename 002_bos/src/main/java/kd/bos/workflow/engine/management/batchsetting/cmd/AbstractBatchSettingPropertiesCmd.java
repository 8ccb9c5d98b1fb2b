/*
 * Runs a batch property update over a set of process infos chosen by a subclass. execute loads the
 * infos, fetches their resources in one query and, for custom schemes only, their extra activity
 * rows. Then, for each info, it picks a setter by scheme type, parses the resource data into a
 * JSON model, applies process and node settings, stores the model and its multi-language terms,
 * and logs the change, reporting progress to the task after each info. Afterwards it clears the
 * cache of each loaded scheme in a second progress pass and asks the task to feed back the result.
 * The command passes itself to the setters as IBatchSettingProperties, so subclasses decide which
 * settings apply and to which nodes.
 */
package kd.bos.workflow.engine.management.batchsetting.cmd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.deployer.VersionUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;
import kd.bos.workflow.engine.impl.util.DynamicSchemeUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;
import kd.bos.workflow.engine.management.batchsetting.IBatchSettingProperties;
import kd.bos.workflow.engine.management.batchsetting.IPropertiesBatchSetter;
import kd.bos.workflow.engine.management.batchsetting.task.AbstractBatchSettingTask;

/**
 * 抽象的批量设置属性命令类
 **/
public abstract class AbstractBatchSettingPropertiesCmd implements IBatchSettingProperties, Command<Void> {

    protected Log log = LogFactory.getLog(getClass());

    /**
     * Receives progress updates during both passes and the final feedback call.
     */
    protected AbstractBatchSettingTask task;

    public AbstractBatchSettingPropertiesCmd(AbstractBatchSettingTask task) {
        this.task = task;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // With no infos, the update loop never runs, so its progress division by size is never
        // reached.
        List<ProcessInfoEntity> infos = getProcessInfoEntities(commandContext);
        int size = infos.size();
        List<Long> schemeIds = new ArrayList<>(size);
        List<Long> customSchemeInfoIds = new ArrayList<>(size);
        List<Long> resIds = new ArrayList<>(size);
        for (ProcessInfoEntity info : infos) {
            resIds.add(info.getResourceId());
            schemeIds.add(info.getSchemeId());
            // Only infos of scheme type custom collect IDs for the detail-row lookup.
            if ("custom".equals(info.getSchemeType())) {
                customSchemeInfoIds.add(info.getId());
            }
        }
        Map<Long, List<ProcessInfoDetailEntity>> activitiesMap = findCustomSchemeActivities(commandContext, customSchemeInfoIds);
        Map<Long, ResourceEntity> resMap = findResources(commandContext, resIds);
        int count = 0;
        int progress = 0;
        for (ProcessInfoEntity info : infos) {
            updateProperties(commandContext, info, resMap, activitiesMap);
            count++;
            // Integer division: with 3 infos the reported progress is 33, 66 and then 100.
            progress = 100 * count / size;
            String description = String.format(ResManager.loadKDString("更新流程属性  %s / %s",
                    "AbstractBatchSettingPropertiesCmd_1", "bos-wf-engine"), count, size);
            task.updateProgress(progress, description);
        }
        // Caches are cleared only after every resource has been updated, so the rebuilt caches
        // reflect the new data.
        clearSchemeCache(commandContext, schemeIds);
        task.feedbackResult();
        return null;
    }

    private Map<Long, List<ProcessInfoDetailEntity>> findCustomSchemeActivities(CommandContext commandContext, List<Long> customSchemeInfoIds) {
        // Skips the query when no custom schemes were found and returns an empty map, which
        // updateProperties treats as no extra activities.
        if (customSchemeInfoIds.isEmpty()) {
            return new HashMap<>();
        }
        return commandContext.getProcessInfoEntityManager().findCustomSchemeActivities(customSchemeInfoIds);
    }

    private void clearSchemeCache(CommandContext commandContext, List<Long> schemeIds) {
        // Loads only these four columns for each scheme.
        String fields = String.format("%s,%s,%s,%s", "id", "number", "isdefault", "processdefinitionid");
        List<DynamicConfigSchemeEntity> schemes = commandContext.getDynamicConfigSchemeEntityManager()
                .findSchemesByIds(fields, schemeIds);
        int count = 0;
        int progress = 0;
        int size = schemeIds.size();
        for (DynamicConfigSchemeEntity scheme : schemes) {
            DynamicSchemeUtil.disposeCache(commandContext, scheme);
            String s = ResManager.loadKDString("清除方案缓存  %s / %s",
                    "AbstractBatchSettingPropertiesCmd_2", "bos-wf-engine");
            String description = String.format(s, ++count, size);
            // count is incremented in the format call just above, so the first scheme already
            // reports 100 * 1 / size.
            progress = 100 * count / size;
            task.updateProgress(progress, description);
        }
    }

    private Map<Long, ResourceEntity> findResources(CommandContext commandContext, List<Long> resIds) {
        // Keyed by resource ID, so infos that share a resource ID receive the same ResourceEntity
        // instance.
        Map<Long, ResourceEntity> resMap = new HashMap<>(resIds.size());
        ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
        EntityQueryBuilder<ResourceEntity> resQueryBuilder = resourceManager.createQueryBuilder();
        resQueryBuilder.addFilter("id", "in", resIds);
        List<ResourceEntity> resources = resourceManager.findByQueryBuilder(resQueryBuilder);
        for (ResourceEntity resource : resources) {
            resMap.put(resource.getId(), resource);
        }
        return resMap;
    }

    private void updateProperties(CommandContext commandContext, ProcessInfoEntity info, Map<Long, ResourceEntity> resMap, Map<Long, List<ProcessInfoDetailEntity>> activitiesMap) {
        ResourceEntity resource = resMap.get(info.getResourceId());
        // The original data string is kept, and recordLogs later uses it as the before state.
        String data = resource.getData();
        IPropertiesBatchSetter batchSetter = BatchSettingUtil.getPropertiesBatchSetter(info.getSchemeType());
        JSONObject model = batchSetter.getModelDataJSON(data);
        List<ProcessInfoDetailEntity> customSchemeActivities = activitiesMap.get(info.getId());
        // Appending the custom-scheme rows makes them visible to the setter's
        // updateChildrenProperties, which iterates info.getActivities().
        if (customSchemeActivities != null && !customSchemeActivities.isEmpty()) {
            info.getActivities().addAll(customSchemeActivities);
        }
        // The order matters: settings are applied to the model, updateResource then replaces the
        // resource data, and recordLogs compares the original data with resource.getData(), which
        // by then holds the new JSON.
        batchSettingModelProperties(commandContext, batchSetter, info, model);
        updateResource(commandContext, resource, model, info.getProcdefId());
        recordLogs(commandContext, batchSetter, info, resource, data);
    }

    /**
     * 更新信息
     **/
    private void updateResource(CommandContext commandContext, ResourceEntity resource, JSONObject model, Long procDefId) {
        // WriteMapNullValue keeps keys with null values in the stored JSON instead of omitting
        // them.
        resource.setData(JSONObject.toJSONString(model, SerializerFeature.WriteMapNullValue));
        ILocaleString content = resource.getContent();
        // Without multi-language content, only the data is saved.
        if (content == null) {
            commandContext.getResourceEntityManager().update(resource);
            return;
        }
        String procName = null, procNumber = null;
        Map<String, Object> multiData = null;
        ProcessDefinitionEntity procdefEntity = null;
        JSONObject properties = model.getJSONObject("properties");
        // Name and number come from the model only when both name and process_id are present.
        // Example: if process_id is missing, both values are read from the process definition,
        // which is then reused below.
        if (isPropertiesHasRequiredProps(properties)) {
            procName = properties.getString("name");
            procNumber = properties.getString("process_id");
        } else {
            procdefEntity = getProcessDefinitionEntity(commandContext, procDefId);
            procName = procdefEntity.getName().getLocaleValue();
            procNumber = procdefEntity.getKey();
        }
        // Only the entry for the current request language is rewritten.
        String lang = RequestContext.get().getLang().toString();
        String dataStr = content.get(lang);
        if (WfUtils.isNotEmpty(dataStr)) {
            multiData = JSON.parseObject(dataStr);
        } else {
            // The definition is loaded here only if the branch above did not load it already; the
            // template gets the next version after the definition's current one.
            procdefEntity = procdefEntity != null ? procdefEntity : getProcessDefinitionEntity(commandContext, procDefId);
            String version = VersionUtils.getNextVersion(procdefEntity.getVersion());
            multiData = ExtractMultiLanguageWordsUtil.getMultiLangResourceTemplate(resource.getId(), procName, procdefEntity.getModelId(), version, lang);
        }
        // Terms are extracted again from the whole updated model and replace the data entry of the
        // language JSON.
        Map<String, Object> terms = ExtractMultiLanguageWordsUtil.getExtractedMultiLangTerms(model, procNumber);
        multiData.put("data", terms);
        content.put(lang, JSONObject.toJSONString(multiData));
        commandContext.getResourceEntityManager().update(resource);
    }

    private boolean isPropertiesHasRequiredProps(JSONObject properties) {
        return properties != null && properties.getString("name") != null && properties.getString("process_id") != null;
    }

    private ProcessDefinitionEntity getProcessDefinitionEntity(CommandContext commandContext, Long id) {
        // Loads only the fields that updateResource reads.
        return commandContext.getProcessDefinitionEntityManager().findById(id, "modelid,version,name,key");
    }

    /**
     * 批量设置某一经过过滤的流程的属性
     *
     * @param info 流程
     **/
    protected void batchSettingModelProperties(CommandContext commandContext, IPropertiesBatchSetter batchSetter,
                                               ProcessInfoEntity info, JSONObject model) {
        // 整个流程属性的设置
        updateProcessProperties(commandContext, batchSetter, model, info);
        // 子节点属性的设置
        updateChildrenProperties(batchSetter, model, info);
    }

    /**
     * 更新流程属性
     **/
    protected void updateProcessProperties(CommandContext commandContext, IPropertiesBatchSetter batchSetter, JSONObject model, ProcessInfoEntity info) {
        // Passing this as IBatchSettingProperties lets the setter call back into the subclass for
        // the settings and node matching.
        batchSetter.updateProcessProperties(commandContext, model, info, this);
    }

    /**
     * 更新子节点属性
     **/
    protected void updateChildrenProperties(IPropertiesBatchSetter batchSetter, JSONObject model, ProcessInfoEntity info) {
        batchSetter.updateChildrenProperties(model, info, this);
    }

    private void recordLogs(CommandContext commandContext, IPropertiesBatchSetter batchSetter, ProcessInfoEntity info,
                            ResourceEntity resource, String data) {
        // The setter records its own logs from the original data and the just-stored data; then
        // one operation log entry is added per process, naming its definition ID and scheme ID.
        batchSetter.recordBatchSettingLogs(commandContext, info, data, resource.getData());
        String description = String.format(ResManager.loadKDString("流程ID：%s，方案ID：%s",
                "AbstractBatchSettingPropertiesCmd_3", "bos-wf-engine"), info.getProcdefId(), info.getSchemeId());
        WfUtils.addLog("wf_processinfo", getOperationName(), description);
    }

    /**
     * 获取所有的需要进行批量设置属性的流程
     **/
    protected abstract List<ProcessInfoEntity> getProcessInfoEntities(CommandContext commandContext);

    /**
     * 获取操作名称
     **/
    protected abstract String getOperationName();
}
