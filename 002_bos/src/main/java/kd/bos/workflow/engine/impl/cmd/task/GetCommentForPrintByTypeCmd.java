/*
 * Builds approval comments for printing a business record. execute maps the print type ("all",
 * "allConsent" or "lastedConsent") to a call of GetCommentForPrintCmd.getPrintCommentByType,
 * passing sort order and include flags taken from the print options. The result then goes through
 * getFormatTrdRecord, which hands the list to a configured external formatter when any comment
 * comes from an SSCApprove element. For "lastedConsent" with active executions, only comments on
 * activities that came before the current ones are kept. Those activities come from the historic
 * activity cycle or, if that step throws, from walking incoming sequence flows backwards with
 * getPreNodes.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.cmd.procinst.CalculateProcInstCycleCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 获取打印备注信息
 */
public class GetCommentForPrintByTypeCmd implements Command<Collection<Map<String, String>>> {

    /**
     * Used only to log failures of the external formatter.
     */
    private Log logger = LogFactory.getLog(this.getClass());
    /**
     * Keys read from the optional printParam map; ACTIVITYID is the key read from each comment
     * map.
     */
    private static final String INCLUDEUSERTASK = "includeUserTask";
    private static final String INCLUDESSCIMAGEUPLOAD = "includeSSCImageUpload";
    private static final String ORDER = "order";
    private static final String ACTIVITYID = "activityId";

    private String businessKey;
    private String type;
    /**
     * "desc" forces descending order; null and "default" let the print type decide; any other
     * value gives ascending.
     */
    private String order;
    /**
     * Defaults apply unless printParam holds a non-null value for the matching key.
     */
    private Boolean includeUserTask = Boolean.FALSE;
    private Boolean includeSSCImageUpload = Boolean.TRUE;

    public GetCommentForPrintByTypeCmd(String businessKey, String type) {
        this.businessKey = businessKey;
        this.type = type;
    }
    
    public GetCommentForPrintByTypeCmd(String businessKey, String type, Map<String, Object> printParam) {
        this.businessKey = businessKey;
        this.type = type;
        // A null printParam keeps the defaults; values are cast directly, so a non-String order or
        // non-Boolean flag throws ClassCastException.
        if (printParam != null) {
            this.order = (String) printParam.get(ORDER);
            if (printParam.get(INCLUDEUSERTASK) != null) {
                this.includeUserTask = (Boolean) printParam.get(INCLUDEUSERTASK);
            }
            if (printParam.get(INCLUDESSCIMAGEUPLOAD) != null) {
                this.includeSSCImageUpload = (Boolean) printParam.get(INCLUDESSCIMAGEUPLOAD);
            }
        }
    }

    public Collection<Map<String, String>> execute(CommandContext commandContext) {

        Collection<Map<String, String>> comments = new ArrayList<>();
        // A null type throws NullPointerException in the switch; an unknown type yields an empty
        // collection that still passes through getFormatTrdRecord.
        switch (type) {
            case "all":
                comments = getAllComments(commandContext);
                break;
            case "allConsent":
                comments = getAllConsentComments(commandContext);
                break;
            case "lastedConsent":
                comments = getLastestConsentComments(commandContext);
                break;
            default:
                break;
        }
        return getFormatTrdRecord(comments);
    }

    private Collection<Map<String, String>> getFormatTrdRecord(Collection<Map<String, String>> comments) {
        // Formatting runs only when at least one comment has elementType "SSCApprove"; the scan
        // stops at the first match.
        boolean isContainSSCApprove = Boolean.FALSE;
        if (CollectionUtils.isNotEmpty(comments)) {
            for (Map<String, String> comment : comments) {
                String elementType = comment.get("elementType");
                if ("SSCApprove".equals(elementType)) {
                    isContainSSCApprove = Boolean.TRUE;
                    break;
                }
            }
        }
        if (isContainSSCApprove) {
            try {
                // If no formatter is configured, the comments are returned unchanged; a
                // KDException is logged and the unformatted list is returned.
                String trdPrintRecordFormatter = ModelConfigUtil.getModelConfigFormatter("SSCApprove", "trdPrintRecordFormatter");
                if (WfUtils.isNotEmpty(trdPrintRecordFormatter)) {
                    // The external interface result replaces the whole list and is cast without a
                    // check.
                    comments = (Collection<Map<String, String>>) ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.TRDPRINTFORMATRECORDS,
                            trdPrintRecordFormatter, comments);
                }
            } catch (KDException e2) {
                logger.info(e2.getStackTraceMessage());
            }
        }
        return comments;
    }

    /**
     * 获取所有备注
     *
     * @param commandContext
     * @return
     */
    public Collection<Map<String, String>> getAllComments(CommandContext commandContext) {
        return getConsentComments("all");
    }

    /**
     * 获取所有同意备注
     *
     * @param commandContext
     * @return
     */
    public Collection<Map<String, String>> getAllConsentComments(CommandContext commandContext) {
        return getConsentComments("allConsent");
    }

    private List<Map<String, String>> getConsentComments(String printType) {
        List<Map<String, String>> consentComments = new ArrayList<>();
        // Worked cases: order "desc" gives true for every type; order "default" or null gives true
        // only for "lastedConsent"; an order such as "asc" gives false for every type.
        Boolean isDesc = Boolean.FALSE;
        if (order != null) {
            if ("desc".equals(order)) {
                isDesc = Boolean.TRUE;
            } else if ("default".equals(order)) {
                if ("lastedConsent".equals(printType)) {
                    isDesc = Boolean.TRUE;
                }
            }
        } else {
            if ("all".equals(printType)) {
                isDesc = Boolean.FALSE;
            } else if ("allConsent".equals(printType)) {
                isDesc = Boolean.FALSE;
            } else if ("lastedConsent".equals(printType)) {
                isDesc = Boolean.TRUE;
            }
        }
        // The second and third boolean arguments are (true, false) for "all", (false, false) for
        // "allConsent" and (false, true) for "lastedConsent"; any other printType returns the
        // empty list.
        if ("all".equals(printType)) {
            consentComments = GetCommentForPrintCmd.getPrintCommentByType(businessKey, true, false, isDesc, this.includeUserTask, this.includeSSCImageUpload);
        } else if ("allConsent".equals(printType)) {
            consentComments = GetCommentForPrintCmd.getPrintCommentByType(businessKey, false, false, isDesc, this.includeUserTask, this.includeSSCImageUpload);
        } else if ("lastedConsent".equals(printType)) {
            consentComments = GetCommentForPrintCmd.getPrintCommentByType(businessKey, false, true, isDesc, this.includeUserTask, this.includeSSCImageUpload);
        }
        return consentComments;
    }
    /**
     * 获取最近一节点同意备注
     *
     * @param commandContext
     * @return
     */
    public Collection<Map<String, String>> getLastestConsentComments(CommandContext commandContext) {

        List<ExecutionEntity> executions = commandContext.getExecutionEntityManager().findActiveExecutionsByBusinessKey(businessKey);
        List<Map<String, String>> lastestConsentComments = new ArrayList<>();
        // With no active execution, every "lastedConsent" comment is returned without filtering by
        // activity.
        if (!executions.isEmpty()) {
            Set<String> currentActIds = new HashSet<>();
            for (ExecutionEntity e : executions) {
                // Only non-scope executions with a non-empty current activity id count as current
                // positions.
                if (!e.isScope()) {
                    if (WfUtils.isNotEmpty(e.getCurrentActivityId())) {
                        currentActIds.add(e.getCurrentActivityId());
                    }
                }
            }

            // The process model is taken from the first execution; it is used only by the fallback
            // walk in the catch block.
            Process process = ProcessDefinitionUtil.getProcess(executions.get(0).getProcessDefinitionId(), executions.get(0).getProcessInstanceId());
            Set<String> preNodeIds = new HashSet<>();
            try {

                HistoricProcessInstance processInst =
                        commandContext.getHistoricProcessInstanceEntityManager().findLatestHistoricProcessInstanceByBusinessKey(businessKey);
                // Any exception here, including one thrown when no historic instance is found,
                // switches to the graph walk in the catch block.
                List<HistoricActivityInstanceEntity> actInsts = new CalculateProcInstCycleCmd(processInst.getId()).execute(commandContext);
                if (!actInsts.isEmpty()) {
                    for (HistoricActivityInstanceEntity i : actInsts) {
                        String executionType = i.getExecutionType();
                        String activityType = i.getActivityType();
                        // Because && binds before ||, an activity is kept when its execution type
                        // is neither "skip" nor "jump", or when it is a UserTask regardless of
                        // type; for example, a jumped UserTask is kept, but a jumped task of
                        // another type is not.
                        if (!"skip".equals(executionType) && !"jump".equals(executionType)
                                || (activityType != null && "UserTask".equalsIgnoreCase(activityType))) {
                            preNodeIds.add(i.getActivityId());
                        }
                    }
                }
            } catch (Exception exe) {
                // Fallback: walk backwards from each current activity, adding every reachable
                // predecessor to preNodeIds.
                for (String i : currentActIds) {
                    FlowNode node = (FlowNode) process.getFlowElement(i);
                    getPreNodes(node, preNodeIds, process);
                }
            }

            // Removing the current activities leaves only earlier ones; if nothing remains, the
            // method returns an empty list.
            preNodeIds.removeAll(currentActIds);
            if (!preNodeIds.isEmpty()) {
                List<Map<String, String>> allConsetComments = getConsentComments("lastedConsent");
                if (allConsetComments != null && allConsetComments.size() > 0) {
                    for (Map<String, String> comments : allConsetComments) {
                        // Comments without an activity id are dropped, as are comments on
                        // activities outside preNodeIds.
                        if (WfUtils.isNotEmpty(comments.get(ACTIVITYID)) && preNodeIds.contains(comments.get(ACTIVITYID))) {
                            lastestConsentComments.add(comments);
                        }
                    }
                }
            }
        } else {// 没有活动的执行
            lastestConsentComments = getConsentComments("lastedConsent");
        }
        return lastestConsentComments;
    }

    /**
     * 收集前置节点，跳过动态流转线和驳回流转线
     */
    public void getPreNodes(FlowNode node, Set<String> preNodeIds, Process process) {

        // preNodeIds also serves as the visited set, so a node already collected ends the walk,
        // and loops in the graph terminate; StartEvent and null also stop it.
        while (node != null && !(node instanceof StartEvent)) {
            if (preNodeIds.contains(node.getId())) {// 走到回路终止
                return;
            }
            preNodeIds.add(node.getId());
            for (SequenceFlow flow : node.getIncomingFlows()) {
                // Dynamic flows are not followed.
                if (flow.isDynamic()) {
                    continue;
                }
                boolean isRejectFlow = false;
                if (flow.getConditionalRule() != null && flow.getConditionalRule().getEntryentity() != null) {
                    for (ConditionalEntity i : flow.getConditionalRule().getEntryentity()) {
                        String expression = i.getParamnumber();
                        // A condition parameter such as "proc.audit1AuditNumber" names an audit
                        // node: splitting on "AuditNumber" leaves "proc.audit1", and the part
                        // after the dot gives "audit1". If the condition value equals the number
                        // of a decision option on that node whose audit type is "reject", the flow
                        // is treated as a reject flow and skipped.
                        if (WfUtils.isNotEmpty(expression) && expression.startsWith("proc.") && expression.endsWith("AuditNumber")
                                && WfUtils.isNotEmpty(i.getValue())) {
                            String nodeId = expression.split("AuditNumber")[0];
                            nodeId = nodeId.split("\\.")[1];
                            AuditTask auditTask = (AuditTask) process.getFlowElement(nodeId);
                            List<DecisionOption> decisionOptions = auditTask.getDecisionOptions();
                            for (DecisionOption d : decisionOptions) {
                                if (d.getNumber().equals(i.getValue())) {
                                    if (d.getAuditType().equals("reject")) {
                                        isRejectFlow = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (isRejectFlow) {
                    continue;
                }
                // The recursive call adds each source to preNodeIds. The next pass of the while
                // loop therefore finds node already present and returns; the same happens when
                // every incoming flow was skipped.
                node = (FlowNode) flow.getSourceFlowElement();
                // 递归
                getPreNodes(node, preNodeIds, process);
            }
        }
    }
}
