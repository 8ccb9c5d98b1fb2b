/*
 * Turns a JSON description of free-flow nodes into BPMN elements and merges a stored dynamic model
 * back into a main workflow model. createDynProcess parses the JSON and fills the dynamic process
 * through initProcess. It then walks the nested nextNodes tree recursively, creating nodes,
 * connecting sequence flows and reject options, all hung off one existing anchor node. Every
 * created element is added to the main model and to dynProcess, and a clone goes to each zh_CN,
 * zh_TW and en_US model in mulBpmnModel, so that map must hold all three. mergeDynBpmnModel parses
 * stored content, appends its process lists and elements to the main process, rebuilds flow
 * relations and then recomputes node and edge coordinates.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.Artifact;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillExceptionOp;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.BroadcastTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.EventListener;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.InclusiveGateway;
import kd.bos.workflow.bpmn.model.Lane;
import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.ValuedDataObject;
import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * Free-flow processor: createDynProcess builds the dynamic segment and mergeDynBpmnModel folds
 * stored dynamic content into a main model. The language keys localeLang, zhLang, twLang and
 * enLang used below are inherited fields.
 */
public class FreeFlowProcessor extends DynProcessAbstractProcessor {
    protected static Log log = LogFactory.getLog(FreeFlowProcessor.class);

    /**
     * JSON key holding the array of nodes that follow a node; the free-flow tree nests one level
     * deeper under each node's own nextNodes.
     */
    private static final String NEXTNODES = "nextNodes";
    /**
     * Key inside an incoming-flow JSON object that names the flow's source node id; it is compared
     * with, or overwritten by, real element ids.
     */
    private static final String SOURCEREF = "sourceRef";

    /**
     * Writes its result into newBpmnModel, dynProcess, mulBpmnModel and, for plugin callers,
     * params, and returns null. flowNodeId is the anchor: the existing node from which the first
     * dynamic nodes are reached and whose first outgoing target receives the leaf nodes.
     */
    @Override
    public SequenceFlow createDynProcess(ExecutionEntity execution, String flowNodeId, BpmnModel newBpmnModel, BpmnModel dynBpmnModel, Process dynProcess, Map<String, BpmnModel> mulBpmnModel, Map<String, Object> params) {
        // A missing freeflowmodelstr makes getBytes fail inside the try, so the caller gets the
        // same WFException as for malformed JSON.
        String freeFlowModelJson = (String) params.get("freeflowmodelstr");
        // Only the exact value freeflowsourceplugin selects plugin mode, which skips JSON process
        // attributes, skips the inserted user task and reports the resulting flows back through
        // params.
        boolean isFromPlugin = "freeflowsourceplugin".equals(params.get("freeflowsource"));
        BpmnJsonConverter converter = new BpmnJsonConverter();
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(freeFlowModelJson.getBytes(StandardCharsets.UTF_8));
            // The root must be a JSON object; an array or scalar root fails this cast and is
            // reported as a parse error.
            ObjectNode modelNode = (ObjectNode) new ObjectMapper().readTree(inputStream);

            // Runs before any element is parsed so dynProcess holds its attributes and the three
            // language process clones are registered before elements are added to them.
            initProcess(modelNode, dynBpmnModel, dynProcess, mulBpmnModel, converter, isFromPlugin, newBpmnModel);

            // The top-level nextNodes array is required; if it is absent, the loop in
            // parseFreeFlowElement fails on null and the error is wrapped below.
            ArrayNode nextNodes = (ArrayNode) modelNode.get(NEXTNODES);
            FlowNode flowNode = (FlowNode) newBpmnModel.getFlowElement(flowNodeId);

            // Starts the recursion at the first level (isFirstNode true) with no reject option
            // forced yet.
            parseFreeFlowElement(execution, newBpmnModel, dynProcess, converter, nextNodes, flowNode, true, mulBpmnModel, false, isFromPlugin);
        } catch (Exception e) {
            // Every failure during parsing, including null, cast and index errors, is logged with
            // its stack trace and rethrown as one WFException carrying the parse-error code.
            log.error(String.format("convert freeFlowJsonError,exception is {%s}", WfUtils.getExceptionStacktrace(e)), e);
            throw new WFException(e, WFErrorCode.parseFreeFlowProcessError(), e.getMessage());
        }
        // Runs after the try, so flows are reported only when parsing succeeded.
        if (isFromPlugin) {
            getResultSequenceFlow(flowNodeId, dynProcess, params);
        }
        // The created flows reach the caller through params under sequenceFlows, never through
        // this return value.
        return null;
    }

    /**
     * Collects every sequence flow in dynProcess whose sourceRef equals the anchor id. Example:
     * anchor A with dynamic nodes B and C both linked from A yields the list [A→B, A→C].
     */
    private void getResultSequenceFlow(String flowNodeId, Process dynProcess, Map<String, Object> params) {
        List<FlowElement> flowElementList = dynProcess.getFlowElementList();
        if (CollectionUtil.isNotEmpty(flowElementList)) {
            List<SequenceFlow> sequenceFlows = new ArrayList<>();
            for (FlowElement flowElement : flowElementList) {
                if (flowElement instanceof SequenceFlow && flowNodeId.equals(((SequenceFlow) flowElement).getSourceRef())) {
                    sequenceFlows.add((SequenceFlow) flowElement);
                }
            }
            // The key is set only when dynProcess has elements; with an empty or null element list
            // params gets no sequenceFlows entry, and with elements but no matching flows it gets
            // an empty list.
            params.put("sequenceFlows", sequenceFlows);
        }
    }

    /**
     * Depth-first walk of one nextNodes level. Each new node is created, filled from JSON,
     * registered in all models and connected to its parent's children or to the anchor's end
     * target before its own children are visited. flowNode stays the anchor at every depth. Deeper
     * calls always pass isFirstNode and isFromPlugin as false, so only the top level can insert a
     * user task or link straight from the anchor.
     */
    private void parseFreeFlowElement(ExecutionEntity execution, BpmnModel newBpmnModel, Process dynProcess, BpmnJsonConverter converter, ArrayNode nextNodes, FlowNode flowNode, boolean isFirstNode, Map<String, BpmnModel> mulBpmnModel, boolean addDefaultRejectNode, boolean isFromPlugin) {
        for (JsonNode shapeNode : nextNodes) {
            // Each node must carry type and id; a missing key makes get return null and asText
            // throw.
            String elemType = shapeNode.get("type").asText();
            String id = shapeNode.get("id").asText();
            // A node already in the main model is skipped. This is how a node listed under several
            // parents is built only once, while each parent still gets its own flow to it in
            // createNeedSequenceAndNode.
            if (newBpmnModel.getFlowElement(id) != null) {
                continue;
            }
            // Returns null for any type outside the eight supported ones, which stops the whole
            // parse.
            FlowElement flowElement = createBaseDynamicElement(elemType, id, execution, newBpmnModel);
            if (flowElement == null) {
                log.error(String.format("convert freeFlowJsonError,exception is {%s}", elemType));
                throw new WFException(WFErrorCode.parseFreeFlowProcessError());
            }
            // 解析节点信息
            converter.parseFreeFlowJsonNode(elemType, shapeNode, flowElement, dynProcess);

            // 如果不是人工节点并且是第一个动态节点，则需要添加人工节点
            if (isFirstNode && !isFromPlugin && !"UserTask".equals(elemType)) {
                // The flag is a parameter reassigned inside the loop, so once one first-level
                // sibling sets it, later siblings at that level and every deeper level receive the
                // default reject option too.
                addDefaultRejectNode = true;
                createUserTaskAndSequences(execution, newBpmnModel, dynProcess, flowNode, mulBpmnModel, flowElement);
            }

            // 动态人工节点，设置默认补交节点
            if (addDefaultRejectNode) {
                addDefaultRejectNode(newBpmnModel, flowElement);
            }
            // The element is added to the models only after its reject option is set, so the
            // language clones made there include it.
            handMulBpnmModel(shapeNode, flowElement, newBpmnModel, dynProcess, mulBpmnModel);

            // 兼容动态节点后面包含序列流和多语言节点推送，同时也要把第一个节点与静态节点关联的序列流推进主bpmnModel
            createNeedSequenceAndNode(shapeNode, flowElement, dynProcess, newBpmnModel, flowNode, isFirstNode, mulBpmnModel, isFromPlugin);

            // 下一节点的补交节点，取第一层动态节点的补交节点
            ArrayNode nextNextNodes = (ArrayNode) shapeNode.get(NEXTNODES);
            // Children are processed after this node's outgoing flows exist; those flows were
            // created by target id only, before the child element itself.
            if (nextNextNodes != null && nextNextNodes.size() > 0) {
                parseFreeFlowElement(execution, newBpmnModel,
                        dynProcess, converter, nextNextNodes, flowNode, false, mulBpmnModel, addDefaultRejectNode, false);
            }
        }
    }

    /**
     * Only user tasks are changed; other types pass through untouched. The reject target is the
     * first user task the main process reports. The current element is not yet in the main process
     * here, so the target is a task placed earlier, such as the one inserted by
     * createUserTaskAndSequences.
     */
    private void addDefaultRejectNode(BpmnModel newBpmnModel, FlowElement flowElement) {
        if (flowElement instanceof UserTask) {
            // 动态人工节点，设置默认补交节点
            List<UserTask> elements = newBpmnModel.getMainProcess().findFlowElementsOfType(UserTask.class);
            // The main process must already hold a user task; an empty list makes get(0) throw.
            UserTask firstUserTask = elements.get(0);
            // 获取提交意见
            List<DecisionOption> decisionOptions = flowElement.getDecisionOptions();
            // Id given to a newly built reject option; it is computed before it is known whether a
            // new option is needed.
            String listElementId = BpmnDiffUtil.getListElementId("decisionOptions");
            if (decisionOptions != null && !decisionOptions.isEmpty()) {
                // 已有驳回选项时追加首个人工节点，否则新建驳回选项
                boolean isContainRejectNode = false;
                for (DecisionOption decisionOption : decisionOptions) {
                    // Every existing option whose audit type is reject gets the first user task
                    // appended to its existing rejectOptions list, so two reject options each gain
                    // one entry.
                    if (decisionOption.getAuditType() != null && decisionOption.getAuditType().equals("reject")) {
                        List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
                        SelectNodesModel selectNodesModel = new SelectNodesModel();
                        selectNodesModel.setItemId(firstUserTask.getId());
                        selectNodesModel.setName(firstUserTask.getName());
                        rejectOptions.add(selectNodesModel);
                        isContainRejectNode = true;
                    }
                }
                // Only when no option had audit type reject is a new Reject option built and
                // appended to the existing list.
                if (!isContainRejectNode) {
                    DecisionOption rejectOption = new DecisionOption();
                    rejectOption.setId(listElementId);
                    rejectOption.setNumber("Reject");
                    rejectOption.setAuditType("reject");
                    SelectNodesModel snm = new SelectNodesModel();
                    snm.setName(firstUserTask.getName());
                    snm.setDocumentation("");
                    snm.setItemId(firstUserTask.getId());
                    List<SelectNodesModel> rejectOptions = new ArrayList<>();
                    rejectOptions.add(snm);
                    rejectOption.setRejectOptions(rejectOptions);
                    decisionOptions.add(rejectOption);
                }
            } else {
                // A null or empty decisionOptions list is replaced by a new list holding just the
                // Reject option, set through the UserTask setter.
                List<DecisionOption> options = new ArrayList<>();
                DecisionOption rejectOption = new DecisionOption();
                rejectOption.setId(listElementId);
                rejectOption.setNumber("Reject");
                rejectOption.setAuditType("reject");
                SelectNodesModel snm = new SelectNodesModel();
                snm.setName(firstUserTask.getName());
                snm.setDocumentation("");
                snm.setItemId(firstUserTask.getId());
                List<SelectNodesModel> rejectOptions = new ArrayList<>();
                rejectOptions.add(snm);
                rejectOption.setRejectOptions(rejectOptions);
                options.add(rejectOption);
                ((UserTask) flowElement).setDecisionOptions(options);
            }
        }
    }

    /**
     * Puts a user task between the anchor and a first-level node that is not a user task. Only the
     * first such node creates the task and the anchor→task flow. Later ones find that task through
     * getUserTask and get only a task→node flow. Example: first-level nodes B and C, both
     * AutoTask: the result is A→U, U→B and U→C.
     */
    private void createUserTaskAndSequences(ExecutionEntity execution, BpmnModel newBpmnModel, Process dynProcess, FlowNode flowNode, Map<String, BpmnModel> mulBpmnModel, FlowElement flowElement) {
        // 如果不是人工节点并且是第一个动态节点，则需要添加人工节点
        FlowElement userTask = getUserTask(newBpmnModel);
        // getUserTask searches the whole main process, so an existing static user task is reused
        // as the source and no anchor flow is added.
        if (userTask == null) {
            List<Long> userIds = new ArrayList<>();
            // The new task's only participant is the current request user.
            userIds.add(Long.valueOf(RequestContext.get().getUserId()));
            userTask = DynProcessProcessorUtil.createBaseDynamicUserEvent(execution, newBpmnModel, userIds);
            handUserTaskMulBpnmModel(userTask, newBpmnModel, dynProcess, mulBpmnModel);
            SequenceFlow sequenceFlow1 = DynProcessProcessorUtil.createBaseDynamicSequenceFlow(flowNode.getId(), userTask.getId(), newBpmnModel);
            handMulBpnmModel(null, sequenceFlow1, newBpmnModel, dynProcess, mulBpmnModel);
        }
        // Runs in both branches, so every non-user-task first-level node is reached from a user
        // task.
        SequenceFlow sequenceFlow2 = DynProcessProcessorUtil.createBaseDynamicSequenceFlow(userTask.getId(), flowElement.getId(), newBpmnModel);
        handMulBpnmModel(null, sequenceFlow2, newBpmnModel, dynProcess, mulBpmnModel);
    }

    /**
     * Registers one element in all models with language-specific texts. The three clones are taken
     * before any text is set, so each copy keeps the original text unless the JSON supplies its
     * own language. With a null shapeNode, used for generated flows, the element is registered
     * unchanged.
     */
    private void handMulBpnmModel(JsonNode shapeNode, FlowElement flowElement, BpmnModel newBpmnModel, Process dynProcess, Map<String, BpmnModel> mulBpmnModel) {
        // clone must produce separate copies; the language models must not share the instance that
        // gets the locale name.
        FlowElement chFlowElement = flowElement.clone();
        FlowElement twFlowElement = flowElement.clone();
        FlowElement enFlowElement = flowElement.clone();
        if (shapeNode != null) {
            JsonNode nodeName = shapeNode.get("name");
            if (nodeName != null) {
                if (nodeName.get(localeLang) != null) {
                    flowElement.setName(nodeName.get(localeLang).asText());
                }
                if (nodeName.get(zhLang) != null) {
                    chFlowElement.setName(nodeName.get(zhLang).asText());
                }
                if (nodeName.get(twLang) != null) {
                    twFlowElement.setName(nodeName.get(twLang).asText());
                }
                if (nodeName.get(enLang) != null) {
                    enFlowElement.setName(nodeName.get(enLang).asText());
                }
            }
            if (flowElement instanceof UserTask) {
                ArrayNode decisionOptions = (ArrayNode) shapeNode.get("decisionOptions");
                if (decisionOptions != null && decisionOptions.size() > 0) {
                    // Names are matched by index, so the element's decisionOptions, filled earlier
                    // by the converter from the same JSON, must have at least as many entries as
                    // the JSON array, in the same order.
                    for (int i = 0; i < decisionOptions.size(); i++) {
                        JsonNode decisionOptionName = decisionOptions.get(i).get("name");
                        if (decisionOptionName != null) {
                            if (decisionOptionName.get(localeLang) != null) {
                                flowElement.getDecisionOptions().get(i).setName(decisionOptionName.get(localeLang).asText());
                            }
                            if (decisionOptionName.get(zhLang) != null) {
                                chFlowElement.getDecisionOptions().get(i).setName(decisionOptionName.get(zhLang).asText());
                            }
                            if (decisionOptionName.get(twLang) != null) {
                                twFlowElement.getDecisionOptions().get(i).setName(decisionOptionName.get(twLang).asText());
                            }
                            if (decisionOptionName.get(enLang) != null) {
                                enFlowElement.getDecisionOptions().get(i).setName(decisionOptionName.get(enLang).asText());
                            }
                        }
                    }
                }
                JsonNode autoAudit = shapeNode.get("autoAudit");
                if (autoAudit != null) {
                    JsonNode autoOpinionWhenMatch = autoAudit.get("autoOpinionWhenMatch");
                    if (autoOpinionWhenMatch != null) {
                        if (autoOpinionWhenMatch.get(localeLang) != null) {
                            ((UserTask) flowElement).getAutoAudit().setAutoOpinionWhenMatch(autoOpinionWhenMatch.get(localeLang).asText());
                        }
                        if (autoOpinionWhenMatch.get(zhLang) != null) {
                            ((UserTask) chFlowElement).getAutoAudit().setAutoOpinionWhenMatch(autoOpinionWhenMatch.get(zhLang).asText());
                        }
                        if (autoOpinionWhenMatch.get(twLang) != null) {
                            ((UserTask) twFlowElement).getAutoAudit().setAutoOpinionWhenMatch(autoOpinionWhenMatch.get(twLang).asText());
                        }
                        if (autoOpinionWhenMatch.get(enLang) != null) {
                            ((UserTask) enFlowElement).getAutoAudit().setAutoOpinionWhenMatch(autoOpinionWhenMatch.get(enLang).asText());
                        }
                    }
                    JsonNode processHandler = autoAudit.get("processHandler");
                    if (processHandler != null) {
                        if (processHandler.get(localeLang) != null) {
                            ((UserTask) flowElement).getAutoAudit().setProcessHandler(processHandler.get(localeLang).asText());
                        }
                        if (processHandler.get(zhLang) != null) {
                            ((UserTask) chFlowElement).getAutoAudit().setProcessHandler(processHandler.get(zhLang).asText());
                        }
                        if (processHandler.get(twLang) != null) {
                            ((UserTask) twFlowElement).getAutoAudit().setProcessHandler(processHandler.get(twLang).asText());
                        }
                        if (processHandler.get(enLang) != null) {
                            ((UserTask) enFlowElement).getAutoAudit().setProcessHandler(processHandler.get(enLang).asText());
                        }
                    }
                }
            }
        }
        // The same instance goes into the main process and dynProcess. The three clones go to the
        // models keyed by the Lang enum names, so mulBpmnModel must contain zh_CN, zh_TW and
        // en_US.
        newBpmnModel.getMainProcess().addFlowElement(flowElement);
        dynProcess.addFlowElement(flowElement);
        mulBpmnModel.get(Lang.zh_CN.name()).getMainProcess().addFlowElement(chFlowElement);
        mulBpmnModel.get(Lang.zh_TW.name()).getMainProcess().addFlowElement(twFlowElement);
        mulBpmnModel.get(Lang.en_US.name()).getMainProcess().addFlowElement(enFlowElement);
    }

    /**
     * Same registration as handMulBpnmModel for the generated user task, taking its names from the
     * built-in multilingual user-task name map instead of JSON. Each copy keeps the created name
     * when the map lacks its language.
     */
    private void handUserTaskMulBpnmModel(FlowElement userTask, BpmnModel newBpmnModel, Process dynProcess, Map<String, BpmnModel> mulBpmnModel) {
        FlowElement chUserTask = userTask.clone();
        FlowElement twUserTask = userTask.clone();
        FlowElement enUserTask = userTask.clone();

        if (WFMultiLangConstants.getUserTaskName().get(localeLang) != null) {
            userTask.setName(WFMultiLangConstants.getUserTaskName().get(localeLang));
        }
        if (WFMultiLangConstants.getUserTaskName().get(zhLang) != null) {
            chUserTask.setName(WFMultiLangConstants.getUserTaskName().get(zhLang));
        }
        if (WFMultiLangConstants.getUserTaskName().get(twLang) != null) {
            twUserTask.setName(WFMultiLangConstants.getUserTaskName().get(twLang));
        }
        if (WFMultiLangConstants.getUserTaskName().get(enLang) != null) {
            enUserTask.setName(WFMultiLangConstants.getUserTaskName().get(enLang));
        }

        newBpmnModel.getMainProcess().addFlowElement(userTask);
        dynProcess.addFlowElement(userTask);
        mulBpmnModel.get(Lang.zh_CN.name()).getMainProcess().addFlowElement(chUserTask);
        mulBpmnModel.get(Lang.zh_TW.name()).getMainProcess().addFlowElement(twUserTask);
        mulBpmnModel.get(Lang.en_US.name()).getMainProcess().addFlowElement(enUserTask);
    }

    /**
     * Creates the flows around one dynamic node. The first part links it from the anchor. The
     * second part either connects a leaf to the anchor's end target or creates one flow to each
     * listed child, applying flow attributes from the child's incomings JSON.
     */
    private void createNeedSequenceAndNode(JsonNode shapeNode, FlowElement flowElement, Process dynProcess, BpmnModel newBpmnModel, FlowNode flowNode, boolean isFirstNode, Map<String, BpmnModel> mulBpmnModel, boolean isFromPlugin) {
        // && binds tighter than ||, so this means (first level and user task) or plugin mode. A
        // first-level node of another type is instead linked through the inserted user task.
        if (isFirstNode && "UserTask".equals(flowElement.getType()) || isFromPlugin) {
            SequenceFlow sequenceFlow = DynProcessProcessorUtil.createBaseDynamicSequenceFlow(flowNode.getId(), flowElement.getId(), newBpmnModel);
            // 拿到第一个节点的流转信息，就是需要放到主bpmn模型中序列流
            JsonNode incomings = shapeNode.get("incomings");
            if (incomings != null && incomings.size() > 0) {
                // incomings is keyed by the receiving node's own id. When incomings is non-empty
                // it must hold that key, or the put below fails on null.
                JsonNode sequenceJsonNode = incomings.get(flowElement.getId());
                ObjectNode jsonNode = (ObjectNode) sequenceJsonNode;
                // The JSON source is overwritten with the anchor id, and elementid is removed so
                // it is not handed to the converter. Both edits change the caller's JSON tree in
                // place.
                jsonNode.put(SOURCEREF, sequenceFlow.getSourceRef());
                jsonNode.remove("elementid");
                BpmnJsonConverter converter = new BpmnJsonConverter();
                converter.parseFreeFlowJsonNode("SequenceFlow", jsonNode, sequenceFlow, dynProcess);
            }
            handMulBpnmModel(null, sequenceFlow, newBpmnModel, dynProcess, mulBpmnModel);

        }
        // A node without children is a leaf and must be joined to whatever followed the anchor.
        ArrayNode nextNodes = (ArrayNode) shapeNode.get(NEXTNODES);
        if (nextNodes == null || nextNodes.size() == 0) {
            // 判断是否到结束节点
            FlowElement endElement = getEndElement(newBpmnModel, flowNode);
            if (endElement != null) {
                SequenceFlow sequenceFlow = ((FlowNode) endElement).getIncomingFlows().get(0);
                // Example: anchor A with flow f from A to End. The first leaf B re-sources f to
                // B→End. f no longer starts at A, so a second leaf C gets a new flow C→End.
                // getEndElement still finds End because f is still in A's outgoing list.
                if (flowNode.getId().equals(sequenceFlow.getSourceRef())) {
                    sequenceFlow.setSourceRef(flowElement.getId());
                    sequenceFlow.setSourceFlowElement(flowElement);
                    handMulBpnmModel(null, sequenceFlow, newBpmnModel, dynProcess, mulBpmnModel);
                } else {
                    // Runs for every leaf after the first, including leaves at deeper levels.
                    SequenceFlow newSequenceFlow = DynProcessProcessorUtil.createBaseDynamicSequenceFlow(flowElement.getId(), endElement.getId(), newBpmnModel);
                    handMulBpnmModel(null, newSequenceFlow, newBpmnModel, dynProcess, mulBpmnModel);
                }

            }
        } else {

            BpmnJsonConverter converter = new BpmnJsonConverter();
            for (JsonNode nextShapeNode : nextNodes) {
                String nextNodeId = nextShapeNode.get("id").asText();
                // One flow per listed child, even a child already built from another parent, which
                // gives merging nodes several incoming flows.
                SequenceFlow sequenceFlow = DynProcessProcessorUtil.createBaseDynamicSequenceFlow(flowElement.getId(), nextShapeNode.get("id").asText(), newBpmnModel);

                // 取下一节点中来自当前节点的流转信息
                JsonNode incomings = nextShapeNode.get("incomings");
                if (incomings != null && incomings.size() > 0) {
                    JsonNode sequenceJsonNode = incomings.get(nextNodeId);
                    // JSON attributes are applied only when the entry's sourceRef names this node,
                    // so flow data meant for another parent is ignored.
                    if (sequenceJsonNode != null && sequenceJsonNode.get(SOURCEREF) != null && sequenceJsonNode.get(SOURCEREF).asText().equals(flowElement.getId())) {
                        ObjectNode jsonNode = (ObjectNode) sequenceJsonNode;
                        jsonNode.remove("elementid");
                        converter.parseFreeFlowJsonNode("SequenceFlow", jsonNode, sequenceFlow, dynProcess);
                    }
                }
                handMulBpnmModel(null, sequenceFlow, newBpmnModel, dynProcess, mulBpmnModel);
            }
        }
    }

    /**
     * Returns the node the anchor's first outgoing flow leads to, or null when the anchor has no
     * outgoing flows; only index 0 is examined.
     */
    private FlowElement getEndElement(BpmnModel newBpmnModel, FlowNode flowNode) {
        List<SequenceFlow> outgoingFlows = flowNode.getOutgoingFlows();
        if (CollectionUtil.isNotEmpty(outgoingFlows)) {
            return newBpmnModel.getFlowElement(outgoingFlows.get(0).getTargetRef());
        }
        return null;
    }

    /**
     * Returns the first element of type UserTask in the main process's list order, or null if
     * there is none.
     */
    private FlowElement getUserTask(BpmnModel newBpmnModel) {
        List<FlowElement> flowElementList = newBpmnModel.getMainProcess().getFlowElementList();
        for (FlowElement flowElement : flowElementList) {
            if ("UserTask".equals(flowElement.getType())) {
                return flowElement;
            }
        }
        return null;
    }

    /**
     * Builds a default element for one of eight supported types from the model type derived from
     * the process type, after initBillInfo adds bill data to config. Any other type returns null
     * without touching config further.
     */
    private FlowElement createBaseDynamicElement(String elemType, String itemId, ExecutionEntity execution, BpmnModel bpmnModel) {
        FlowElement flowElement = null;
        Map<String, Object> config = new HashMap<>();
        // config tells the element factory this is a dynamic node and which itemId to use, so the
        // element takes the JSON node's id.
        config.put("is_dynamic_node", Boolean.TRUE);
        config.put("itemId", itemId);
        String modelType = GraphCodecUtils.getModelTypeByProcessType(bpmnModel.getMainProcess().getProcessType());

        if ("UserTask".equals(elemType)) {
            DynProcessProcessorUtil.initBillInfo(execution, config);
            flowElement = (UserTask) GraphCodecUtils.getDefaultElement(modelType, "UserTask", bpmnModel, config);
        } else if ("AuditTask".equals(elemType)) {//如果添加会签节点
            DynProcessProcessorUtil.initBillInfo(execution, config);
            flowElement = (AuditTask) GraphCodecUtils.getDefaultElement(modelType, "AuditTask", bpmnModel, config);
        } else if ("YunzhijiaTask".equals(elemType)) {//如果添加云之家节点
            DynProcessProcessorUtil.initBillInfo(execution, config);
            flowElement = (YunzhijiaTask) GraphCodecUtils.getDefaultElement(modelType, "YunzhijiaTask", bpmnModel, config);
        } else if ("AutoTask".equals(elemType)) {//如果添加自动执行节点
            DynProcessProcessorUtil.initBillInfo(execution, config);
            flowElement = (AutoTask) GraphCodecUtils.getDefaultElement(modelType, "AutoTask", bpmnModel, config);
        } else if ("BillTask".equals(elemType)) {//如果添加云单据任务节点
            DynProcessProcessorUtil.initBillInfo(execution, config);
            flowElement = (BillTask) GraphCodecUtils.getDefaultElement(modelType, "BillTask", bpmnModel, config);
        } else if ("WaitTask".equals(elemType)) {//如果添加等待任务节点
            DynProcessProcessorUtil.initBillInfo(execution, config);
            flowElement = (WaitTask) GraphCodecUtils.getDefaultElement(modelType, "WaitTask", bpmnModel, config);
        } else if ("BroadcastTask".equals(elemType)) {//如果添加广播任务节点
            DynProcessProcessorUtil.initBillInfo(execution, config);
            flowElement = (BroadcastTask) GraphCodecUtils.getDefaultElement(modelType, "BroadcastTask", bpmnModel, config);
        } else if ("InclusiveGateway".equals(elemType)) {//如果添加相容网关
            DynProcessProcessorUtil.initBillInfo(execution, config);
            flowElement = (InclusiveGateway) GraphCodecUtils.getDefaultElement(modelType, "InclusiveGateway", bpmnModel, config);
        } else {
            // Unsupported type: returns null so parseFreeFlowElement can raise the parse error.
            return flowElement;
        }
        // Each returned element ends with its dynamic flag set to false, whatever the factory set.
        flowElement.setDynamic(false);
        return flowElement;
    }

    /**
     * Sets up dynProcess and its three language copies. Outside plugin mode, process attributes
     * come from the JSON root. In plugin mode, cloneBasicProperties is applied between the main
     * process and dynProcess instead, and no JSON attributes are parsed. Either way, entraBillName
     * texts are then applied per language and the clones are added to mulBpmnModel.
     */
    private void initProcess(ObjectNode modelNode, BpmnModel dynBpmnModel, Process dynProcess, Map<String, BpmnModel> mulBpmnModel, BpmnJsonConverter converter, boolean isFromPlugin, BpmnModel newBpmnModel) {
        if (!isFromPlugin) {
            JsonNode extProps = modelNode.get("extProps");
            if (extProps != null) {
                Iterator<Map.Entry<String, JsonNode>> fields = extProps.fields();
                // Only the first field of extProps is lifted to the root, overwriting any root key
                // of the same name.
                if (fields.hasNext()) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    modelNode.put(field.getKey(), field.getValue());
                }
            }
            // The converter reads process attributes from a properties key, so the root object is
            // placed under that key as its own value.
            modelNode.put("properties", modelNode);
            converter.initProcessInfo(dynBpmnModel, modelNode, dynProcess);
        } else {
            Process newMainProcess = newBpmnModel.getMainProcess();
            newMainProcess.cloneBasicProperties(dynProcess, newMainProcess);
        }

        // 添加多语言的主流程
        Process chDynProcess = dynProcess.clone();
        Process twDynProcess = dynProcess.clone();
        Process enDynProcess = dynProcess.clone();

        JsonNode entraBillName = modelNode.get("entraBillName");
        if (entraBillName != null) {
            if (entraBillName.get(localeLang) != null) {
                dynProcess.setEntraBillName(entraBillName.get(localeLang).asText());
            }
            if (entraBillName.get(zhLang) != null) {
                chDynProcess.setEntraBillName(entraBillName.get(zhLang).asText());
            }
            if (entraBillName.get(twLang) != null) {
                twDynProcess.setEntraBillName(entraBillName.get(twLang).asText());
            }
            if (entraBillName.get(enLang) != null) {
                enDynProcess.setEntraBillName(entraBillName.get(enLang).asText());
            }
        }

        // Looked up by the inherited language keys, so mulBpmnModel must hold entries under those
        // keys.
        mulBpmnModel.get(zhLang).addProcess(chDynProcess);
        mulBpmnModel.get(twLang).addProcess(twDynProcess);
        mulBpmnModel.get(enLang).addProcess(enDynProcess);
    }

    /**
     * Merges stored dynamic-model content into newBpmnModel in place. The process is marked as
     * coming from the free-flow template when the main process number is freeflowtpl. In that case
     * the whole diagram is laid out again from the start node. Otherwise only the dynamic nodes
     * and their edges are placed relative to their sources.
     */
    @Override
    public void mergeDynBpmnModel(BpmnModel newBpmnModel, String content) {
        // Null content means no dynamic part, so the model is left unchanged; unparsable content
        // returning no model is likewise a no-op.
        if (content == null) {
            return;
        }
        try (TraceSpan ts = Tracer.create("ProcessDefinitionUtil", "mergeBpmnModel")) {
            ts.addTag("content", content);
            // 自由添加动态模型
            BpmnModel dynBpmnModel = ProcessDefinitionUtil.getBpmnModel(content);
            if (dynBpmnModel != null) {
                Process newProcess = newBpmnModel.getMainProcess();
                Process dynProcess = dynBpmnModel.getMainProcess();
                boolean isFromAddress = "freeflowtpl".equals(newProcess.getNumber());
                // The dynamic process takes the main process id before merging, so both describe
                // the same process.
                dynProcess.setId(newProcess.getId());
                mergeProcessInfo(newProcess, dynProcess, isFromAddress);
                mergeFlowElementInfo(newBpmnModel, dynBpmnModel, newProcess, dynProcess);
                BpmnJsonConverter converter = new BpmnJsonConverter();
                // 重新关联关系
                converter.rebuildFlowNodeSequenceRelation(newProcess, newProcess.getFlowElements());
                // Template case: existing coordinates are discarded and recomputed level by level.
                // Edge waypoints are then computed for every merge point in the whole model.
                if (isFromAddress) {
                    // 计算动态节点的坐标信息
                    initDynFlowElementsLevels(newBpmnModel, newProcess);
                    // 计算连线位置坐标，增加默认的设置
                    initDynFlowSequencePosition(newBpmnModel, newBpmnModel);
                } else {
                    // The dynamic elements are the same instances now in newProcess, so positions
                    // are set against the rebuilt flows of the merged model.
                    adjustFlowElementPosition(dynProcess, newBpmnModel);
                    // 计算连线位置坐标，增加默认的设置
                    initDynFlowSequencePosition(dynBpmnModel, newBpmnModel);
                }
            }
        }
    }

    /**
     * 合并动态流程元素
     *
     * @param newProcess  新的流程
     * @param dynProcess  动态流程
     * @param isFromAddress 是否由自由流模板生成
     */
    private void mergeProcessInfo(Process newProcess, Process dynProcess, boolean isFromAddress) {
        // Template case: only basic properties are copied through cloneBasicProperties. Otherwise
        // each dynamic process list is appended to the matching main list, which is created when
        // null. Entries are appended without checking for ones already present.
        if (isFromAddress) {
            newProcess.cloneBasicProperties(newProcess, dynProcess);
        } else {
            // 合并动态流程的流程监听器
            if (CollectionUtil.isNotEmpty(dynProcess.getExecutionListeners())) {
                for (ActivitiListener listener : dynProcess.getExecutionListeners()) {
                    // The null check sits inside the loop, so an empty dynamic list leaves a null
                    // main list null.
                    if (newProcess.getExecutionListeners() == null) {
                        newProcess.setExecutionListeners(new ArrayList<ActivitiListener>());
                    }
                    newProcess.getExecutionListeners().add(listener.clone());
                }
            }

            // 合并动态流程的事件监听器
            if (CollectionUtil.isNotEmpty(dynProcess.getEventListeners())) {
                for (EventListener listener : dynProcess.getEventListeners()) {
                    if (newProcess.getEventListeners() == null) {
                        newProcess.setEventListeners(new ArrayList<EventListener>());
                    }
                    newProcess.getEventListeners().add(listener.clone());
                }
            }

            // 合并动态流程的通道节点
            if (CollectionUtil.isNotEmpty(dynProcess.getLanes())) {
                for (Lane lane : dynProcess.getLanes()) {
                    if (newProcess.getLanes() == null) {
                        newProcess.setLanes(new ArrayList<Lane>());
                    }
                    newProcess.getLanes().add(lane.clone());
                }
            }

            // 合并动态流程的流程变量信息
            if (CollectionUtil.isNotEmpty(dynProcess.getVariables())) {
                for (Variable variable : dynProcess.getVariables()) {
                    if (newProcess.getVariables() == null) {
                        newProcess.setVariables(new ArrayList<Variable>());
                    }
                    newProcess.getVariables().add(variable.clone());
                }
            }

            // 合并动态流程的宏审批人处理器信息
            if (CollectionUtil.isNotEmpty(dynProcess.getMacros())) {
                for (Macro macro : dynProcess.getMacros()) {
                    if (newProcess.getMacros() == null) {
                        newProcess.setMacros(new ArrayList<Macro>());
                    }
                    // Macros are appended as the same objects; every other merged list receives
                    // clones.
                    newProcess.getMacros().add(macro);
                }
            }

            // 合并动态流程的artifactList
            if (CollectionUtil.isNotEmpty(dynProcess.getArtifactList())) {
                for (Artifact artifact : dynProcess.getArtifactList()) {
                    if (newProcess.getArtifactList() == null) {
                        newProcess.setArtifactList(new ArrayList<Artifact>());
                    }
                    newProcess.getArtifactList().add(artifact.clone());
                }
            }

            // 合并动态流程的dataObjects
            if (CollectionUtil.isNotEmpty(dynProcess.getDataObjects())) {
                for (ValuedDataObject dataObject : dynProcess.getDataObjects()) {
                    if (newProcess.getDataObjects() == null) {
                        newProcess.setDataObjects(new ArrayList<ValuedDataObject>());
                    }
                    newProcess.getDataObjects().add(dataObject.clone());
                }
            }

            // 合并动态流程的billExceptionOp
            if (CollectionUtil.isNotEmpty(dynProcess.getBillExceptionOp())) {
                for (BillExceptionOp op : dynProcess.getBillExceptionOp()) {
                    if (newProcess.getBillExceptionOp() == null) {
                        newProcess.setBillExceptionOp(new ArrayList<BillExceptionOp>());
                    }
                    newProcess.getBillExceptionOp().add(op.clone());
                }
            }
        }
    }

    /**
     * Places each dynamic flow node below its source. The counter map is shared across all nodes,
     * so branches from one source are numbered in list order.
     */
    private void adjustFlowElementPosition(Process dynProcess, BpmnModel newBpmnModel) {
        List<FlowElement> flowElementList = dynProcess.getFlowElementList();
        // Maps a source node id to the number of branches from it that have already been placed.
        Map<String, Integer> childFlowElementNum = new HashMap<>();
        for (FlowElement flowElement : flowElementList) {
            if (flowElement instanceof FlowNode) {
                adjustDynFlowPositions(flowElement, newBpmnModel, childFlowElementNum);
            }
        }
    }

    /**
     * 调整动态节点坐标，同一来源的多个分支节点按序号左右错开
     *
     * @param dynFlowElement   动态节点
     * @param newBpmnModel     新流程
     * @param childFlowElement 来源节点已放置的分支数
     */
    private void adjustDynFlowPositions(FlowElement dynFlowElement, BpmnModel newBpmnModel, Map<String, Integer> childFlowElement) {
        FlowNode dynFlowNode = (FlowNode) dynFlowElement;
        List<SequenceFlow> incomingFlows = dynFlowNode.getIncomingFlows();
        // Uses only the first incoming flow; the node must have one, and its source must already
        // have graphic info.
        SequenceFlow sourceSequence = incomingFlows.get(0);
        FlowNode sourceFlowNode = (FlowNode) sourceSequence.getSourceFlowElement();
        List<SequenceFlow> outgoingFlows = sourceFlowNode.getOutgoingFlows();
        // 来源节点只有一条出线时直接放在其下方
        if (outgoingFlows.size() == 1) {
            GraphicInfo graphicInfo = newBpmnModel.getGraphicInfo(sourceFlowNode.getId());
            GraphicInfo graphicInfoClone = graphicInfo.clone();
            graphicInfoClone.setY(graphicInfoClone.getY() + graphicInfoClone.getHeight() * 2);
            newBpmnModel.addGraphicInfo(dynFlowNode.getId(), graphicInfoClone);
            adjustAfterFlowElementPosition(dynFlowElement, newBpmnModel);
        } else {
            GraphicInfo graphicInfo = newBpmnModel.getGraphicInfo(sourceFlowNode.getId());
            GraphicInfo graphicInfoClone = graphicInfo.clone();
            Integer size = childFlowElement.get(sourceFlowNode.getId());
            // The first of several branches goes straight below the source and, like the
            // single-branch case, pushes its successors down. Later branches move sideways only.
            if (size == null) {
                graphicInfoClone.setY(graphicInfoClone.getY() + graphicInfoClone.getHeight() * 2);
                newBpmnModel.addGraphicInfo(dynFlowNode.getId(), graphicInfoClone);
                childFlowElement.put(sourceFlowNode.getId(), 1);
                adjustAfterFlowElementPosition(dynFlowElement, newBpmnModel);
            } else if (size == 1) {
                graphicInfoClone.setY(graphicInfoClone.getY() + graphicInfoClone.getHeight() * 2);
                graphicInfoClone.setX(graphicInfoClone.getX() - graphicInfoClone.getWidth() * 1.5);
                newBpmnModel.addGraphicInfo(dynFlowNode.getId(), graphicInfoClone);
                childFlowElement.put(sourceFlowNode.getId(), 2);
            } else if (size == 2) {
                graphicInfoClone.setY(graphicInfoClone.getY() + graphicInfoClone.getHeight() * 2);
                graphicInfoClone.setX(graphicInfoClone.getX() + graphicInfoClone.getWidth() * 1.5);
                newBpmnModel.addGraphicInfo(dynFlowNode.getId(), graphicInfoClone);
                childFlowElement.put(sourceFlowNode.getId(), 3);
            } else if (size == 3) {
                graphicInfoClone.setY(graphicInfoClone.getY() + graphicInfoClone.getHeight() * 2);
                graphicInfoClone.setX(graphicInfoClone.getX() - graphicInfoClone.getWidth() * 3);
                newBpmnModel.addGraphicInfo(dynFlowNode.getId(), graphicInfoClone);
                childFlowElement.put(sourceFlowNode.getId(), 4);
            } else if (size == 4) {
                graphicInfoClone.setY(graphicInfoClone.getY() + graphicInfoClone.getHeight() * 2);
                graphicInfoClone.setX(graphicInfoClone.getX() + graphicInfoClone.getWidth() * 3);
                newBpmnModel.addGraphicInfo(dynFlowNode.getId(), graphicInfoClone);
                childFlowElement.put(sourceFlowNode.getId(), 5);
            }
        }
    }

    /**
     * Recursively pushes every node after a placed node two heights below its predecessor,
     * following all outgoing flows to the end.
     */
    private void adjustAfterFlowElementPosition(FlowElement dynFlowElement, BpmnModel newBpmnModel) {
        FlowNode dynFlowNode = (FlowNode) dynFlowElement;
        List<SequenceFlow> outgoingFlows = dynFlowNode.getOutgoingFlows();
        for (SequenceFlow sequenceFlow : outgoingFlows) {
            FlowElement nextElement = newBpmnModel.getFlowElement(sequenceFlow.getTargetRef());
            GraphicInfo graphicInfo = newBpmnModel.getGraphicInfo(dynFlowElement.getId());
            GraphicInfo graphicInfoClone = null;
            // An EndNoneEvent moves its own GraphicInfo object down from its own current Y. Other
            // nodes get a clone of the predecessor's box, so they line up under it.
            if ("EndNoneEvent".equals(nextElement.getType())) {
                graphicInfoClone = newBpmnModel.getGraphicInfo(nextElement.getId());
            } else {
                graphicInfoClone = graphicInfo.clone();
            }
            // 调整后面的节点往下
            graphicInfoClone.setY(graphicInfoClone.getY() + graphicInfoClone.getHeight() * 2);
            newBpmnModel.addGraphicInfo(nextElement.getId(), graphicInfoClone);
            adjustAfterFlowElementPosition(nextElement, newBpmnModel);
        }
    }

    /**
     * Computes waypoints for flows entering nodes that have more than one incoming flow. Only such
     * merge points are touched; flows into single-entry nodes keep their existing geometry.
     */
    private void initDynFlowSequencePosition(BpmnModel dynBpmnModel, BpmnModel newBpmnModel) {
        List<FlowElement> flowElementList = dynBpmnModel.getMainProcess().getFlowElementList();
        for (FlowElement flowElement : flowElementList) {
            if (flowElement instanceof SequenceFlow) {
                // A sequence flow is replaced by its target node looked up in the merged model, so
                // merge points reached by a dynamic flow are handled even when the node itself is
                // static.
                flowElement = newBpmnModel.getFlowElement(((SequenceFlow) flowElement).getTargetRef());
            }
            if (flowElement instanceof FlowNode) {
                List<SequenceFlow> incomingFlows = ((FlowNode) flowElement).getIncomingFlows();
                if (incomingFlows != null && incomingFlows.size() > 1) {
                    for (SequenceFlow incomingFlow : incomingFlows) {
                        GraphicInfo sourceGraphicInfo = newBpmnModel.getGraphicInfo(incomingFlow.getSourceRef());
                        GraphicInfo targetGraphicInfo = newBpmnModel.getGraphicInfo(incomingFlow.getTargetRef());
                        if (sourceGraphicInfo != null && targetGraphicInfo != null) {
                            // Four points: source corner, two identical bends at (source centre x,
                            // target centre y), and target corner. Example: source (0,0,100,60)
                            // and target (200,200,100,60) give bends at (50,230).
                            List<GraphicInfo> graphicInfoList = new ArrayList<>(4);
                            GraphicInfo graphicInfo1 = new GraphicInfo();
                            graphicInfo1.setTerminalPointType("sourcePoint");
                            graphicInfo1.setX(sourceGraphicInfo.getX());
                            graphicInfo1.setY(sourceGraphicInfo.getY());
                            GraphicInfo graphicInfo2 = new GraphicInfo();
                            graphicInfo2.setX(sourceGraphicInfo.getX() + sourceGraphicInfo.getWidth() / 2);
                            graphicInfo2.setY(targetGraphicInfo.getY() + targetGraphicInfo.getHeight() / 2);
                            GraphicInfo graphicInfo3 = new GraphicInfo();
                            graphicInfo3.setX(sourceGraphicInfo.getX() + sourceGraphicInfo.getWidth() / 2);
                            graphicInfo3.setY(targetGraphicInfo.getY() + targetGraphicInfo.getHeight() / 2);
                            GraphicInfo graphicInfo4 = new GraphicInfo();
                            graphicInfo4.setTerminalPointType("targetPoint");
                            graphicInfo4.setX(targetGraphicInfo.getX());
                            graphicInfo4.setY(targetGraphicInfo.getY());
                            graphicInfoList.add(graphicInfo1);
                            graphicInfoList.add(graphicInfo2);
                            graphicInfoList.add(graphicInfo3);
                            graphicInfoList.add(graphicInfo4);
                            String style = incomingFlow.getStyle();
                            // Target to the right: the flow leaves the source bottom centre and
                            // enters the target's left side. Target to the left: it enters the
                            // right side. Equal x adds no style but still sets waypoints.
                            if (targetGraphicInfo.getX() > sourceGraphicInfo.getX()) {
                                incomingFlow.setStyle(style + "exitX=0.5;exitY=1;exitPerimeter=0;entryX=0;entryY=0.5;entryPerimeter=0;");
                            } else if (targetGraphicInfo.getX() < sourceGraphicInfo.getX()) {
                                incomingFlow.setStyle(style + "exitX=0.5;exitY=1;exitPerimeter=0;entryX=1;entryY=0.5;entryPerimeter=0;");
                            }
                            newBpmnModel.addFlowGraphicInfoList(incomingFlow.getId(), graphicInfoList);
                        }
                    }
                }
            }
        }
    }

    /**
     * 关联动态模型
     *
     * @param newBpmnModel 新流程
     * @param dynBpmnModel 动态模型
     * @param newProcess   新流程元素
     * @param dynProcess   动态元素
     */
    private void mergeFlowElementInfo(BpmnModel newBpmnModel, BpmnModel dynBpmnModel, Process newProcess, Process dynProcess) {
        // An element whose id already exists is not added again; only a sequence flow takes the
        // dynamic source. A flow the dynamic model re-sourced, such as the one into the anchor's
        // end target, takes its new source this way.
        for (FlowElement dynFlowElement : dynProcess.getFlowElementList()) {
            // Ids are checked against the main process, so static elements repeated in the dynamic
            // model are not duplicated.
            if (newProcess.getFlowElement(dynFlowElement.getId()) != null) {
                if (dynFlowElement instanceof SequenceFlow) {
                    SequenceFlow dynSequenceFlow = (SequenceFlow) dynFlowElement;
                    SequenceFlow dyn =(SequenceFlow) newProcess.getFlowElement(dynSequenceFlow.getId());
                    dyn.setSourceRef(dynSequenceFlow.getSourceRef());
                    dyn.setSourceFlowElement(dynBpmnModel.getFlowElement(dynSequenceFlow.getSourceRef()));
                }
                continue;
            }
            if (dynFlowElement instanceof SequenceFlow) {
                SequenceFlow dynSequenceFlow = (SequenceFlow) dynFlowElement;
                mergeSequence(newBpmnModel, dynBpmnModel, newProcess, dynFlowElement, dynSequenceFlow);
            } else if (dynFlowElement instanceof FlowNode) {
                // Only sequence flows and flow nodes are added; other element types in the dynamic
                // process are dropped.
                newProcess.addFlowElement(dynFlowElement);
            }
        }
    }

    /**
     * Resolves missing source and target references by looking in the dynamic model first and then
     * the main model. It then copies the flow's waypoints from the dynamic model and adds the flow
     * to the main process.
     */
    private void mergeSequence(BpmnModel newBpmnModel, BpmnModel dynBpmnModel, Process newProcess, FlowElement dynFlowElement, SequenceFlow dynSequenceFlow) {
        if (dynSequenceFlow.getTargetFlowElement() == null) {
            FlowElement flowElement = dynBpmnModel.getFlowElement(dynSequenceFlow.getTargetRef());
            if (flowElement == null) {
                flowElement = newBpmnModel.getFlowElement(dynSequenceFlow.getTargetRef());
            }
            dynSequenceFlow.setTargetFlowElement(flowElement);
        }
        if (dynSequenceFlow.getSourceFlowElement() == null) {
            FlowElement flowElement = dynBpmnModel.getFlowElement(dynSequenceFlow.getSourceRef());
            if (flowElement == null) {
                flowElement = newBpmnModel.getFlowElement(dynSequenceFlow.getSourceRef());
            }
            dynSequenceFlow.setSourceFlowElement(flowElement);
        }
        // Waypoints come from the dynamic model's flow location map under the same id.
        newBpmnModel.addFlowGraphicInfoList(dynFlowElement.getId(), dynBpmnModel.getFlowLocationMap().get(dynFlowElement.getId()));
        newProcess.addFlowElement(dynFlowElement);
    }

    /**
     * Template layout: only the start node keeps its coordinates. With no StartSignalEvent found,
     * coordinates are left untouched.
     */
    private void initDynFlowElementsLevels(BpmnModel newBpmnModel, Process newProcess) {
        FlowNode startNode = getStartNode(newProcess);
        if (startNode != null) {
            GraphicInfo graphicInfo = newBpmnModel.getGraphicInfo(startNode.getId());
            // 清空原坐标
            newBpmnModel.getLocationMap().clear();
            newBpmnModel.addGraphicInfo(startNode.getId(), graphicInfo);
            // The start node's width is passed down so the end event can be given the same width.
            caculateNodeLevelPosition(startNode, newBpmnModel, newProcess, graphicInfo.getWidth());
        }
    }

    /**
     * Returns the first element of type StartSignalEvent in list order, or null if none exists.
     */
    private FlowNode getStartNode(Process newProcess) {
        for (FlowElement flowElement : newProcess.getFlowElementList()) {
            if ("StartSignalEvent".equals(flowElement.getType())) {
                return (FlowNode) flowElement;
            }
        }
        return null;
    }

    /**
     * Depth-first layout: each target is placed two heights below its source, spread sideways when
     * the source branches. It is descended into only when not yet placed or when the new position
     * is at or above its current one.
     */
    private void caculateNodeLevelPosition(FlowNode flowNode, BpmnModel newBpmnModel, Process newProcess, double startElementWidth) {
        List<SequenceFlow> outgoingFlows = flowNode.getOutgoingFlows();
        if (outgoingFlows == null || outgoingFlows.isEmpty()) {
            return;
        }
        for (int i = 0; i < outgoingFlows.size(); i++) {
            SequenceFlow sequenceFlow = outgoingFlows.get(i);
            FlowNode nextFlowNode = (FlowNode) sequenceFlow.getTargetFlowElement();
            if (nextFlowNode != null) {
                GraphicInfo graphicInfo = newBpmnModel.getGraphicInfo(flowNode.getId());
                GraphicInfo cloneGraphicInfo = graphicInfo.clone();
                // The box cloned from the start is widened to 150 and kept centred. Example: start
                // x=100, width=30 gives x=100−(150−30)/2=40. Every node below inherits width 150.
                if ("StartSignalEvent".equals(flowNode.getType())) {
                    cloneGraphicInfo.setWidth(150);
                    cloneGraphicInfo.setX(graphicInfo.getX() - (cloneGraphicInfo.getWidth() - graphicInfo.getWidth()) / 2);
                }
                cloneGraphicInfo.setY(graphicInfo.getY() + graphicInfo.getHeight() * 2);
                // Offsets are taken from the source's stored box, so under the start they use its
                // original width, not the widened 150.
                if (outgoingFlows.size() > 1) {
                    calculateFlowElementXPosition(outgoingFlows.size(), i, graphicInfo, cloneGraphicInfo, newBpmnModel);
                }
                GraphicInfo oldgraphicInfo = newBpmnModel.getGraphicInfo(nextFlowNode.getId());
                // A node already placed higher keeps its position and its subtree is not walked
                // again from this path.
                if (oldgraphicInfo == null || oldgraphicInfo.getY() >= cloneGraphicInfo.getY()) {
                    if (oldgraphicInfo != null) {
                        // 非静态节点可能会存在多个流转进来，那么处理成中间值
                        if (nextFlowNode.getIncomingFlows().size() > 1) {
                            // A merge node reached again on the same or a higher row is centred
                            // between both paths. Example: branches at x=−50 and 250 put it at
                            // 100.
                            cloneGraphicInfo.setX((oldgraphicInfo.getX() + cloneGraphicInfo.getX()) / 2);
                        }
                    }
                    // The end event is reset to the start's width and shifted to stay centred in
                    // the 150-wide column. Example: width 30 shifts x right by 60.
                    if ("EndNoneEvent".equals(nextFlowNode.getType())) {
                        cloneGraphicInfo.setWidth(startElementWidth);
                        cloneGraphicInfo.setX(cloneGraphicInfo.getX() + (150 - cloneGraphicInfo.getWidth()) / 2);
                    }
                    newBpmnModel.addGraphicInfo(nextFlowNode.getId(), cloneGraphicInfo);
                    caculateNodeLevelPosition(nextFlowNode, newBpmnModel, newProcess, startElementWidth);
                }
            }
        }
    }

    /**
     * Sets the x of branch i out of size branches from one source. Offsets are 1.5 or 3 source
     * widths; the middle branch of three or five stays under the source. Counts above five get no
     * offset and rely only on the overlap pass below.
     */
    private void calculateFlowElementXPosition(int size, int i, GraphicInfo graphicInfo, GraphicInfo cloneGraphicInfo, BpmnModel newBpmnModel) {
        // 按分支序号左右偏移，与同一行已有节点重叠时右移
        if (size == 2) {
            if (i == 0) {
                cloneGraphicInfo.setX(graphicInfo.getX() - graphicInfo.getWidth() * 1.5);
            } else if (i == 1) {
                cloneGraphicInfo.setX(graphicInfo.getX() + graphicInfo.getWidth() * 1.5);
            }
        } else if (size == 3) {
            // Index 1 of three is not set and stays directly below the source.
            if (i == 0) {
                cloneGraphicInfo.setX(graphicInfo.getX() - graphicInfo.getWidth() * 1.5);
            } else if (i == 2) {
                cloneGraphicInfo.setX(graphicInfo.getX() + graphicInfo.getWidth() * 1.5);
            }
        } else if (size == 4) {
            if (i == 0) {
                cloneGraphicInfo.setX(graphicInfo.getX() - graphicInfo.getWidth() * 3);
            } else if (i == 1) {
                cloneGraphicInfo.setX(graphicInfo.getX() - graphicInfo.getWidth() * 1.5);
            } else if (i == 2) {
                cloneGraphicInfo.setX(graphicInfo.getX() + graphicInfo.getWidth() * 1.5);
            } else if (i == 3) {
                cloneGraphicInfo.setX(graphicInfo.getX() + graphicInfo.getWidth() * 3);
            }
        } else if (size == 5) {
            // Index 2 of five is not set and stays centred under the source.
            if (i == 0) {
                cloneGraphicInfo.setX(graphicInfo.getX() - graphicInfo.getWidth() * 3);
            } else if (i == 1) {
                cloneGraphicInfo.setX(graphicInfo.getX() - graphicInfo.getWidth() * 1.5);
            } else if (i == 3) {
                cloneGraphicInfo.setX(graphicInfo.getX() + graphicInfo.getWidth() * 1.5);
            } else if (i == 4) {
                cloneGraphicInfo.setX(graphicInfo.getX() + graphicInfo.getWidth() * 3);
            }
        }

        // One pass over all placed boxes: each box on exactly the same y within one width of the
        // new x moves it right by 1.5 widths. Example: width 150, x=100 overlapping a box at 50
        // moves to 325.
        Map<String, GraphicInfo> locationMap = newBpmnModel.getLocationMap();
        for (Map.Entry<String, GraphicInfo> entry : locationMap.entrySet()) {
            GraphicInfo localGraphicInfo = entry.getValue();
            if (localGraphicInfo.getY() == cloneGraphicInfo.getY()) {
                if (Math.abs(localGraphicInfo.getX() - cloneGraphicInfo.getX()) < cloneGraphicInfo.getWidth()) {
                    cloneGraphicInfo.setX(cloneGraphicInfo.getX() + cloneGraphicInfo.getWidth() * 1.5);
                }
            }
        }
    }
}
