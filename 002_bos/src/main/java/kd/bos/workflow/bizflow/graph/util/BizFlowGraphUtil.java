/*
 * Static helpers that build the bill-flow graph model for a process instance and gather the data
 * its bill cards show. createBillRelationModel loads the instance's bill relations from the
 * runtime service and hands them to a horizontal or vertical renderer; when stacking is off, the
 * renderer gets a stack limit of 0. Card data is assembled in two stages. getBillCardDataFields
 * reads the enabled card templates from the workflow database. getBillCardData then turns each
 * template's first three lines into field lists, sets them on each relation's card, and loads the
 * bills in one batch per entity. getInCondition builds the literal IN lists that both SQL queries
 * use.
 */
package kd.bos.workflow.bizflow.graph.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bizflow.graph.model.BillCardData;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.render.HorizontalBillRelationGraphRender;
import kd.bos.workflow.bizflow.graph.render.IBillRelationGraphRender;
import kd.bos.workflow.bizflow.graph.render.VerticalBillRelationGraphRender;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class BizFlowGraphUtil {

    private BizFlowGraphUtil() {

    }

    private static Log log = LogFactory.getLog(BizFlowGraphUtil.class);

    /**
     * 获取单据流转图
     *
     * @param procInstId  流程实例ID
     * @param businessKey 当前单据业务主键
     */
    public static BpmnModel createBillRelationModel(Long procInstId, String businessKey) {
        // 单据流转图默认横向布局，堆叠流转数据
        return createBillRelationModel(procInstId, businessKey, true, true);
    }

    /**
     * 获取单据流转图
     *
     * @param procInstId  流程实例ID
     * @param businessKey 当前单据业务主键
     * @param horizontal  true：横向单据流转图 false：纵向单据流转图
     * @param stacking    是否堆叠流转数据
     */
    public static BpmnModel createBillRelationModel(Long procInstId, String businessKey, boolean horizontal,
                                                    boolean stacking) {
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        List<BillRelation> relations = service.getRuntimeService().getBillCirculateRelations(procInstId);
        IBillRelationGraphRender render = null;
        if (horizontal) {
            if (stacking) {
                render = new HorizontalBillRelationGraphRender();
            } else {
                render = new HorizontalBillRelationGraphRender(0);
            }
        } else {
            if (stacking) {
                render = new VerticalBillRelationGraphRender();
            } else {
                render = new VerticalBillRelationGraphRender(0);
            }
        }
        return render.getBillRelationModel(relations, businessKey);
    }

    /**
     * 创建元素ID
     *
     * @param procNumber    流程编号
     * @param activityType  环节类型
     * @param activityDefId 环节ID
     * @return 元素ID：procNumber+_+activityType+_+activityDefId
     */
    public static String createElementId(String procNumber, String activityType, long activityDefId) {
        // For example, A, B and 7 give A_B_7.
        return String.format("%s_%s_%s", procNumber, activityType, activityDefId);
    }

    /**
     * 创建模型元素
     *
     * @param bpmnModel  流程图模型
     * @param stencilId  模型元素类型ID
     * @param elementId  模型元素ID
     */
    public static FlowElement createFlowElement(BpmnModel bpmnModel, String stencilId, String elementId) {
        // The model type comes from the main process's type. The element is always built from the
        // default BillTask template with the dynamic-node flag set, then given the caller's ID, an
        // empty name, and the stencil as its type.
        String modelType = GraphCodecUtils.getModelTypeByProcessType(bpmnModel.getMainProcess().getProcessType());
        Map<String, Object> config = new HashMap<>();
        config.put("is_dynamic_node", Boolean.TRUE);
        FlowElement element = GraphCodecUtils.getDefaultElement(modelType, "BillTask", bpmnModel, config);
        element.setId(elementId);
        element.setName("");
        String style = element.getStyle();
        // Only the first shape entry is replaced, matched non-greedily up to its semicolon, so
        // shape=x;fill=y; becomes shape=stencilId;fill=y;. A style with no shape entry is left
        // unchanged.
        String replaceStyle = style.replaceFirst("shape=.+?;", String.format("shape=%s;", stencilId));
        element.setStyle(replaceStyle);
        element.setType(stencilId);
        return element;
    }

    /**
     * 创建顺序流（连线）
     *
     * @param bpmnModel 流程图模型
     * @param source    源元素
     * @param target    目标元素
     */
    public static SequenceFlow createSequenceFlow(BpmnModel bpmnModel, FlowElement source, FlowElement target) {
        // Flows carry the same dynamic-node flag as elements. Only the source and target IDs are
        // set here, so both elements must already have their IDs.
        Map<String, Object> config = new HashMap<>();
        config.put("is_dynamic_node", Boolean.TRUE);
        SequenceFlow sequenceFlow = GraphCodecUtils
                .getDefaultElement(SequenceFlow.class, bpmnModel, config);
        sequenceFlow.setSourceRef(source.getId());
        sequenceFlow.setTargetRef(target.getId());
        return sequenceFlow;
    }

    /**
     * 获取单据卡片数据
     *
     * @param billCardMap 单据实体与单据流转数据的映射Map
     */
    public static Map<String, DynamicObject> getBillCardData(Map<String, List<BillRelation>> billCardMap) {
        // The keys of billCardMap are entity numbers, and their template lines are fetched in a
        // single call before the loop.
        Map<String, List<String>> fieldsMap = getBillCardDataFields(billCardMap.keySet());
        Map<String, String> queryFieldsMap = new HashMap<>(billCardMap.size());
        Map<String, List<Object>> billIdMap = new HashMap<>(billCardMap.size());
        Class<?> pkType = null;
        MainEntityType entityType = null;
        for (Map.Entry<String, List<BillRelation>> entry : billCardMap.entrySet()) {
            String entityNumber = entry.getKey();
            // Every entity gets an ID list even when it has no template. The second loop then
            // skips such an entity, because no query fields were stored for it.
            List<Object> ids = billIdMap.get(entityNumber);
            List<BillRelation> relations = entry.getValue();
            if (ids == null) {
                ids = new ArrayList<>(relations.size());
                billIdMap.put(entityNumber, ids);
            }
            List<String> fields = fieldsMap.get(entityNumber);
            if (fields == null || fields.isEmpty()) {
                continue;
            }
            // Template lines map by position: the first is the name, the second the department,
            // the third the status. Any missing slot stays null, so the card shows an empty string
            // for it.
            int size = fields.size();
            String nameField = fields.get(0);
            String departmentField = null;
            if (size > 1) {
                departmentField = fields.get(1);
            }
            String statusField = null;
            if (size > 2) {
                statusField = fields.get(2);
            }
            // A metadata lookup error is logged and not rethrown, so the loop goes on to the next
            // entity.
            try {
                entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                pkType = entityType.getPrimaryKey().getPropertyType();
            } catch (Exception e) {
                log.error(WfUtils.getExceptionStacktrace(e));
            }
            for (BillRelation relation : relations) {
                // 没有业务单据主键的数据，忽略
                if (WfUtils.isEmpty(relation.getBusinessKey())) {
                    continue;
                }
                BillCardData cardData = relation.getCardData();
                cardData.setNameField(nameField);
                cardData.setDepartmentField(departmentField);
                cardData.setStatusField(statusField);
                // Primary keys of type long or Long get numeric IDs, so the id IN filter compares
                // numbers; for example, key "1001" becomes 1001L. A non-numeric key here throws
                // NumberFormatException. Any other key type, or an unknown one, keeps the key as a
                // string.
                if (pkType != null && (long.class.isAssignableFrom(pkType) || Long.class.isAssignableFrom(pkType))) {
                    ids.add(Long.valueOf(relation.getBusinessKey()));
                } else {
                    ids.add(relation.getBusinessKey());
                }
            }
            // Query fields come from the template lines. The value is null when no placeholders
            // are found, and the second loop treats that entity as having no fields.
            queryFieldsMap.put(entityNumber, getQueryFields(fields));
        }
        Map<String, DynamicObject> billMap = new HashMap<>(16);
        // Second pass: one load per entity, using an id IN filter over the keys collected above.
        for (Map.Entry<String, List<Object>> entry : billIdMap.entrySet()) {
            String entityNumber = entry.getKey();
            List<Object> ids = entry.getValue();
            String selectFields = queryFieldsMap.get(entityNumber);
            if (selectFields == null) {
                log.info(String.format("Could not get the field of %s", entityNumber));
                continue;
            }
            try {
                DynamicObject[] bills = BusinessDataServiceHelper
                        .load(entityNumber, selectFields, new QFilter[]{new QFilter("id", "in", ids)});
                for (DynamicObject bill : bills) {
                    // billMap的key与单据流转数据里的业务主键类型（字符串）一致
                    billMap.put(bill.getPkValue() + "", bill);
                }
            } catch (Exception e) {
                // A failed load is logged, and that entity's bills are simply absent from the
                // returned map.
                log.error(String.format("load %s %s fields failed: %s", entityNumber, selectFields,
                        WfUtils.getExceptionStacktrace(e)));
            }
        }
        return billMap;
    }

    /**
     * 获取查询的字段，取卡片模板前3个字段
     *
     * @param contents 卡片模板
     */
    private static String getQueryFields(List<String> contents) {
        // Joins the extracted fields with commas; for example, [a, b.c] gives a,b.c.
        List<String> fields = getCardDataFields(contents);
        if (fields.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int size = fields.size();
        for (int i = 0; i < size; i++) {
            sb.append(fields.get(i));
            if (i < size - 1) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    /**
     * 查找卡片模板里的字段
     *
     * @param contents 卡片模板
     */
    private static List<String> getCardDataFields(List<String> contents) {
        // Only the first three template lines are scanned, matching the name, department and
        // status slots. The fields from all three lines are pooled into one list.
        int size = Math.min(contents.size(), 3);
        List<String> fields = new ArrayList<>(16);
        // normalPattern matches {field} or {model.field}, with optional spaces, and captures the
        // dotted path without the model. prefix in group 2. functionPattern matches a one-argument
        // call such as {fn(model.a.b)} and also captures a.b in group 2.
        Pattern normalPattern = Pattern.compile("\\{\\s*(model\\.)?([\\w\\.]+?)\\s*\\}");
        Pattern functionPattern = Pattern.compile("\\{\\s*\\w+\\((model\\.)?([\\w\\.]+?)\\)\\s*\\}");
        for (int i = 0; i < size; i++) {
            fields.addAll(getEntityField(contents.get(i), normalPattern, functionPattern));
        }
        return fields;
    }

    /**
     * 获取卡片模板字段
     *
     * @param expression      卡片模板
     * @param normalPattern   普通模式的正则表达式
     * @param functionPattern 函数模式的正则表达式
     * @return 所有字段列表
     */
    private static List<String> getEntityField(String expression, Pattern normalPattern, Pattern functionPattern) {
        // Normal matches are listed before function matches, so the order can differ from the
        // text, and repeats are kept. For example, {a} {f(b)} {c} gives [a, c, b].
        List<String> fields = new ArrayList<>();
        Matcher matcher = normalPattern.matcher(expression);
        while (matcher.find()) {
            fields.add(matcher.group(2));
        }
        matcher = functionPattern.matcher(expression);
        while (matcher.find()) {
            fields.add(matcher.group(2));
        }
        return fields;
    }

    /**
     * 获取单据卡片的字段列表
     *
     * @param entityNumbers 实体编号
     * @return 实体编号与字段列表的映射关系
     */
    public static Map<String, List<String>> getBillCardDataFields(Set<String> entityNumbers) {
        Map<String, List<String>> billFieldsMap = new HashMap<>();
        Map<Long, String> map = new HashMap<>();
        // The entity numbers are inlined as a quoted IN list; only the enable flag is passed as a
        // bound parameter.
        String inCondition = getInCondition(entityNumbers);
        String algoKey = "wf.engine.findBillRelationCardConfig";
        String sql = "SELECT FID, FBILLTYPE FROM T_WF_MBILLSUMMARYCFG "
                + "WHERE FSUMMARYTPL = 'bpm_billrelation_cardtpl' AND FENABLE = ? "
                + "AND FBILLTYPE IN %s ORDER BY FMODIFYTIME DESC";
        try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, String.format(sql, inCondition), new Object[]{Boolean.TRUE})) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                String billType = row.getString("FBILLTYPE");
                // Rows arrive newest first by modify time, and a bill type already in the map is
                // skipped. Each entity therefore keeps only its most recently modified enabled
                // template.
                if (!map.values().contains(billType)) {
                    map.put(row.getLong("FID"), billType);
                }
            }
        }
        // 没有启用的卡片模板，直接返回
        if (map.isEmpty()) {
            return billFieldsMap;
        }
        algoKey = "wf.engine.findBillRelationCardConfigFields";
        // The second query reads the lines of the chosen templates by template ID, ordered by FID
        // and then FSEQ, so each entity's list follows the template's line order.
        inCondition = getInCondition(map.keySet());
        sql = "SELECT FID, FSHOWCONTENT FROM T_WF_MBILLSUMARYCFGENTRY "
                + "WHERE FID IN %s ORDER BY FID, FSEQ ;";
        try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, String.format(sql, inCondition))) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                // FID maps back to an entity number through the first query's map.
                String entityNumber = map.get(row.getLong("FID"));
                List<String> contents = billFieldsMap.get(entityNumber);
                if (contents == null) {
                    contents = new ArrayList<>();
                    billFieldsMap.put(entityNumber, contents);
                }
                contents.add(row.getString("FSHOWCONTENT"));
            }
        }
        return billFieldsMap;
    }

    /**
     * 获取源单下推状态插件
     *
     * @param entityNumbers 实体编号列表
     * @return 实体编号与下推状态插件的映射关系
     */
    public static Map<String, String> getBillPushStatePlugin(Set<String> entityNumbers) {
        Map<String, String> pluginMap = new HashMap<>(entityNumbers.size());
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        // One IN filter on wf_billsubjectmodel fetches the push-state plugin for all the given
        // entities at once. Entities with no record are absent from the result, and if one entity
        // has several records, the later one overwrites the earlier.
        QFilter[] filters = {new QFilter("entitynumber", "in", entityNumbers),};
        String fields = String.format("%s,%s", "entitynumber", "pushstatusplugin");
        List<BillSubjectModelEntity> entities = service.getRepositoryService()
                .findEntitiesByFilters("wf_billsubjectmodel", filters, fields, null);
        if (entities.isEmpty()) {
            return pluginMap;
        }
        for (BillSubjectModelEntity entity : entities) {
            pluginMap.put(entity.getEntityNumber(), entity.getPushStatusPlugin());
        }
        return pluginMap;
    }

    /**
     * 获取in条件
     *
     * @param values 集合
     * @return 转换后的in条件
     */
    private static String getInCondition(Collection values) {
        // Builds a parenthesised list: numbers are written as they are, and any other value is
        // wrapped in single quotes with inner quotes doubled. For example, [5, O'K] gives
        // (5,'O''K'), and an empty collection gives ().
        int index = 0;
        int size = values.size();
        StringBuilder sb = new StringBuilder("(");
        for (Object value : values) {
            if (value instanceof Number) {
                sb.append(value);
            } else {
                // 转义单引号，防止SQL注入
                sb.append('\'').append(String.valueOf(value).replace("'", "''")).append('\'');
            }
            if (index < size - 1) {
                sb.append(',');
            }
            index++;
        }
        sb.append(')');
        return sb.toString();
    }
}
