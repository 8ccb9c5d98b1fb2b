/*
 * Checks one audit (manual approval) node of a workflow in two separate passes. validate inspects
 * only the node's own settings and appends ValidationError entries, as errors or warnings, for
 * missing pages, participants, decisions, batch settings, extend buttons, next-person assignment
 * and circulation triggers. collectValidationDatas does not judge most references itself; it turns
 * each referenced bill, page, operation, condition rule, participant and reject target into
 * ValidationData records for later checking, reporting reject and batch mismatches it can see
 * directly. Each pass calls the inherited buildObjectInfo with the caller's map, copies that map
 * into a local keyMap, and changes only the copy, so the caller's map keeps its entries.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditPoint;
import kd.bos.workflow.bpmn.model.AuditPointModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BatchApproveModel;
import kd.bos.workflow.bpmn.model.BatchRejectModel;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.BtnModel;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ExtendBtn;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipantRangeSettingModel;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 人工审批节点校验器
 */
public class AuditTaskValidator extends UserTaskValidator {

    /**
     * Used only when computing this node's valid reject targets fails in collectValidationDatas;
     * that failure is logged and collection carries on.
     */
    private final Log logger = LogFactory.getLog(this.getClass());


    /**
     * Appends problems to errors and returns nothing; it stops only if something throws.
     * flowElement must be an AuditTask, because the cast below runs after the inherited checks and
     * fails with ClassCastException otherwise.
     */
    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {

        super.buildObjectInfo(flowElement, keyMapIn);
        // objType, objType1 and objType2 hold localized section labels (basic information, node
        // control, participant) loaded once and reused by several checks; info is overwritten for
        // each message.
        String objType, objType1, objType2, info;

        // Work on a copy so the infoType put next, and anything the inherited checks add, never
        // reaches the caller's keyMapIn.
        Map<String, Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);
        // Default severity carried in the copy that the inherited validators and
        // getValidationError receive; checks below that call setInfoType replace it on their own
        // error only.
        keyMap.put("infoType", "systemError");

        // 基本信息校验
        super.validateBaseInfo(flowElement, errors, keyMap);

        // 公共计算参与人校验
        super.validateCalculateParticipant(flowElement, errors, keyMap);

        AuditTask auditTask = (AuditTask) flowElement;

        // 参与人校验
        objType2 = ResManager.loadKDString("参与人", "AuditTaskValidator_0", "bos-wf-engine");
        // allowNoneParticipant on the model switches the emptiness rule off; with no model it
        // stays false, so a null model is treated like an empty list.
        ParticipatantModel participantModel = auditTask.getParticipant();
        boolean checkParticipant = false;
        if (null != participantModel) {
            checkParticipant = participantModel.isAllowNoneParticipant();
        }
        // Error only when empty participants are not allowed and the model, its list or the list's
        // content is missing. Example: model null gives checkParticipant false and a null model,
        // so one error; allowNoneParticipant true skips the check even with an empty list.
        if (!checkParticipant && (null == participantModel || null == participantModel.getParticipant() || participantModel.getParticipant().isEmpty())) {
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            info = ResManager.loadKDString("参与人设置不能为空", "AuditTaskValidator_1", "bos-wf-engine");
            validationError.setInfo(info);
            validationError.setObjType(objType2);
            validationError.setInfoType("error");
            errors.add(validationError);
        }

        // 基本信息校验
        objType = ResManager.loadKDString("基本信息", "AuditTaskValidator_2", "bos-wf-engine");
        // The node's bill is mandatory; collectValidationDatas also returns early without
        // collecting anything when it is empty.
        if (StringUtils.isEmpty(auditTask.getEntityNumber())) {
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            info = ResManager.loadKDString("单据不能为空", "AuditTaskValidator_3", "bos-wf-engine");
            validationError.setInfo(info);
            validationError.setObjType(objType);
            errors.add(validationError);
        }

        // A node without a bill setting is accepted here: the embedded-page check and the mobile
        // form-key checks further down all require the setting to exist.
        BillSetting billSetting = auditTask.getBillSetting();
        if (billSetting != null) {
            if (StringUtils.isEmpty(billSetting.getFormKey())) {
                ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                info = ResManager
                        .loadKDString("PC端审批处理内嵌单据页面不能为空", "AuditTaskValidator_4", "bos-wf-engine");
                validationError.setInfo(info);
                validationError.setObjType(objType);
                errors.add(validationError);
            }
        }

        // The PC processing page is required whatever endType is, unlike the mobile page below.
        if (StringUtils.isEmpty(auditTask.getProcessingPage())) {
            info = ResManager.loadKDString("PC端审批处理页面不能为空", "AuditTaskValidator_5", "bos-wf-engine");
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            validationError.setInfo(info);
            validationError.setObjType(objType);
            errors.add(validationError);
        }

        // endType selects how strictly the mobile pages are checked: "all" reports missing mobile
        // pages as warnings, "mobile" as errors, and any other value, including null, skips them;
        // equals on the literal is null-safe.
        String endType = auditTask.getEndType();
        if ("all".equals(endType)) {
            if (StringUtils.isEmpty(auditTask.getProcessingMobilePage())) {
                info = ResManager.loadKDString("移动端审批处理页面为空", "AuditTaskValidator_6", "bos-wf-engine");
                ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                validationError.setInfo(info);
                validationError.setObjType(objType);
                validationError.setInfoType("warning");
                errors.add(validationError);
            }
            // Same mobile form-key check as for "mobile", downgraded to a warning because the node
            // also has a PC end.
            if (billSetting != null && StringUtils.isEmpty(billSetting.getMobilFormKey())) {
                info = ResManager.loadKDString("移动端审批处理内嵌单据页面为空", "AuditTaskValidator_7", "bos-wf-engine");
                ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                validationError.setInfo(info);
                validationError.setObjType(objType);
                validationError.setInfoType("warning");
                errors.add(validationError);
            }
        }

        // Mobile-only nodes cannot fall back to a PC page, so both mobile pages are hard errors
        // here with the default severity.
        if ("mobile".equals(endType)) {
            if (StringUtils.isEmpty(auditTask.getProcessingMobilePage())) {
                info = ResManager.loadKDString("移动端审批处理页面不能为空", "AuditTaskValidator_8", "bos-wf-engine");
                ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                validationError.setInfo(info);
                validationError.setObjType(objType);
                errors.add(validationError);
            }
            if (billSetting != null && StringUtils.isEmpty(billSetting.getMobilFormKey())) {
                info = ResManager.loadKDString("移动端审批处理内嵌单据页面不能为空", "AuditTaskValidator_9", "bos-wf-engine");
                ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                validationError.setInfo(info);
                validationError.setObjType(objType);
                errors.add(validationError);
            }
        }

        // objType1 here is the node-control label, shared by the extend-button and batch
        // approve/reject errors below.
        BtnModel btnModel = auditTask.getBtnModel();
        objType1 = ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine");

        // Extend buttons are only checked when the feature is switched on; each button can add up
        // to three errors, one per empty operation, name or number, and an empty or null list adds
        // none.
        if (btnModel != null && btnModel.isExtendBtnsWhenMatch()) {
            List<ExtendBtn> extendBtns = btnModel.getExtendBtns();
            if (extendBtns != null && extendBtns.size() > 0) {
                for (ExtendBtn extendBtn : extendBtns) {
                    if (StringUtils.isEmpty(extendBtn.getOperationNumber())) {
                        info = ResManager.loadKDString("扩展业务按钮 操作不能为空", "AuditTaskValidator_11", "bos-wf-engine");
                        ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                        validationError.setInfo(info);
                        validationError.setObjType(objType1);
                        errors.add(validationError);
                    }
                    if (StringUtils.isEmpty(extendBtn.getBtnName())) {
                        info = ResManager.loadKDString("扩展业务按钮 按钮名称不能为空", "AuditTaskValidator_12", "bos-wf-engine");
                        ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                        validationError.setInfo(info);
                        validationError.setObjType(objType1);
                        errors.add(validationError);
                    }
                    if (StringUtils.isEmpty(extendBtn.getBtnNumber())) {
                        info = ResManager.loadKDString("扩展业务按钮 按钮编码不能为空", "AuditTaskValidator_13", "bos-wf-engine");
                        ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                        validationError.setInfo(info);
                        validationError.setObjType(objType1);
                        errors.add(validationError);
                    }
                }
            }
        }

        // 审批决策校验
        List<DecisionOption> decisionOptions = auditTask.getDecisionOptions();
        // Each decision option needs an audit type; a reject option with no selectable reject
        // nodes only triggers a warning, and even that is suppressed when an outgoing condition
        // already branches on the audit result.
        if (decisionOptions != null && decisionOptions.size() > 0) {
            for (DecisionOption decisionOption : decisionOptions) {
                String auditType = decisionOption.getAuditType();
                if (WfUtils.isEmpty(auditType)) {
                    info = ResManager.loadKDString("审批决策项 审批类型不能为空", "AuditTaskValidator_14", "bos-wf-engine");
                    ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                    validationError.setInfo(info);
                    validationError.setObjType(objType2);
                    errors.add(validationError);
                } else if ("reject".equals(auditType)) {
                    // Options with at least one reject node are fine; only the null or empty case
                    // goes on to scan the outgoing flows.
                    List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
                    if (rejectOptions == null || rejectOptions.isEmpty()) {
                        boolean needApprove = true;
                        // Stops at the first outgoing flow whose condition expression contains
                        // either marker; flows without a rule or with an empty expression are
                        // passed over.
                        List<SequenceFlow> outFlows = auditTask.getOutgoingFlows();
                        for (SequenceFlow sequenceFlow : outFlows) {
                            if (sequenceFlow.getConditionalRule() != null) {
                                if (WfUtils.isNotEmpty(sequenceFlow.getConditionalRule().getExpression())) {
                                    // The generic marker is matched as a case-sensitive substring
                                    // of the expression text.
                                    Pattern pattern = Pattern.compile("auditNumber");
                                    Matcher matcher = pattern.matcher(sequenceFlow.getConditionalRule().getExpression());
                                    if (matcher.find()) {
                                        needApprove = false;
                                        break;
                                    }
                                    // Node-specific marker built from the flow's source id; for a
                                    // source id of UserTask1 the searched text is
                                    // UserTask1AuditNumber. The id is compiled as a regular
                                    // expression, so regex characters in an id change what is
                                    // matched.
                                    pattern = Pattern.compile(sequenceFlow.getSourceFlowElement().getId() + "AuditNumber");
                                    matcher = pattern.matcher(sequenceFlow.getConditionalRule().getExpression());
                                    if (matcher.find()) {
                                        needApprove = false;
                                        break;
                                    }
                                }
                            }
                        }
                        // Still true only when no outgoing condition mentioned either marker, so
                        // the reject option can end with nowhere selectable; reported as a
                        // warning, not an error.
                        if (needApprove) {
                            info = ResManager.loadKDString("审批决策项 驳回时可选节点为空，如无可选数据可忽略此项",
                                    "AuditTaskValidator_15", "bos-wf-engine");
                            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                            validationError.setInfo(info);
                            validationError.setObjType(objType2);
                            validationError.setInfoType("warning");
                            errors.add(validationError);
                        }
                    }
                }
            }
        }

        // Separate from the option list above: the node's operation string must be non-empty even
        // if decision options are present.
        if (StringUtils.isEmpty(auditTask.getOperationStr())) {
            info = ResManager.loadKDString("审批决策项不能为空", "AuditTaskValidator_16", "bos-wf-engine");
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            validationError.setInfo(info);
            validationError.setObjType(objType2);
            errors.add(validationError);
        }

        // Batch approve, when switched on, must name a decision; whether that decision exists
        // among the options is checked in collectValidationDatas.
        BatchApproveModel batchApprove = auditTask.getBatchApprove();
        if (null != batchApprove && batchApprove.isBatchApprove()) {
            if (WfUtils.isEmpty(batchApprove.getBatchApproveDec())) {
                info = ResManager.loadKDString("批量同意 决策不能为空", "AuditTaskValidator_46", "bos-wf-engine");
                ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                validationError.setInfo(info);
                validationError.setObjType(objType1);
                errors.add(validationError);
            }
        }

        // Batch reject needs both a decision and a target node; the two checks are independent, so
        // both can be reported at once.
        BatchRejectModel batchReject = auditTask.getBatchReject();
        if (null != batchReject && batchReject.isBatchReject()) {
            if (WfUtils.isEmpty(batchReject.getBatchRejectDec())) {
                info = ResManager.loadKDString("批量驳回决策不能为空", "AuditTaskValidator_47", "bos-wf-engine");
                ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                validationError.setInfo(info);
                validationError.setObjType(objType1);
                errors.add(validationError);
            }
            if (WfUtils.isEmpty(batchReject.getBatchRejectNode())) {
                info = ResManager.loadKDString("批量驳回节点不能为空", "AuditTaskValidator_48", "bos-wf-engine");
                ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                validationError.setInfo(info);
                validationError.setObjType(objType1);
                errors.add(validationError);
            }
        }

        // Only when next-person designation is enabled with the "assign" scene must the follow-up
        // node value be filled; isBlank also rejects a value made only of whitespace, unlike the
        // isEmpty checks elsewhere.
        AllowNextPersonSettingModel allowNextPersonSettingModel = auditTask.getAllowNextPersonSettingModel();
        if(allowNextPersonSettingModel != null){
            if(allowNextPersonSettingModel.isAllowNextPersonWhenMatch()){
                AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
                if(allowNextPersonSetting != null){
                    String personScene = allowNextPersonSetting.getAllowNextPersonScene();
                    if("assign".equals(personScene)){
                        String nextNodeAssignValue = allowNextPersonSetting.getSceneNextNodeAssignValue();
                        if(StringUtils.isBlank(nextNodeAssignValue)){
                            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                            info = ResManager.loadKDString("后续节点不能为空", "MainProcessValidator_24", "bos-wf-engine");
                            validationError.setInfo(info);
                            validationError.setObjType(ResManager.loadKDString("指定参与人", "UserTaskValidator_51", "bos-wf-engine"));
                            // Severity is set explicitly to error rather than left at the copy's
                            // systemError default.
                            validationError.setInfoType("error");
                            errors.add(validationError);
                        }
                    }
                }

            }
        }

        // Circulation is checked only when the model, its circulate settings and the match switch
        // are all present.
        CirculateModel circulateModel = auditTask.getCirculateModel();
        if(circulateModel != null && circulateModel.getCirculate() != null){
            if (circulateModel.isCirculateWhenMatch()){
                String trigger = circulateModel.getCirculate().getTrigger();
                // Triggers null, "start" or "end" need no check, and nothing is checked when the
                // node has no decision options; any other trigger must equal one option's number.
                if(null != trigger && CollectionUtils.isNotEmpty(decisionOptions) && !"start".equals(trigger) && !"end".equals(trigger)){
                    // Example: trigger "consent" with option numbers "agree" and "reject" never
                    // matches, flag stays false and a warning is added; the comparison is exact
                    // and case-sensitive.
                    Boolean flag =  Boolean.FALSE;
                    for(DecisionOption option : decisionOptions){
                        String optionNumber =  option.getNumber();
                        if(trigger.equals(optionNumber)){
                            flag =  Boolean.TRUE;
                            break;
                        }
                    }
                    if(!flag){
                        ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                        validationError.setInfo(ResManager.loadKDString("自动传阅的触发时机不能为空", "AuditTaskValidator_50", "bos-wf-engine"));
                        validationError.setObjType(ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine"));
                        validationError.setInfoType("warning");
                        errors.add(validationError);
                    }
                }
            }
        }
    }

    /**
     * Builds reference records rather than errors; flowElement must be an AuditTask. Entries put
     * into keyMap along the way persist, so later helpers see the last objType, info, infoType and
     * ruleType written before them.
     */
    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement, List<ValidationData> validationDatas, Map<String, Object> keyMapIn) {

        super.buildObjectInfo(flowElement, keyMapIn);
        String objType, objType1, objType2, info;

        // The copy starts with capacity 3 but grows as needed; writes below never touch keyMapIn.
        Map<String, Object> keyMap = new HashMap<>(3);
        keyMap.putAll(keyMapIn);

        AuditTask auditTask = (AuditTask) flowElement;

        String entityNumber = auditTask.getEntityNumber();
        // Without a bill nothing can be resolved against it, so the whole collection is skipped;
        // validate reports the missing bill.
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }

        // Participant references are collected first, while infoType may still be "warning"; that
        // value is replaced by "error" after this block.
        ParticipatantModel participantModel = auditTask.getParticipant();
        if (null != participantModel) {
            List<ParticipantModelEntityImpl> participant = participantModel.getParticipant();
            keyMap.put("objType", ResManager.loadKDString("参与人", "AuditTaskValidator_0", "bos-wf-engine"));
            // Nodes that allow empty participants get participant problems at warning level only.
            if (participantModel.isAllowNoneParticipant()) {
                keyMap.put("infoType", "warning");
            }
            ValidatorUtil.collectValidationDatasFromParticipant(process, participant, validationDatas, keyMap);

            //参与人表达式扩展属性存在性校验
            String expressionExtResult = ValidatorUtil.checkoutExpressionExt(participantModel.isDisplaySetting(), participantModel.getDisplayInfo());
            if (WfUtils.isNotEmpty(expressionExtResult)) {
                info = ResManager.loadKDString("对象扩展属性 ", "AuditTaskValidator_17", "bos-wf-engine") + expressionExtResult + ResManager.loadKDString("不存在 ", "AuditTaskValidator_18", "bos-wf-engine");
                objType = ResManager.loadKDString("参与人", "AuditTaskValidator_0", "bos-wf-engine");
                ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                validationInfo.setInfo(info);
                validationInfo.setObjType(objType);
                validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
            }
        }

        // From here on every record built from keyMap starts at error level, regardless of the
        // participant setting above.
        keyMap.put("infoType", "error");
        // Reject targets are checked against two sets: every task the process allows rejecting to,
        // and the narrower set of nodes this particular task can reject back to.
        Set<String> canRejectTaskIds = ValidatorUtil.getCanRejectTaskInfos(process);

        Set<String> rightTaskIds = new HashSet<>();
        Set<String> rightAuditNumber = new HashSet<>();
        List<FlowElement> rightNodes = new ArrayList<>();

        // bpmnModel comes from the caller's map. If the cast or the lookup throws, the error is
        // logged and rightNodes stays empty, so every reject option and batch reject node that
        // exists in the process is then reported as wrong.
        try {
            BpmnModel bpmnModel = (BpmnModel)keyMap.get("bpmnModel");
            rightNodes = BpmnModelUtil.getRejectNodes(bpmnModel, auditTask.getId());
        }
        catch (Exception e) {
            logger.error("get reject nodes failed!" + WfUtils.getExceptionStacktrace(e));
        }

        // Only ids are kept, for the membership tests below.
        if (!rightNodes.isEmpty()) {
            for (int i = 0; i < rightNodes.size(); ++i) {
                FlowElement fe = rightNodes.get(i);
                rightTaskIds.add(fe.getId());
            }
        }

        // 校验决策项选择节点存在性
        List<DecisionOption> decisionOptions = auditTask.getDecisionOptions();
        if (decisionOptions != null && !decisionOptions.isEmpty()) {
            for (DecisionOption decisionOption : decisionOptions) {
                String auditType = decisionOption.getAuditType();

                if (WfUtils.isNotEmpty(decisionOption.getNumber())) {
                    rightAuditNumber.add(decisionOption.getNumber());
                }

                // Only options whose type is exactly "reject" carry reject nodes to verify; empty
                // lists were already handled in validate.
                if ("reject".equals(auditType)) {
                    List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
                    if (null != rejectOptions && !rejectOptions.isEmpty()) {
                        for (SelectNodesModel selectNodesModel : rejectOptions) {
                            String itemId = selectNodesModel.getItemId();
                            String itemName = selectNodesModel.getName();

                            objType = ResManager.loadKDString("参与人", "AuditTaskValidator_0", "bos-wf-engine");
                            // Two-level test per selected node. Example: an itemId absent from
                            // canRejectTaskIds gives "does not exist"; an id present there but
                            // missing from rightTaskIds gives "wrong, please reset"; an id in both
                            // sets adds nothing.
                            if (!canRejectTaskIds.contains(itemId)) {
                                info = ResManager.loadKDString("审批决策项可驳回节点", "AuditTaskValidator_19", "bos-wf-engine") + "(" + itemName + ")" + ResManager.loadKDString("不存在", "AuditTaskValidator_20", "bos-wf-engine");
                                ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                                validationInfo.setInfo(info);
                                validationInfo.setObjType(objType);
                                validationInfo.setInfoType("systemError");
                                validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
                            } else {
                                if (!rightTaskIds.contains(itemId)) {
                                    info = ResManager.loadKDString("审批决策项可驳回节点", "AuditTaskValidator_19", "bos-wf-engine") + "(" + itemName + ")" +
                                            ResManager.loadKDString("错误，请重新设置", "AuditTaskValidator_21", "bos-wf-engine");
                                    ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                                    validationInfo.setInfo(info);
                                    validationInfo.setObjType(objType);
                                    validationInfo.setInfoType("systemError");
                                    validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
                                }
                            }
                        }
                    }
                }
            }
        }

        // objType2 now holds the node-control label, reused for the batch, extend-button,
        // auto-audit and audit-point records.
        objType2 = ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine");
        BatchApproveModel batchApprove = auditTask.getBatchApprove();
        // An empty decision is skipped because validate reports it; a non-empty one must equal
        // some option number. Example: decision "agree" with option numbers agree and reject
        // passes; "approve" would be reported.
        if (null != batchApprove && batchApprove.isBatchApprove()) {
            String approveDec = batchApprove.getBatchApproveDec();
            if (WfUtils.isNotEmpty(approveDec)) {
                if (!rightAuditNumber.contains(approveDec)) {
                    info = ResManager.loadKDString("批量同意决策项错误", "AuditTaskValidator_91", "bos-wf-engine") + '(' + batchApprove.getBatchApproveDec() + ')';
                    ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                    validationInfo.setInfo(info);
                    validationInfo.setObjType(objType2);
                    validationInfo.setInfoType("systemError");
                    validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
                }
            }
        }

        BatchRejectModel batchReject = auditTask.getBatchReject();
        // Same decision test as batch approve, plus the chosen reject node must be one of this
        // task's valid reject targets from rightTaskIds.
        if (null != batchReject && batchReject.isBatchReject()) {
            String rejectDec = batchReject.getBatchRejectDec();
            if (WfUtils.isNotEmpty(rejectDec)) {
                if (!rightAuditNumber.contains(rejectDec)) {
                    info = ResManager.loadKDString("批量驳回决策项错误", "AuditTaskValidator_92", "bos-wf-engine") + '(' + batchReject.getBatchRejectDec() + ')';
                    ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                    validationInfo.setInfo(info);
                    validationInfo.setObjType(objType2);
                    validationInfo.setInfoType("systemError");
                    validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
                }
            }

            String rNodeId = batchReject.getBatchRejectNode();
            if (WfUtils.isNotEmpty(rNodeId)) {
                if (!rightTaskIds.contains(rNodeId)) {
                    info = ResManager.loadKDString("批量驳回节点", "AuditTaskValidator_49", "bos-wf-engine") + "(" + rNodeId + ")" +
                            ResManager.loadKDString("错误，请重新设置", "AuditTaskValidator_21", "bos-wf-engine");
                    ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                    validationInfo.setInfo(info);
                    validationInfo.setObjType(objType2);
                    validationInfo.setInfoType("systemError");
                    validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
                }
            }
        }

        // The allowed and blocked participant ranges matter only when the participant model
        // enables a manual person range; each list is collected with its own info prefix placed in
        // keyMap beforehand.
        ParticipantRangeSettingModel participantRangeSetting = auditTask.getParticipantRangeSetting();
        if (participantRangeSetting != null && null != participantModel && participantModel.isPersonrangeformanual()) {
            List<ParticipantModelEntityImpl> participantAllow = participantRangeSetting.getParticipantAllow();
            keyMap.put("info", ResManager.loadKDString("可选参与人范围  ", "AuditTaskValidator_22", "bos-wf-engine"));
            ValidatorUtil.collectValidationDatasFromParticipant(process, participantAllow, validationDatas, keyMap);

            List<ParticipantModelEntityImpl> participantBlackList = participantRangeSetting.getParticipantBlackList();
            keyMap.put("info", ResManager.loadKDString("不可选人员 ", "AuditTaskValidator_23", "bos-wf-engine"));
            ValidatorUtil.collectValidationDatasFromParticipant(process, participantBlackList, validationDatas, keyMap);
        }


        objType1 = ResManager.loadKDString("基本信息", "AuditTaskValidator_2", "bos-wf-engine");

        // Records the node's bill, labelled with its display name, so its existence can be
        // verified later.
        if (StringUtils.isNotEmpty(entityNumber)) {
            info = ResManager.loadKDString("单据", "AuditTaskValidator_24", "bos-wf-engine") + "(" + auditTask.getEntityName() + ")";
            ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
            validationInfo.setInfo(info);
            validationInfo.setObjType(objType1);
            validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", entityNumber, validationInfo));
        }

        //流程单据与节点单据不一致性判断
        String entraBill = (String) keyMap.get("entityNumber");
        if (WfUtils.isNotEmpty(entraBill) && !entraBill.equals(entityNumber)) {
            info = ResManager.loadKDString("单据", "AuditTaskValidator_24", "bos-wf-engine") + "(" + auditTask.getEntityName() + ")" + ResManager.loadKDString("与流程单据不一致", "AuditTaskValidator_25", "bos-wf-engine");
            ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
            validationInfo.setInfo(info);
            validationInfo.setObjType(objType1);
            validationInfo.setInfoType("warning");
            validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
        }

        // The standard approval page needs no lookup; any other PC processing page is checked as a
        // bill reference.
        if (StringUtils.isNotEmpty(auditTask.getProcessingPage())) {
            if (!"wf_approvalpage".equals(auditTask.getProcessingPage())) {
                info = ResManager.loadKDString("PC端审批处理页面 单据", "AuditTaskValidator_26", "bos-wf-engine") + "(" + auditTask.getProcessingPage() + ")";
                ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                validationInfo.setInfo(info);
                validationInfo.setObjType(objType1);
                validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", auditTask.getProcessingPage(), validationInfo));
            }
        }

        // a node without bill setting refers to no embedded page or operation (validate allows it)
        BillSetting billSetting = auditTask.getBillSetting() == null ? new BillSetting() : auditTask.getBillSetting();
        // An empty PC form key adds no record; the substituted empty setting ensures this and the
        // later getters run without a null check.
        String formKey = billSetting.getFormKey();
        if (StringUtils.isNotEmpty(formKey)) {
            info = ResManager.loadKDString("PC端审批处理内嵌单据页面 ", "AuditTaskValidator_27", "bos-wf-engine");
            ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
            validationInfo.setInfo(info);
            validationInfo.setObjType(objType1);
            validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", formKey, validationInfo));
        }

        String endType = auditTask.getEndType();

        // Mirrors validate's severities: for "mobile" the current infoType ("error") is kept, for
        // "all" the mobile references are downgraded to warnings; other end types collect no
        // mobile references.
        if ("all".equals(endType) || "mobile".equals(endType)) {
            String infoType1 = (String) keyMap.get("infoType");
            if ("all".equals(endType)) {
                infoType1 = "warning";
            }
            if (StringUtils.isNotEmpty(auditTask.getProcessingMobilePage())) {
                info = ResManager.loadKDString("移动端审批处理页面 单据", "AuditTaskValidator_28", "bos-wf-engine") + "(" + auditTask.getProcessingMobilePage() + ")";
                ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                validationInfo.setInfo(info);
                validationInfo.setObjType(objType1);
                validationInfo.setInfoType(infoType1);
                validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", auditTask.getProcessingMobilePage(), validationInfo));
            }

            String mobilFormKey = billSetting.getMobilFormKey();
            if (StringUtils.isNotEmpty(mobilFormKey)) {
                // "billSummary" is left out and needs no record; a key ending in "$" or containing
                // "_@_" is recorded as a bill-summary reference, and any other key as an ordinary
                // bill.
                if (!"billSummary".equals(mobilFormKey)) {
                    if (mobilFormKey.endsWith("$") || mobilFormKey.indexOf("_@_") != -1) {
                        info = ResManager.loadKDString("移动端审批处理内嵌单据页面", "AuditTaskValidator_29", "bos-wf-engine");
                        ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                        validationInfo.setInfo(info);
                        validationInfo.setObjType(objType1);
                        validationInfo.setInfoType(infoType1);
                        validationDatas.add(ValidatorUtil.getValidationDataByBillSummary("billsummary", mobilFormKey, validationInfo));
                    } else {
                        info = ResManager.loadKDString("移动端审批处理内嵌单据页面 ", "AuditTaskValidator_30", "bos-wf-engine");
                        ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                        validationInfo.setInfo(info);
                        validationInfo.setObjType(objType1);
                        validationInfo.setInfoType(infoType1);
                        validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", mobilFormKey, validationInfo));
                    }
                }
            }
        }

        // Whitespace-only values are ignored. isValidValue decides whether the value is an
        // external interface reference or an operation number on the node's bill, and a different
        // record type is built for each.
        String operationWhenReject = billSetting.getOperationWhenReject();
        if (StringUtils.isNotBlank(operationWhenReject)) {
            ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
            validationInfo.setObjType(objType1);
            if (ExternalInterfaceUtil.isValidValue(operationWhenReject)) {
                validationInfo.setInfo(ResManager.loadKDString("驳回提交时校验 ", "AuditTaskValidator_46", "bos-wf-engine"));
                validationDatas.add(ValidatorUtil.getValidationDataByExtItf(entityNumber, operationWhenReject, validationInfo));
            } else {
                validationInfo.setInfo(ResManager.loadKDString("驳回提交时校验 操作", "AuditTaskValidator_31", "bos-wf-engine"));
                validationDatas.add(ValidatorUtil.getValidationDataByBillOperation("billoperation", entityNumber, operationWhenReject, validationInfo));
            }
        }

        // The save operation is referenced only when field modification is enabled on the bill
        // setting; otherwise it is never used and not checked.
        String operationWhenSave = billSetting.getOperationWhenSave();
        if (StringUtils.isNotBlank(operationWhenSave)) {
            if (billSetting.isFieldModified()) {
                info = ResManager.loadKDString("保存单据修改时调用单据 操作 ", "AuditTaskValidator_32", "bos-wf-engine");
                ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                validationInfo.setInfo(info);
                validationInfo.setObjType(objType1);
                validationDatas.add(ValidatorUtil.getValidationDataByBillOperation("billoperation", entityNumber, operationWhenSave, validationInfo));
            }
        }

        // Same routing as the reject operation: external interface reference or bill operation,
        // decided by isValidValue.
        String operationWhenSubmit = billSetting.getOperationWhenSubmit();
        if (StringUtils.isNotBlank(operationWhenSubmit)) {
            ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
            validationInfo.setObjType(objType1);
            if (ExternalInterfaceUtil.isValidValue(operationWhenSubmit)) {
                validationInfo.setInfo(ResManager.loadKDString("同意提交时校验 ", "AuditTaskValidator_47", "bos-wf-engine"));
                validationDatas.add(ValidatorUtil.getValidationDataByExtItf(entityNumber, operationWhenSubmit, validationInfo));
            } else {
                validationInfo.setInfo(ResManager.loadKDString("同意提交时校验 操作", "AuditTaskValidator_33", "bos-wf-engine"));
                validationDatas.add(ValidatorUtil.getValidationDataByBillOperation("billoperation", entityNumber, operationWhenSubmit, validationInfo));
            }
        }

        // Inherited collector; it gets keyMap as it stands here, with infoType "error" and the
        // participant objType and range info left by earlier steps.
        collectMsgInfo(process, validationDatas, keyMap, auditTask);

        // Unlike validate, this runs whether or not extend buttons are switched on; only buttons
        // with operation, name and number all filled produce an operation record, since incomplete
        // ones are reported by validate.
        BtnModel btnModel = auditTask.getBtnModel();
        if (btnModel != null) {
            List<ExtendBtn> extendBtns = btnModel.getExtendBtns();
            if (extendBtns != null && extendBtns.size() > 0) {
                for (ExtendBtn extendBtn : extendBtns) {
                    if (StringUtils.isNotEmpty(extendBtn.getOperationNumber()) && StringUtils.isNotEmpty(extendBtn.getBtnName()) && StringUtils.isNotEmpty(extendBtn.getBtnNumber())) {
                        info = ResManager.loadKDString("扩展业务按钮 操作 ", "AuditTaskValidator_37", "bos-wf-engine") + extendBtn.getBtnName();
                        ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                        validationInfo.setInfo(info);
                        validationInfo.setObjType(objType2);
                        validationDatas.add(ValidatorUtil.getValidationDataByBillOperation("billoperation", entityNumber, extendBtn.getOperationNumber(), validationInfo));
                    }
                }
            }
        }

        // Inherited collectors for skip rules and circulation, run in this order before the
        // rule-based sections below change objType, info and ruleType.
        collectSkipRuleInfo(process, validationDatas, keyMap, auditTask);
        collectCirculateInfo(process, validationDatas, keyMap, auditTask);

        // 自动审批规则
        if (null != auditTask.getAutoAudit() && auditTask.getAutoAudit().isAutoAuditWhenMatch()) {
            ConditionalRuleEntityImpl conditionalRule = auditTask.getAutoAudit().getAutoAuditCondition();
            if (null != conditionalRule) {
                keyMap.put("objType", objType2);
                keyMap.put("info", ResManager.loadKDString("自动审批条件 ", "AuditTaskValidator_40", "bos-wf-engine"));
                keyMap.put("ruleType", conditionalRule.getType());
                ValidatorUtil.collectValidationDatasFromConditionRules(process, conditionalRule.getEntryentity(), validationDatas, keyMap);
            }
        }

        // 审批要点,自动检查项业务规则
        AuditPointModel auditPointModel = auditTask.getAuditPointModel();
        // Each audit point with a business rule overwrites objType, info and ruleType in keyMap
        // before its own collection call, so every rule is reported with its own type.
        if (null != auditPointModel && auditPointModel.isAuditPointWhenMatch()) {
            List<AuditPoint> auditPoints = auditPointModel.getAuditPoints();
            if (null != auditPoints && auditPoints.size() > 0) {
                for (AuditPoint auditPoint : auditPoints) {
                    ConditionalRuleEntity condRule = auditPoint.getBizrule();
                    if (null != condRule) {
                        keyMap.put("objType", objType2);
                        keyMap.put("info", ResManager.loadKDString("审批要点 自动检查项业务规则  ", "AuditTaskValidator_41", "bos-wf-engine"));
                        keyMap.put("ruleType", condRule.getType());
                        ValidatorUtil.collectValidationDatasFromConditionRules(process, condRule.getEntryentity(),
                                validationDatas, keyMap);
                    }
                }
            }
        }

        // Runs last and receives keyMap including any objType, info and ruleType left by the rule
        // sections above.
        collectPluginInfo(validationDatas, keyMap, auditTask);
    }
}
