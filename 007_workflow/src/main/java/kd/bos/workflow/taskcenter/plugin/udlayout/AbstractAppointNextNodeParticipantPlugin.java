/*
 * Lets an approver name the participants of the next workflow node(s) and checks node
 * participant-count rules before the approval is submitted. isShowAppointNextNodePage reads the
 * current node's next-person settings, stores them and an isControlStrategy flag in the page
 * cache, and fills the scene, way and nextNodeDealPersonList fields. showChoosePage then opens a
 * multi-select user list built from those cached settings. On submit, checkControlStrategy first
 * checks participant counts per next node, then beforeSumitForAppointNextNode writes the chosen
 * users into the dynParticipant process variable. All steps share state through page cache keys
 * such as processDefinitionId, taskId, selectRowInfo, defaultUserInfo and decisionparticipant.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipantStrategy;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.management.plugin.ApprovalPageTpl;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;

/**
 * 提交指定下一步节点处理人
 */
public class AbstractAppointNextNodeParticipantPlugin extends ApprovalPageTpl {
    /**
     * Scene read from the node's next-person setting; "all" shows the selector for every decision,
     * while "assign" and "only" pick the nodes offered in the selector.
     */
    protected String scene;

    /**
     * Assignment way from the same setting; "allow", "mul", "empty" and "multiorempty" decide when
     * the selector is offered.
     */
    protected String way;

    protected boolean allowSwitch = false;

    /** 下一步节点信息 */
    protected List<Map<String,Object>> nextNodeDealPersonList = new ArrayList<>();

    // CallBack标识
    protected static final String MODIFYPERSON = "returnPersonCallBack";

    //是否允许指定下一节点
    private static final String ALLOWNEXTPERSONSETTING = "allowNextPersonSetting";

    //开关
    private static final String SHOWPAGESWITCH = "switch";

    //下一节点
    private static final String NEXTNODE = "nextNode";

    //参与人配置
    private static final String FORMATPERSONSENCE = "personsecne";

    //错误信息
    private static final String ERRORINFO = "errorinfo";

    //指定后续节点参与人
    private static final String SELECTNODES = "selectnodes";

    //参与人设置名称
    private static final String NEXTNODETITLE = "nextnodetitle";

    protected static final String NEXTDEALPERSONVALUESB = "nextDealPersonValueSb";

    /**
     * User entity used both to check that selected ids exist and as the list shown in the
     * selector.
     */
    protected static final String BOS_USER = "bos_user";

    //全实例
    private static final String ALLINSTANCE = "all";

    //人员
    private static final String USERS = "users";

    /**
     * This suffix and the prefix key below wrap a single node name to build the selector title.
     */
    private static final String APPROVALPAGEPLUGINNEW_33 = "ApprovalPagePluginNew_33"; // ]参与人

    private static final String APPROVALPAGEPLUGINNEW_32 = "ApprovalPagePluginNew_32"; // 指定[

    //参与人变量
    protected static final String PARTICIPANTVARIABLE = "participantvariable";

    //下一处理人信息
    protected static final String NEXTPARTICIPANTINFO = "nextparticipantinfo";

    //用户已选节点
    private static final String SELECTROWINFO = "selectRowInfo";

    //决策项对应的参与人
    private static final String DECISIONPARTICIPANT = "decisionparticipant";

    //指定单选组件
    protected static final String RADIOGROUPFIELD = "designradiogroupfield";
    /**
     * Only delegates to initAppointNextNodeParticipant, which logs the event key.
     */
    @Override
    public void afterCreatNewDataForApprovalCustomEvent(AfterCreatNewDataForApprovalCustomEvent e) {
        initAppointNextNodeParticipant(e);
    }

    /**
     * 提交前校验-流程参与人的校对和给变量里设置值
     * @param e
     */
    @Override
    public void beforeSubmitCustomEvent(BeforeSubmitCustomEvent e) {
        // The count check runs first, but the participant variable is still written even when the
        // check cancels the submit.
        checkControlStrategy(e);

        beforeSumitForAppointNextNode(e);
    }

    /**
     * Checks each next node against its single or empty participant rule, using the users chosen
     * in the selector if there are any, otherwise the users the engine would assign.
     */
    protected void checkControlStrategy(BeforeSubmitCustomEvent e) {

        // The flag is only put as "true" by isShowAppointNextNodePage; a missing key gives false,
        // so the check is skipped.
        Boolean isControlStrategy = Boolean.valueOf(this.getPageCache().get("isControlStrategy"));

        // 如果设置了参与人控制策略则检查
        if (!isControlStrategy) return;

        IPageCache pageCache = this.getPageCache();
        // Both flags start false and are passed by value, so every node is judged from false plus
        // its own strategy.
        boolean singleParticipant = false; //节点设置单人审批：ture，多人审批：false
        boolean emptyParticipant = false; //节点设置空审批：ture，多人审批：false
        // Long.valueOf needs these cache entries to hold numeric ids; a missing entry throws
        // NumberFormatException.
        Long processDefinitionId = Long.valueOf(pageCache.get("processDefinitionId"));
        Long processInstanceId = Long.valueOf(pageCache.get("processInstanceId"));
        String taskDefinitionKey = this.getPageCache().get("taskDefinitionKey");
        DecisionOption decisionOption = e.getDecisionOption();
        String auditType = decisionOption.getAuditType();
        String auditNumber = decisionOption.getNumber();
        FlowElement element = getFlowElement(processDefinitionId, processInstanceId, taskDefinitionKey);
        String businesskey = pageCache.get("businesskey");
        Long taskid = Long.valueOf(pageCache.get("taskId"));
        String selectRowInfoStr = this.getPageCache().get(SELECTROWINFO);
        // With no selection cached, the engine's next user task nodes and their assignees are
        // checked; if there are none, nothing is checked.
        if (WfUtils.isEmpty(selectRowInfoStr)) {
            nextNodeDealPersonList = getNextUserTaskNode(auditType, auditNumber, element, businesskey, taskid);
            if (nextNodeDealPersonList == null || nextNodeDealPersonList.isEmpty()) {
                return;
            }
        } else {
            // The field may still hold the list computed when the page was shown, so it is
            // replaced by the selection.
            nextNodeDealPersonList.clear();
            //选择器已经选择审批人，获取当前审批人，校验当前节点审批人数量
            Map<String, List<String>> selectRowInfo = SerializationUtils.fromJsonString(selectRowInfoStr, Map.class);
            Set<Map.Entry<String, List<String>>> entrySet = selectRowInfo.entrySet();
            for (Map.Entry<String, List<String>> entry : entrySet) {
                Map<String, Object> nextMap = new HashMap<>(2);
                //根据节点ID获取节点
                String key = entry.getKey();
                FlowElement auditElement = getFlowElement(processDefinitionId, processInstanceId, key);
                List<Long> userList = new LinkedList<>();
                if (entry.getValue() != null) {
                    for (String userId : entry.getValue()) {
                        // Null and empty ids are skipped before conversion, so a node with no
                        // usable ids gives an empty filter list.
                        if (WfUtils.isNotEmpty(userId)) {
                            userList.add(Long.valueOf(userId));
                        }
                    }
                }
                // Querying bos_user by id keeps only ids that exist as users, so the count
                // reflects real user rows.
                QFilter[] filters = {new QFilter("id", "in", userList)};
                DynamicObjectCollection nextNodedealpersonCollection = QueryServiceHelper.query(BOS_USER, "id", filters);
                // A non-audit node still adds a map without a node entry; checkParticipantsNum
                // then finds no AuditTask and passes it.
                if (WfUtils.isAuditTypeNode(auditElement.getType())) {
                    nextMap.put(NEXTNODE, (UserTask) auditElement);
                    nextMap.put(USERS, nextNodedealpersonCollection);
                }
                nextNodeDealPersonList.add(nextMap);
            }
        }
        // Stops at the first node that cancels, so only that node's message is kept on the event.
        for (Map<String, Object> nextNodeDealPerson : nextNodeDealPersonList) {
            checkParticipantsNum(e, singleParticipant, emptyParticipant, nextNodeDealPerson);
            if (e.isCancel()) {
                return;
            }
        }
    }

    /**
     * Sets the cancel flag and message when a node's strategy forbids an empty or a multi-person
     * participant list.
     */
    private void checkParticipantsNum(BeforeSubmitCustomEvent e, boolean singleParticipant, boolean emptyParticipant, Map<String, Object> nextNodeDealPerson) {
        Object nextNode = nextNodeDealPerson.get(NEXTNODE);
        // Only AuditTask nodes carry a strategy; other nodes keep the passed flags, which are
        // false from the caller.
        if (nextNode instanceof AuditTask) {
            AuditTask auditTask = (AuditTask) nextNode;
            ParticipantStrategy participantStrategy = auditTask.getParticipantStrategy();
            if (participantStrategy != null) {
                singleParticipant = participantStrategy.isSingleParticipant();
                emptyParticipant = participantStrategy.isEmptyParticipant();
            }
        }
        // Nothing to enforce when neither rule is on.
        if (!singleParticipant && !emptyParticipant) {
            return;
        }
        DynamicObjectCollection nextNodedealperson = (DynamicObjectCollection) nextNodeDealPerson.get(USERS);

        // Null counts as empty; the two results cannot both be true, so at most one message is set
        // per node.
        boolean isEmptyParticipant = nextNodedealperson == null || nextNodedealperson.isEmpty();
        boolean isMultipleParticipant = nextNodedealperson != null && nextNodedealperson.size() > 1;
        // 参与人为空不通过
        if (emptyParticipant && isEmptyParticipant) {
            e.setVerifyInformation(
                    ResManager.loadKDString("参与人为空，请联系管理员修改参与人控制策略或者通过指定下一步参与人指定人员审批。",
                            "AbstractAppointNextNodeParticipantPlugin_1",
                            "bos-wf-formplugin", new Object[]{}));
            e.setCancel(true);
        }
        if (singleParticipant && isMultipleParticipant) {
            e.setVerifyInformation(
                    ResManager.loadKDString("参与人多于一人，此节点仅允许单人审批，请联系管理员修改参与人控制策略或者通过指定下一步参与人指定一人审批。",
                            "AbstractAppointNextNodeParticipantPlugin_2",
                            "bos-wf-formplugin", new Object[]{}));
            e.setCancel(true);
        }
    }

    /**
     * Only logs the event key; no state is prepared here.
     */
    private void initAppointNextNodeParticipant(AfterCreatNewDataForApprovalCustomEvent afterCreatNewDataCustomEventArgs) {
        this.logger.info( afterCreatNewDataCustomEventArgs.getKey());
    }

    /**
     * 当前节点是否需要指定下一节点参与人
     *
     * @param currDecisionOption
     * @return
     */
    protected boolean isShowAppointNextNodePage(FlowElement flowElement, DecisionOption currDecisionOption) {
        //非审批类节点不显示
        if (!WfUtils.isAuditTypeNode(flowElement.getType())) {
            // Only audit-type nodes can offer the selector.
            return false;
        }
        UserTask auditTask = (UserTask) flowElement;
        AllowNextPersonSettingModel allowNextPersonSettingModel = auditTask.getAllowNextPersonSettingModel();
        if (allowNextPersonSettingModel == null) {
            return false;
        }
        boolean allowNextPersonWhenMatch = allowNextPersonSettingModel.isAllowNextPersonWhenMatch();
        AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
        if (allowNextPersonSetting != null) {
            // Scene and way are stored even when the method later returns false.
            this.scene = allowNextPersonSetting.getAllowNextPersonScene();
            this.way = allowNextPersonSetting.getAllowNextPersonWayAssign();
        }
        // Settings exist but next-person choice is switched off for this node.
        if (!allowNextPersonWhenMatch) {
            return false;
        }
        // Set before the scene is checked, so the submit count check is turned on even if no next
        // node qualifies below.
        this.getPageCache().put("isControlStrategy", "true");

        // In the "all" scene the selector is offered without looking at the next nodes' assignees.
        if (ALLINSTANCE.equals(scene)) {
            Map<String, String> resultMap = new HashMap<>(2);
            resultMap.put(ALLOWNEXTPERSONSETTING, SerializationUtils.toJsonString(allowNextPersonSetting));
            resultMap.put(SHOWPAGESWITCH, SerializationUtils.toJsonString(true));
            // showChoosePage depends on the cached setting JSON; without it the selector does not
            // open.
            this.getPageCache().put(resultMap);
            return true;
        } else {
            IPageCache pageCache = this.getPageCache();
            if (currDecisionOption != null) {
                String businesskey = pageCache.get("businesskey");
                Long taskid = Long.valueOf(pageCache.get("taskId"));
                String auditType = currDecisionOption.getAuditType();
                String auditNumber = currDecisionOption.getNumber();
                // Stores the engine's next nodes in the shared field, which checkControlStrategy
                // reuses or replaces later.
                nextNodeDealPersonList = getNextUserTaskNode(auditType, auditNumber, flowElement, businesskey, taskid);
                for (Map<String, Object> nextNodeDealPerson : nextNodeDealPersonList) {
                    FlowElement nextNode = (FlowElement) nextNodeDealPerson.get(NEXTNODE);
                    if (nextNode != null && WfUtils.isAuditTypeNode(nextNode.getType())) {
                        DynamicObjectCollection assigneeCol = (DynamicObjectCollection) nextNodeDealPerson.get(USERS);
                        // Example: way "multiorempty" with 0 assignees matches the empty rule,
                        // with 3 assignees the multi rule, and with 1 assignee neither; "allow"
                        // matches in every case.
                        boolean wayBooolMul = "mul".equals(way) || "multiorempty".equals(way);
                        boolean wayBooolEmpty = "empty".equals(way) || "multiorempty".equals(way);

                        boolean isAllowNextPerson = "allow".equals(way) ||
                                ((assigneeCol == null || assigneeCol.isEmpty()) && wayBooolEmpty) ||
                                ((assigneeCol != null && assigneeCol.size() > 1 && wayBooolMul));
                        // The first audit-type next node that qualifies decides; later nodes are
                        // not looked at.
                        if (isAllowNextPerson) {
                            Map<String, String> resultMap = new HashMap<>(2);
                            resultMap.put(ALLOWNEXTPERSONSETTING, SerializationUtils.toJsonString(allowNextPersonSetting));
                            resultMap.put(SHOWPAGESWITCH, SerializationUtils.toJsonString(true));
                            this.getPageCache().put(resultMap);
                            return true;
                        }
                    }
                }
            }
        }
        // Also reached when no decision option is given outside the "all" scene.
        return false;
    }

    /**
     * 弹出选取下一步节点人员界面
     *
     * @param currDecisionOption
     */
    protected void showChoosePage(DecisionOption currDecisionOption) {
        // Opens the user selector for the next node participants; isShowAppointNextNodePage must
        // have cached the setting first.
        IPageCache pageCache = this.getPageCache();
        String allowNextPersonSettingStr = pageCache.get(ALLOWNEXTPERSONSETTING);
        if (WfUtils.isEmpty(allowNextPersonSettingStr)) {
            return;
        }
        Long processDefinitionId = WfUtils.normalizeId(this.getPageCache().get("processDefinitionId"));
        Long processInstanceId = WfUtils.normalizeId(this.getPageCache().get("processInstanceId"));
        String businessKey = this.getPageCache().get("businesskey");
        String businessNum = this.getPageCache().get("entityNumber");
        String taskDefinitionKey = this.getPageCache().get("taskDefinitionKey");
        AllowNextPersonSetting allowNextPersonSetting = SerializationUtils.fromJsonString(allowNextPersonSettingStr, AllowNextPersonSetting.class);
        String personScence = allowNextPersonSetting.getAllowNextPersonScene();
        String presonWay = allowNextPersonSetting.getAllowNextPersonWayAssign();
        String nodeAssignValue = allowNextPersonSetting.getSceneNextNodeAssignValue();
        // The node info gives the title, scene label and node list; an error there shows a tip
        // instead of the dialog.
        Map<String, String> nextNodeInfo = getNextNodeIfo(personScence, nodeAssignValue, currDecisionOption);
        if (nextNodeInfo.get(ERRORINFO) != null) {
            getView().showTipNotification(nextNodeInfo.get(ERRORINFO));
            return;
        }
        // The list is created for bos_user, and the form id is replaced with the node handler list
        // form further down.
        ListShowParameter para = ShowFormHelper.createShowListForm(BOS_USER, true);
        para.setCaption(nextNodeInfo.get(NEXTNODETITLE));
        para.setShowTitle(false);
        para.setCustomParam("externalUserType", "all");//内外部人员
        para.setCustomParam("taskid", this.getPageCache().get("taskId"));
        para.setCustomParam("processdefinitionid", processDefinitionId);
        para.setCustomParam("processinstanceid", processInstanceId);
        para.setCustomParam("taskdefinitionkey", taskDefinitionKey);
        para.setCustomParam("personscence", nextNodeInfo.get(FORMATPERSONSENCE));
        para.setCustomParam("personway", presonWay);
        para.setCustomParam("nodeassignvalue", nextNodeInfo.get(SELECTNODES));
        para.setCustomParam("formnum", businessNum);
        para.setCustomParam("formid", businessKey);
        // The "only" scene passes the participant info that getNextNodeIfo has just cached, so
        // that call must come first.
        if ("only".equals(personScence)) {
            String nextParticipantInfo = this.getPageCache().get(NEXTPARTICIPANTINFO);
            para.setCustomParam(NEXTPARTICIPANTINFO, nextParticipantInfo);
        }

        //参与人设置自定义参数
        setParticipantVariable(para);

        // Several users may be picked; the result comes back under returnPersonCallBack to the
        // plugin from getPlugin.
        para.setMultiSelect(true);
        para.setFormId("wf_tasknodehandlerlistf7");
        IFormPlugin plugin = getPlugin();
        CloseCallBack callBack = new CloseCallBack(plugin, MODIFYPERSON);
        para.setCloseCallBack(callBack);
        this.getView().showForm(para);
        para.setMultiSelect(true);

    }

    /**
     * 参与人设置参数
     */
    protected void setParticipantVariable(ListShowParameter para) {
        // Hook with no action in this class; an override can add extra custom parameters to the
        // selector.
        return;
    }

    /**
     * Builds the selector title, scene label and node list from the setting; an errorinfo entry
     * means the dialog must not open.
     */
    private Map<String, String> getNextNodeIfo(String personScence, String nodeAssignValue, DecisionOption currDecisionOption) {
        Map<String, String> nextNodeInfo = new HashMap<>();
        String nextNodeText = null;
        // The "assign" scene uses nodes fixed in the setting as a JSON map from node id to node
        // name.
        if ("assign".equals(personScence)) {
            String keyListValue = null;
            nextNodeInfo.put(FORMATPERSONSENCE, "afterAssignNode");
            if (WfUtils.isEmpty(nodeAssignValue)) {
                nextNodeInfo.put(ERRORINFO, ResManager.loadKDString("指定后续节点参与人时指定节点不能为空，请联系流程管理员设置。",
                        "ApprovalPagePluginNew_34",
                        "bos-wf-formplugin", new Object[]{}));
            } else {
                Map<String, String> nextNodeObject = (Map<String, String>) SerializationUtils.fromJsonString(nodeAssignValue, Map.class);
                // The linked map keeps the source order when the nodes are serialized again.
                Map<String, String> selectNodeInfo = new LinkedHashMap<>(nextNodeObject.size());
                String nodeTitle = null;
                for (Map.Entry<String, String> entry : nextNodeObject.entrySet()) {
                    String nodeId = entry.getKey();
                    String nodeName = entry.getValue();
                    // Holds the last name read, which is only used when there is exactly one node.
                    nodeTitle = nodeName;
                    selectNodeInfo.put(nodeId, nodeName);
                }
                keyListValue = SerializationUtils.toJsonString(selectNodeInfo);
                nextNodeInfo.put(SELECTNODES, keyListValue);
                // Example: {"UserTask3":"Review"} gives the prefix, then Review, then the suffix;
                // two or more nodes give the general title.
                if (selectNodeInfo.size() == 1) {
                    nextNodeText = ResManager.loadKDString("指定[", APPROVALPAGEPLUGINNEW_32, "bos-wf-formplugin", new Object[]{}) + nodeTitle + ResManager.loadKDString("]参与人", APPROVALPAGEPLUGINNEW_33, "bos-wf-formplugin", new Object[]{});
                } else {
                    nextNodeText = ResManager.loadKDString("后续节点参与人", "ApprovalPagePluginNew_31", "bos-wf-formplugin", new Object[]{});
                }
            }
        } else if ("only".equals(personScence)) {
            // The "only" scene offers the engine's next nodes from the current decision and caches
            // their assignees.
            nextNodeInfo.put(FORMATPERSONSENCE, "nextNode");
            String auditType = currDecisionOption.getAuditType();
            String auditNumber = currDecisionOption.getNumber();
            IPageCache pageCache = this.getPageCache();
            Long processDefinitionId = Long.valueOf(pageCache.get("processDefinitionId"));
            Long processInstanceId = Long.valueOf(pageCache.get("processInstanceId"));
            String taskDefinitionKey = this.getPageCache().get("taskDefinitionKey");
            FlowElement element = getFlowElement(processDefinitionId, processInstanceId, taskDefinitionKey);
            String businessKey = pageCache.get("businesskey");
            Long taskId = Long.valueOf(pageCache.get("taskId"));
            List<Map<String, Object>> nextTaskNodeList = this.getNextUserTaskNode(auditType, auditNumber, element, businessKey, taskId);
            List<Map<String, Object>> nextNodeParticipantInfo = new ArrayList<>(nextTaskNodeList.size());

            if (nextTaskNodeList != null) {
                List<String> nextNode = new ArrayList<>(nextTaskNodeList.size());
                for (Map<String, Object> nextTaskNodeMap : nextTaskNodeList) {
                    FlowElement userTask = (FlowElement) nextTaskNodeMap.get(NEXTNODE);
                    Map<String, Object> nextNodeMap = new HashMap<>();
                    // Each entry keeps the node id, name and type plus the current assignee ids as
                    // strings, later passed to the selector.
                    String nextNodeValue = userTask.getId();
                    String nodeName = userTask.getName();
                    String nextNodeType = userTask.getType();
                    nextNodeMap.put("nextnodeid", nextNodeValue);
                    nextNodeMap.put("nextnodetext", nodeName);
                    nextNodeMap.put("nextnodetype", nextNodeType);

                    // 参与人缓存
                    DynamicObjectCollection userCollection = (DynamicObjectCollection) nextTaskNodeMap.get(USERS);
                    List<String> personIdList = new ArrayList<>();
                    if (userCollection != null && !userCollection.isEmpty()) {
                        for (DynamicObject dynamicObject : userCollection) {
                            personIdList.add(String.valueOf(dynamicObject.get("id")));
                        }
                    }
                    nextNodeMap.put("nextparticipant", personIdList);

                    nextNodeParticipantInfo.add(nextNodeMap);
                    // Only audit-type nodes count toward the title, though every node is cached.
                    if (WfUtils.isAuditTypeNode(userTask.getType())) {
                        nextNode.add(nodeName);
                    }
                }
                this.getPageCache().put(NEXTPARTICIPANTINFO, SerializationUtils.toJsonString(nextNodeParticipantInfo));
                // Exactly one audit node gives a title with its name; zero or several give the
                // general title.
                if (nextNode.size() == 1) {
                    nextNodeText = ResManager.loadKDString("指定[", APPROVALPAGEPLUGINNEW_32, "bos-wf-formplugin", new Object[]{}) + nextNode.get(0) + ResManager.loadKDString("]参与人", APPROVALPAGEPLUGINNEW_33, "bos-wf-formplugin", new Object[]{});
                } else {
                    nextNodeText = ResManager.loadKDString("下一步节点参与人", "ApprovalPagePluginNew_31", "bos-wf-formplugin", new Object[]{});
                }
            }
        }
        // For a scene other than assign or only, the title is null and no error is set.
        nextNodeInfo.put(NEXTNODETITLE, nextNodeText);
        return nextNodeInfo;
    }

    /**
     * 提交前指定下一节点参与人的处理
     *
     * @param beforeSubmitCustomEventArgs
     */
    protected void beforeSumitForAppointNextNode(BeforeSubmitCustomEvent beforeSubmitCustomEventArgs) {
        // Builds the dynParticipant variable from the default selection, taking users chosen for
        // this decision first.
        Map<String, Object> variables = beforeSubmitCustomEventArgs.getVariables();
        String auditNumber = (String) variables.get("auditNumber");
        String selectRowInfoStr = this.getPageCache().get("defaultUserInfo");

        //选择了下一参与人信息
        String decisionParticipantCache = this.getPageCache().get(DECISIONPARTICIPANT);

        Map<String, List<String>> nodeParticipantMap = new HashMap<>();
        if (WfUtils.isNotEmpty(decisionParticipantCache)) {
            Map<String, String> returnParticipantMap = (Map<String, String>) SerializationUtils.fromJsonString(decisionParticipantCache, Map.class);
            String nodeParticipantMapStr = returnParticipantMap.get(auditNumber);
            if (WfUtils.isNotEmpty(nodeParticipantMapStr)) {
                nodeParticipantMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(nodeParticipantMapStr, Map.class);
            }
        }

        // Without a default selection no variable is written, even if decision choices exist.
        if (WfUtils.isEmpty(selectRowInfoStr)) {
            return;
        }
        Map<String, List<String>> selectRowInfo = (Map<String, List<String>>) SerializationUtils.fromJsonString(selectRowInfoStr, Map.class);
        List<Map<String, String>> dynParticipantList = new ArrayList<>();
        // 已处理的节点，避免同一节点重复添加
        Set<String> dynamicParticipantNodeId = new HashSet<>();
        if (selectRowInfo != null && !selectRowInfo.isEmpty()) {
            for (Map.Entry<String, List<String>> entry : selectRowInfo.entrySet()) {
                Map<String, String> participantInfo = new HashMap<>();
                StringBuilder userIdBuilder = new StringBuilder();
                String nodeId = entry.getKey();
                // The decision-specific list for this node wins; a missing or empty one falls back
                // to the default list.
                List<String> participantUserIds = nodeParticipantMap.get(nodeId);
                if (participantUserIds == null || participantUserIds.isEmpty()) {
                    participantUserIds = entry.getValue();
                }
                // Example: ["101","102"] builds "101,102," and the trailing comma is cut below,
                // giving "101,102".
                for (String participantUserId : participantUserIds) {
                    userIdBuilder.append(participantUserId);
                    userIdBuilder.append(',');
                }
                participantInfo.put("nodeId", nodeId);
                // An empty list leaves out the userIds key, so the node is listed without users.
                if (userIdBuilder.length() > 0) {
                    participantInfo.put("userIds", userIdBuilder.substring(0, userIdBuilder.length() - 1));
                }
                // Keeps one entry per node id.
                if (!dynamicParticipantNodeId.contains(nodeId)) {
                    dynParticipantList.add(participantInfo);
                }
                dynamicParticipantNodeId.add(nodeId);
            }
        }
        // Example value: [{"nodeId":"UserTask2","userIds":"101,102"}]; an empty selection map
        // gives "[]".
        variables.put("dynParticipant", SerializationUtils.toJsonString(dynParticipantList));
    }

    /**
     * Plugin that receives the selector close callback; null in this class.
     */
    protected IFormPlugin getPlugin() {
        return null;
    }

    @Override
    public String getApprovalPageId() {
        // The approval page is this view itself.
        return this.getView().getPageId();
    }

    @Override
    public String getBillPageId() {
        // The bill page id is read from the page cache entry billPageId.
        return this.getPageCache().get("billPageId");
    }

    @Override
    public boolean isPCShow() {
        // Always reports a PC display.
        return true;
    }


}
