/*
 * Keeps workflow-engine state in a distributed sessionless cache region named "workflow", plus a
 * separate "MESSAGE_SERVICE" region used only for user badge counts. Almost every key is built by
 * getWholeKey, which puts the current account id and ".wf." in front of the caller's parts, so
 * entries are scoped per account. The methods come in put/get/remove families for each concern:
 * process definitions by entity and operation, executing-job sets, database route keys, locks,
 * blocked queues, user names and admin caches. Sets use "-1" as a marker, so "cached as empty" can
 * be told apart from "not cached". The badge flow adjusts or loads each user's count in the
 * message region, then pushes a websocket action to each user.
 */
package kd.bos.workflow.engine.impl.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.deployer.ProcessOperation;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.CollectionUtil;

/**
 * 缓存工具类
 */
public class WfCacheHelper {

    /**
     * Name of the distributed cache region that getDisCache opens for all workflow keys.
     */
    public static final String WORKFLOWDISTRICT = "workflow";
    public static final String PROCESSDEF = "PRODEF";
    public static final String PROCESSINSTANCE = "PROINST";
    /**
     * Marker stored in a set when a lookup found nothing, so the empty result is still cached;
     * readers test for it before treating the set as a list of ids.
     */
    public static final String EMPTYVALUE = "-1";

    /**
     * Filled lazily by getDisCache and then shared by every method except the badge-count ones,
     * which use messageCache.
     */
    private static DistributeSessionlessCache disCache = null;

    private static final String ISVMODELCONFIG = "ISVModelConfig";
    private static final String DELETEDBUSINESSKEYS = "deletedBusinessKeys";
    private static final String DELETEDTASKIDS = "deletedTaskIds";
    private static final String HADADDTARGETACTINSTID = "hadAddTargetActInstId";
    private static final String TESTINGPLAN = "testingplan";
    private static final String SCHEMEMULTILANGDATAS = "SchemeMultiLangDatas";
    private static final String DYNAMICPROCESS = "dynamicProcessVal";
    private static final String MULTIINSTVARIABLE = "multiInstVariable";
    private static final String HADADDYUNZHIJIATASKPARENTID = "hadAddYunzhijiaTaskParentId";
    /**
     * Timeout argument for job locks and target activity-instance marks; the same value is passed
     * to both.
     */
    private static final int LOCKMINITUE = 120;

    public static final String MSGCHANNEL = "msgChannel";

    public static final String V_OPERATION = "operation";

    public static final String SCANDBOFJOB = "scanDBOfJob";

    public static final String CURRENTEXECUTEJOB = "CURRENTEXECUTEJOB";

    public static final String CURRENTEXECUTEROOTJOB = "CURRENTEXECUTEROOTJOB";

    /**
     * Timeout argument shared by the admin user-id cache, per-user admin entries and the
     * bill-exception task entries.
     */
    private static final int WFADMINTIMEOUT = 28800;
    private static final String WFADMINISTRATORUSERIDS = "wfAdministratorUserIds";

    private static final String BS_MESSAGE_SERVICE_REGION = "MESSAGE_SERVICE";
    /**
     * Separate region for badge counts, created eagerly when the class loads; it is keyed by
     * getCacheKey rather than getWholeKey.
     */
    private static DistributeSessionlessCache messageCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(BS_MESSAGE_SERVICE_REGION);
    /**
     * Timeout for badge-count fields: 3 * 60 = 180, used for both the placeholder and the real
     * count.
     */
    private static final int TIMEOUT = 3 * 60;
    /**
     * Placeholder count written while a count is being loaded, and returned when loading fails;
     * updateBadgeCount pushes only counts >= 0, and updateCacheBadgeCount leaves entries holding
     * it untouched.
     */
    private static final long STANDARDCOUNT = -1;
    private static final String GET = "get";
    private static final String PUT = "put";
    public static final String READ = "read";
    public static final String UNREAD = "unread";

    private static Log logger = LogFactory.getLog(WfCacheHelper.class);

    // 当前正在处理的实体清单
    public static final String CURRENTJOBGYENTITY = "CURRENTJOBGYENTITY";


    /**
     * Returns the shared workflow region, asking the factory only when the field is still null.
     */
    private static DistributeSessionlessCache getDisCache() {
        // 分布式缓存-减少从工厂获取对象的调用
        if (disCache == null) {
            disCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(WORKFLOWDISTRICT);
        }
        return disCache;
    }

    /**
     * 获取当前账号id
     *
     * @return
     */
    public static String getAccountId() {
        return CacheKeyUtil.getAcctId();
    }

    /**
     * 根据后继参与人扩展配置
     */
    public static final String EXTEXPRESSIONPROPS = "extExpressionProps";

    /**
     * 是否处理过重复的请求
     */
    private static final String HANDLEDREQUEST = "handledRequest";

    /**
     * 获取完整的KEY => 1.account
     * 2.wf
     * 3.key1,key2,key3
     *
     * @return
     */
    public static String getWholeKey(String... args) {
        // Starts from the account id plus ".wf." and hands the parts to WfUtils.strAppend with "."
        // as the separator; following the doc comment's layout, args ("bill", "save") give a key
        // of the form account.wf.bill.save.
        StringBuilder sb = new StringBuilder();
        sb.append(getAccountId()).append(".wf.");
        return WfUtils.strAppend(sb.toString(), ".", args);
    }

    /**
     * 根据实体及操作类型获取缓存值
     *
     * @param entityNumber
     * @param operation
     * @return
     */
    public static Boolean cacheableOfProcessDefByEntityAndOperation(String entityNumber, String operation) {
        // Gives three results: null when the set is empty (nothing cached yet, so the caller must
        // load), false when the set holds the "-1" marker (cached as no process), and true
        // otherwise.
        String key = getWholeKey(entityNumber, operation);
        String[] ret = getDisCache().getSetValues(key);

        if (ret.length == 0) {
            return null;
        } else {
            return !WfUtils.inArray(ret, EMPTYVALUE);
        }
    }

    /**
     * 根据实体及操作类型放入缓存值
     *
     * @param entityNumber
     * @param operation
     * @param ids
     */
    public static void putProcessToCacheDefByEntityAndOperation(String entityNumber, String operation, List<String> ids) {
        String key = getWholeKey(entityNumber, operation);

        // Null or empty id lists both end up as ["-1"], so a later
        // cacheableOfProcessDefByEntityAndOperation returns false instead of null.
        if (ids == null) {
            ids = new ArrayList<>();
        }

        if (ids.isEmpty()) {
            ids.add(EMPTYVALUE);
        }

        // 先删除值
        getDisCache().remove(key);
        // The remove just above makes this a replacement; without it, old ids would stay merged
        // into the set alongside the new ones.
        getDisCache().addToSet(key, ids.toArray(new String[]{}));
    }

    /**
     * 业务单据使用状态变更时，更新流程对应的缓存信息
     *
     * @param commandContext
     * @param entityNumber
     * @param operations
     */
    public static void updateProcessDefWhenStateChange(CommandContext commandContext, String entityNumber,
                                                       List<ProcessOperation> operations) {
        // Maps each entity number to its operations; the main entity is always present, even when
        // no operation names it, so its database operations are also invalidated.
        Map<String, Set<String>> entityOperMap = new HashMap<>(16);

        // 先将主实体信息存入动作操作集合中
        entityOperMap.put(entityNumber, new HashSet<>());

        // 然后分别向动作操作集合中装载实体及其操作信息
        if (operations != null && !operations.isEmpty()) {
            Set<String> opers = null;

            for (ProcessOperation operation : operations) {
                // 如果操作信息没有明确指定其对应的实体编码，则默认为流程主实体对应的编码
                String number = WfUtils.isNotEmpty(operation.getEntityNumber()) ? operation.getEntityNumber()
                        : entityNumber;

                opers = entityOperMap.get(number);

                if (opers == null) {
                    opers = new HashSet<>();
                    entityOperMap.put(number, opers);
                }

                opers.add(operation.getOp());
            }
        }

        // 再从数据库中加载当前实体和操作类型的所有流程信息
        Map<String, Set<String>> dbEntityOperMap = commandContext.getProcessDefinitionInfoEntityManager()
                .findAllOperations(entityOperMap.keySet());

        // 将其合并到完整的实体和操作集合中
        for (Map.Entry<String, Set<String>> entry : entityOperMap.entrySet()) {
            Set<String> opers = dbEntityOperMap.get(entry.getKey());

            // An entity with no stored operations keeps only the operations passed in.
            if (opers == null || opers.isEmpty()) {
                continue;
            }

            entry.getValue().addAll(opers);
        }

        for (Map.Entry<String, Set<String>> entry : entityOperMap.entrySet()) {
            String entity = entry.getKey();
            Set<String> opers = entry.getValue();

            // Skipped when an entity has no operations at all, for example a main entity with none
            // passed and none in the database.
            if (opers == null || opers.isEmpty()) {
                continue;
            }

            int index = 0;
            int size = opers.size();
            String[] keys = new String[size];

            for (String oper : opers) {
                keys[index++] = getWholeKey(entity, oper);
            }

            // 将信息从缓存中移除
            getDisCache().remove(keys);
        }
    }

    public static void removeCacheByKeys(String[] keys) {
        getDisCache().remove(keys);
    }

    /**
     * Keeps the "isallownextparticipant" set for an entity and operation in step with one process
     * definition's setting.
     */
    public static void updateProcessDefAllowNextParticipantWhenStart(Boolean state, Long processDefId,
                                                                     String entityNumber, String operation) {
        String key = getWholeKey("isallownextparticipant", entityNumber, operation);

        // Loads the set from the database before any change, so that adding or removing a single
        // id applies to the full list rather than creating a partial one.
        if (!getDisCache().contains(key)) {
            initProcessDefAllowNextParticipantWhenStart(entityNumber, operation, key);
        }

        if (state) {
            // Drops the "-1" marker first; otherwise the set would hold both the marker and a real
            // id.
            getDisCache().removeSetValues(key, new String[]{EMPTYVALUE});
            getDisCache().addToSet(key, new String[]{String.valueOf(processDefId)});
        } else {
            getDisCache().removeSetValues(key, new String[]{String.valueOf(processDefId)});
        }
    }

    /**
     * Rebuilds the set from wf_processconfig rows whose isallownextperson is '1' and whose entity
     * matches.
     */
    private static void initProcessDefAllowNextParticipantWhenStart(String entityNumber, String operation,
                                                                    String key) {
        QFilter q2 = new QFilter("isallownextperson", "=", '1');
        QFilter q3 = new QFilter("entitynumber", "=", entityNumber);
        // The operation column may hold a comma-separated list, so the four alternatives match
        // "save", "x,save", "x,save,y" and "save,y" when operation is "save".
        QFilter q4 = new QFilter("operation", "=", operation).or("operation", "like", "%," + operation)
                .or("operation", "like", "%," + operation + ",%").or("operation", "like", operation + ",%");
        QFilter[] filters = new QFilter[]{q2, q3, q4};

        DynamicObject[] procs = BusinessDataServiceHelper.load("wf_processconfig", "procdefid", filters);

        List<String> procDefIds = new ArrayList<>();
        // 先删除值
        getDisCache().remove(key);

        if (procs != null && procs.length > 0) {
            for (DynamicObject proc : procs) {
                Long procdefId = proc.getLong("procdefid");
                procDefIds.add(procdefId.toString());
            }
        } else {
            // No matching rows stores only the "-1" marker, so the key exists and later calls skip
            // the database query.
            procDefIds.add(EMPTYVALUE);
        }

        getDisCache().addToSet(key, procDefIds.toArray(new String[procDefIds.size()]));
    }

    /**
     * Answers from the cached set, building it first on a miss.
     */
    public static boolean isAllowNextParticipantWhenStart(String entityNumber, String operation) {
        String key = getWholeKey("isallownextparticipant", entityNumber, operation);

        boolean ret = false;

        if (!getDisCache().contains(key)) {
            initProcessDefAllowNextParticipantWhenStart(entityNumber, operation, key);
        }

        String[] processDefIds = getDisCache().getSetValues(key);

        // True when there are two or more entries, or one entry that is not "-1": ["-1"] gives
        // false and ["101"] gives true.
        if (processDefIds != null && (processDefIds.length > 1 || (processDefIds.length == 1 && !EMPTYVALUE.equals(processDefIds[0])))) {
            ret = true;
        }

        return ret;
    }

    /**
     * 放入有创建任务的db
     *
     * @param dbRouteKey
     */
    public static void putJobSourceOfDBRouteKey(String dbRouteKey) {
        // One account-wide set of database route keys that have jobs; getJobSourceOfDBRouteKey and
        // removeJobSourceOfDBRouteKey work on the same key.
        String key = getWholeKey(SCANDBOFJOB);
        getDisCache().addToSet(key, new String[]{String.valueOf(dbRouteKey)});
    }

    /**
     * 获取有job的db集合
     *
     * @return
     */
    public static String[] getJobSourceOfDBRouteKey() {
        String key = getWholeKey(SCANDBOFJOB);
        return getDisCache().getSetValues(key);
    }

    /**
     * 移除已完成的job属于的db
     *
     * @param dbRouteKey
     */
    public static void removeJobSourceOfDBRouteKey(String dbRouteKey) {
        String key = getWholeKey(SCANDBOFJOB);
        getDisCache().removeSetValues(key, new String[]{dbRouteKey});
    }

    /**
     * 任务记录表
     */
    private static final String WFJOBRECORDTABLE = "WFJOBRECORDTABLE";

    public static void putEventJobSourceOfDbRouteKey(String dbRouteKey) {
        // Same pattern as the job set, but under "scanDBOfEventJob" for event jobs.
        String key = getWholeKey("scanDBOfEventJob");
        getDisCache().addToSet(key, new String[]{String.valueOf(dbRouteKey)});
    }

    /**
     * A route key counts as having the event job table only when it is a member of the event-job
     * set; no set means false.
     */
    public static boolean existEvtJobRecordTable(String dbRouteKey) {
        String[] catchDbKey = getEventJobSourceOfDBRouteKey();
        if (catchDbKey == null) {
            return false;
        }
        return Arrays.asList(catchDbKey).contains(dbRouteKey);
    }

    public static String[] getEventJobSourceOfDBRouteKey() {
        String key = getWholeKey("scanDBOfEventJob");
        return getDisCache().getSetValues(key);
    }

    public static void removeEventJobSourceOfDBRouteKey(String dbkey) {
        String key = getWholeKey("scanDBOfEventJob");
        getDisCache().removeSetValues(key, new String[]{dbkey});
    }

    /**
     * 撤回来自核心流程的待删除的job
     *
     * @param businesskeys
     */
    public static void setWithdrawDeleteBizJobIds(String[] businesskeys) {
        // Account-wide set of business keys whose jobs are waiting to be deleted after a withdraw;
        // the two removers take out single or multiple entries.
        String key = getWholeKey("withdrawDeleteBizJobIds");
        getDisCache().addToSet(key, businesskeys);
    }

    /**
     * 获取待删除的集合
     *
     * @return
     */
    public static String[] getWithdrawDeleteBizJobIds() {
        String key = getWholeKey("withdrawDeleteBizJobIds");
        return getDisCache().getSetValues(key);
    }

    /**
     * 删除执行完成的job
     *
     * @param jobId
     */
    public static void removerWithdrawDeleteBizJobIds(String jobId) {
        String key = getWholeKey("withdrawDeleteBizJobIds");
        getDisCache().removeSetValues(key, new String[]{jobId});
    }

    public static void removerWithdrawDeleteBizJobIds(String[] jobIds) {
        String key = getWholeKey("withdrawDeleteBizJobIds");
        getDisCache().removeSetValues(key, jobIds);
    }

    /**
     * 记录当前正在处理的job
     */
    public static void putCurrentExecuteJobState(Long id, String businessKey, String entityNumber) {
        // Set of executing job ids per business key; entityNumber does not take part in the key.
        String key = getWholeKey(CURRENTEXECUTEJOB, businessKey);
        getDisCache().addToSet(key, new String[]{String.valueOf(id)});
    }

    public static void removeCurrentExecuteJobState(Long id, String businessKey) {
        String key = getWholeKey(CURRENTEXECUTEJOB, businessKey);
        getDisCache().removeSetValues(key, new String[]{String.valueOf(id)});
    }

    /**
     * True only when this exact job id is in the business key's set.
     */
    public static boolean isCurrentExecuting(Long id, String businessKey) {
        String key = getWholeKey(CURRENTEXECUTEJOB, businessKey);
        String[] ids = getDisCache().getSetValues(key);
        return WfUtils.inArray(ids, String.valueOf(id));
    }

    /**
     * The key already carries the root id, so the set holds at most that one value.
     */
    public static void putCurrentExecuteRootJob(Long rootid) {
        String rootIdStr = String.valueOf(rootid);
        String key = getWholeKey(CURRENTEXECUTEROOTJOB, rootIdStr);
        // 添加过期时间10分钟
        getDisCache().addToSet(key, new String[]{rootIdStr}, 10 * 60);
    }

    public static void removeCurrentExecuteRootJob(Long rootid) {
        String rootIdStr = String.valueOf(rootid);
        String key = getWholeKey(CURRENTEXECUTEROOTJOB, rootIdStr);
        getDisCache().removeSetValues(key, new String[]{rootIdStr});
    }

    public static boolean isCurrentExecutingJob(Long rootid) {
        String rootIdStr = String.valueOf(rootid);
        String key = getWholeKey(CURRENTEXECUTEROOTJOB, rootIdStr);
        String[] ids = getDisCache().getSetValues(key);
        return WfUtils.inArray(ids, rootIdStr);
    }

    /**
     * 记录核心流程当前处理的单据
     *
     * @param businessKey
     * @param entityNumber
     */
    public static void putExecutingBusinesskeysByEntityNumber(String businessKey, String entityNumber) {
        // Set of business keys per entity currently handled by jobs, stored with Integer.MAX_VALUE
        // as the timeout; each add and each removal is logged with its key.
        String entityKey = getWholeKey(CURRENTJOBGYENTITY, entityNumber);
        getDisCache().addToSet(entityKey, new String[] {businessKey}, Integer.MAX_VALUE);
        logger.info(String.format("CURRENTJOBGYENTITY[%s]add，key[%s]", businessKey, entityKey));
    }

    /**
     * 获取实例在工作的单据
     *
     * @return
     */
    public static String[] getExecutingBusinesskeysByEntityNumber(String entityNumber) {
        String entityKey = getWholeKey(CURRENTJOBGYENTITY, entityNumber);
        return getDisCache().getSetValues(entityKey);
    }

    /**
     * 移除当前单据job处理记录
     *
     * @param businessKey
     * @param entityNumber
     */
    public static void removeExecutingJobOfCurrentBusiness(String businessKey, String entityNumber) {
        // Removes the whole job-id set for the business key, unlike removeCurrentExecuteJobState,
        // which takes out a single id.
        String key = getWholeKey(CURRENTEXECUTEJOB, businessKey);
        getDisCache().remove(key);
    }

    /**
     * 当前单据的job处理完，将此单剔除
     *
     * @param businessKey
     * @param entityNumber
     */
    public static void removeExecutingJobGYEntityOfCurrentBusiness(String businessKey, String entityNumber) {
        String entityKey = getWholeKey(CURRENTJOBGYENTITY, entityNumber);

        getDisCache().removeSetValues(entityKey, new String[]{businessKey});
        logger.info(String.format("CURRENTJOBGYENTITY[%s]delete，key[%s]", businessKey, entityKey));
    }

    /**
     * 判断单据是否在job工作
     */
    public static boolean isCurrentExecuting(String businessKey) {
        // True when any job id is recorded for the business key, whatever its value.
        String key = getWholeKey(CURRENTEXECUTEJOB, businessKey);
        String[] ids = getDisCache().getSetValues(key);
        return ids != null && ids.length > 0;
    }

    public static void putAllExtExpressionProps(Map<String, String> props) {
        String key = getWholeKey(EXTEXPRESSIONPROPS);
        // The whole map is stored under one account key; reads go through getAll.
        getDisCache().put(key, props);
    }

    public static void removeAllExtExpressionProps() {
        String key = getWholeKey(EXTEXPRESSIONPROPS);
        getDisCache().remove(key);
    }

    public static String getExtExpressionPropByNumber(String number) {
        String key = getWholeKey(EXTEXPRESSIONPROPS);
        // Reads the whole map and then looks up a single number.
        Map<String, String> props = getDisCache().getAll(key);
        return props.get(number);
    }

    public static Map<String, String> getExtExpressionProps() {
        String key = getWholeKey(EXTEXPRESSIONPROPS);
        return getDisCache().getAll(key);
    }

    public static String getSchemeMultiLangDatas(Long schemeId) {
        // One string per scheme id; the key is the account prefix plus "SchemeMultiLangDatas" and
        // the id.
        String wholeKey = getWholeKey(SCHEMEMULTILANGDATAS, String.valueOf(schemeId));
        return getDisCache().get(wholeKey);
    }

    public static void putSchemeMultiLangDatas(Long schemeId, String multiLangDatas) {
        String wholeKey = getWholeKey(SCHEMEMULTILANGDATAS, String.valueOf(schemeId));
        getDisCache().put(wholeKey, multiLangDatas);
    }

    public static void removeSchemeMultiLangDatas(Long schemeId) {
        String wholeKey = getWholeKey(SCHEMEMULTILANGDATAS, String.valueOf(schemeId));
        getDisCache().remove(wholeKey);
    }

    /**
     * 获取模型配置updateTime.
     *
     * @param appConfigKey
     * @param stencilType
     * @return
     */
    public static String getDynModelConfig(String appConfigKey, String stencilType) {
        // The key is used as given, not passed through getWholeKey, so the caller decides its
        // scope.
        Map<String, String> config = getDisCache().getAll(appConfigKey);
        return config.get(stencilType);
    }

    /**
     * 放入模型配置updateTime.
     *
     * @param appConfigKey
     * @param stencilType
     * @param updateTime
     */
    public static void putDynModelConfig(String appConfigKey, String stencilType, String updateTime) {
        // Reads the whole hash, sets one field in the copy, then writes the map back.
        Map<String, String> config = getDisCache().getAll(appConfigKey);
        config.put(stencilType, updateTime);
        getDisCache().put(appConfigKey, config);
    }

    /**
     * isv模型配置信息.
     *
     * @param isv
     * @return
     */
    public static String getISVModelConfig(String isv) {
        // Hash of per-isv configuration under one account key, with isv as the field.
        String isvConfigKey = getWholeKey(ISVMODELCONFIG);
        Map<String, String> config = getDisCache().getAll(isvConfigKey);
        return config.get(isv);
    }

    public static void putISVModelConfig(String isv, String modelConfig) {
        String isvConfigKey = getWholeKey(ISVMODELCONFIG);
        Map<String, String> config = getDisCache().getAll(isvConfigKey);
        config.put(isv, modelConfig);
        getDisCache().put(isvConfigKey, config);
    }

    public static void removeISVModelConfig(String isv) {
        String isvConfigKey = getWholeKey(ISVMODELCONFIG);
        // Removes only the isv field, leaving the other isv entries in the hash.
        getDisCache().remove(isvConfigKey, isv);
    }

    /**
     * 获取此实体的所属应用id
     *
     * @param entityNumber
     * @return
     */
    public static String getAppIdByEntityNumber(String entityNumber) {
        // The key comes from ModelConfigUtil, not getWholeKey; on a miss the app id is fetched
        // from BizAppServiceHelp and then stored.
        String key = ModelConfigUtil.getEntityNumberKey(entityNumber);
        String appId = getDisCache().get(key);
        if (appId == null) {
            appId = BizAppServiceHelp.getAppIdByFormNum(entityNumber);
            getDisCache().put(key, appId);
        }
        return appId;
    }

    /**
     * 放入待删除的idkey.
     *
     * @param businessKey
     */
    public static void addDeletedBusinessKeys(String businessKey) {
        String key = getWholeKey(DELETEDBUSINESSKEYS);
        // Account-wide set of business keys awaiting deletion, stored with Integer.MAX_VALUE as
        // the timeout and cleared in batches by removeDeletedBusinessKeys.
        getDisCache().addToSet(key, new String[]{businessKey}, Integer.MAX_VALUE);
    }

    /**
     * 清除已处理完的
     *
     * @param businessKeys
     */
    public static void removeDeletedBusinessKeys(String[] businessKeys) {
        String key = getWholeKey(DELETEDBUSINESSKEYS);
        getDisCache().removeSetValues(key, businessKeys);
    }

    /**
     * 获取待删除的 businessKeys
     *
     * @return
     */
    public static String[] getDeletedBusinessKeys() {
        String key = getWholeKey(DELETEDBUSINESSKEYS);
        return getDisCache().getSetValues(key);
    }

    /**
     * 放入待删除的taskidkey.
     *
     * @param proInstId.
     * @param taskIds
     */
    public static void addDeletedTaskIds(String proInstId, String[] taskIds) {
        // Task ids awaiting deletion, kept in one set per process instance.
        String key = getWholeKey(DELETEDTASKIDS, proInstId);
        getDisCache().addToSet(key, taskIds);
    }

    /**
     * 移除已删除taskidkey.
     *
     * @param proInstId.
     * @param taskIds
     */
    public static void removeDeletedTaskIds(String proInstId, String[] taskIds) {
        String key = getWholeKey(DELETEDTASKIDS, proInstId);
        getDisCache().removeSetValues(key, taskIds);
    }

    /**
     * 获取待删除taskid.
     * @param proInstId
     * @return
     */
    public static String[] getDeletedTaskIds(String proInstId) {
        String key = getWholeKey(DELETEDTASKIDS, proInstId);
        return getDisCache().getSetValues(key);
    }

    /**
     * 放入多实例变量值
     */
    public static void putMultiInstVariable(Long procInstId, String activityId, String key, String value) {
        // One string per process instance, activity and variable name; all three parts are needed
        // to find it again.
        String wholeKey = getWholeKey(MULTIINSTVARIABLE, String.valueOf(procInstId), activityId, key);
        getDisCache().put(wholeKey, value);
    }

    public static String getMultiInstVariable(Long procInstId, String activityId, String key) {
        String wholeKey = getWholeKey(MULTIINSTVARIABLE, String.valueOf(procInstId), activityId, key);
        return getDisCache().get(wholeKey);
    }

    public static void removeMultiInstVariable(Long procInstId, String activityId, String key) {
        String wholeKey = getWholeKey(MULTIINSTVARIABLE, String.valueOf(procInstId), activityId, key);
        getDisCache().remove(wholeKey);
    }


    /**
     * 记录动态流程信息.
     * @param procInstId
     * @param val
     */
    public static void markProcessInstanceIsDynamic(Long procInstId, Map<String, String> val) {
        // Stores a field map per process instance; getCachedSchemeId reads its "scheme" and
        // "procinstance" fields.
        String wholeKey = getWholeKey(DYNAMICPROCESS, String.valueOf(procInstId));
        getDisCache().put(wholeKey, val);
    }

    public static Map<String, String> getCachedDynamicProcessInstance(Long procInstId) {
        String wholeKey = getWholeKey(DYNAMICPROCESS, String.valueOf(procInstId));
        return getDisCache().getAll(wholeKey);
    }

    public static void removeCachedDynamicProcessInstance(Long procInstId) {
        String wholeKey = getWholeKey(DYNAMICPROCESS, String.valueOf(procInstId));
        getDisCache().remove(wholeKey);
    }

    /**
     * Returns null when the map is null or neither field yields an id.
     */
    public static Long getCachedSchemeId(Long processInstanceId) {
        Long schemeId = null;
        Map<String, String> cacheVal = getCachedDynamicProcessInstance(processInstanceId);

        if (cacheVal != null) {

            // "scheme" takes priority; when it is present, "procinstance" is not read.
            if (cacheVal.get("scheme") != null) {
                schemeId = Long.valueOf(cacheVal.get("scheme"));
            }else if (cacheVal.get("procinstance") != null) {

                String procInstanceValue = cacheVal.get("procinstance");
                if (procInstanceValue != null) {

                    // Takes the digits after the first '#': "123#456" gives 456, while a lone "#"
                    // fails the length check and gives null; text after '#' that is not numeric
                    // makes Long.valueOf throw.
                    if (procInstanceValue.contains("#") && procInstanceValue.length() > 1) {
                        schemeId = Long.valueOf(procInstanceValue.substring(procInstanceValue.indexOf('#') + 1));
                    }
                }

            }

        }

        return schemeId;
    }



    /**
     * 添加测试方案数据
     */
    public static void putTestingPlanData(String key, String[] values) {
        // Values are added to a set under the key, so repeated values are kept only once.
        String wholeKey = getWholeKey(TESTINGPLAN, key);
        getDisCache().addToSet(wholeKey, values);
    }

    public static String[] getTestingPlanData(String key) {
        String wholeKey = getWholeKey(TESTINGPLAN, key);
        return getDisCache().getSetValues(wholeKey);
    }

    public static void removeTestingPlanData(String key) {
        String wholeKey = getWholeKey(TESTINGPLAN, key);
        getDisCache().remove(wholeKey);
    }

    /**
     * 功能描述: <br> 判断是否是最新的资源编号
     *
     * @param: [accountId, tag]
     * @return: boolean
     */
    public static boolean isOlderMsgConfig(String accountId, String tag) {
        // True when no tag was given or when the tag differs from the hash tag
        // MessageServiceHelper reports for the account.
        String currentTag = MessageServiceHelper.getHashTag(accountId);
        return tag == null || !tag.equals(currentTag);
    }

    /**
     * 功能描述: <br> 获取当前账号的消息配置标记
     *
     * @param:
     * void
     * @return: java.lang.String
     */
    public static String getMsgConfig() {
        return MessageServiceHelper.getHashTag(getAccountId());
    }

    /**
     * 功能描述: <br> 保存消息配置标记
     *
     * @param: [accountId, tag]
     * @return: void
     */
    public static void putMsgConfig(String accountId, String tag) {
        // The given account id becomes a key part after the current account prefix; an empty tag
        // is not stored.
        String key = getWholeKey(accountId, "msgConfig");

        if (WfUtils.isNotEmpty(tag)) {
            getDisCache().put(key, tag);
        }
    }

    /**
     * 获取缓存的消息类型
     * @param type
     * @return
     */
    public static String getDefaultNotifyType(String type) {
        // One cached notify value per message type, under "msgChannel".
        String key = getWholeKey(MSGCHANNEL, type);
        return getDisCache().get(key);
    }

    /**
     * 存入消息类型
     * @param type
     * @param val
     */
    public static void putDefaultNotifyType(String type, String val) {
        String key = getWholeKey(MSGCHANNEL, type);
        getDisCache().put(key, val);
    }

    /**
     * 移除缓存的消息类型
     * @param type
     */
    public static void removeDefaultNotifyType(String type) {
        String key = getWholeKey(MSGCHANNEL, type);
        getDisCache().remove(key);
    }


    /**
     * The caller's target key is prefixed like any other key; this removes the whole entry, and
     * removeSetOfSome removes only the listed members.
     */
    public static void removeAllSet(String targetKey) {
        String wholeKey = getWholeKey(targetKey);
        getDisCache().remove(wholeKey);
    }


    public static void removeSetOfSome(String targetKey, String[] some) {
        String wholeKey = getWholeKey(targetKey);
        getDisCache().removeSetValues(wholeKey, some);
    }


    /**
     * valueKind 0 reads a string, 1 reads set members, and any other value reads the hash.
     */
    public static Object getCacheValue(String targetKey, int valueKind) {
        String wholeKey = getWholeKey(targetKey);
        Object cachedValue = null;
        if (valueKind == 0) {
            cachedValue = getDisCache().get(wholeKey);
        } else if (valueKind == 1) {
            cachedValue = getDisCache().getSetValues(wholeKey);
        } else {
            cachedValue = getDisCache().getAll(wholeKey);
        }

        // When WfUtils.isNotEmptyString accepts the value, it is returned as JSON text; otherwise
        // it is returned as read.
        if (WfUtils.isNotEmptyString(cachedValue)) {
            cachedValue = SerializationUtils.toJsonString(cachedValue);
        }
        return cachedValue;
    }

    /**
     * 新加定时任务锁
     * @param type
     * @param executionId
     */
    public static void putJobLock(String type, String executionId) {
        // The execution id is both part of the key and the stored value; the timeout lets the lock
        // expire on its own.
        String key = getWholeKey(type, executionId);
        getDisCache().put(key, executionId, LOCKMINITUE);
    }

    /**
     * 判断是否存在锁
     * @param type
     * @param executionId
     * @return
     */
    public static boolean hasJobLock(String type, String executionId) {
        String key = getWholeKey(type, executionId);
        // The lock counts as held whenever any value is stored under the key.
        return getDisCache().get(key) != null;
    }

    /**
     * 移除任务锁
     * @param type
     * @param executionId
     */
    public static void removeJobLock(String type, String executionId) {
        String key = getWholeKey(type, executionId);
        getDisCache().remove(key);
    }

    /**
     * 判断是否已经设置了目标任务节点
     * @param processInstanceId
     * @param srcActInstId
     * @return
     */
    public static boolean isSettedTargetActInstId(Long processInstanceId, Long srcActInstId) {
        // Marks whether a target activity instance was already recorded for a source activity
        // instance in a process instance.
        String key = getWholeKey(HADADDTARGETACTINSTID, String.valueOf(processInstanceId), String.valueOf(srcActInstId));
        return getDisCache().get(key) != null;
    }

    /**
     * 加入目标任务节点
     * @param processInstanceId
     * @param srcActInstId
     * @param targetActInstId
     */
    public static void setTargetActInstId(Long processInstanceId, Long srcActInstId, Long targetActInstId) {
        String key = getWholeKey(HADADDTARGETACTINSTID, String.valueOf(processInstanceId), String.valueOf(srcActInstId));
        // The target id is stored with the lock timeout, so the mark expires if
        // removeTargetActInstId is not called.
        getDisCache().put(key, String.valueOf(targetActInstId), LOCKMINITUE);
    }

    /**
     * 删除目标实例节点
     * @param processInstanceId
     * @param srcActInstId
     */
    public static void removeTargetActInstId(Long processInstanceId, Long srcActInstId) {
        String key = getWholeKey(HADADDTARGETACTINSTID, String.valueOf(processInstanceId), String.valueOf(srcActInstId));
        getDisCache().remove(key);
    }

    /**
     * 判断是否已经增加增加任务记录
     * @param parentTaskId
     * @return
     */
    public static boolean isSettedYunzhijiaTaskParentId(Long parentTaskId) {
        // Presence check on a per-parent-task marker; setYunzhijiaTaskParentId stores the id
        // itself without a timeout argument.
        String key = getWholeKey(HADADDYUNZHIJIATASKPARENTID, String.valueOf(parentTaskId));
        return getDisCache().get(key) != null;
    }

    public static void setYunzhijiaTaskParentId(Long parentTaskId) {
        String key = getWholeKey(HADADDYUNZHIJIATASKPARENTID, String.valueOf(parentTaskId));
        getDisCache().put(key, String.valueOf(parentTaskId));
    }


    /**
     * Pushes each user's badge count to the "usericon" control; userIdsOfState, when given,
     * adjusts the cached counts first.
     */
    public static void updateBadgeCount(List<Long> userIds, Map<String, List<Long>> userIdsOfState) {

        // Calls with more than 1000 plain user ids, or more than 100 ids across all state lists,
        // return without pushing.
        if(userIds != null && userIds.size() > 1000) {
            return;
        }

        if (userIdsOfState != null) {
            long size = 0L;
            for(Map.Entry<String, List<Long>> entry : userIdsOfState.entrySet()) {
                List<Long> uIds = entry.getValue();
                if(uIds != null) {
                    size += uIds.size();
                }
            }

            if(size > 100L) {
                return;
            }
        }

        // One payload is built here and then reused for every user, with count and offset
        // overwritten before each push.
        Map<String, Object> badgeInfo = new HashMap<String, Object>();
        badgeInfo.put("dot", false);
        //offset与个人图标usericon的位置相关
        badgeInfo.put("offset", new Integer[]{-6, -12});
        //徽标数最大99
        badgeInfo.put("overflowCount", 99);
        //徽标为0的不显示
        badgeInfo.put("showZero", false);

        List<Object> argList = new ArrayList<Object>();
        argList.add(badgeInfo);

        Map<String, Object> badgeAction = new HashMap<String, Object>();
        badgeAction.put("args", argList);
        badgeAction.put("key", "usericon");
        badgeAction.put("methodname", "setBadgeInfo");

        List<Object> param = new ArrayList<Object>();
        param.add(badgeAction);

        List<Long> userIdList = new ArrayList<>();
        // Without state lists, the plain userIds are pushed as given; otherwise pushes go to the
        // users in the state lists.
        if (userIdsOfState == null || userIdsOfState.size() == 0) {
            userIdList = userIds;

        } else {
            List<Long> uIds = null;
            if (userIdsOfState.get(READ) != null) {
                uIds = userIdsOfState.get(READ);
                // updateCacheBadgeCount removes duplicates from the caller's READ list in place.
                updateCacheBadgeCount(uIds, READ);

            }

            if (userIdsOfState.get(UNREAD) != null) {
                uIds = userIdsOfState.get(UNREAD);
                updateCacheBadgeCount(uIds, UNREAD);
            }

            // uIds ends up holding the UNREAD list when both lists are present, so only those
            // users are pushed in that case.
            if (null != uIds) {
                Set<Long> userSet = new HashSet<Long>(uIds);
                userIdList.addAll(userSet);
            }

        }

        if (CollectionUtil.isNotEmpty(userIdList)) {
            for (int i = 0; i < userIdList.size(); i++) {
                // getCount returns -1 while a count is loading or after a failure, and the check
                // below skips the push for such users.
                long count = getCount(userIdList.get(i));
                if (count >= 0) {
                    // The right offset grows with the number of digits: under 10 gives -5, 10 to
                    // 99 gives -12 and 100 or more gives -16; a count of 42 gives offset {-6,
                    // -12}.
                    int rightSize = -5;
                    if (count >= 10 && count < 100) {
                        rightSize = -12;
                    } else if (count >= 100) {
                        rightSize = -16;
                    }
                    // Reaches back into the payload to the same badgeInfo map added at the start,
                    // so the push carries this user's values.
                    Map<String, Object> currentBadgeInfo = (Map<String, Object>)(((List)(((Map)param.get(0)).get("args"))).get(0));
                    currentBadgeInfo.put("count", count);
                    currentBadgeInfo.put("offset", new Integer[]{-6, rightSize});
                    List<String> userArray = new ArrayList<>();
                    userArray.add(String.valueOf(userIdList.get(i)));
                    PushServiceHelper.sendWebSocketAction("InvokeControlMethod", param, userArray);
                }
            }
        }
    }

    /**
     * Applies read/unread changes to counts that are already cached, without loading any that are
     * missing.
     */
    private static void updateCacheBadgeCount(List<Long> userIds, String state) {
        if (userIds == null || userIds.size() == 0) {
            return;
        }

        Map<Long, Integer> occurrences = new HashMap<>();

        // Counts how often each user appears: [7, 7, 9] gives {7: 2, 9: 1}.
        for (Long uid : userIds) {
            if (occurrences.containsKey(uid)) {
                occurrences.put(uid, occurrences.get(uid) + 1);
            } else {
                occurrences.put(uid, 1);
            }

        }

        Set<Long> userSet = new HashSet<Long>(userIds);
        // Removes duplicates in place, so the caller's list is changed and later holds each user
        // only once.
        userIds.clear();
        userIds.addAll(userSet);
        String key = getCacheKey();
        for (Long userId : userIds) {
            String type = String.valueOf(userId);
            String originalCount = updateCache(key, type, null, 0, GET);
            // Blank entries and the -1 placeholder are left alone, so the next getCount loads a
            // fresh total.
            if (StringUtils.isNotBlank(originalCount) && STANDARDCOUNT != Long.parseLong(originalCount)) {

                Integer occurrenceCount = occurrences.get(userId);
                // READ subtracts the occurrences and UNREAD adds them: with READ, a cached 5 for
                // user 7 with two occurrences becomes 3.
                long count = READ.equalsIgnoreCase(state) ? Long.parseLong(originalCount) - occurrenceCount : Long.parseLong(originalCount) + occurrenceCount;
                updateCache(key, type, String.valueOf(count), TIMEOUT, PUT);
            }


        }

    }



    /**
     * Returns the cached count, or loads it as to-handle tasks plus unread messages, with the user
     * id as the hash field.
     */
    private static long getCount(Long userId) {
        String key = getCacheKey();
        String type = String.valueOf(userId);
        String count = messageCache.get(key, type);
        if (StringUtils.isNotBlank(count)) {
            return Long.parseLong(count);
        }

        // Checks the cache again under the class lock, so that only one thread in this JVM loads
        // the count while others wait.
        synchronized (WfCacheHelper.class) {
            String cachedCount = messageCache.get(key, type);
            if (StringUtils.isNotBlank(cachedCount)) {
                return Long.parseLong(cachedCount);
            } else {
                // The -1 placeholder lets other readers return -1 straight away, and skip their
                // push, until the real count is stored.
                messageCache.put(key, type, String.valueOf(STANDARDCOUNT), TIMEOUT);
            }

            try {
                long taskCount = MessageCenterServiceHelper.getTohandleTaskCountByType(type, "toHandle");
                long MsgCount = MessageCenterServiceHelper.getUnReadMessageCount(type);
                messageCache.put(key, type, String.valueOf(taskCount + MsgCount), TIMEOUT);
                return taskCount + MsgCount;
            } catch (Exception e) {
                logger.info("get bageCount is fail and message:" + e.getMessage());
                // On failure the placeholder is removed, so the next call tries loading again
                // instead of reading -1.
                messageCache.remove(key, type);
                return STANDARDCOUNT;
            }

        }

    }

    /**
     * GET returns the field's value, PUT writes it with the timeout and returns null, and any
     * other operator does nothing.
     */
    private static String updateCache(String key, String type, String value, int timeout, String operatorType) {
        if (StringUtils.isNotBlank(operatorType)) {
            if (GET.equals(operatorType)) {
                return messageCache.get(key, type);
            }

            if (PUT.equals(operatorType)) {
                messageCache.put(key, type, value, timeout);
                return null;
            }

        }

        return null;
    }

    private static String getCacheKey() {
        // Account id from the request context plus ".msg.badge.count"; this key is not built by
        // getWholeKey.
        return RequestContext.get().getAccountId() + ".msg.badge.count";
    }

    /**
     * 通过缓存识别请求是否已处理
     *
     * @param scene     场景
     * @param messageId 待处理消息的唯一id
     * @return
     */
    public static boolean isHandledRequest(String scene, String messageId) {
        // Presence of the "true" marker for a scene and message id means that request was already
        // handled.
        String key = getWholeKey(HANDLEDREQUEST, scene, messageId);
        return getDisCache().get(key) != null;
    }

    public static void setHandledRequest(String scene, String messageId) {
        String key = getWholeKey(HANDLEDREQUEST, scene, messageId);
        // Stored without a timeout argument; the marker stays until removeHandledRequest deletes
        // it.
        getDisCache().put(key, "true");
    }

    public static void removeHandledRequest(String scene, String messageId) {
        String key = getWholeKey(HANDLEDREQUEST, scene, messageId);
        getDisCache().remove(key);
    }

    private static final String USERNAME = "USERNAME";

    public static ILocaleString getUserName(String userId) {
        String key = getWholeKey(USERNAME, userId);
        String value = getDisCache().get(key);
        // Names are cached as JSON text and turned back into a LocaleString; an empty value gives
        // null.
        if(WfUtils.isNotEmpty(value)) {
            return SerializationUtils.fromJsonString(value, LocaleString.class);
        }
        return null;
    }

    public static void putUserName(String userId, ILocaleString localString) {
        // Null names are not cached, so getUserName keeps returning null for that user.
        if(localString != null) {
            String key = getWholeKey(USERNAME, userId);
            getDisCache().put(key, SerializationUtils.toJsonString(localString));
        }
    }
    /**
     * 移除缓存对应姓名
     * @param userId
     */
    public static void clearUserName(String userId) {
        String key = getWholeKey(USERNAME, userId);
        getDisCache().remove(key);
    }

    public static String getCacheValue(String cacheKey)
    {
        String key = getWholeKey(cacheKey);
        Object value = getDisCache().get(key);
        try
        {
            // A null value, or one that WfUtils.isNotEmptyString rejects, gives "" rather than
            // null.
            if ((null == value) || (!WfUtils.isNotEmptyString(value))) {
                return "";
            }
            return SerializationUtils.toJsonString(value);

        }
        catch (Exception e)
        {
            // Serialization failures are logged and also give "".
            logger.error(WfUtils.getExceptionStacktrace(e));

        }
        return "";
    }

    public static boolean existWfJobRecordTable(String dbRouteKey) {
        String key = getWholeKey(WFJOBRECORDTABLE, dbRouteKey);
        String value = getDisCache().get(key);
        // The flag is stored as "true" or "false"; a missing entry reads as false.
        return WfUtils.isNotEmpty(value) && Boolean.parseBoolean(value);
    }

    public static void putWfJobRecordTable(String dbRouteKey, Boolean exist) {
        String key = getWholeKey(WFJOBRECORDTABLE, dbRouteKey);
        // String.valueOf turns a null Boolean into "null", which Boolean.parseBoolean reads back
        // as false.
        getDisCache().put(key, String.valueOf(exist));
    }

    /**
     * 放入WfAdmin Ids.
     *
     * @param value the value
     */
    public static void putWfAdminUserIdsCache(String value) {
        String key = getWholeKey(WFADMINISTRATORUSERIDS);
        // The admin user ids are stored as one string with the admin timeout.
        getDisCache().put(key, value, WFADMINTIMEOUT);

    }

    /**
     * 获取WfAdmin Ids.
     *
     * @return the wf admin user ids cache
     */
    public static String getWfAdminUserIdsCache() {
        String key = getWholeKey(WFADMINISTRATORUSERIDS);
        return getDisCache().get(key);

    }

    /**
     * 移除WfAdmin Ids.
     */
    public static void removeWfAdminUserIdsCache() {
        String key = getWholeKey(WFADMINISTRATORUSERIDS);
        getDisCache().remove(key);

    }

    /**
     * Put wf admin cache.
     *
     * @param cacheKey the cache key
     * @param userId   the user id
     * @param value    the value
     */
    public static void putWfAdminCache(String cacheKey, String userId, String value) {
        // The caller's cache key and the user id together form the key; the value carries the
        // admin timeout.
        String key = getWholeKey(cacheKey, userId);
        getDisCache().put(key, value, WFADMINTIMEOUT);

    }

    /**
     * Gets wf admin cache.
     *
     * @param cacheKey the cache key
     * @param userId   the user id
     * @return the wf admin cache
     */
    public static String getWfAdminCache(String cacheKey, String userId) {
        String key = getWholeKey(cacheKey, userId);
        return getDisCache().get(key);
    }

    /**
     * Remove wf admin cache.
     *
     * @param cacheKey the cache key
     * @param userId   the user id
     */
    public static void removeWfAdminCache(String cacheKey, String userId) {
        String key = getWholeKey(cacheKey, userId);
        getDisCache().remove(key);

    }

    private static final String BILLEXCEPTIONCREATETASK = "BECT";

    public static void putBillExceptionCreateTaskCache(String businesskey, String taskId) {
        // The task id is recorded per business key with the admin timeout, so a stale entry
        // expires.
        String key = getWholeKey(BILLEXCEPTIONCREATETASK, businesskey);
        getDisCache().put(key, taskId, WFADMINTIMEOUT);
    }

    public static void removeBillExceptionCreateTaskCache(String businesskey) {
        String key = getWholeKey(BILLEXCEPTIONCREATETASK, businesskey);
        getDisCache().remove(key);
    }

    public static String getBillExceptionCreateTaskCache(String businesskey) {
        String key = getWholeKey(BILLEXCEPTIONCREATETASK, businesskey);
        return getDisCache().get(key);
    }

    private static final String BLOCKSTATE = "BSTATE";

    /**
     * Only tests whether the key exists; the stored state value is not read.
     */
    public static boolean exsitBlockState(String stateKey) {
        String key = getWholeKey(BLOCKSTATE, stateKey);

        return getDisCache().contains(key);
    }

    public static void setBlockState(String stateKey, String state) {
        String key = getWholeKey(BLOCKSTATE, stateKey);
        getDisCache().put(key, state);
    }

    public static void removeBlockState(String stateKey) {
        String key = getWholeKey(BLOCKSTATE, stateKey);
        getDisCache().remove(key);
    }


    private static final String BLOCKQUEUE = "BQUEUE";

    /**
     * Reads the item at index 0 and then removes it; an empty queue gives null.
     */
    public static String getBlockedItem(String blockQueueKey) {
        String key = getWholeKey(BLOCKQUEUE, blockQueueKey);
        int len = getDisCache().getListLength(key);
        if (len > 0) {
            String item = getDisCache().getListObject(key, 0);
            getDisCache().removeListObject(key, 0);
            return item;
        }
        return null;
    }

    public static void setBlockedItem(String blockQueueKey, String data) {
        String key = getWholeKey(BLOCKQUEUE, blockQueueKey);
        // Adds a single item to the list under the queue key.
        getDisCache().addList(key, new String[]{data});
    }

    public static void removeBlockQueue(String blockQueueKey) {
        String key = getWholeKey(BLOCKQUEUE, blockQueueKey);
        getDisCache().remove(key);
    }

    public static int getBlockQueueLength(String blockQueueKey) {
        String key = getWholeKey(BLOCKQUEUE, blockQueueKey);

        return getDisCache().getListLength(key);
    }

    public static List<String> getBlockQueueValus(String blockQueueKey) {
        String key = getWholeKey(BLOCKQUEUE, blockQueueKey);
        // Returns an empty list when nothing is stored; otherwise it is a fixed-size list backed
        // by the array that was read.
        String[] queue = getDisCache().getList(key);
        if (queue != null && queue.length >= 1) {
            return Arrays.asList(queue);
        }
        return Collections.emptyList();
    }

    public static String getModelConfigFormatter(String configType, String formatterKey) {
        // The key is made from the config type and formatter key under the account prefix, with no
        // timeout argument on put.
        String key = getWholeKey(configType, formatterKey);
        return getDisCache().get(key);

    }

    public static void putModelConfigFormatter(String configType, String formatterKey, String formmaterValue) {
        String key = getWholeKey(configType, formatterKey);
        getDisCache().put(key, formmaterValue);

    }

}
