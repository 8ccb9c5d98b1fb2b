/*
 * Pulls translatable text out of workflow model JSON into per-locale term records stored on
 * resource entities, and writes translated terms back into model JSON or into SQL packages.
 * Extraction walks the node tree from getExtractedMultiLanguageTerms and builds dotted paths such
 * as resourceId.property.[itemId].field. It keeps only leaves whose path, minus the leading
 * resource id, matches a regex registered for the node's stencil type. Those regexes sit in a
 * shared static map that getMultiLanguageProp fills once under the class lock; extended stencil
 * types reuse their parent type's list. Each stored record is JSON with resourceId, lang, name,
 * processId, version and a data map from path to text, kept per locale in the resource's
 * ILocaleString content. Reading back splits a path on dots and walks the model's properties to
 * overwrite the matching value.
 */
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class ExtractMultiLanguageWordsUtil {

    private static Log logger = LogFactory.getLog(ExtractMultiLanguageWordsUtil.class);

    /**
     * Maps each stencil type to its regexes for translatable property paths. It stays empty until
     * getMultiLanguageProp first runs, and every read goes through that method, so the lazy fill
     * happens under the class lock.
     */
    private static final Map<String, List<String>> multiLanguageProp = new HashMap<>();

    /**
     * One regex list per stencil type. Each list object is stored in multiLanguageProp by
     * reference, so an entry added to a list after registration still affects lookups.
     */
    private final static List<String> DiagramProperties = new ArrayList<>();
    private final static List<String> SequenceFlowProperties = new ArrayList<>();
    private final static List<String> StartSignalEventProperties = new ArrayList<>();
    private final static List<String> UserTaskProperties = new ArrayList<>();
    private final static List<String> EndTerminateEventProperties = new ArrayList<>();
    private final static List<String> EndNoneEventProperties = new ArrayList<>();
    private final static List<String> AuditTaskProperties = new ArrayList<>();
    private final static List<String> NotifyTaskProperties = new ArrayList<>();
    private final static List<String> YunzhijiaTaskProperties = new ArrayList<>();
    private final static List<String> AutoTaskProperties = new ArrayList<>();
    private final static List<String> WaitTaskProperties = new ArrayList<>();
    private final static List<String> CallActivityProperties = new ArrayList<>();
    private final static List<String> BillTaskProperties = new ArrayList<>();

    /**
     * The JSON keys below are shared by stored term records and incoming request maps, so reading
     * and writing use the same spelling.
     */
    private static final String FILE_SUFFIX = ".sql";
    private static final String PROCESSID = "processId";
    private static final String VERSION = "version";
    private static final String RESOURCEID = "resourceId";
    private static final String MULLANGINFO = "mulLangInfo";
    private static final String CHILDSHAPES = "childShapes";

    /**
     * Fills the registry and is called only from getMultiLanguageProp while the map is empty. Each
     * pattern is a full-match regex applied with String.matches to a lowercased path, so every
     * literal is written in lowercase. For example, the UserTask path
     * "decisionOptions.[opt1].name" becomes "decisionoptions.[opt1].name" and matches
     * "decisionoptions\\.\\[.+?\\]\\.name". A second call would append each pattern again to the
     * same lists.
     */
    private static synchronized void initMultiLanguageProp() {
        DiagramProperties.add("name");
        DiagramProperties.add("documentation");
        DiagramProperties.add("entrabillname");
        // The bracketed part matches the segment the extractor writes for each list element: the
        // element's id, else its itemId, else its hash code.
        DiagramProperties.add("flowelementlist\\.\\[.+?\\]\\.name");
        DiagramProperties.add("flowelementlist\\.\\[.+?\\]\\.documentation");
        DiagramProperties.add("flowelementmap\\.name");
        DiagramProperties.add("flowelementmap\\.documentation");
        DiagramProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.description");
        DiagramProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.name");
        DiagramProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.grouprealvalue");
        DiagramProperties.add("macros\\.\\[.+?\\]\\.description");
        DiagramProperties.add("startupcondrule\\.showtext");
        DiagramProperties.add("startupcondrule\\.description");
        DiagramProperties.add("billexceptionop\\.\\[.+?\\]\\.opername");
        multiLanguageProp.put("BPMNDiagram", DiagramProperties);

        UserTaskProperties.add("name");
        UserTaskProperties.add("entityname");
        UserTaskProperties.add("documentation");
        UserTaskProperties.add("entityname\\.opername");
        UserTaskProperties.add("subject\\.customsubject");
        // Listing both shapes accepts subject either as a single object or as a list of items,
        // because the path differs by the "[id]" segment.
        UserTaskProperties.add("subject\\.\\[.+?\\]\\.customsubject");
        UserTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.name");
        UserTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.name");
        UserTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.documentation");
        UserTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.name");
        UserTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config");
        UserTaskProperties.add("skipcondition\\.showtext");
        UserTaskProperties.add("skipcondition\\.description");
        UserTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        UserTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        UserTaskProperties.add("inmsg\\.\\[.+?\\]\\.content");
        UserTaskProperties.add("inmsg\\.\\[.+?\\]\\.notifysubject");
        UserTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        UserTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        UserTaskProperties.add("outmsg\\.\\[.+?\\]\\.content");
        UserTaskProperties.add("outmsg\\.\\[.+?\\]\\.notifysubject");
        UserTaskProperties.add("circulatemodel\\.circulate\\.suggestion");
        UserTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
        UserTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.valueshowtext");
        UserTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
        UserTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.value");
        UserTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.suggestion");
        UserTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
        UserTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.valueshowtext");
        UserTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
        UserTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.value");
        UserTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.value");
        UserTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.valueshowtext");
        UserTaskProperties.add("participant\\.displayinfo");
        UserTaskProperties.add("billsetting\\.pageparameter\\.\\[.+?\\]\\.parametername");
        multiLanguageProp.put("UserTask", UserTaskProperties);

        AuditTaskProperties.add("name");
        AuditTaskProperties.add("entityname");
        AuditTaskProperties.add("documentation");
        AuditTaskProperties.add("entityname\\.opername");
        AuditTaskProperties.add("subject\\.customsubject");
        AuditTaskProperties.add("subject\\.\\[.+?\\]\\.customsubject");
        AuditTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.name");
        AuditTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.name");
        AuditTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.documentation");
        AuditTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.name");
        AuditTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config");
        AuditTaskProperties.add("skipcondition\\.showtext");
        AuditTaskProperties.add("skipcondition\\.description");
        AuditTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        AuditTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        AuditTaskProperties.add("inmsg\\.\\[.+?\\]\\.content");
        AuditTaskProperties.add("inmsg\\.\\[.+?\\]\\.notifysubject");
        AuditTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        AuditTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        AuditTaskProperties.add("outmsg\\.\\[.+?\\]\\.content");
        AuditTaskProperties.add("outmsg\\.\\[.+?\\]\\.notifysubject");
        AuditTaskProperties.add("circulatemodel\\.circulate\\.suggestion");
        AuditTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
        AuditTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.valueshowtext");
        AuditTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
        AuditTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.value");
        AuditTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.suggestion");
        AuditTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
        AuditTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.valueshowtext");
        AuditTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
        AuditTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.value");
        AuditTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.value");
        AuditTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.valueshowtext");
        AuditTaskProperties.add("autoaudit\\.autoopinionwhenmatch");
        AuditTaskProperties.add("autoaudit\\.processhandler");
        AuditTaskProperties.add("auditpointmodel\\.auditpointtitle");
        AuditTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.displayname");
        AuditTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.errormessage");
        AuditTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.instruction");
        AuditTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.bizrule\\.expression");
        AuditTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.bizrule\\.expression\\.entryentity\\.\\[.+?\\]\\.value");
        AuditTaskProperties.add("auditcommentmodel\\.auditcomments\\.\\[.+?\\]\\.content");
        AuditTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.btnname");
        AuditTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.extbtn_operation");
        AuditTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.operationname");
        AuditTaskProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.description");
        AuditTaskProperties.add("participant\\.displayinfo");
        AuditTaskProperties.add("billsetting\\.pageparameter\\.\\[.+?\\]\\.parametername");
        AuditTaskProperties.add("customauditmsg");
        multiLanguageProp.put("AuditTask", AuditTaskProperties);

        // This is added after the put above, but lookups still see it because the map holds this
        // same list instance.
        AuditTaskProperties.add("advappschememodel\\.advappschemes\\.\\[.+?\\]\\.showtext");

        BillTaskProperties.add("name");
        BillTaskProperties.add("subject\\.\\[.+?\\]\\.customsubject");
        BillTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        BillTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        BillTaskProperties.add("outmsg\\.\\[.+?\\]\\.content");
        BillTaskProperties.add("outmsg\\.\\[.+?\\]\\.notifysubject");
        BillTaskProperties.add("inmsg\\.\\[.+?\\]\\.content");
        BillTaskProperties.add("inmsg\\.\\[.+?\\]\\.notifysubject");
        BillTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        BillTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        BillTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.name");
        BillTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.name");
        BillTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.documentation");
        BillTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.name");
        BillTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config");
        multiLanguageProp.put("BillTask", BillTaskProperties);

        YunzhijiaTaskProperties.add("customauditmsg");
        YunzhijiaTaskProperties.add("name");
        YunzhijiaTaskProperties.add("entityname");
        YunzhijiaTaskProperties.add("documentation");
        YunzhijiaTaskProperties.add("subject\\.customsubject");
        YunzhijiaTaskProperties.add("subject\\.\\[.+?\\]\\.customsubject");
        YunzhijiaTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.description");
        YunzhijiaTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        YunzhijiaTaskProperties.add("outmsg\\.\\[.+?\\]\\.content");
        YunzhijiaTaskProperties.add("outmsg\\.\\[.+?\\]\\.notifysubject");
        YunzhijiaTaskProperties.add("inmsg\\.\\[.+?\\]\\.content");
        YunzhijiaTaskProperties.add("inmsg\\.\\[.+?\\]\\.notifysubject");
        YunzhijiaTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        YunzhijiaTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        YunzhijiaTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.name");
        YunzhijiaTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.name");
        YunzhijiaTaskProperties.add("decisionoptions\\.\\[.+?\\]\\.rejectoptions\\.\\[.+?\\]\\.documentation");
        YunzhijiaTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.name");
        YunzhijiaTaskProperties.add("expiremodel\\.timecontrols\\.\\[.+?\\]\\.operation\\.config");
        YunzhijiaTaskProperties.add("skipcondition\\.showtext");
        YunzhijiaTaskProperties.add("skipcondition\\.description");
        YunzhijiaTaskProperties.add("circulatemodel\\.circulate\\.suggestion");
        YunzhijiaTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
        YunzhijiaTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.valueshowtext");
        YunzhijiaTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
        YunzhijiaTaskProperties.add("circulatemodel\\.circulate\\.participant\\.\\[.+?\\]\\.value");
        YunzhijiaTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.suggestion");
        YunzhijiaTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.participant_showvaluepre");
        YunzhijiaTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.valueshowtext");
        YunzhijiaTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.condruleshowtext");
        YunzhijiaTaskProperties.add("autocoordinatemodel\\.autocoordinate\\.participant\\.\\[.+?\\]\\.value");
        YunzhijiaTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.value");
        YunzhijiaTaskProperties.add("participant\\.participant\\.\\[.+?\\]\\.valueshowtext");
        YunzhijiaTaskProperties.add("auditpointmodel\\.auditpointtitle");
        YunzhijiaTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.displayname");
        YunzhijiaTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.errormessage");
        YunzhijiaTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.instruction");
        YunzhijiaTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.bizrule\\.expression");
        YunzhijiaTaskProperties.add("auditpointmodel\\.auditpoints\\.\\[.+?\\]\\.bizrule\\.expression\\.entryentity\\.\\[.+?\\]\\.value");
        YunzhijiaTaskProperties.add("auditcommentmodel\\.auditcomments\\.\\[.+?\\]\\.content");
        YunzhijiaTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.btnname");
        YunzhijiaTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.extbtn_operation");
        YunzhijiaTaskProperties.add("btnmodel\\.extendbtns\\.\\[.+?\\]\\.operationname");
        YunzhijiaTaskProperties.add("variablegroup\\.variables\\.\\[.+?\\]\\.description");
        YunzhijiaTaskProperties.add("participant\\.displayinfo");
        YunzhijiaTaskProperties.add("billsetting\\.pageparameter\\.\\[.+?\\]\\.parametername");
        multiLanguageProp.put("YunzhijiaTask", YunzhijiaTaskProperties);

        AutoTaskProperties.add("name");
        AutoTaskProperties.add("service\\.entityname");
        AutoTaskProperties.add("documentation");
        AutoTaskProperties.add("outmsg\\.\\[.+?\\]\\.content");
        AutoTaskProperties.add("outmsg\\.\\[.+?\\]\\.notifysubject");
        AutoTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        AutoTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        AutoTaskProperties.add("inmsg\\.\\[.+?\\]\\.content");
        AutoTaskProperties.add("inmsg\\.\\[.+?\\]\\.notifysubject");
        AutoTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        AutoTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        multiLanguageProp.put("AutoTask", AutoTaskProperties);

        NotifyTaskProperties.add("name");
        NotifyTaskProperties.add("documentation");
        NotifyTaskProperties.add("outmsg\\.\\[.+?\\]\\.content");
        NotifyTaskProperties.add("outmsg\\.\\[.+?\\]\\.notifysubject");
        NotifyTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        NotifyTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        NotifyTaskProperties.add("inmsg\\.\\[.+?\\]\\.content");
        NotifyTaskProperties.add("inmsg\\.\\[.+?\\]\\.notifysubject");
        NotifyTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        NotifyTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        multiLanguageProp.put("NotifyTask", NotifyTaskProperties);

        WaitTaskProperties.add("name");
        WaitTaskProperties.add("documentation");
        WaitTaskProperties.add("outmsg\\.\\[.+?\\]\\.content");
        WaitTaskProperties.add("outmsg\\.\\[.+?\\]\\.notifysubject");
        WaitTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        WaitTaskProperties.add("outmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        WaitTaskProperties.add("inmsg\\.\\[.+?\\]\\.content");
        WaitTaskProperties.add("inmsg\\.\\[.+?\\]\\.notifysubject");
        WaitTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.valueshowtext");
        WaitTaskProperties.add("inmsg\\.\\[.+?\\]\\.receiver\\.\\[.+?\\]\\.value");
        WaitTaskProperties.add("condition\\.showtext");
        WaitTaskProperties.add("condition\\.description");
        multiLanguageProp.put("WaitTask", WaitTaskProperties);

        StartSignalEventProperties.add("name");
        StartSignalEventProperties.add("documentation");
        multiLanguageProp.put("StartSignalEvent", StartSignalEventProperties);

        CallActivityProperties.add("name");
        CallActivityProperties.add("outmsg\\.\\[.+?\\]\\.content");
        CallActivityProperties.add("outmsg\\.\\[.+?\\]\\.notifysubject");
        CallActivityProperties.add("inmsg\\.\\[.+?\\]\\.content");
        CallActivityProperties.add("inmsg\\.\\[.+?\\]\\.notifysubject");
        CallActivityProperties.add("callprocessname");
        CallActivityProperties.add("addresskeyname");
        CallActivityProperties.add("inparameters\\.\\[.+?\\]\\.paramname");
        CallActivityProperties.add("inparameters\\.\\[.+?\\]\\.desc");
        CallActivityProperties.add("outparameters\\.\\[.+?\\]\\.paramname");
        CallActivityProperties.add("outparameters\\.\\[.+?\\]\\.desc");
        multiLanguageProp.put("CallActivity", CallActivityProperties);

        EndNoneEventProperties.add("name");
        EndNoneEventProperties.add("documentation");
        multiLanguageProp.put("EndNoneEvent", EndNoneEventProperties);

        EndTerminateEventProperties.add("name");
        EndTerminateEventProperties.add("documentation");
        multiLanguageProp.put("EndTerminateEvent", EndTerminateEventProperties);

        SequenceFlowProperties.add("name");
        multiLanguageProp.put("SequenceFlow", SequenceFlowProperties);

        // This runs last because extended types copy the list of an already registered parent
        // type; a parent registered later would not be found.
        putExtendedModelMultiLangProps();
    }

    // 根据应用ID查询模型、流程定义、资源，返回该资源ID的集合
    public static List<Long> getWorkflowMultiLanguageIds(String applicationId) {
        // Returns an empty list for a blank application id. Otherwise it gathers resource ids only
        // from models of that application whose deploymentid is not 0, from their enabled process
        // definitions, and from those definitions' dynamic config schemes.
        if (WfUtils.isEmpty(applicationId)) {
            logger.info("翻译平台传递过来的应用Id为空！");
            return Collections.emptyList();
        }
        // The set removes ids shared by several models, definitions or schemes. Copying it into a
        // list at the end gives the return type but no defined order.
        Set<Long> resourceIds = new HashSet<>();
        List<Long> newResourceIds = new ArrayList<>();

        RepositoryService repositoryService = getRepositoryService();
        QFilter qFilterAppId = new QFilter("applicationid", "=", applicationId);
        QFilter qFilterDeployId = new QFilter("deploymentid", "!=", 0);
        List<ModelEntity> models = repositoryService.findModelsByFilters(new QFilter[] { qFilterAppId, qFilterDeployId });
        if (models == null || models.isEmpty()) {
            logger.info("该应用下的没有找到已经发布的流程模型！");
            return Collections.emptyList();
        }
        for (ModelEntity model : models) {
            QFilter qFilterModelId = new QFilter("modelid", "=", model.getId());
            // 只取当前生效版本的流程定义
            QFilter qFilterEnable = new QFilter("enable", "=", "enable");
            List<ProcessDefinitionEntity> processDefinitions = repositoryService
                    .findEntitiesByFilters("wf_processdefinition", new QFilter[] { qFilterModelId, qFilterEnable });
            // A model with no enabled definition is skipped entirely, so its own BPMN XML resource
            // id is not added either.
            if (processDefinitions == null || processDefinitions.isEmpty()) {
                continue;
            }
            for (ProcessDefinitionEntity processDefinitionEntity : processDefinitions) {
                List<DynamicConfigSchemeEntity> schemes = repositoryService
                        .getDynamicConfigSchemeEntitysByProcessdefineId(processDefinitionEntity.getId());
                // Each scheme contributes its JSON resource and each definition its own resource;
                // after the inner loop the model adds its BPMN XML resource.
                for (DynamicConfigSchemeEntity scheme : schemes) {
                    resourceIds.add(scheme.getJsonResourceId());
                }
                resourceIds.add(processDefinitionEntity.getResourceId());
            }
            resourceIds.add(model.getBPMNXMLID());
        }
        newResourceIds.addAll(resourceIds);
        return newResourceIds;
    }

    /**
     * Resolves the repository through WfUtils on every call; nothing is cached here.
     */
    private static RepositoryService getRepositoryService() {
        WorkflowService wfService = WfUtils.getWfService();
        return wfService.getRepositoryService();
    }

    /**
     * Lets extended stencil types reuse the regexes of the built-in type they inherit from, as
     * reported by ModelConfigUtil.
     */
    private static void putExtendedModelMultiLangProps(){
        Set<String> types = ModelConfigUtil.getAllExtendedStencilTypes();
        if(types==null || types.isEmpty())
            return;

        // Calling the synchronized getter here does not re-run initialization. The same thread
        // already holds the class lock, which is reentrant, and the map is non-empty by now.
        Map<String, List<String>> multiLangProps = getMultiLanguageProp();

        for(String stencilType:types){
            String parentType = ModelConfigUtil.getExtendNodeInheritStencilType(stencilType);
            if(parentType!=null){
                // This puts the parent's list itself, not a copy, so child and parent share one
                // list. A parent type that is not registered yields null, which the extractor
                // treats as having no translatable properties.
                multiLangProps.put(stencilType, multiLangProps.get(parentType));
            }else{
                // Types with no known parent are only logged, so their nodes contribute no terms.
                logger.info(String.format("找不到 %s 节点继承的节点类型！", stencilType));
            }
        }
    }

    /**
     * 根据资源Id查询多语言词条
     * @param resourceId 资源ID
     * @return
     */
    public static Map<String, Object> getMultiLanguageWords(Long resourceId) {
        // Merges the locale records of one resource into a single view in which each data path
        // maps to a map of lang to text. Example: records with data {"n1.name":"审批"} for zh_CN and
        // {"n1.name":"Approve"} for en_US give data {"n1.name":{"zh_CN":"审批","en_US":"Approve"}}.
        Map<String, Object> multiLanguageWords = new HashMap<>();
        ResourceEntity resource = getRepositoryService().getResourceById(resourceId);
        // Each content entry is one locale's JSON record, as written by
        // extractWordsAndSaveOrUpdate or applyMultiLanguageWords.
        ILocaleString content = resource.getContent();
        Map<String, Object> properties = new HashMap<>();
        for (String contentKey : content.keySet()) {
            String multiLangContent = content.get(contentKey);
            JSONObject multiLangContentObject = JSON.parseObject(multiLangContent);
            JSONObject multiLangProperties = multiLangContentObject.getJSONObject("data");
            // Records whose data WfUtils.isEmptyString judges empty are skipped entirely, header
            // fields included.
            if (!WfUtils.isEmptyString(multiLangProperties)) {
                // The language key comes from the record's own lang field, not from the content
                // key it is stored under.
                String lang = multiLangContentObject.getString("lang");
                String name = multiLangContentObject.getString("name");
                Long processId = multiLangContentObject.getLong("processId");
                String version = multiLangContentObject.getString("version");

                for (String propertiesKey : multiLangProperties.keySet()) {
                    String propertiesValue = (String) multiLangProperties.get(propertiesKey);
                    // Empty texts are dropped, so a path appears only if at least one locale has a
                    // value for it.
                    if (!WfUtils.isEmptyString(propertiesValue)) {
                        Map<String, String> word = (Map<String, String>)properties.get(propertiesKey);
                        if (word == null) {
                            word = new HashMap<>();
                            properties.put(propertiesKey, word);
                        }
                        word.put(lang, propertiesValue);
                    }
                }

                // Header fields are rewritten for every locale that has data, so name, processId
                // and version end up coming from whichever record is iterated last. If no locale
                // has data, the returned map stays empty.
                multiLanguageWords.put(RESOURCEID, resourceId);
                multiLanguageWords.put("name", name);
                multiLanguageWords.put(PROCESSID, processId);
                multiLanguageWords.put(VERSION, version);
                multiLanguageWords.put("data", properties);
            }
        }
        return multiLanguageWords;
    }

    // 翻译平台翻译完成以后需要将翻译词条重新更新到流程模型
    public static void applyMultiLanguageWords(Map<String, Object> mutiLangDatas) {
        // Stores translated records sent back for one model. Each element of mulLangInfo becomes
        // the record for the request's lang on the resource that element names.
        if (!validateMutiLangDatas(mutiLangDatas)) {
            return;
        }
        // validateMutiLangDatas has already checked these keys. The casts still require values
        // that are already a Long, a String and a List; other types fail here.
        Long processId = (Long) mutiLangDatas.get(PROCESSID);
        String lang = (String) mutiLangDatas.get("lang");
        RepositoryService repositoryService = getRepositoryService();
        List<Map<String, Object>> mulLangInfo = (List<Map<String, Object>>) mutiLangDatas.get(MULLANGINFO);
        for (Map<String, Object> datas : mulLangInfo) {
            // The incoming element map is changed in place and serialized as the stored record, so
            // every key it carries, data included, is kept.
            datas.put(PROCESSID, processId);
            // The same model is looked up for every element; if it is missing, each element is
            // logged and skipped.
            ModelEntity model = repositoryService.getModel(processId);
            if (model == null) {
                logger.error(String.format("流程模型Id为[%s]的流程模型不存在", processId));
                continue;
            }

            datas.put("name", model.getName());
            datas.put("lang", lang);
            datas.put(VERSION, model.getVersion());
            Long resourceId = (Long) datas.get(RESOURCEID);
            if (WfUtils.isEmpty(resourceId)) {
                logger.error("您所传递的参数结构不正确，资源Id:resourceId为空！");
                continue;
            }
            ResourceEntity resourceEntity = repositoryService.getResourceById(resourceId);
            if (resourceEntity == null) {
                logger.error(String.format("资源Id为[%s]的资源不存在", resourceId));
                continue;
            }
            ILocaleString content = resourceEntity.getContent();
            // setItem replaces only this language's record; other locales in the content stay as
            // they were.
            content.setItem(lang, SerializationUtils.toJsonString(datas));
            resourceEntity.setContent(content);
            repositoryService.saveOrUpdateEntity(resourceEntity);
        }
    }

    // 为翻译平台生成对应的多语言的翻译包
    public static Map<String, Object> makeMultiLanguagePackage(Map<String, Object> mutiLangDatas) {
        // Builds SQL that moves translated records onto the resources of the model a package came
        // from, mapped through wf_resourcerelation, and returns the script with its file name. It
        // returns null when validation fails or the model is missing.
        if (!validateMutiLangDatas(mutiLangDatas)) {
            return null;
        }
        Long newModelId = (Long) mutiLangDatas.get(PROCESSID);
        RepositoryService repositoryService = getRepositoryService();

        ModelEntity model = repositoryService.getModel(newModelId);
        if (model == null) {
            logger.error("流程模型Id为[%s]的流程模型不存在，请检查所传递的参数：processId是否正确！");
            return null;
        }
        String modelKey = model.getKey();
        String newVersion = model.getVersion();

        String lang = (String) mutiLangDatas.get("lang");
        StringBuilder multiLangPackSQL = new StringBuilder();
        List<Map<String, Object>> mulLangInfo = (List<Map<String, Object>>) mutiLangDatas.get(MULLANGINFO);
        // One primary key is generated per element up front. i advances only for elements that
        // produce SQL, so keys are used in order and any left unused stay at the end of the array.
        String[] fpkids = ORM.create().genStringIds("wf_resource", mulLangInfo.size());
        int i = 0;
        for (Map<String, Object> datas : mulLangInfo) {
            if (datas.isEmpty()) {
                logger.error("您所传递的参数结构不正确，资源信息：data为空！");
                continue;
            }
            Long newResourceId = (Long) datas.get(RESOURCEID);
            if (WfUtils.isEmpty(newResourceId)) {
                logger.error("您所传递的参数结构不正确，资源Id:resourceId为空！");
                continue;
            }
            // The relation row is found by this model's key, its current version and the element's
            // resource id; only the first matching row is used.
            QFilter qFProcNumber = new QFilter("procnumber", "=", modelKey);
            QFilter qFNewVersion = new QFilter("newversion", "=", newVersion);
            QFilter qFNewResourceId = new QFilter("newresourceid", "=", newResourceId);
            List<ResourceRelationEntity> resourceRelationEntities = repositoryService
                    .findEntitiesByFilters("wf_resourcerelation", new QFilter[] { qFProcNumber, qFNewVersion, qFNewResourceId });
            if (resourceRelationEntities == null || resourceRelationEntities.isEmpty()) {
                logger.error(String.format("根据流程编码[%s]和版本号[%s]查询不到流程资源关系相关记录！", modelKey, newVersion));
                continue;
            }
            ResourceRelationEntity resourceRelation = resourceRelationEntities.get(0);
            Long originalResourceId = resourceRelation.getOriginalResourceId();
            if (WfUtils.isEmpty(originalResourceId)) {
                logger.error("流程编码为[%s]版本号为[%s]的流程未在资源关系表里找到原资源Id！");
                continue;
            }
            // The record is rewritten to carry the original resource id, model id and version and
            // the model's zh_CN name, so the stored JSON refers to the ids held in the relation
            // row.
            datas.put(RESOURCEID, originalResourceId);
            datas.put(PROCESSID, resourceRelation.getOriginalModelId());
            datas.put("name", model.getName().getLocaleValue_zh_CN());
            datas.put("lang", lang);
            datas.put(VERSION, resourceRelation.getOriginalVersion());
            String content = SerializationUtils.toJsonString(datas);

            // 转义单引号，避免词条内容破坏生成的SQL语句
            String sqlLang = lang.replace("'", "''");
            String sqlContent = content.replace("'", "''");

            // Deleting the row for this id and locale before the insert lets the pair replace an
            // existing translation rather than add a second row.
            String deleteSQL = "delete from t_wf_gebytearray_l where fid = " + originalResourceId + " and flocaleid='"
                    + sqlLang + "';";

            String insertSQL = "insert into t_wf_gebytearray_l(fpkid,fid,flocaleid,fcontent) values ('" + fpkids[i]
                    + "'," + originalResourceId + ",'" + sqlLang + "','" + sqlContent + "');";
            // Each element gives one delete line followed by one insert line.
            multiLangPackSQL.append(deleteSQL).append('\n').append(insertSQL).append('\n');
            // 多个资源时，每组语句之间空一行
            if (mulLangInfo.size() > 1) {
                multiLangPackSQL.append('\n');
            }
            i++;
        }
        // Example: model key "P001" and lang "en_US" give the file name "P001.en_US.sql".
        String fileName = String.format("%s.%s%s", modelKey, lang, FILE_SUFFIX);
        Map<String, Object> sqls = new HashMap<>();
        sqls.put("sqls", multiLangPackSQL.toString());
        sqls.put("fileName", fileName);
        return sqls;
    }

    /**
     * Checks the shared request shape: a non-empty map with processId, lang and a non-empty
     * mulLangInfo list. It logs the first missing part and returns false.
     */
    private static boolean validateMutiLangDatas(Map<String, Object> mutiLangDatas) {
        if (mutiLangDatas == null || mutiLangDatas.isEmpty()) {
            logger.error("您所传递的参数不正确，参数为空，请重新检查！");
            return false;
        }
        Long processId = (Long) mutiLangDatas.get(PROCESSID);
        if (WfUtils.isEmpty(processId)) {
            logger.error("您所传递的参数结构不正确，流程模型Id:processId为空！");
            return false;
        }
        String lang = (String) mutiLangDatas.get("lang");
        if (WfUtils.isEmpty(lang)) {
            logger.error("您所传递的参数结构不正确，语种编码：lang为空！");
            return false;
        }
        List<Map<String, Object>> mulLangInfo = (List<Map<String, Object>>) mutiLangDatas.get(MULLANGINFO);
        if (mulLangInfo == null || mulLangInfo.isEmpty()) {
            logger.error("您所传递的参数结构不正确，多语言资源信息：mulLangInfo为空！");
            return false;
        }
        return true;
    }

    /**
     * Builds an empty term record holding every header key and an empty data map, the shape each
     * stored locale record has.
     */
    public static Map<String, Object> getMultiLangResourceTemplate(Long resourceId, String name, Long processId,
            String version, String lang) {
        Map<String, Object> template = new HashMap<>();
        template.put(RESOURCEID, resourceId);
        template.put("lang", lang);
        template.put("name", name);
        template.put(PROCESSID, processId);
        template.put(VERSION, version);
        template.put("data", new HashMap<String, Object>());
        return template;
    }

    /**
     * Same record, but with data set to the given map object as passed; a null map is stored as
     * null.
     */
    public static Map<String, Object> getMultiLangResourceTemplate(Long resourceId, String name, Long processId,
            String version, String lang, Map<String, Object> data) {
        Map<String, Object> template = getMultiLangResourceTemplate(resourceId, name, processId, version, lang);
        template.put("data", data);
        return template;
    }

    /**
     * 获取流程模型json数据，将多语言词条提取出来，并更新到流程模型资源实体
     *
     * @param resourceId
     * @param name
     * @param processId
     * @param version
     * @param key
     */
    public static void extractWordsAndSaveOrUpdate(Long resourceId, String name, Long processId, String version,
            String key) {
        // The record is written under the request's current language, and the resource is marked
        // as being in that language.
        String lang = RequestContext.get().getLang().toString();
        Map<String, Object> multiLanguageWords = getMultiLangResourceTemplate(resourceId, name, processId, version,
                lang);
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        ResourceEntity resource = service.getRepositoryService().getResourceById(resourceId);
        // 流程模型json
        String modelJson = resource.getData();
        // Removing every "{}" before the emptiness check makes data of just "{}" count as no
        // model, so nothing is extracted or saved.
        if (!WfUtils.isEmpty(modelJson.replace("{}", ""))) {
            JSONObject root = JSON.parseObject(modelJson);

            // 抽取流程模型多语言词条
            Map<String, Object> datas = getExtractedMultiLangTerms(root, key);
            // key is the process number used to derive stencil types from resource ids such as
            // "P001_UserTask3".
            multiLanguageWords.put("data", datas);

            // 将翻译词条更新到流程模型资源实体
            if (datas.size() > 0) {
                ILocaleString content = resource.getContent();
                content.setItem(lang, SerializationUtils.toJsonString(multiLanguageWords));
                resource.setContent(content);
                resource.setCurrentLanguage(lang);
                service.getRepositoryService().saveOrUpdateEntity(resource);
            }
        }
    }

    /**
     * 提取流程模型的翻译词条
     *
     * @param root
     *            -流程模型Json
     *
     * @param procNumber
     *            -流程编码
     *
     * @return 参数列表
     */
    public static Map<String, Object> getExtractedMultiLangTerms(JSONObject root, String procNumber) {
        // Entry point for extraction. The returned map uses paths as keys and raw property values
        // as values, for example "UserTask3.name" to "Approve".
        Map<String, Object> datas = new HashMap<>();
        extractMultiLanguageProperties(root, datas, procNumber);
        return datas;
    }

    /**
     * 递归提取流程模型的翻译词条
     */
    private static void extractMultiLanguageProperties(JSONObject node, Map<String, Object> datas, String key) {
        // The stencil type is resolved in order: an explicit stencil.id wins, then a type parsed
        // from the resource id. A node with neither is taken as the diagram root, with id node_1.
        String resourceId = node.getString("resourceId");
        String stencilId = node.getJSONObject("stencil") == null ? null
                : node.getJSONObject("stencil").getString("id");

        // 获取节点的StencilType
        if (stencilId == null && resourceId != null) {
            // The key is spliced into the regex as given. Example: key "P001" and resourceId
            // "P001_UserTask3" give "UserTask". If the id does not fit the pattern, the whole id
            // is returned, which normally matches no registered type.
            stencilId = resourceId.replaceFirst(key + "_([a-zA-Z]+)\\d+", "$1");
        }
        if(stencilId == null && resourceId == null){
            stencilId = "BPMNDiagram";
            resourceId = "node_1";
        }
        // An empty type skips this node's own properties, but its children are still visited.
        if(WfUtils.isNotEmpty(stencilId)){
            extractMultiLanguageForProperties(node, datas, resourceId, stencilId);
        }
        // Recurses through childShapes at every depth into the same datas map; paths stay apart
        // only through their resource id prefix.
        JSONArray childShapes = node.getJSONArray(CHILDSHAPES);
        if (childShapes != null && childShapes.size() > 0) {
            for (Object child : childShapes) {
                extractMultiLanguageProperties((JSONObject) child, datas, key);
            }
        }
    }

    private static void extractMultiLanguageForProperties(JSONObject node, Map<String, Object> datas, String resourceId, String stencilId){
        // A stencil type without registered regexes, or a node without properties, contributes
        // nothing.
        List<String> multiLangProps = getMultiLanguageProp().get(stencilId);

        if (multiLangProps == null || multiLangProps.isEmpty()){
            return;
        }
        JSONObject properties = node.getJSONObject("properties");
        if (properties == null || properties.isEmpty()) {
            return;
        }
        for (String propertyKey : properties.keySet()) {
            Object value = properties.get(propertyKey);
            // Each top-level property starts a path "resourceId.propertyKey", and deeper levels
            // append to it.
            String path = String.format("%s.%s", resourceId, propertyKey);
            // 抽取属性中的多语言词条
            extractMultiLanguagePropertiesFromObject(value, datas, path, multiLangProps);
        }
    }

    /**
     * Builds paths depth first: map entries add ".key", list elements add ".[id]", and leaves are
     * checked against the regexes. Example: properties
     * {"decisionOptions":[{"id":"opt1","name":"Agree"}]} on UserTask3 yield the leaf path
     * "UserTask3.decisionOptions.[opt1].name" and store Agree under it. The sibling path
     * "...[opt1].id" matches no pattern and is skipped.
     */
    private static  void extractMultiLanguagePropertiesFromObject(Object value, Map<String, Object> datas, String path,
        List<String> multiLangProps){
        // 属性是对象
        if (value instanceof Map) {
            Map<String, Object> node = (Map<String, Object>) value;
            for (Map.Entry<String, Object> entry : node.entrySet()) {
                String key = entry.getKey();
                Object val = entry.getValue();
                String patch = String.format("%s.%s", path, key);
                extractMultiLanguagePropertiesFromObject(val, datas, patch, multiLangProps);
            }
        }
        // 属性是对象数组
        else if (value instanceof List) {
            List<Object> items = (List<Object>) value;
            for (Object item : items) {
                String id = null;
                if (item instanceof Map) {
                    Map<String, Object> obj = (Map<String, Object>) item;
                    // 优先使用ID做唯一标识
                    id = getString(obj.get("id"));
                    // A map element without id falls back to itemId. With neither, id stays null
                    // and the segment becomes "[null]", so several such elements in one list share
                    // a path and a later value replaces an earlier one.
                    id = WfUtils.isNotEmpty(id) ? id : getString(obj.get("itemId"));
                }
                // 没有ID属性，只能用items的Hash值做唯一标识
                else {
                    // Non-map elements such as plain strings use their hash code, so equal values
                    // in one list share a single path.
                    id = String.valueOf(item.hashCode());
                }
                String patch = String.format("%s.[%s]", path, id);
                extractMultiLanguagePropertiesFromObject(item, datas, patch, multiLangProps);
            }
        }
        // 基本类型属性
        else {
            // 判断属性是否属于多语言属性
            extractFromBasicProperty(value, datas, path, multiLangProps);
        }
    }

    /**
     * Keeps null as null instead of turning it into the text "null", so the itemId fallback above
     * can tell an id is missing.
     */
    private static String getString(Object value) {
        return value == null ? null : value.toString();
    }

    private static void extractFromBasicProperty(Object value, Map<String, Object> datas, String path,
            List<String> multiLangProps) {
        // Null leaves are never stored, but matching empty strings are; values keep their original
        // JSON type.
        if (isMultiProperty(path, multiLangProps) && value != null) {
            datas.put(path, value);
        }
    }

    // 判断属性是否属于多语言属性
    private static boolean isMultiProperty(String path, List<String> multiLangProps) {
        // Drops everything up to the first dot, which is the resource id, and lowercases the rest,
        // because the regexes are written in lowercase and relative to the node. Example:
        // "UserTask3.Name" becomes "name".
        String propPath = path.substring(path.indexOf('.') + 1).toLowerCase();
        for (String regex : multiLangProps) {
            // matches requires the whole path to fit the pattern. So "decisionoptions.[opt1].name"
            // matches the decision option entry, but "decisionoptions.[opt1].id" matches none.
            if (propPath.toLowerCase().matches(regex)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 流程模型多语言词条批量更新
     *
     * @param resourceId
     */
    @Deprecated
    public static void mergeMultiLanguageWords(Long resourceId) {
        // Writes the current request language's record back into the model JSON itself and saves
        // it, marking the resource as being in that language.
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);

        ResourceEntity resource = service.getRepositoryService().getResourceById(resourceId);

        String modelJson = resource.getData();
        ILocaleString content = resource.getContent();
        // A null model, or one that is only "{}", leaves the resource unchanged.
        if (modelJson != null && !WfUtils.isEmpty(modelJson.replace("{}", ""))) {
            Map<String, Object> root = JSON.parseObject(modelJson, Map.class);

            // Only the root and its direct childShapes are indexed by resource id. Terms whose
            // prefix names a deeper node find no node and are skipped.
            Map<String, Map<String, Object>> relation = new HashMap<>();
            relation.put((String) root.get(RESOURCEID), root);
            List<Map<String, Object>> childShapes = (List<Map<String, Object>>) root.get(CHILDSHAPES);
            if (childShapes != null) {
                for (Map<String, Object> child : childShapes) {
                    relation.put((String) child.get(RESOURCEID), child);
                }
            }

            String lang = RequestContext.get().getLang().toString();
            String contentLocaleString = content.getItem(lang);
            // There is nothing to merge when this language has no record.
            if (WfUtils.isEmpty(contentLocaleString)) {
                return;
            }
            JSONObject contentObject = JSON.parseObject(contentLocaleString);
            JSONObject multiLanguageWords = contentObject.getJSONObject("data");
            if (!WfUtils.isEmptyString(multiLanguageWords)) {
                for (String multiLanguageWordsKey : multiLanguageWords.keySet()) {
                    Object wordValue = multiLanguageWords.get(multiLanguageWordsKey);
                    replaceMultiLanguageProperties(relation, multiLanguageWordsKey, wordValue);
                }
                String data = SerializationUtils.toJsonString(root);
                resource.setData(data);
                resource.setCurrentLanguage(lang);
                service.getRepositoryService().saveOrUpdateEntity(resource);
            }
        }
    }

    /**
     * Returns the model JSON as seen in lang. It returns the stored data unchanged when that data
     * is empty, when it is already in lang or its language is unset, or when lang has no record
     * with a data map. Otherwise it returns a re-serialized copy with lang's terms overlaid; the
     * resource itself is neither modified nor saved.
     */
    private static String getMultiLanguageResourceData(ResourceEntity resource, String lang, boolean isPatch) {
        String currentLanguage = resource.getCurrentLanguage();
        String data = resource.getData();

        if (BpmnModelUtil.isEmptyResource(data)) {
            logger.info(String.format("%s 资源数据为空！", resource.getId()));
            return data;
        }

        if (WfUtils.isEmpty(currentLanguage) || currentLanguage.equals(lang)) {
            return data;
        }

        String multiContent = null;
        if (resource.getContent() == null
                || BpmnModelUtil.isEmptyResource(multiContent = resource.getContent().get(lang))) {
            logger.info(String.format("%s 资源 %s 语种数据为空！", resource.getId(), lang));
            return data;
        }

        JSONObject multiData = JSON.parseObject(multiContent).getJSONObject("data");
        if (multiData == null) {
            return data;
        }


        Map<String, Object> root = JSON.parseObject(data, Map.class);

        // Uses the same one-level index as mergeMultiLanguageWords: the root plus its direct
        // childShapes.
        Map<String, Map<String, Object>> relation = new HashMap<>();
        relation.put((String) root.get(RESOURCEID), root);
        List<Map<String, Object>> childShapes = (List<Map<String, Object>>) root.get(CHILDSHAPES);
        if (childShapes != null) {
            for (Map<String, Object> child : childShapes) {
                relation.put((String) child.get(RESOURCEID), child);
            }
        }

        // Each term overwrites at most one value in the parsed tree.
        for (String itemKey : multiData.keySet()) {
            Object multiValue = multiData.get(itemKey);
            replaceMultiLanguageProperties(relation, itemKey, multiValue);
        }

        // 返回替换之后的流程模型数据
        return SerializationUtils.toJsonString(root);
    }
    public static String getMultiLanguageResourceData(ResourceEntity resource, String lang){
        return getMultiLanguageResourceData(resource, lang, false);
    }

    public static String getMultiLanguagePatchResourceData(ResourceEntity resource, String lang){
        return getMultiLanguageResourceData(resource, lang, true);
    }

    /**
     * Splits a path such as "UserTask3.decisionOptions.[opt1].name" on dots. The first part picks
     * the node; two parts mean a direct property, more parts mean a nested walk, and a single part
     * changes nothing.
     */
    private static void replaceMultiLanguageProperties(Map<String, Map<String, Object>> relation,
            String multiLanguageWordsKey, Object wordValue) {
        String[] strKey = multiLanguageWordsKey.split("\\.");
        String resId = strKey[0];
        Map<String, Object> node = relation.get(resId);
        // Unknown resource ids and empty nodes are ignored.
        if (node == null || node.size() <= 0) {
            return;
        }
        Map<String, Object> properties = (Map<String, Object>) node.get("properties");
        if (strKey.length > 2) {
            int i = 0;
            replaceMultiLanguagePropertiesForObject(i, properties, strKey, wordValue);
        } else if (strKey.length == 2) {
            replaceMultiLanguagePropertiesForBasic(properties, strKey, wordValue);
        }
    }

    /**
     * Walks strKey starting at position i+1. Example: for
     * ["UserTask3","decisionOptions","[opt1]","name"] with i=0 it reads decisionOptions. As a
     * JSONArray it moves to "[opt1]", strips the brackets, finds the element whose unique-key
     * field equals "opt1", and recurses with i=2, which sets name on that element.
     */
    private static void replaceMultiLanguagePropertiesForObject(int i, Map<String, Object> properties, String[] strKey,
            Object wordValue) {
        if (i > strKey.length - 1) {
            return;
        }
        i = i + 1;
        String key = strKey[i];
        Object subValue = properties.get(key);
        // Only fastjson JSONArray and JSONObject values are descended into. Any other value, or a
        // missing key, is treated as a leaf and set, so a path can add a property that was not
        // there before.
        if (subValue instanceof JSONArray) {
            List<Map<String, Object>> subProperties = (List<Map<String, Object>>) properties.get(key);
            // BpmnDiffUtil chooses, per list name, which element field is compared with the path
            // id. If no element's field equals the id the extractor wrote, the list is left
            // unchanged.
            String idKey = BpmnDiffUtil.getListElementUniqueKey(key);
            i = i + 1;
            String id = strKey[i].replaceAll("\\[|\\]", "");
            for (Map<String, Object> subProperty : subProperties) {
                // The stripped string is compared with equals, so an id field holding a non-string
                // value never matches.
                if (id.equals(subProperty.get(idKey))) {
                    replaceMultiLanguagePropertiesForObject(i, subProperty, strKey, wordValue);
                    break;
                }
            }
        } else if (subValue instanceof JSONObject) {
            Map<String, Object> subProperties = (Map<String, Object>) properties.get(key);
            // For an object, the remaining path is re-based so that index 0 is the current key,
            // and restarting at 0 then reads the next segment. Example:
            // ["UserTask3","subject","customSubject"] at i=1 becomes ["subject","customSubject"],
            // and the recursion sets customSubject inside subject.
            String[] stringKey = Arrays.copyOfRange(strKey, i, strKey.length);
            replaceMultiLanguagePropertiesForObject(0, subProperties, stringKey, wordValue);
        } else {
            properties.put(key, wordValue);
        }
    }

    /**
     * A two-part path sets the named property directly on the node's properties.
     */
    private static void replaceMultiLanguagePropertiesForBasic(Map<String, Object> properties, String[] strKey,
            Object wordValue) {
        properties.put(strKey[strKey.length - 1], wordValue);
    }

    /**同步资源多语言词条数据：从源资源同步到目标资源**/
    public static void synchronizeResourceWords(Long srcResourceId, Long targetResourceId) {
        // Copies translations from one resource's locale records onto another's and saves the
        // target. If either resource is missing, it logs and returns.
        RepositoryService repositoryService = getRepositoryService();

        ResourceEntity srcResource = (ResourceEntity) repositoryService.findEntityById(srcResourceId,
                "wf_resource");
        if (srcResource == null) {
            logger.info(String.format("源资源Id为：[%s]的流程资源实体不存在！", srcResourceId));
            return;
        }
        ResourceEntity targetResource = (ResourceEntity) repositoryService.findEntityById(targetResourceId,
                "wf_resource");
        if (targetResource == null) {
            logger.info(String.format("目标资源Id为：[%s]的流程资源实体不存在！", targetResourceId));
            return;
        }
        synchronizeWords(srcResource, targetResource);
    }

    private static void synchronizeWords(ResourceEntity srcResource, ResourceEntity targetResource) {
        ILocaleString targetContent = targetResource.getContent();
        // The target must already have content. The record returned by its getLocaleValue serves
        // as the template, giving the header and data keys for every locale produced.
        if (targetContent == null || targetContent.isEmpty()) {
            return;
        }
        Map<String, Object> targetContentMap = (Map<String, Object>) SerializationUtils
                .fromJsonString(targetContent.getLocaleValue(), Map.class);

        ILocaleString srcContent = srcResource.getContent();
        // Each non-empty source locale overwrites the target's record for that locale; target
        // locales absent from the source are kept.
        for (Map.Entry<String, String> srcEntry : srcContent.entrySet()) {
            if (WfUtils.isEmpty(srcEntry.getValue())) {
                continue;
            }
            String newTargetResWords = getNewTargetResWords(targetResource, targetContent, targetContentMap, srcEntry);
            targetContent.setItem(srcEntry.getKey(), newTargetResWords);
        }
        targetResource.setContent(targetContent);
        getRepositoryService().saveOrUpdateEntity(targetResource);
    }

    private static String getNewTargetResWords(ResourceEntity targetResource, ILocaleString targetContent,
            Map<String, Object> targetContentMap, Map.Entry<String, String> srcEntry) {
        String srcKey = srcEntry.getKey();
        String srcValue = srcEntry.getValue();

        String newTargetResContent = null;
        Map<String, Object> srcContentMap = (Map<String, Object>) SerializationUtils.fromJsonString(srcValue, Map.class);
        String lang = RequestContext.get().getLang().toString();
        // For locales other than the request language, a new record is built from the template;
        // for the request language, the template text is used unchanged.
        if (!lang.equals(srcKey)) {
                // The JSON round trip gives a deep copy, so filling in one locale's values does
                // not leak into the template used for the next locale.
                Map<String, Object> newTargetContentMap = (Map<String, Object>) SerializationUtils
                        .fromJsonString(SerializationUtils.toJsonString(targetContentMap), Map.class);
                Map<String, Object> newTargetContentData = (Map<String, Object>) newTargetContentMap
                        .get("data");
                newTargetContentMap.put("lang", srcKey);
                newTargetContentMap.put(RESOURCEID, targetResource.getId());

                Map<String, Object> srcContentData = (Map<String, Object>) srcContentMap.get("data");
                Map<String, Object> targetContentData = (Map<String, Object>) targetContentMap.get("data");
                // Only keys already in the template's data are filled, and only when the source
                // has a non-empty value; keys found only in the source are dropped. Example:
                // template data {"a.name":"Approve","b.name":"Reject"} and source data
                // {"a.name":"OK"} give {"a.name":"OK","b.name":"Reject"}.
                for (Map.Entry<String, Object> dataEntry : targetContentData.entrySet()) {
                    String dataKey = dataEntry.getKey();
                    String srcDataValue = (String) srcContentData.get(dataKey);
                    if (!WfUtils.isEmpty(srcDataValue)) {
                        newTargetContentData.put(dataKey, srcDataValue);
                    }
                }
                newTargetContentMap.put("data", newTargetContentData);

                newTargetResContent = SerializationUtils.toJsonString(newTargetContentMap);
        } else {
            // The request-language record becomes the template text, not the source's text for
            // that locale.
            newTargetResContent = targetContent.getLocaleValue();
        }

        return newTargetResContent;
    }

    /**
     * Rebuilds the header of every locale record from the arguments while keeping each record's
     * data map, then saves. If the resource is missing, it logs and returns.
     */
    public static void repairMultiLangResWords(Long resourceId, String name, Long processId, String version) {
        ResourceEntity resourceEntity = (ResourceEntity) getRepositoryService().findEntityById(resourceId,
                "wf_resource");
        if (resourceEntity == null) {
            logger.info(String.format("修复多语言词条资源时，根据资源Id：[%s]找不到对应的流程资源实体！", resourceId));
            return;
        }

        ILocaleString content = resourceEntity.getContent();
        // A fresh LocaleString replaces the old content, so only locales that existed before are
        // written back.
        ILocaleString newContent = new LocaleString();
        // 从entry中拿到词条json，然后拿到词条中的data部分跟父节点组合成新的词条json
        for (Map.Entry<String, String> entry : content.entrySet()) {
            // The content key, not the lang field stored inside the record, becomes the new
            // record's lang.
            String lang = entry.getKey();
            String resourceWords = entry.getValue();
            Map<String, Object> resourceWordsMap = (Map<String, Object>) SerializationUtils.fromJsonString(resourceWords,
                    Map.class);
            Map<String, Object> data = (Map<String, Object>) resourceWordsMap.get("data");
            Map<String, Object> newContentMap = ExtractMultiLanguageWordsUtil.getMultiLangResourceTemplate(resourceId,
                    name, processId, version, lang, data);
            newContent.setItem(lang, SerializationUtils.toJsonString(newContentMap));
        }
        resourceEntity.setContent(newContent);
        getRepositoryService().saveOrUpdateEntity(resourceEntity);
    }

    /**
     * Fills the registry on first use. It is synchronized so concurrent first calls do not both
     * initialize, and callers receive the shared map itself, which putExtendedModelMultiLangProps
     * also writes into.
     */
    private static synchronized Map<String, List<String>> getMultiLanguageProp() {
        if (multiLanguageProp.isEmpty()) {
            initMultiLanguageProp();
        }
        return multiLanguageProp;
    }

}
