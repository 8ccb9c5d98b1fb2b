/*
 * Helpers for dynamic process configuration schemes. They build default, synchronised and imported
 * scheme numbers that do not collide with existing ones, list earlier process versions that own
 * custom schemes, diff two process layout JSONs by node itemId, and refresh caches after a scheme
 * changes. Number generation counts matching numbers through the command context's scheme manager
 * and appends a growing numeric suffix until a free number is found. disposeOperationCache records
 * model operations not yet stored for the definition, while disposeCache evicts process definition
 * cache entries for the scheme, for its dynamic process instances and, when isAcquiescence is
 * true, for the definition itself.
 */
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.deployer.BpmnDeploymentHelper;
import kd.bos.workflow.engine.impl.bpmn.deployer.ProcessOperation;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentCache;
import kd.bos.workflow.engine.impl.persistence.deploy.ProcessDefinitionCacheEntry;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.scheme.model.NodeInfo;
import kd.bos.workflow.engine.impl.scheme.model.ProcessDiffResult;

/**
 * 流程方案工具类
 */
public class DynamicSchemeUtil {

    private DynamicSchemeUtil() {
    }

    private static Log log = LogFactory.getLog(DynamicSchemeUtil.class);

    public static final String UPDATED_BY_PARENT = "updated_by_parent";

    /**
     * 获取方案默认编码
     * @param key
     * @param version
     * @return
     */
    public static String getDefaultSchemeNumber(String key, String version) {
        // For example key "p1" and version "3" give "p1_3_scheme".
        return String.format("%s_%s_scheme", key, version);
    }

    /**
     * 创建同步方案时，根据原方案编码，获取编码
     * @param commandContext
     * @param oriNumber 原方案的编码
     * @return 同步方案的编码
     */
    public static String getSynchronizeSchemeNumber(CommandContext commandContext, String oriNumber) {
        String number = null;
        // The pattern must cover the whole number: word characters ending in "_sync" plus optional
        // digits, so "abc" becomes "abc_sync" and numbers with non-word characters such as "-"
        // also get "_sync" appended.
        if (!oriNumber.matches("((^[\\w]+)_sync)\\d*$")) {
            number = String.format("%s%s", oriNumber, "_sync");
        } else {
            // An existing sync number loses its trailing digits, e.g. "abc_sync2" becomes
            // "abc_sync", and getUniqueNumber then picks a fresh suffix.
            number = oriNumber.replaceFirst("((^[\\w]+)_sync)\\d*$", "$1");
        }
        return getUniqueNumber(commandContext, number);
    }

    /**
     * 获取导入方案的编码
     * @param oriNumber 原来方案的编码
     * @return 导入方案的编码
     */
    public static String getImportedSchemeNumber(CommandContext commandContext, String oriNumber) {
        // Imported numbers keep the original text when it is free; otherwise they get the same
        // numeric suffix as sync numbers.
        return getUniqueNumber(commandContext, oriNumber);
    }

    /**
     * 获取同名编码不冲突的编码
     * @param number 编码
     * @return
     */
    private static String getUniqueNumber(CommandContext commandContext, String number) {
        String newNumber = null;
        DynamicConfigSchemeEntityManager schemeManager = commandContext.getDynamicConfigSchemeEntityManager();
        // The prefix match counts every number that starts with the base, including longer
        // unrelated ones such as "abc_sync_x" for base "abc_sync".
        QFilter[] filters = new QFilter[] { new QFilter("number", "like", number + "%") };
        long count = schemeManager.countByFilter("id", filters, true);
        // Any prefix match forces a suffix, even if the base itself is free. With "abc_sync" and
        // "abc_sync1" present, count is 2, so "abc_sync2" is tried first, then "abc_sync3" if it
        // exists.
        if ( count > 0) {
            newNumber = String.format("%s%s", number, count);
            while (isSchemeNumberExist(schemeManager, newNumber)) {
                newNumber = String.format("%s%s", number, ++count);
            }
        } else {
            // Only when no number starts with the base is the base returned unchanged.
            return number;
        }
        return newNumber;
    }

    /**
     * 判断方案编码是否存在
     * @param schemeManager 查询的表
     * @param number 流程方案编码
     * @return
     */
    private static boolean isSchemeNumberExist(DynamicConfigSchemeEntityManager schemeManager, String number) {
        // Exact equality, unlike the prefix count, so each candidate is checked on its own.
        QFilter[] filters = new QFilter[] { new QFilter("number", "=", number) };
        return schemeManager.countByFilter("id", filters, true) > 0;
    }

    /**
     * 获取所有存在自定义流程方案的历史流程版本
     * @param key
     * @return
     */
    public static List<ComboItem> getPreviousProcessItemsWithCustomScheme(String key) {
        // Joins definitions of the given key to their non-default schemes (FDEFAULT '0'). The
        // grouping yields one row per definition even when it has several such schemes, and the
        // newest version comes first.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT P.FID ID, P.FVERSION VERSION FROM T_WF_PROCDEF P ");
        sql.append("INNER JOIN T_WF_DYNCONFSCHEME S ON P.FID = S.FPROCDEFID ");
        sql.append("WHERE P.FKEY = ? AND S.FDEFAULT = '0' ");
        sql.append("GROUP BY S.FPROCDEFID, P.FID, P.FVERSION ");
        sql.append("ORDER BY FVERSION DESC");
        List<ComboItem> items = new ArrayList<>();
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = DB.queryDataSet("wf.engine.getPreviousProcessItemsWithCustomScheme", DBRoute.workflow,
            sql.toString(), new Object[] { key })) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                // The label fills the localized version template with VERSION, and the item value
                // is the definition ID.
                items.add(
                    new ComboItem(new LocaleString(String.format(ResManager.loadKDString("%s 版本", "DynamicSchemeUtil_1", "bos-wf-engine", new Object[0]), row.getString("VERSION"))),
                        row.getString("ID")));
            }
        }
        log.info("getPreviousProcessItemsWithCustomScheme: " + items.size());
        return items;
    }

    /**
     * 获取流程节点差异结果
     * @param json
     * @param otherJson
     * @return
     */
    public static ProcessDiffResult diffProcessNodes(String json, String otherJson) {
        // 检验数据格式
        if (WfUtils.isEmpty(json) || WfUtils.isEmpty(otherJson)) {
            // Either input empty yields null rather than an empty result, so callers must check
            // for null.
            log.info(String.format("流程Json为空，不做比较！Json: %s  OtherJson: %s", json, otherJson));
            return null;
        }
        // 将Json数据统一转换成JSONObject
        JSONObject process = JSON.parseObject(json), otherProcess = JSON.parseObject(otherJson);

        // 比较流程节点元素
        return diffChildshapes(process, otherProcess);
    }

    /**
     * 比较流程图中新增和删除的节点
     * 
     * @param cell 原始布局
     * @param otherCell 目标布局
     *
     */
    private static ProcessDiffResult diffChildshapes(JSONObject cell, JSONObject otherCell) {
        // Both layouts must contain a childShapes array; nodes are matched only by itemId.
        Map<String, NodeInfo> nodeMap = getNodeMap(cell.getJSONArray("childShapes"));
        Map<String, NodeInfo> otherNodeMap = getNodeMap(otherCell.getJSONArray("childShapes"));
        Set<String> nodeIds = nodeMap.keySet();
        Set<String> otherNodeIds = otherNodeMap.keySet();
        ProcessDiffResult ret = new ProcessDiffResult();
        // Only membership is compared: original {a, b} and target {b, c} give added [c] and
        // removed [a]. Nodes present in both are never compared, so a renamed node shows up in
        // neither list.
        List<NodeInfo> addedNodes = new ArrayList<>(), removedNodes = new ArrayList<>();
        // 目标方案中的差集即为新增的元素
        for (String id : Sets.difference(otherNodeIds, nodeIds)) {
            addedNodes.add(otherNodeMap.get(id));
        }
        // 源方案中的差集即为删除的元素
        for (String id : Sets.difference(nodeIds, otherNodeIds)) {
            removedNodes.add(nodeMap.get(id));
        }
        ret.setAddedNodes(addedNodes);
        ret.setRemovedNodes(removedNodes);
        return ret;
    }

    /**
     * 遍历childShapes，获取对应节点编码和名称（元素名称）
     */
    private static Map<String, NodeInfo> getNodeMap(JSONArray childShapes) {
        // Each shape is expected to have properties and stencil objects; a missing one causes a
        // NullPointerException.
        int size = childShapes.size();
        JSONObject shape = null, properties = null, stencil = null;
        NodeInfo nodeInfo = null;
        Map<String, NodeInfo> nodeMap = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            shape = childShapes.getJSONObject(i);
            properties = shape.getJSONObject("properties");
            nodeInfo = new NodeInfo(properties.getString("number"), properties.getString("name"));
            stencil = shape.getJSONObject("stencil");
            // Sequence flows are marked as edges so the diff result can tell connections apart
            // from nodes.
            if ("SequenceFlow".equals(stencil.getString("id"))) {
                nodeInfo.setEdge(true);
            }
            // Shapes sharing an itemId collapse into one entry, and the last one read wins.
            nodeMap.put(properties.getString("itemId"), nodeInfo);
        }
        return nodeMap;
    }

    /**
     * 处理操作缓存
     * @param scheme
     */
    public static void disposeOperationCache(CommandContext commandContext, DynamicConfigSchemeEntity scheme, BpmnModel model) {
        // Without a model the method only logs an error and changes nothing.
        if (model != null) {
            log.info(String.format("处理方案%s[%s]操作缓存！", scheme.getNumber(), scheme.getId()));
            ProcessDefinitionEntity def = commandContext
                .getProcessDefinitionEntityManager().findById(scheme.getProcDefId());
            ProcessDefinitionInfoEntityManager processDefinitionInfoManager = commandContext
                .getProcessDefinitionInfoEntityManager();
            // Existing operations come back as "entityNumber-operation" strings, which is the key
            // format built below.
            List<String> exisOps = processDefinitionInfoManager.findAllOperationsByDef(scheme.getProcDefId());
            List<ProcessOperation> operations = new BpmnDeploymentHelper().getAllProcessOperations(model, def);
            if (operations != null && !operations.isEmpty()) {
                for (ProcessOperation po : operations) {
                    // Only entity/operation pairs not already recorded for the definition are
                    // inserted.
                    if (!exisOps.contains(String.format("%s-%s", po.getEntityNumber(), po.getOp()))) {
                        processDefinitionInfoManager.insert(
                                getProcessDefinitionInfoEntity(po.getElement(), def, po.getOp(), po.getEntityNumber()));
                    }
                }
                // The definition cache is refreshed with all model operations whenever there are
                // any, even if none were newly inserted.
                WfCacheHelper.updateProcessDefWhenStateChange(commandContext, def.getEntraBill(), operations);
            }
        } else {
            log.error(String.format("model[%s]未找到模型信息", scheme.getNumber()));
        }
    }

    private static ProcessDefinitionInfoEntity getProcessDefinitionInfoEntity(BaseElement element,
                                                                              ProcessDefinitionEntity processDefinition, String operation,
                                                                              String entityNumber) {
        ProcessDefinitionInfoEntityImpl infoEntityImpl = new ProcessDefinitionInfoEntityImpl();

        // A null element is allowed and leaves the activity id empty.
        infoEntityImpl.setActId(element == null ? null : element.getId());
        infoEntityImpl.setEntityNumber(entityNumber);
        infoEntityImpl.setOperation(operation);
        infoEntityImpl.setProcessDefinitionId(processDefinition.getId());

        return infoEntityImpl;
    }

    /**
     * 处理实例和定义缓存
     * @param commandContext
     * @param scheme
     */
    public static void disposeCache(CommandContext commandContext, DynamicConfigSchemeEntity scheme) {
        // Finds executions that use this scheme and have a dynamic resource row; only these have
        // cache entries tied to the scheme.
        String sql = "SELECT E.FID FROM T_WF_DYNRESOURCE D INNER JOIN T_WF_EXECUTION E ON E.FID = D.FPROCINSTID WHERE E.FSCHEMEID = ?;";
        Set<Long> ids = new HashSet<>();
        try (DataSet ds = DB.queryDataSet("wf.engine.queryDynamicProcessBySchemeId", DBRoute.workflow, sql,
            new Object[] { scheme.getId() })) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                ids.add(row.getLong("FID"));
            }
        }
        DeploymentCache<ProcessDefinitionCacheEntry> processDefinitionCache = commandContext
            .getProcessEngineConfiguration().getDeploymentManager().getProcessDefinitionCache();
        // The cache is keyed by plain ids, so the scheme id, the instance ids below and the
        // definition id are all evicted from the same cache.
        processDefinitionCache.remove(scheme.getId());
        // An empty result skips the execution lookup and eviction entirely.
        if (!ids.isEmpty()) {
            log.info(
                String.format("清除引用方案%s[%s]的流程实例缓存！", scheme.getNumber(), scheme.getId()));
            QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids) };
            List<ExecutionEntity> executions = commandContext.getExecutionEntityManager()
                .findByQueryFilters(filters, true);
            if (executions != null && !executions.isEmpty()) {
                for (ExecutionEntity execution : executions) {
                    // Each execution is written back before its cache entry is removed.
                    commandContext.getExecutionEntityManager().update(execution, false);
                    log.info(String.format("--移除流程实例 %s 的缓存：", execution.getProcessInstanceId()));
                    processDefinitionCache.remove(execution.getProcessInstanceId());
                }
            }
        }
        // When isAcquiescence is true the definition's own cache entry is dropped and its entity
        // is written back as well.
        if (scheme.isAcquiescence()) {
            log.info(String.format("--移除流程定义 %s 的缓存：", scheme.getProcDefId()));
            processDefinitionCache.remove(scheme.getProcDefId());
            ProcessDefinitionEntity entity = commandContext
                .getProcessDefinitionEntityManager().findById(scheme.getProcDefId());
            commandContext.getProcessDefinitionEntityManager().update(entity);
        }
        // 清除方案缓存的多语言数据
        WfCacheHelper.removeSchemeMultiLangDatas(scheme.getId());
    }

}
