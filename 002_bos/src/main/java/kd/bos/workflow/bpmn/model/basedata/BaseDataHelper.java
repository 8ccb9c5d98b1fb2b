/*
 * Records which workflow roles a process definition and its scheme reference, as rows tagged
 * "workflowRole" in the base data reference store. recordBaseDataRef clears the existing records
 * for the definition and scheme, then hands each collected BaseDataRecord to a processor chosen by
 * its type key. Role ids come either from participants of type "role" or from condition rule
 * entries, where they are read from a JSON array value. For participants and condition rules, the
 * ids are queued as a batch insert on the command context's reference record manager rather than
 * written at once. Every public method except deleteBaseDataRefForStartUpCond catches and logs its
 * own exceptions, so failures do not reach the caller.
 */
package kd.bos.workflow.bpmn.model.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

public class BaseDataHelper {

    private BaseDataHelper() {
    }

    /**
     * Keys must match the type keys returned by process.getBaseData(). The static block fills the
     * map once, and it is only read afterwards. A type with no entry yields null, and the
     * NullPointerException is caught below, which ends processing of every remaining record.
     */
    private static Map<String, IBaseDataProcessor> processorMap = new HashMap<>();
    private static Log log = LogFactory.getLog(BaseDataHelper.class);

    static {
        processorMap.put("participant", new ParticipantProcessor());
        processorMap.put("conditionRule", new ConditionRuleProcessor());
        processorMap.put("circulate", new CirculateProcessor());
        processorMap.put("autoCoordinate", new AutoCoordinateProcessor());
        processorMap.put("messageSend", new MessageSendProcessor());
        processorMap.put("participantRange", new ParticipantRangeProcessor());
        processorMap.put("expireOperation", new ExpireOperationProcessor());
    }

    /**
     * Needs an active command context. Clearing comes first, so recording a definition and scheme
     * again replaces its rows instead of adding a second copy.
     */
    public static void recordBaseDataRef(kd.bos.workflow.bpmn.model.Process process, Long procDefId, Long schemeId) {
        try {
            CommandContext commandContext = Context.getCommandContext();
            // 1.清除已有流程版本的所有基础资料
            commandContext.getBaseDataRefRecordManager().clearBaseDataRefRecord(procDefId, schemeId);
            // 2.进行收集与存储
            Map<String, List<BaseDataRecord>> baseDataRecordsMap = process.getBaseData();
            for (Map.Entry<String, List<BaseDataRecord>> entry : baseDataRecordsMap.entrySet()) {
                String baseDataType = entry.getKey();
                List<BaseDataRecord> baseDataRecords = entry.getValue();
                for (BaseDataRecord baseDataRecord : baseDataRecords) {
                    // The processor is looked up per record, but it depends only on the outer
                    // entry's key.
                    IBaseDataProcessor processor = processorMap.get(baseDataType);
                    processor.process(baseDataRecord, procDefId, schemeId);
                }
            }
        } catch(Exception e) {
            // Exceptions are only logged. Rows cleared above stay cleared, and records processed
            // before the failure keep their rows.
            log.error(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 记录人员（处理人、抄送、协商的处理人）相关角色的基础资料引用
     */
    public static void recordParticipants(List<ParticipantModelEntityImpl> participants, BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
        try {
            CommandContext commandContext = Context.getCommandContext();
            String activityId = null;
            String property = null;
            // A null record is allowed. Activity id and property then stay null, and
            // genParamsForBatchInsert replaces them with defaults.
            if (baseDataRecord != null) {
                activityId = baseDataRecord.getFlowElement().getId();
                property = baseDataRecord.getKey();
            }
            List<Long> roleIds = new ArrayList<>(16);
            for (ParticipantModelEntityImpl participant : participants) {
                // Only participants whose type is exactly "role" contribute. A null type is
                // skipped, not treated as an error.
                if (participant.getType() == null || !participant.getType().equals("role")) {
                    continue;
                }
                long roleId = participant.getRoleId();
                roleIds.add(roleId);
            }
            // 处理人相关角色的基础资料引用批量插入
            batchInsert(roleIds, commandContext, procDefId, schemeId, activityId, property);
        } catch(Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 记录条件规则中包含的角色的基础资料引用
     */
    public static void recordConditionRule(List<ConditionalEntity> conditionalEntities, BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
        try {
            CommandContext commandContext = Context.getCommandContext();
            String activityId = null;
            String property = null;
            if (baseDataRecord != null) {
                activityId = baseDataRecord.getFlowElement().getId();
                property = baseDataRecord.getKey();
            }
            List<Long> roleIds = getConditionRuleRoleIds(conditionalEntities);
            // Returns before queuing anything when no role was found, including when
            // getConditionRuleRoleIds hit an exception and returned an empty list.
            if (WfUtils.isEmptyForCollection(roleIds)) {
                return;
            }
            // 角色的基础资料引用批量插入
            batchInsert(roleIds, commandContext, procDefId, schemeId, activityId, property);
        } catch(Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * Collects role ids from two kinds of entries: those whose operation is "BXWF", and those
     * whose parameter number contains "mc_wfRole". Ids that parse to 0 are dropped. Duplicates are
     * kept. Any exception, such as a null parameter number, discards the partial list and yields
     * an empty one.
     */
    public static List<Long> getConditionRuleRoleIds(List<ConditionalEntity> conditionalEntities) {
        List<Long> roleIds = new ArrayList<>(16);
        try {
            for (ConditionalEntity condEntity : conditionalEntities) {
                String operation = condEntity.getOperation();
                if ("BXWF".equals(operation)) {
                    // 选择角色
                    String value = condEntity.getValue();
                    long roleId = getRoleId(value);
                    if (roleId != 0) {
                        roleIds.add(roleId);
                    }
                    // Skips the parameter number test, so an entry matching both rules adds its
                    // role only once.
                    continue;
                }
                String paramNum = condEntity.getParamnumber();
                if (paramNum.indexOf("mc_wfRole") != -1) {
                    // 申请人 的 角色
                    String value = condEntity.getValue();
                    long roleId = getRoleId(value);
                    if (roleId != 0) {
                        roleIds.add(roleId);
                    }
                }
            }
            return roleIds;
        } catch(Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
        return Collections.emptyList();
    }

    /**
     * 获取角色Id
     *
     * @param value
     *            (例:[{"name":"普通用户","value":"1118648638558389248"}])
     * @return 角色Id，无法转换时为0
     */
    private static long getRoleId(String value) {
        // Only the first element of a JSON array is used. For [{"name":"a","value":"42"}] the
        // result is 42. A value that is not an array leaves roleIdStr null.
        Object obj = JSON.parse(value);
        String roleIdStr = null;
        if (obj instanceof JSONArray) {
            JSONObject valueObj = ((JSONArray)obj).getJSONObject(0);
            roleIdStr = (String)valueObj.get("value");
        }
        try {
            // Long.parseLong throws NumberFormatException for null or non-numeric text, so both
            // cases map to 0. Other exceptions, such as a ClassCastException when "value" is not a
            // string, reach the caller.
            return Long.parseLong(roleIdStr);
        } catch(NumberFormatException e) {// 不一定全都能转换为Long
        }
        return 0L;
    }

    /**
     * Unlike batchInsert, this writes one row per role through insertBaseDataRefRecord, with null
     * activity and property. Only rows of type "workflowRole" for this definition and scheme are
     * cleared first.
     */
    public static void recordBaseDataRefForStartUpCond(ConditionalRuleEntity conditionalRule, Long procDefId, Long schemeId) {

        try {
            CommandContext commandContext = Context.getCommandContext();
            // The process number is the definition's key. It stays null when no definition exists
            // with this id.
            ProcessDefinitionEntity procEntity = commandContext.getProcessDefinitionEntityManager().findById(procDefId, "key");
            String procNum = null;
            if (procEntity != null)
                procNum = procEntity.getKey();
            BaseDataRefRecordManager manager = commandContext.getBaseDataRefRecordManager();
            // 先清除已经记录的基础资料引用信息
            manager.clearSchemeCondRuleBaseDataRefRecord(procDefId, schemeId, "workflowRole");
            // 记录基础资料引用信息至表t_wf_basedatarefrecord
            List<Long> roles = getConditionRuleRoleIds(conditionalRule.getEntryentity());
            // Roles are passed on as returned, so a role that appears twice in the rule is
            // inserted twice.
            for (long role : roles) {
                manager.insertBaseDataRefRecord(procDefId, schemeId, "workflowRole", role, null, null, procNum);
            }

        } catch(Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * Has no try/catch, so any failure here reaches the caller.
     */
    public static void deleteBaseDataRefForStartUpCond(Long procDefId, Long schemeId) {
        CommandContext commandContext = Context.getCommandContext();
        BaseDataRefRecordManager manager = commandContext.getBaseDataRefRecordManager();
        // 先清除已经记录的基础资料引用信息
        manager.clearSchemeCondRuleBaseDataRefRecord(procDefId, schemeId, "workflowRole");
    }

    /**
     * The process-level start condition is stored under scheme id 0, both for clearing and for
     * recording.
     */
    public static void recordProcStartUpCondForInit(long procDefId) {

        try {
            CommandContext commandContext = Context.getCommandContext();
            BaseDataRefRecordManager bDRRManager = commandContext.getBaseDataRefRecordManager();
            ConditionalRuleEntityManager cRManager = commandContext.getConditionRuleEntityManager();
            // 先清除已经记录的基础资料引用信息
            bDRRManager.clearSchemeCondRuleBaseDataRefRecord(procDefId, 0L, "workflowRole");
            // 查找流程发起条件
            QFilter q1 = new QFilter("procdefid", "=", procDefId);
            QFilter q2 = new QFilter("type", "=", "processStartUp");

            // Matches rules by definition id and the type "processStartUp". If several match, only
            // the first returned is used.
            List<ConditionalRuleEntity> conRuleEntities = cRManager.findByQueryFilters(new QFilter[] {q1, q2});
            if (conRuleEntities.isEmpty()) {
                return;
            }
            ConditionalRuleEntity conRuleEntity = conRuleEntities.get(0);
            //记录基础资料引用信息到表t_wf_basedatarefrecord
            recordConditionRule(conRuleEntity.getEntryentity(), null, procDefId, 0L);
        } catch(Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
    }

    public static void recordSchemeStartUpCondForInit(long procDefId, long schemeId) {
        try {
            CommandContext commandContext = Context.getCommandContext();
            BaseDataRefRecordManager bDRRManager = commandContext.getBaseDataRefRecordManager();
            ConditionalRuleEntityManager cRManager = commandContext.getConditionRuleEntityManager();
            DynamicConfigSchemeEntityManager dCSManager = commandContext.getDynamicConfigSchemeEntityManager();
            // 先清除已经记录的基础资料引用信息
            bDRRManager.clearSchemeCondRuleBaseDataRefRecord(procDefId, schemeId, "workflowRole");
            // 查找方案的发起条件Id
            DynamicConfigSchemeEntity dynaEntity = dCSManager.findById(schemeId);
            // A missing scheme makes dynaEntity null, and the resulting exception is caught and
            // logged below.
            long conditionId = dynaEntity.getConditionId();
            // 查找流程方案发起条件
            ConditionalRuleEntity conRuleEntity = cRManager.findById(conditionId);
            // Clearing has already happened, so a scheme without a condition rule ends with no
            // role rows.
            if (conRuleEntity == null)
                return;
            //记录基础资料引用信息到表t_wf_basedatarefrecord
            recordConditionRule(conRuleEntity.getEntryentity(), null, procDefId, schemeId);
        } catch(Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 角色的基础资料引用批量插入
     */
    private static void batchInsert(List<Long> roleIds, CommandContext commandContext, Long procDefId,
        Long schemeId, String activityId, String property) {

        // One eight-column parameter row per role id. The column order must match the array built
        // in genParamsForBatchInsert.
        StringBuilder batchSql = new StringBuilder();
        batchSql
            .append("insert into t_wf_basedatarefrecord")
            .append(" (fid,fprocnum,fprocdefid,fschemeid,fvalue,ftype,factivityid,fproperty)")
            .append(" values")
            .append(" (?,?,?,?,?,?,?,?)");
        List<Object[]> insertParamsList = new ArrayList<>(16);
        // The process number is looked up once per batch, not once per role.
        String procNum = getProcNumByProcDefId(procDefId, commandContext);
        for (long roleId : roleIds) {
            genParamsForBatchInsert(roleId, insertParamsList, procDefId, schemeId, activityId, property, procNum);
        }
        BatchSQLInfo batchSQLInfo = new BatchSQLInfo(batchSql.toString(), insertParamsList, 1000);
        // The SQL is handed to the manager to run later, not executed here.
        commandContext.getBaseDataRefRecordManager().addBatchSQLInfo(batchSQLInfo);
    }


    /**
     * 生成参数
     */
    private static void genParamsForBatchInsert(long roleId, List<Object[]> insertParamsList, Long procDefId,
        Long schemeId, String activityId, String property, String procNum) {


        // Each row gets a fresh id from the ORM.
        long id = ORM.create().genLongId("wf_basedatarefrecord");
        // Null inputs get defaults before they are bound. Ids become 0, activityId becomes
        // StringUtils.getEmpty(), and property and procNum become a single space.
        procDefId = procDefId == null ? 0 : procDefId;
        schemeId = schemeId == null ? 0 : schemeId;
        activityId = activityId == null ? StringUtils.getEmpty() : activityId;
        property = property == null ? " " : property;
        procNum = procNum == null ? " " : procNum;
        Object[] paramArr = {
            id, procNum, procDefId, schemeId, roleId, "workflowRole",
            activityId, property
        };
        insertParamsList.add(paramArr);
    }

    /**
     * Returns null when no definition exists with this id. The caller then substitutes a single
     * space.
     */
    private static String getProcNumByProcDefId(Long procDefId, CommandContext commandContext) {
        ProcessDefinitionEntity procEntity = commandContext.getProcessDefinitionEntityManager().findById(procDefId, "key");
        String procnum = null;
        if (procEntity != null)
            procnum = procEntity.getKey();
        return procnum;
    }

}
