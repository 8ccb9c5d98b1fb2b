/*
 * Carries out management requests on processes by wrapping each one in a command, either a named
 * command class or an inline lambda, and handing it to the inherited commandExecutor, so the work
 * runs with a command context that gives access to the entity managers. Scheme creation and
 * startup condition updates store a condition as a conditional rule row and keep that rule's id on
 * the owning row. The bill page and bill subject data lookups query the data layer directly
 * through QueryServiceHelper instead of going through a command.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.model.BpmStartupItem;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.management.AbstractActivateProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.management.InitProcessInfoEntityCmd;
import kd.bos.workflow.engine.impl.cmd.management.JumpToNodeCmd;
import kd.bos.workflow.engine.impl.cmd.management.RecordBaseDataRefCmd;
import kd.bos.workflow.engine.impl.cmd.system.InsertBaseChangeLogsCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.management.util.ConditionalRuleConvertUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingProperty;
import kd.bos.workflow.engine.management.batchsetting.cmd.BatchSettingAdvancedPropertiesCmd;
import kd.bos.workflow.engine.management.batchsetting.task.AbstractBatchSettingTask;

/**
 * Management facade: moving, activating and configuring processes (jump, activation, schemes,
 * process infos, batch settings, base data references, change logs, bill pages and subjects).
 * Each call runs as a command through the command executor.
 */
public class ManagementServiceImpl extends ServiceImpl implements ManagementService {

    public ManagementServiceImpl() {
    }

    /**
     * commandExecutor, used by every method below, is inherited from the superclass this
     * configuration is passed to.
     */
    public ManagementServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public void jumpToNode(Long processInstanceId, String destActivityId, String srcActivityId) {
        // The interface takes the destination before the source, but JumpToNodeCmd takes the
        // source first, so the two are swapped here; the flag is false, unlike the four-argument
        // variant where the caller chooses it.
        commandExecutor.execute(new JumpToNodeCmd(processInstanceId, srcActivityId, destActivityId, false));
    }

    @Override
    public void jumpToNode(Long processInstanceId, String destActivityId, boolean sendMessage, String srcActivityId) {
        // the flag tells that the user confirmed the jump of a suspended instance, which it then resumes
        commandExecutor.execute(new JumpToNodeCmd(processInstanceId, srcActivityId, destActivityId, sendMessage));
    }

    @Override
    public void activateProcessInstanceByProcessInstanceId(Long processInstanceId) {
        // Here id is the process instance id passed to the superclass constructor, and every dead
        // letter job of that instance is loaded into the command.
        commandExecutor.execute(new AbstractActivateProcessInstanceCmd(processInstanceId, true) {
            @Override
            protected void initRequiredParams(CommandContext commandContext) {
                setProcessInstanceId(id);
                setDeadLetterJobs(getDeadLetterJobsByProcInstId(commandContext, id));
            }
        });
    }

    @Override
    public void activateProcessInstanceByDeadLetterJob(Long deadLetterJobId) {
        // Here id is a dead letter job id; the instance to activate is read from that job.
        commandExecutor.execute(new AbstractActivateProcessInstanceCmd(deadLetterJobId, false) {
            @Override
            protected void initRequiredParams(CommandContext commandContext) {
                DeadLetterJobEntity job = commandContext.getDeadLetterJobEntityManager().findById(id);
                if (job != null) {
                    setProcessInstanceId(job.getProcessInstanceId());
                    // Copied into an ArrayList because Collections.singletonList gives a list of
                    // fixed size.
                    setDeadLetterJobs(new ArrayList<>(Collections.singletonList(job)));
                } else {
                    // A job that no longer exists leaves the process instance id unset and gives
                    // an empty job list.
                    setDeadLetterJobs(new ArrayList<>());
                }
            }
        });
    }

    @Override
    public DynamicConfigSchemeEntity createDynamicConfigScheme(Long processDefinitionId, String number, String condition, ILocaleString name, ILocaleString description) {
        // The first scheme made for a definition becomes its default. For example, with no scheme
        // yet on definition 100, the new row gets isdefault true, parentSchemeId 0 and the
        // definition's own resource id; a second call finds that default and gets isdefault false,
        // the default's id as parent and a new resource with empty data.
        return commandExecutor.execute(ctx -> {
            DynamicConfigSchemeEntity defaultScheme = ctx.getDynamicConfigSchemeEntityManager().getDefaultSchemeByProcDefId(processDefinitionId);
            DynamicConfigSchemeEntity scheme = ctx.getDynamicConfigSchemeEntityManager().create();
            DynamicObject row = scheme.getDynamicObject();
            Date now = new Date();
            row.set("processdefinitionid", processDefinitionId);
            row.set("number", number);
            // Only the single string from getLocaleValue is stored; a null name stores null.
            row.set("name", name == null ? null : name.getLocaleValue());
            row.set("state", "enable");
            row.set("isdefault", defaultScheme == null);
            row.set("parentSchemeId", defaultScheme == null ? 0L : defaultScheme.getId());
            // the default scheme runs the definition's model; another starts as an empty change of it
            ProcessDefinitionEntity definition = ctx.getProcessDefinitionEntityManager().findById(processDefinitionId);
            // With no default scheme and no definition found, jsonResourceId is set to null.
            Long resourceId = definition == null ? null : definition.getResourceId();
            if (defaultScheme != null) {
                ResourceEntity patch = ctx.getResourceEntityManager().create();
                patch.setData("");
                ctx.getResourceEntityManager().insert(patch);
                resourceId = patch.getId();
            }
            row.set("jsonResourceId", resourceId);
            // A null or blank condition creates no rule and leaves conditionId unset; description
            // is only used on the rule, so it is not kept in that case.
            if (condition != null && !condition.trim().isEmpty()) {
                ConditionalRuleEntity given = ConditionalRuleConvertUtil.jsonToConditionalRuleModel(condition);
                // The parsed model is not inserted itself; its fields are copied onto a new rule
                // made by the manager and tied to this definition.
                ConditionalRuleEntity rule = ctx.getConditionRuleEntityManager().create();
                rule.setExpression(given.getExpression());
                rule.setPlugin(given.getPlugin());
                rule.setShowtext(given.getShowtext());
                rule.setType(given.getType());
                rule.setProcdefid(processDefinitionId);
                rule.setDescription(description);
                ctx.getConditionRuleEntityManager().insert(rule);
                row.set("conditionId", rule.getId());
            }
            // Both dates take the same instant, read once before the resource and rule inserts.
            row.set("createDate", now);
            row.set("modifyDate", now);
            // Inserted last so the resource id and condition id written above are already on the
            // row.
            ctx.getDynamicConfigSchemeEntityManager().insert(scheme);
            return scheme;
        });
    }

    @Override
    public Long getConfigSchemeCountByFilters(QFilter[] filters) {
        // Counts rows by id without distinct, so each matching scheme row counts once.
        return commandExecutor.execute(ctx -> ctx.getDynamicConfigSchemeEntityManager().countByFilter("id", filters, false));
    }

    @Override
    public List<Long> findToBeInitializedProcDefIds(boolean includeOngoing) {
        return commandExecutor.execute(ctx -> ctx.getProcessInfoEntityManager().findToBeInitializedProcDefIds(includeOngoing));
    }

    @Override
    public void initProcessInfoByProcDefId(Long processDefinitionId) {
        // Deleting the old process info rows and rebuilding them run inside one command, and the
        // rebuild command's result is what the lambda returns.
        commandExecutor.execute(ctx -> {
            ctx.getProcessInfoEntityManager().deleteProcessInfoByProcDefId(processDefinitionId);
            return new InitProcessInfoEntityCmd(processDefinitionId).execute(ctx);
        });
    }

    @Override
    public void batchSettingGeneralProperties(List<Long> ids, List<BatchSettingProperty> properties, AbstractBatchSettingTask task) {
        // general settings apply to the whole process of every chosen process info
        Map<Long, List<Long>> classified = new HashMap<>();
        // A null ids list gives an empty map; otherwise each id maps to an empty list, and the
        // command runs with the stencil type "Diagram".
        if (ids != null) {
            for (Long id : ids) {
                classified.put(id, new ArrayList<>());
            }
        }
        commandExecutor.execute(new BatchSettingAdvancedPropertiesCmd("Diagram", classified, properties, task));
    }

    @Override
    public void batchSettingAdvancedProperties(String stencilType, Map<Long, List<Long>> classifiedMap, List<BatchSettingProperty> properties, AbstractBatchSettingTask task) {
        commandExecutor.execute(new BatchSettingAdvancedPropertiesCmd(stencilType, classifiedMap, properties, task));
    }

    @Override
    public List<BpmStartupItem> findBpmStartupItemsByProcDefId(Long processDefinitionId) {
        return commandExecutor.execute(ctx -> {
            List<BpmStartupItem> items = new ArrayList<>();
            // A null definition id returns an empty list without any query.
            if (processDefinitionId == null) {
                return items;
            }
            // One item is built for each process config row of the definition.
            for (kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity config : ctx.getProcessConfigEntityManager()
                    .findByQueryFilters(new QFilter[] { new QFilter("procdefid", "=", processDefinitionId) })) {
                BpmStartupItem item = new BpmStartupItem();
                item.setProcDefId(config.getProcDefId());
                item.setProcessConfigId(config.getId());
                item.setStartType(config.getStartType());
                item.setEntityNumber(config.getEntityNumber());
                try {
                    item.setEntityName(WfUtils.getEntityNameByNumber(config.getEntityNumber()));
                } catch (Exception e) {
                    // an entity the host does not know shows by its number
                    item.setEntityName(new LocaleString(config.getEntityNumber()));
                }
                item.setOperation(config.getOperation());
                item.setBatchNumber(config.getBatchNumber());
                item.setBatchNumName(config.getBatchNumName());
                item.setEventNumber(config.getEventNumber());
                // The event name is looked up only for a non-empty event number; if no event row
                // matches, the item's event name stays unset.
                DynamicObject event = WfUtils.isEmpty(config.getEventNumber()) ? null
                        : QueryServiceHelper.queryOne("evt_event", "name", new QFilter[] { new QFilter("number", "=", config.getEventNumber()) });
                if (event != null) {
                    item.setEventName(event.getString("name"));
                }
                item.setCondition(config.getStartCondition());
                item.setConditionId(config.getCondRuleId());
                item.setAllowStart(config.isAllowStart());
                // A rule id of null or 0 means no rule; an id whose rule row is gone marks the
                // item with condRuleDeleted.
                if (config.getCondRuleId() != null && config.getCondRuleId() != 0L) {
                    ConditionalRuleEntity rule = ctx.getConditionRuleEntityManager().findById(config.getCondRuleId());
                    item.setCondRuleDeleted(rule == null);
                    if (rule != null) {
                        // Shows the rule's show text, or its raw expression when the show text is
                        // null.
                        item.setCondShowText(rule.getShowtext() == null ? rule.getExpression() : rule.getShowtext().getLocaleValue());
                    }
                }
                items.add(item);
            }
            return items;
        });
    }

    @Override
    public void updateBpmStartupCondition(Long processDefinitionId, List<BpmStartupItem> items) {
        // A null list returns at once, without running a command.
        if (items == null) {
            return;
        }
        commandExecutor.execute(ctx -> {
            for (BpmStartupItem item : items) {
                kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity config =
                        item.getProcessConfigId() == null ? null : ctx.getProcessConfigEntityManager().findById(item.getProcessConfigId());
                boolean isNew = config == null;
                if (isNew) {
                    config = ctx.getProcessConfigEntityManager().create();
                    // The item's own definition id wins; the method's argument is the fallback.
                    config.setProcDefId(item.getProcDefId() != null ? item.getProcDefId() : processDefinitionId);
                    config.setStartType(item.getStartType());
                    config.setEntityNumber(item.getEntityNumber());
                    config.setOperation(item.getOperation());
                    config.setBatchNumber(item.getBatchNumber());
                    config.setBatchNumName(item.getBatchNumName());
                    // Only new configs are set enabled; an existing config's enabled state is left
                    // as it is.
                    config.setEnable(true);
                }
                // the condition is kept as a rule (as a scheme's is) and the config holds its id and expression
                Long ruleId = item.getConditionId();
                // After a deletion ruleId is null, so a condition given in the same item makes a
                // new rule. For example, for an item with rule 55 marked deleted and a new
                // condition, rule 55 is deleted, the config is cleared, then a fresh rule is
                // inserted and its id stored.
                if (item.isCondRuleDeleted()) {
                    ctx.getConditionRuleEntityManager().delete(ruleId);
                    config.setStartCondition(null);
                    config.setCondRuleId(0L);
                    ruleId = null;
                }
                // A null or blank condition leaves the config's existing condition and rule id as
                // they were, unless the deletion above cleared them.
                if (item.getCondition() != null && !item.getCondition().trim().isEmpty()) {
                    ConditionalRuleEntity given = ConditionalRuleConvertUtil.jsonToConditionalRuleModel(item.getCondition());
                    // A rule id of null or 0, or one whose row is gone, leads to inserting a new
                    // rule; otherwise the existing rule is updated in place.
                    ConditionalRuleEntity rule = ruleId == null || ruleId == 0L ? null : ctx.getConditionRuleEntityManager().findById(ruleId);
                    boolean newRule = rule == null;
                    rule = newRule ? ctx.getConditionRuleEntityManager().create() : rule;
                    rule.setExpression(given.getExpression());
                    rule.setPlugin(given.getPlugin());
                    rule.setShowtext(given.getShowtext());
                    rule.setType(given.getType());
                    rule.setProcdefid(config.getProcDefId());
                    if (newRule) {
                        ctx.getConditionRuleEntityManager().insert(rule);
                    } else {
                        ctx.getConditionRuleEntityManager().update(rule);
                    }
                    // The config keeps the expression, or the plug-in when the expression is null.
                    config.setStartCondition(given.getExpression() != null ? given.getExpression() : given.getPlugin());
                    config.setCondRuleId(rule.getId());
                }
                // Event number and the allow-start flag are always taken from the item, for new
                // and existing configs alike.
                config.setEventNumber(item.getEventNumber());
                config.setAllowStart(item.isAllowStart());
                if (isNew) {
                    ctx.getProcessConfigEntityManager().insert(config);
                } else {
                    ctx.getProcessConfigEntityManager().update(config);
                }
            }
            return null;
        });
    }

    @Override
    public void initBaseDataRef(Long processDefinitionId, Long schemeId) {
        commandExecutor.execute(ctx -> {
            // Old reference records of the definition and scheme are cleared first; if no model is
            // found they stay cleared.
            ctx.getBaseDataRefRecordManager().clearBaseDataRefRecord(processDefinitionId, schemeId);
            // then records again the base data the scheme's model refers to
            kd.bos.workflow.bpmn.model.BpmnModel model = kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil.getBpmnModel(processDefinitionId, schemeId, null);
            if (model != null) {
                kd.bos.workflow.bpmn.model.basedata.BaseDataHelper.recordBaseDataRef(model.getMainProcess(), processDefinitionId, schemeId);
            }
            return null;
        });
    }

    @Override
    public void recordBaseDataRef(Long processDefinitionId, Long schemeId, String type, Long dataId, String activityId, String property) {
        commandExecutor.execute(new RecordBaseDataRefCmd(processDefinitionId, schemeId, type, dataId, activityId, property));
    }

    @Override
    public List<BaseDataRefRecordEntity> getBaseDataRefEntities(String type, Long dataId) {
        return commandExecutor.execute(ctx -> ctx.getBaseDataRefRecordManager().getExistBaseDataRefs(type, dataId));
    }

    @Override
    public void insertBaseChangeLogsEntity(Long baseFormId, String type, String operation, ILocaleString title, ILocaleString detail, String modifier) {
        commandExecutor.execute(new InsertBaseChangeLogsCmd(baseFormId, type, operation, title, detail, modifier));
    }

    @Override
    public List<Map<String, Object>> getBillPageByType(String entityId, String formModel) {
        List<Map<String, Object>> pages = new ArrayList<>();
        // Runs its query directly rather than through commandExecutor; a null or empty entity id
        // returns an empty list.
        if (entityId == null || entityId.isEmpty()) {
            return pages;
        }
        QFilter[] filters = { new QFilter("entityid", "=", entityId), new QFilter("modeltype", "=", formModel) };
        // Rows come sorted by number, and each becomes a map with the number as its id.
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_formmeta", "number,name", filters, "number");
        for (DynamicObject row : rows) {
            Map<String, Object> page = new HashMap<>();
            page.put("id", row.getString("number"));
            // A row without a name falls back to its number for the display name.
            page.put("name", row.get("name") == null ? row.getString("number") : row.get("name").toString());
            pages.add(page);
        }
        return pages;
    }

    @Override
    public DynamicObjectCollection getBillSubjectModelData(String entityId, int start, int limit, List<QFilter> filters, String orderBy) {
        // A null or empty entity id reads the default bill subject entity.
        String entity = entityId == null || entityId.isEmpty() ? "wf_billsubjectmodel" : entityId;
        QFilter[] qfilters = filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]);
        // Fetches at most start + limit rows, then copies out the page. For example, start 20 and
        // limit 10 reads up to 30 rows and returns rows 20 to 29; fewer rows give a shorter or
        // empty page.
        DynamicObjectCollection all = QueryServiceHelper.query(entity,
                "id,entitynumber,billname,subjectshowname,formkeyname,mobileformkeyname,billid,formkey,biztraceno,biztracenodesc", qfilters,
                orderBy, start + limit);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        // A negative start is read from row 0, while the fetch size above still uses start + limit
        // as given.
        for (int i = Math.max(start, 0); i < all.size() && i < start + limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }

    @Override
    public long getBillSubjectModelCount(String field, List<QFilter> filters, boolean distinct) {
        QFilter[] qfilters = filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]);
        // A null field counts by id, and a null count comes back as 0.
        Long count = commandExecutor.execute(ctx -> ctx.getBillSubjectModelEntityManager().countByFilter(field == null ? "id" : field, qfilters, distinct));
        return count == null ? 0L : count;
    }
}
