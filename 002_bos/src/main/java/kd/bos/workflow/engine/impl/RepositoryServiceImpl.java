/*
 * Serves the repository side of the engine: reading and writing entities of any registered type,
 * process models and their resources, checking a BPMN model against element and data validators,
 * importing a deploy model, and looking up schemes, categories, bill subjects, page settings,
 * messages and runtime state. Most methods build a command or lambda and run it through the
 * inherited commandExecutor; validateProcesses with a model and createDeployment do their work
 * outside it. Entity access is generic: an entity number picks the entity manager from the command
 * context, and results are cast to the caller's type.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.DeleteModelsCmd;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelCmd;
import kd.bos.workflow.engine.impl.cmd.entity.CountEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.DeleteEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.cmd.model.FindBillSubjectByEntityNumberCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetDeployModelFileCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetPageAttrCfgCmd;
import kd.bos.workflow.engine.impl.cmd.model.SaveModelCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.repository.DeploymentBuilderImpl;
import kd.bos.workflow.engine.impl.util.ImportExportProcessUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHandleState;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.repository.DeploymentBuilder;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidatorFactory;

/**
 * Repository facade: generic entity access, models and resources, process models and their
 * validation, deployment, schemes, categories, bill subjects and messages. Each call runs as a
 * command through the command executor (one transaction, the engine's command context).
 */
public class RepositoryServiceImpl extends ServiceImpl implements RepositoryService {

    public RepositoryServiceImpl() {
    }

    /**
     * commandExecutor, used throughout, is inherited from the superclass this configuration is
     * passed to.
     */
    public RepositoryServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public <T> T findEntityById(Long id, String entityNumber) {
        return commandExecutor.execute(new GetSingleEntityCmd<T>(id, entityNumber));
    }

    @Override
    public <T> T findEntityById(Long id, String entityNumber, String selectFields) {
        // The entity number picks the manager; with no select fields the whole entity is loaded,
        // otherwise only the named fields.
        return commandExecutor.execute(ctx -> {
            EntityManager<?> manager = ctx.getEntityManagerByEntityNumber(entityNumber);
            // The cast is unchecked, so asking for the wrong T fails only where the caller uses
            // the result, with a ClassCastException.
            @SuppressWarnings("unchecked")
            T entity = (T) (selectFields == null ? manager.findById(id) : manager.findById(id, selectFields));
            return entity;
        });
    }

    @Override
    public <T> List<T> findEntitiesByFilters(String entityNumber, QFilter[] filters) {
        // Passes null fields and order, which takes the plain findByQueryFilters path below.
        return findEntitiesByFilters(entityNumber, filters, null, null);
    }

    @Override
    public <T> List<T> findEntitiesByFilters(String entityNumber, QFilter[] filters, String selectFields, String orderBy) {
        return commandExecutor.execute(ctx -> {
            EntityManager<?> manager = ctx.getEntityManagerByEntityNumber(entityNumber);
            @SuppressWarnings("unchecked")
            List<T> result = (List<T>) (selectFields == null && orderBy == null ? manager.findByQueryFilters(filters)
                    : manager.findByQueryFilters(filters, selectFields == null ? manager.getSelectFields() : selectFields, orderBy));
            return result;
        });
    }

    @Override
    public Long getEntityCountByFilter(String entityNumber, QFilter[] filters) {
        return commandExecutor.execute(new CountEntityCmd(entityNumber, filters));
    }

    @Override
    public void saveOrUpdateEntity(Entity entity) {
        commandExecutor.execute(new SaveEntityCmd<>(entity));
    }

    @Override
    public void deleteEntity(Long id, String entityNumber) {
        commandExecutor.execute(new DeleteEntityCmd(id, entityNumber));
    }

    @Override
    public ModelEntity getModel(Long modelId) {
        return commandExecutor.execute(ctx -> ctx.getModelEntityManager().findById(modelId));
    }

    @Override
    public List<ModelEntity> findModelsByFilters(QFilter[] filters) {
        return commandExecutor.execute(ctx -> ctx.getModelEntityManager().findByQueryFilters(filters));
    }

    @Override
    public void saveModel(ModelEntity model, Map<String, Object> resources) {
        commandExecutor.execute(new SaveModelCmd(model, resources));
    }

    @Override
    public void deleteModel(Long modelId) {
        // A single id is wrapped in an array so both delete methods share DeleteModelsCmd.
        commandExecutor.execute(new DeleteModelsCmd(new Long[] { modelId }));
    }

    @Override
    public void deleteModels(Long[] modelIds) {
        commandExecutor.execute(new DeleteModelsCmd(modelIds));
    }

    @Override
    public boolean validateUniqueModelByKey(String key) {
        Long count = commandExecutor.execute(ctx -> ctx.getModelEntityManager().countByFilter("id",
                new QFilter[] { new QFilter("key", "=", key) }, false));
        // A key is unique when no model row has it; a null count is treated as none, giving true.
        return count == null || count == 0L;
    }

    @Override
    public ResourceEntity getResourceById(Long resourceId) {
        return commandExecutor.execute(ctx -> ctx.getResourceEntityManager().findById(resourceId));
    }

    @Override
    public ResourceEntity getResourceByModelIdAndType(Long modelId, String type) {
        return commandExecutor.execute(ctx -> ctx.getResourceEntityManager().findByModelIdAndType(modelId, type));
    }

    @Override
    public BpmnModel getBpmnModel(Long processDefinitionId, Long processInstanceId) {
        // Goes through GetBpmnModelCmd; the three-argument variant below calls
        // ProcessDefinitionUtil directly with a scheme id.
        return commandExecutor.execute(new GetBpmnModelCmd(processDefinitionId, processInstanceId));
    }

    @Override
    public BpmnModel getBpmnModel(Long processDefinitionId, Long schemeId, Long processInstanceId) {
        return commandExecutor.execute(ctx -> ProcessDefinitionUtil.getBpmnModel(processDefinitionId, schemeId, processInstanceId));
    }

    @Override
    public List<ValidationError> validateProcesses(BpmnModel bpmnModel, Map<String, Object> params) {
        List<ValidationError> errors = new ArrayList<>();
        // A null model returns an empty list without running any validator; this method itself
        // runs outside commandExecutor.
        if (bpmnModel != null) {
            // the process, then each element by its type's validator; the bills, roles, users...
            // they refer to are collected and checked together by the data validator at the end
            Map<String, Object> keyMap = new java.util.HashMap<>(params == null ? new java.util.HashMap<>() : params);
            keyMap.putIfAbsent("entityNumber", bpmnModel.getMainProcess().getEntraBill());
            keyMap.putIfAbsent("bpmnModel", bpmnModel);
            List<kd.bos.workflow.validation.ValidationData> datas = new ArrayList<>();
            kd.bos.workflow.validation.ExecMainProcessValidator main = new ValidatorFactory().createMainProcessValidator();
            main.validate(bpmnModel, errors, keyMap);
            main.collectValidationDatas(bpmnModel, datas, keyMap);
            for (kd.bos.workflow.bpmn.model.FlowElement element : bpmnModel.getMainProcess().getFlowElements()) {
                // an element without a type (none in the designer's JSON) has no validator
                Object validator = element.getType() == null ? null
                        : kd.bos.workflow.validation.validator.ValidatorRegistCenter.getValidatorByType(element.getType());
                // An element whose validator is missing or is not an ExecBaseElementValidator is
                // skipped.
                if (validator instanceof kd.bos.workflow.validation.ExecBaseElementValidator) {
                    ((kd.bos.workflow.validation.ExecBaseElementValidator) validator).validate(element, errors, new java.util.HashMap<>(keyMap));
                    ((kd.bos.workflow.validation.ExecBaseElementValidator) validator).collectValidationDatas(bpmnModel.getMainProcess(), element, datas, new java.util.HashMap<>(keyMap));
                }
            }
            // The data collected from all elements is merged once and checked in a single data
            // validator call, so its errors come after all element errors.
            new ValidatorFactory().createDataValidator().validate(kd.bos.workflow.validation.validator.util.ValidatorUtil.collatValidationDatas(datas), errors);
        }
        return errors;
    }

    @Override
    public List<ValidationError> validateProcesses(List<Long> processIds) {
        List<ValidationError> errors = new ArrayList<>();
        // A null list gives an empty list.
        if (processIds == null) {
            return errors;
        }
        for (Long processId : processIds) {
            // Each model is loaded in its own command and validated with fresh, empty params, so
            // entityNumber comes from that model; errors are appended in the order of the ids, and
            // a repeated id is validated again.
            BpmnModel model = commandExecutor.execute(ctx -> ProcessDefinitionUtil.getBpmnModelByProcDefId(processId));
            errors.addAll(validateProcesses(model, new java.util.HashMap<>()));
        }
        return errors;
    }

    @Override
    public DeploymentBuilder createDeployment() {
        // Built directly, without a command.
        return new DeploymentBuilderImpl();
    }

    @Override
    public DeployFile getDeployModel(long modelId) {
        return commandExecutor.execute(new GetDeployModelFileCmd(modelId));
    }

    @Override
    public void deployModel(DeployModel deployModel, boolean isCover, Boolean isCoverSummaryCfg) {
        // Checked before any command runs, so nothing is written for a null model.
        if (deployModel == null) {
            throw new kd.bos.workflow.exception.WFIllegalArgumentException("deployModel is null");
        }
        commandExecutor.execute(ctx -> {
            // referenced data first: category, roles, base data the models point at
            kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity category =
                    ImportExportProcessUtil.insertProcessCategoryIfNeed(ctx, deployModel.getCategories());
            ImportExportProcessUtil.insertRoles(ctx, deployModel.getRoles());
            ImportExportProcessUtil.insertMobileBillSummaryCfg(isCoverSummaryCfg, deployModel.getMobileBillSummaryCfg());
            // The five lists are imported in this order; a null or empty one is skipped, and the
            // entity name for a whole list is read from its first row's type.
            for (List<DynamicObject> baseData : java.util.Arrays.asList(deployModel.getBillSubject(), deployModel.getOrgType(),
                    deployModel.getMobileFormConfig(), deployModel.getAuditCommentGroup(), deployModel.getExpressionExtension())) {
                if (baseData != null && !baseData.isEmpty()) {
                    ImportExportProcessUtil.insertCommonBaseData(baseData, baseData.get(0).getDataEntityType().getName(), true, false, false, null);
                }
            }
            // Common audit comments go through their own import call with the same flags.
            List<DynamicObject> comments = deployModel.getCommonAuditComment();
            if (comments != null && !comments.isEmpty()) {
                ImportExportProcessUtil.insertCommonAuditComment(comments, comments.get(0).getDataEntityType().getName(), true, false, false, null);
            }
            // the models and their resources: overwritten when covering, otherwise they must be new
            List<DynamicObject> models = deployModel.getModels() == null ? new ArrayList<>() : deployModel.getModels();
            List<DynamicObject> resources = deployModel.getResources() == null ? new ArrayList<>() : deployModel.getResources();
            // Without cover, a model whose key already exists throws; this check runs after the
            // category, roles and base data above were handled but before any resource or model is
            // saved.
            if (!isCover) {
                for (DynamicObject model : models) {
                    Long count = ctx.getModelEntityManager().countByFilter("id",
                            new QFilter[] { new QFilter("key", "=", model.getString("key")) }, false);
                    // A null count is taken as no clash; the message carries the key of the first
                    // clashing model.
                    if (count != null && count > 0L) {
                        throw new kd.bos.workflow.exception.WFException(String.format(kd.bos.dataentity.resource.ResManager.loadKDString(
                                "流程[%s]已经存在，请选择覆盖导入。", "RepositoryServiceImpl_1", "bos-wf-engine"), model.getString("key")));
                    }
                }
            }
            for (DynamicObject model : models) {
                // Only set when a category came back and the model row has a categoryid property.
                if (category != null && model.containsProperty("categoryid")) {
                    model.set("categoryid", category.getId());
                }
                // Each imported model and resource row is flagged dirty so the save sees it as
                // changed.
                model.getDataEntityState().setDirty(true);
            }
            for (DynamicObject resource : resources) {
                resource.getDataEntityState().setDirty(true);
            }
            // Resources are saved before models, each list in one call; an empty list skips its
            // save.
            if (!resources.isEmpty()) {
                kd.bos.servicehelper.operation.SaveServiceHelper.save(resources.toArray(new DynamicObject[0]));
            }
            if (!models.isEmpty()) {
                kd.bos.servicehelper.operation.SaveServiceHelper.save(models.toArray(new DynamicObject[0]));
            }
            return null;
        });
    }

    @Override
    public List<DynamicConfigSchemeEntity> getDynamicConfigSchemeEntitysByProcessdefineId(Long processDefinitionId) {
        return commandExecutor.execute(ctx -> ctx.getDynamicConfigSchemeEntityManager().getSchemesByProcDefId(processDefinitionId,
                ctx.getDynamicConfigSchemeEntityManager().getSelectFields(), true));
    }

    @Override
    public List<ProcessCategoryEntity> getProcateByApplicationId(String applicationId) {
        return commandExecutor.execute(ctx -> ctx.getProcessCategoryEntityManager().findByQueryFilters(
                new QFilter[] { new QFilter("applicationid", "=", applicationId) }));
    }

    @Override
    public ProcessCategoryEntity getProcateById(Long id) {
        return commandExecutor.execute(ctx -> ctx.getProcessCategoryEntityManager().findById(id));
    }

    @Override
    public BillSubjectModelEntity findBillSubject(String billId) {
        return commandExecutor.execute(new FindBillSubjectByEntityNumberCmd(billId));
    }

    @Override
    public BillSubjectModelEntity findBillSubjectByPkid(String pkId) {
        // A null or blank key returns null without a command; the key is trimmed and parsed as a
        // long, so " 42 " finds id 42 and a non-numeric key throws NumberFormatException.
        if (pkId == null || pkId.trim().isEmpty()) {
            return null;
        }
        return commandExecutor.execute(ctx -> ctx.getBillSubjectModelEntityManager().findById(Long.valueOf(pkId.trim())));
    }

    @Override
    public void saveBillSubject(BillSubjectModelEntity entity) {
        commandExecutor.execute(ctx -> {
            // Always inserts; updateBillSubject below is the path for an existing row.
            ctx.getBillSubjectModelEntityManager().insert(entity);
            return null;
        });
    }

    @Override
    public void updateBillSubject(BillSubjectModelEntity entity) {
        commandExecutor.execute(ctx -> {
            ctx.getBillSubjectModelEntityManager().update(entity);
            return null;
        });
    }

    @Override
    public List<BillPageAttributeConfigEntity> getPageAttrCfg(String businessKey, Long processDefinitionId, Long processInstanceId, String taskDefinitionKey, String formKey, Boolean pcShow) {
        return commandExecutor.execute(new GetPageAttrCfgCmd(businessKey, processDefinitionId, processInstanceId, taskDefinitionKey, formKey, pcShow));
    }

    @Override
    public String getBillExpressionParsedValue(DynamicObject bill, String expression, VariableScope variableScope) {
        return commandExecutor.execute(ctx -> ExpressionCalculatorUtil.contentParser(expression, bill, variableScope, false));
    }

    @Override
    public List<MessageServiceConfig> getMessageConfigs() {
        return commandExecutor.execute(ctx -> ctx.getMessageService().getMessageServiceConfigs());
    }

    @Override
    public String getMsgTemplateValuesCmd(String value, DynamicObject businessObject, VariableScope variableScope, Map<String, Object> params) {
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.GetMsgTemplateValuesCmd(value, businessObject, variableScope, params));
    }

    @Override
    public String getMsgTemplateValuesCmd(String businessKey, String entityNumber, String value, VariableScope variableScope) {
        return commandExecutor.execute(new kd.bos.workflow.engine.impl.cmd.GetMsgTemplateValuesCmd(businessKey, entityNumber, value, variableScope));
    }

    @Override
    public Object getParticipantDisplayValue(DynamicObject user, ExecutionEntity execution, String lang, String displayInfo, String entityNumber, String businessKey, boolean isDisplaySetting) {
        return commandExecutor.execute(ctx -> ExpressionCalculatorUtil.getParticipantDisplayValue(user, execution, lang, displayInfo,
                entityNumber, businessKey, isDisplaySetting));
    }

    @Override
    public ProcessInstanceHandleState isProcessInstanceHandled(Long processInstanceId) {
        return commandExecutor.execute(ctx -> {
            // A null id gives NOTEXIST without a lookup, as does an id with no execution row.
            ExecutionEntity processInstance = processInstanceId == null ? null : ctx.getExecutionEntityManager().findById(processInstanceId);
            if (processInstance == null) {
                return ProcessInstanceHandleState.NOTEXIST;
            }
            // The checks run in this order, both by the instance's business key, so an instance
            // that is both running and retrying reports ISRUNNING; CANHANDLE comes only when
            // neither holds.
            if (RuntimeUtil.isRunning(ctx, processInstance.getBusinessKey())) {
                return ProcessInstanceHandleState.ISRUNNING;
            }
            if (RuntimeUtil.isRetring(ctx, processInstance.getBusinessKey())) {
                return ProcessInstanceHandleState.ISRETRYING;
            }
            return ProcessInstanceHandleState.CANHANDLE;
        });
    }

    @Override
    public long countHisActivitiInstanceByBusinessKey(String businessKey) {
        // Counts history activity rows by business key; a null count becomes 0.
        Long count = commandExecutor.execute(ctx -> ctx.getHistoricActivityInstanceEntityManager().countByFilter("id",
                new QFilter[] { new QFilter("businesskey", "=", businessKey) }, false));
        return count == null ? 0L : count;
    }

    @Override
    public void deleteAllTestingPlanRunningDatasByTestingPlanId(Long testingPlanId) {
        // A null plan id does nothing.
        if (testingPlanId == null) {
            return;
        }
        commandExecutor.execute(ctx -> {
            // Several executions can share one process instance, so ids go into a set; the linked
            // set keeps them in first-seen order and each instance's data is deleted once.
            java.util.Set<Long> processInstanceIds = new java.util.LinkedHashSet<>();
            for (ExecutionEntity execution : ctx.getExecutionEntityManager().findByQueryFilters(
                    new QFilter[] { new QFilter("testingplanid", "=", testingPlanId) })) {
                processInstanceIds.add(execution.getProcessInstanceId());
            }
            for (Long processInstanceId : processInstanceIds) {
                // Each delete runs in this same command context rather than as its own command.
                new kd.bos.workflow.engine.impl.cmd.execution.DeleteAllRuntimeDatasByProcessInstanceIdCmd(processInstanceId).execute(ctx);
            }
            return null;
        });
    }

    @Override
    public DynamicObjectCollection getOperationLogList(int start, int limit, String filterSql, List<Object> params, String orderBy) {
        return commandExecutor.execute(ctx -> {
            // the list filters and sorts on a (the log) and b (its texts in the current language); the
            // filter comes as "AND ..." terms
            StringBuilder sql = new StringBuilder("SELECT a.fid id, a.fprocinstid procinstid, a.ftaskid taskid, a.ftype type, a.fstep step, a.fterminalway terminalway,"
                    + " a.factivityid activityid, a.fassigneeid assigneeid, a.fownerid ownerid, a.fcreatedate createdate,"
                    + " b.factivityname activityname, b.fassignee assignee, b.fopinion opinion, b.fnote note, b.fowner owner"
                    + " FROM T_WF_OPERATIONLOG a LEFT JOIN T_WF_OPERATIONLOG_L b ON a.fid = b.fid AND b.flocaleid = ? WHERE 1 = 1");
            // The filter is appended as given; its ? placeholders take the values of params in
            // order, after the language placeholder.
            if (filterSql != null && !filterSql.trim().isEmpty()) {
                sql.append(' ').append(filterSql);
            }
            // the order is only taken when it is a plain list of columns and directions
            sql.append(" ORDER BY ").append(orderBy != null && !orderBy.trim().isEmpty() && orderBy.matches("[\\w\\s,.]+") ? orderBy : "a.fstep asc");
            List<Object> allParams = new ArrayList<>();
            // The first parameter is the current language, filling b.flocaleid = ? so the texts
            // come in that language.
            allParams.add(kd.bos.context.RequestContext.get().getLang().toString());
            if (params != null) {
                allParams.addAll(params);
            }
            // The row type is built for this call and takes its properties from the result's
            // columns.
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type =
                    new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("wf_operationlog");
            DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
            // try-with-resources closes the data set even when reading fails.
            try (kd.bos.algo.DataSet ds = kd.bos.db.DB.queryDataSet("wf.getOperationLogList", kd.bos.db.DBRoute.workflow,
                    sql.toString(), allParams.toArray())) {
                // A negative start counts as 0; at most limit rows from there are read.
                kd.bos.algo.DataSet page = ds.limit(Math.max(start, 0), limit);
                String[] names = page.getRowMeta().getFieldNames();
                for (String name : names) {
                    // Column names are lower-cased to form property names, such as procinstid,
                    // each typed as Object.
                    type.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(name.toLowerCase(), Object.class, null));
                }
                for (kd.bos.algo.Row row : page) {
                    DynamicObject item = new DynamicObject(type);
                    for (String name : names) {
                        // Each row copies every column under its lower-cased name.
                        item.set(name.toLowerCase(), row.get(name));
                    }
                    rows.add(item);
                }
            }
            return rows;
        });
    }
}
