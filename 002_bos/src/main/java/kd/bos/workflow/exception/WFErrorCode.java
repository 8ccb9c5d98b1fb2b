/*
 * Builds the workflow engine's ErrorCode objects. Each public static method pairs a dotted code
 * string with a message template and returns a new ErrorCode on every call. Most templates are
 * loaded through ResManager.loadKDString under a WFErrorCode_ key in bos-wf-engine. Private
 * helpers put a category prefix such as bos.wf., bos.wf.task. or bos.wf.msg. in front of the code,
 * so the helper a method calls decides which group the code belongs to. Many templates keep %s
 * placeholders that this class never fills, while a few are formatted here with configured names
 * or method arguments. The class holds no state, needs no call order and cannot be instantiated.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * 如果异常有准确的限定, 例如只限定错误代码为消息错误, 或者只限定错误代码为配置错误等等(本类中方法的名称即代表限定), 不建议自行创建新的ErrorCode, 可以
 * 使用本类中已经存在的方法来创建限定的ErrorCode.
 */
public class WFErrorCode {

    public static final String DEFAULTINNERCODE = "WF_INNER_CODE";

    /**
     * The private constructor blocks instantiation, since every member is static and callers only
     * need the factory methods.
     */
    private WFErrorCode() {
    }

    // ==================================================
    // 流程引擎自身状态的异常
    // ==================================================

    public static ErrorCode engineStartErrored() {
        // Goes through createEngineStateErrorCode, so the code becomes
        // bos.wf.engineState.engineStartErrored. The one %s in the message, where the cause is
        // named, is left unfilled here.
        return createEngineStateErrorCode("engineStartErrored",
            ResManager.loadKDString("流程引擎启动失败，具体原因为：%s，如果无法定位，请联系系统管理员解决。", "WFErrorCode_1", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode engineStopErrord() {
        // Uses the same engine-state group as the start failure, so the code is
        // bos.wf.engineState.engineStopErrord. The message again keeps one unfilled %s for the
        // cause.
        return createEngineStateErrorCode("engineStopErrord",
            ResManager.loadKDString("流程引擎停止失败，具体原因为:%s,如果无法定位，请联系系统管理员解决!", "WFErrorCode_2", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode workflowEngineNotInService() {
        // The message has two %s slots, the tenant first and the engine second, so any values
        // formatted into it later must come in that order.
        return createEngineStateErrorCode("workflowEngineNotInService",
            ResManager.loadKDString("当前租户[%s]不属于流程引擎[%s]的服务范围!", "WFErrorCode_3", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode scheduleNotInService() {
        // Unlike the start and stop codes, this message holds no %s, so the text is complete as
        // loaded and needs no arguments.
        return createEngineStateErrorCode("scheduleNotInService",
                ResManager.loadKDString("依赖的后台事务未启动或者启动失败。", "WFErrorCode_4", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode workflowEngineNotConfiguration() {
        // This is an engine-state code with fixed text, giving
        // bos.wf.engineState.workflowEngineNotConfiguration.
        return createEngineStateErrorCode("workflowEngineNotConfiguration",
                ResManager.loadKDString("流程服务不可用，未配置使用流程引擎！", "WFErrorCode_5", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode workflowEngineUnStarted() {
        // Shares the engineState prefix and the argument-free form of
        // workflowEngineNotConfiguration. Only the code string and the wording, which also covers
        // a failed engine start, tell the two apart.
        return createEngineStateErrorCode("workflowEngineUnStarted",
                ResManager.loadKDString("流程服务不可用，未配置使用流程引擎或流程引擎启动出现异常!", "WFErrorCode_6", "bos-wf-engine", new Object[0]));
    }

    // ==================================================
    // 以下是工作流组件中用来处理 ORM Query SET 的异常
    // ==================================================
    public static ErrorCode ormQuerySetErrord() {
        // Uses the general create helper, so the code is bos.wf.ormQuerySetErrord rather than one
        // of the narrower engineState or runtime groups.
        return create("ormQuerySetErrord", ResManager.loadKDString("ORM Query SET查询失败，原因:%s", "WFErrorCode_7", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode dbQueryErrord() {
        // The message is a fixed English literal, not a ResManager lookup. It has two %s slots:
        // the query target comes first and the failure text second.
        return create("dbQueryErrord", "DB Query Error occurs on %s, msg is %s");
    }

    public static ErrorCode licenseVerifyException() {
        // Gives bos.wf.licenseVerifyException with a complete message and no placeholder.
        return create("licenseVerifyException",
                ResManager.loadKDString("客户没有购买流程服务的产品许可，请联系管理员。", "WFErrorCode_8", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode participantParserNotFoundError() {
        // createParticipantErrorCode adds the bos.wf.participant. prefix, so this returns
        // bos.wf.participant.participantParserNotFoundError with text that needs no arguments.
        return createParticipantErrorCode("participantParserNotFoundError",
            ResManager.loadKDString("参与人解析失败，原因:参与人解析类未找到", "WFErrorCode_9", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode saveParticipantModelError() {
        // This participant-group code keeps one %s in its text for the reason the model save
        // failed.
        return createParticipantErrorCode("saveParticipantModelError",
            ResManager.loadKDString("参与人模型保存失败，原因:%s", "WFErrorCode_10", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode pluginParticipantParserError() {
        return createParticipantErrorCode("pluginParticipantParserError",
            ResManager.loadKDString("插件类参与人解析失败，原因： %s", "WFErrorCode_11", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode participantIsNull() {
        // The code string passed is participantNull, not the method name, so the resulting code is
        // bos.wf.participant.participantNull.
        return createParticipantErrorCode("participantNull",
                ResManager.loadKDString("当前节点参与人为空！", "WFErrorCode_12", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode findNotSubProcess() {
        // Generic bos.wf. code with a fixed message about a subprocess that could not be found
        // when starting it.
        return create("findNotSubProcess", ResManager.loadKDString("启动子流程失败，没有找到子流程", "WFErrorCode_119", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode compensateError() {
        // The message is only %s, so all of the text comes from the single value formatted in
        // later.
        return create("compensateerror ", "%s");
    }

    public static ErrorCode subprocessDisabled() {
        return create("subprocessDisabled", ResManager.loadKDString("启动子流程失败，子流程未启用。", "WFErrorCode_120", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode participantParseError() {
        // This participant-group code keeps a single %s for the reason the parsing failed.
        return createParticipantErrorCode("participantParseError",
            ResManager.loadKDString("参与人解析发生错误，原因：%s", "WFErrorCode_13", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode participantEnabled() {
        // The code becomes bos.wf.participant.participantEnabledError. Its one %s sits where the
        // participant is named, as in [%s].
        return createParticipantErrorCode("participantEnabledError",
            ResManager.loadKDString("参与人[%s]不存在或者已经被禁用!", "WFErrorCode_14", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode participantExistForTransferError() {
        // String.format runs at call time and puts WfConfigurationUtil.getTransferName() into the
        // template's only %s. The returned message therefore has no placeholder left and shows
        // whatever name the configuration returns on each call.
        return createTaskErrorCode("participantExistForTransferError",
            String.format(ResManager.loadKDString("该人员已经为任务的参与人，不可以%s给此人!", "WFErrorCode_15", "bos-wf-engine", new Object[0]),
                WfConfigurationUtil.getTransferName()));
    }
    
    public static ErrorCode participantExistForWorksTransferError() {
        // Unlike the neighbouring transfer code, this text is fixed and is not formatted with a
        // configured name. It sits in the task group as
        // bos.wf.task.participantExistForWorksTransferError.
        return createTaskErrorCode("participantExistForWorksTransferError",
                ResManager.loadKDString("该人员已经为任务的参与人或协办人，不可以移交给此人。", "WFErrorCode_139", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode participantExistForCoordinateError() {
        // Puts WfConfigurationUtil.getCoordinateName() into the template's one %s right away. The
        // task helper then makes the code bos.wf.task.participantExistForCoordinateError.
        return createTaskErrorCode("participantExistForCoordinateError",
            String.format(ResManager.loadKDString("选择的人员已经为任务的参与人，不可以%s!", "WFErrorCode_16", "bos-wf-engine", new Object[0]),
                WfConfigurationUtil.getCoordinateName()));
    }

    public static ErrorCode canNotWithdraw() {
        // Generic code bos.wf.canNotWithdraw whose single %s carries the reason the withdrawal
        // failed.
        return create("canNotWithdraw", ResManager.loadKDString("撤回失败，原因：%s", "WFErrorCode_17", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode concurrentUpdateError() {
        // Generic code bos.wf.concurrentUpdateError with one %s for the reason of the failed
        // concurrent update.
        return create("concurrentUpdateError", ResManager.loadKDString("并发更新失败，原因：%s", "WFErrorCode_144", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode withoutDefaultDecisionError() {
        // Task-group code. The %s names the default decision item that could not be found.
        return createTaskErrorCode("withoutDefaultDecisionError",
            ResManager.loadKDString("没有找到默认决策项:%s!", "WFErrorCode_18", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode businessUnknowOperationError() {
        // createBizErrorCode adds bos.wf.biz., giving bos.wf.biz.businessUnknowOperationError with
        // one %s for the cause.
        return createBizErrorCode("businessUnknowOperationError",
            ResManager.loadKDString("执行业务插件逻辑时发生未知异常，原因： %s", "WFErrorCode_106", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode businessBizOperationError() {
        // The biz-group code has the bare %s as its message, so the caller's text becomes the
        // whole message.
        return createBizErrorCode("businessBizOperationError", "%s");
    }

    public static ErrorCode businessBizOperationValidateError() {
        // Builds the ErrorCode directly instead of through a helper, so its code is the bare
        // string bizOperationValidateError without any bos.wf. prefix. The message is only %s.
        return new ErrorCode("bizOperationValidateError", "%s");
    }

    public static ErrorCode billCalculateError() {
        // Generic bos.wf.billCalculateError with one %s for the reason the bill conversion failed.
        return create("billCalculateError", ResManager.loadKDString("单据转换错误，原因：%s", "WFErrorCode_130", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode saveBillPageAttributeConfigError() {
        // Generic code whose single %s holds the reason the page attribute settings could not be
        // saved.
        return create("saveBillPageAttributeConfigError",
            ResManager.loadKDString("单据界面属性设置保存失败，原因:%s", "WFErrorCode_20", "bos-wf-engine", new Object[0]));
    }

    /**
     * 资源转化为 UTF 8 出错
     */
    public static ErrorCode invalidateResourceContentError() {
        // Generic bos.wf. code. The %s receives the cause of the failure to convert to UTF-8.
        return create("invalidateResourceContentError",
            ResManager.loadKDString("发布时资源转化为UTF-8时出错，原因:%s", "WFErrorCode_21", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode billExceptionError() {
        // Generic code bos.wf.billExceptionError whose message is a short label followed by one
        // %s.
        return create("billExceptionError", ResManager.loadKDString("单据例外异常： %s", "WFErrorCode_142", "bos-wf-engine", new Object[0]));
    }

    /**
     * 计算下一步时，未拆分的节点算出有多条线能够流出
     */
    public static ErrorCode getNextNodeErrorProcessDesigenEr() {
        // The single %s in this generic code is where the node id goes.
        return create("getNextNodeErrorProcessDesigenEr",
            ResManager.loadKDString("计算下一步 参与人异常，流程设计问题，节点没有拆分，但是算出有多条线能够流出，节点Id： %s", "WFErrorCode_22",
                "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode modelSaveError() {
        // Generic bos.wf.modelSaveError with one %s for the cause of the failed save.
        return create("modelSaveError", ResManager.loadKDString("模型保存失败，原因： %s", "WFErrorCode_23", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode modelConvertError() {
        // Generic bos.wf.modelConvertError with one %s for the cause of the failed conversion.
        return create("modelConvertError", ResManager.loadKDString("模型转换出错!，原因： %s", "WFErrorCode_24", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode jsonConvertError() {
        // Generic bos.wf.jsonConvertError with one %s for the cause of the failed JSON conversion.
        return create("jsonConvertError", ResManager.loadKDString("JSON转换出错!,原因: %s", "WFErrorCode_25", "bos-wf-engine", new Object[0]));

    }

    public static ErrorCode startEventInitError() {
        // Generic code with one %s for the error raised while initialising the start node.
        return create("startEventInitError", ResManager.loadKDString("开始节点初始化出错!，原因： %s", "WFErrorCode_26", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode publishSubProcessError() {
        // Generic bos.wf.publishSubProcessError whose %s carries the reason publishing failed.
        return create("publishSubProcessError", ResManager.loadKDString("子流程发布失败！原因：%s", "WFErrorCode_27", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode procInstIdOrBillIdIsNullError() {
        // Generic code whose text says the process instance id or the bill id is empty, followed
        // by one %s for the reason.
        return create("procInstIdOrBillIdIsNullError",
            ResManager.loadKDString("流程实例ID或业务单据ID不能为空!，原因： %s", "WFErrorCode_28", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode idIsNull() {
        // The code string is idIsNull, but the text reports a faulty SQL filter condition and
        // keeps one %s for the reason.
        return create("idIsNull", ResManager.loadKDString("SQL过滤条件有错，原因：%s", "WFErrorCode_29", "bos-wf-engine", new Object[0]));
    }

    public static final ErrorCode transferToEntityError() {
        // Declared final, which has no effect on a static method. It gives
        // bos.wf.transferToEntityError with one %s.
        return create("transferToEntityError", ResManager.loadKDString("转换实体时出错，原因：%s", "WFErrorCode_30", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode findBussinessObjectError() {
        // Generic code with one %s for the cause of the failed business object lookup.
        return create("findBussinessObjectError", ResManager.loadKDString("查询业务对象时出错，原因:%s", "WFErrorCode_31", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode circulateParserError() {
        // Formats the template with two values: the configured circulation name and the literal
        // "%s". For a template "auto %s message failed, reason: %s", the first slot becomes the
        // name and the second is rewritten as %s, so one placeholder survives for the cause.
        return create("circulateParserError",
                String.format(ResManager.loadKDString("自动%s消息发送失败，原因： %s", "WFErrorCode_104", "bos-wf-engine", new Object[0]), WfConfigurationUtil.getCirculationName(), "%s"));
    }

    // ***********************************流程寻址查错***********************************
    public static ErrorCode processInContinuingFlow() {
        // createAddressingProcessErrorCode adds bos.wf.addressing., giving
        // bos.wf.addressing.processInContinuingFlow. Its %s names the business object.
        return createAddressingProcessErrorCode("processInContinuingFlow",
            ResManager.loadKDString("当前业务对象[%s]对应的流程正在流转中,或者已经发生异常!", "WFErrorCode_32", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode wrongParameterOnAddressProcess() {
        // Addressing-group code whose %s explains which addressing input was empty.
        return createAddressingProcessErrorCode("wrongParameterOnAddressProcess",
            ResManager.loadKDString("流程寻址时输入参数存在空值，原因:%s", "WFErrorCode_33", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode taskHasBeenHandled() {
        // Addressing-group code whose %s names the task that may already have been completed.
        return createAddressingProcessErrorCode("taskHasBeenHandled",
            ResManager.loadKDString("任务[%s]可能已经被处理完成!", "WFErrorCode_34", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode getMainProcessFromBpmnModel() {
        // Generic rather than an addressing code, even though it sits among them. Its %s carries
        // the cause of the failure to read the main process from the BpmnModel.
        return create("getMainProcessFromBpmnModel", ResManager.loadKDString("从BpmnModel中解析主流程失败，原因:%s", "WFErrorCode_35", "bos-wf-engine", new Object[0]));
    }

    public static final ErrorCode addressProcessUnknowException() {
        // Declared final like transferToEntityError. It is a generic bos.wf. code with one %s for
        // the cause.
        return create("addressProcessUnknowException", ResManager.loadKDString("流程寻址时发送异常，原因:%s", "WFErrorCode_36", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode processIsRunningException() {
        // This and the next three codes share the same message shape, ending in a business key %s.
        // Their text says the work is deferred until the running item completes.
        return create("processIsRunningException",
            ResManager.loadKDString("当前流程正在运行，定时等待运行完成后执行！业务主键:%s", "WFErrorCode_37", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode processIsStartingException() {
        // Same shape as processIsRunningException, but for a process that is still starting.
        return create("processIsStartingException",
            ResManager.loadKDString("当前流程正在启动中，定时等待完成之后才能运行！业务主键:%s", "WFErrorCode_38", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode addressMsgAddJobException() {
        // Same shape again, for an addressing message that is already being processed.
        return create("addressMsgAddJobException",
            ResManager.loadKDString("当前寻址消息正在运行中，定时等待完成之后才能运行！业务主键:%s", "WFErrorCode_39", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode addressMsgOtherOperationJobException() {
        // Same shape again, for another workflow message on the same bill that is still being
        // processed.
        return create("addressMsgOtherOperationJobException",
            ResManager.loadKDString("当前单据的另外一个工作流消息正在处理中，定时等待完成之后才能运行！业务主键:%s", "WFErrorCode_40", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode asyncYunzhijiaGroupJobException() {
        // Generic code with fixed text about a group-creation job failing, so it takes no
        // arguments.
        return create("asyncYunzhijiaGroupJobException",
                ResManager.loadKDString("YunzhijiaGroupJob尝试创建群组时发生异常！", "WFErrorCode_41", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode eventArgsParseJsonError() {
        return create("conditionParseError", ResManager.loadKDString("业务事件中心参数格式化异常，原因：%s", "WFErrorCode_116", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode bizEventError() {
        // Generic bos.wf.bizEventError with one %s for the cause.
        return create("bizEventError", ResManager.loadKDString("业务事件中心异常，原因：%s", "WFErrorCode_117", "bos-wf-engine", new Object[0]));
    }
    // ***********************************条件规则表达式***********************************

    public static ErrorCode conditionParseError() {
        // Generic bos.wf.conditionParseError whose %s describes why the expression could not be
        // parsed.
        return create("conditionParseError", ResManager.loadKDString("条件规则表达式解析错误，原因： %s", "WFErrorCode_42", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode conditionSaveError() {
        // Generic code with one %s for the reason the condition expression could not be saved.
        return create("conditionSaveError", ResManager.loadKDString("条件规则表达式保存错误，原因： %s", "WFErrorCode_43", "bos-wf-engine", new Object[0]));
    }

    // 引擎错误
    public static ErrorCode engineError() {
        // Generic bos.wf.engineError whose %s carries the reason the workflow run failed.
        return create("engineError", ResManager.loadKDString("工作流运行错误，原因： %s", "WFErrorCode_103", "bos-wf-engine", new Object[0]));
    }

    // 预计算的异常
    public static ErrorCode precomputorError(IPreComputorRecordItem node) {
        // Takes the message from node.getErrMsg().getLocaleValue() at call time instead of from a
        // resource key. A null node, or a null error message, makes the call throw
        // NullPointerException before any ErrorCode is built.
        return create("precomputorError", node.getErrMsg().getLocaleValue());
    }

    /*------------------------------------------------
     * 这里是流程工作流接口方面的错误
     *------------------------------------------------*/

    public static ErrorCode viewFlowchartBillIdError() {
        // The code string viewFlowchartBillIdIsNull differs from the method name. The text says a
        // billId must be passed and needs no arguments.
        return create("viewFlowchartBillIdIsNull",
            ResManager.loadKDString("使用查看流程图接口必须传递 billId 参数!", "WFErrorCode_45", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode illegAlargumentException() {
        // Generic code with one %s for the detail of the illegal argument.
        return create("illegAlargumentException", ResManager.loadKDString("非法参数，原因： %s", "WFErrorCode_46", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode withdrawError() {
        // Fixed text for a bill whose later tasks have already been handled, so the withdrawal is
        // refused.
        return create("withdrawError", ResManager.loadKDString("单据已经进入流程，且后续任务已处理，不能撤回!", "WFErrorCode_47", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode withdrawErrorWithMessage() {
        // Shares the code bos.wf.withdrawError with withdrawError. Only the message tells them
        // apart, and here it carries a %s for the reason.
        return create("withdrawError", ResManager.loadKDString("撤回失败，原因:%s", "WFErrorCode_48", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode findhiActivitInstanceIsNull() {
        // Generic code with one %s for why the history activity instance came back empty.
        return create("findhiActivitInstanceIsNull",
            ResManager.loadKDString("查找历史活动实例时为空，原因：%s", "WFErrorCode_49", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode withdrawLater() {
        // Fixed text asking the user to withdraw again once the running process has finished.
        return create("withdrawLater", ResManager.loadKDString("流程仍在执行中，请稍后撤回!", "WFErrorCode_50", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode processSuspend() {
        // Generic bos.wf.processSuspend whose message keeps a trailing %s for extra detail.
        return create("processSuspend", ResManager.loadKDString("流程已经挂起,%s", "WFErrorCode_51", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode processend() {
        return create("processSuspend", ResManager.loadKDString("流程已经结束，不能撤回！", "WFErrorCode_52", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode findPreActivitInstance() {
        // Generic code whose %s names the current activity instance from which the previous one
        // was searched.
        return create("findPreActivitInstance",
            ResManager.loadKDString("查找上一活动实例节点异常，当前活动实例节点：%s", "WFErrorCode_53", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode emptyErrorCode() {
        // Pass-through code: bos.wf.emptyErrorCode with the message %s, so the argument supplied
        // becomes the entire text.
        return create("emptyErrorCode", "%s");
    }

    public static ErrorCode dispatchToDoError() {
        // Generic code with one %s for the reason the to-do item could not be sent.
        return create("dispatchToDoError", ResManager.loadKDString("发送待办失败异常，原因： %s", "WFErrorCode_54", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode updateBpmnModelDynamicPartialError() {
        // Generic code with one %s for the failure to update the dynamic BpmnModel.
        return create("updateBpmnModelDynamicPartialError",
            ResManager.loadKDString("更新BpmnModel动态模型出错，原因： %s", "WFErrorCode_55", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode generateDiffsError() {
        // The diff, merge and ID-fix codes that follow each keep one %s for the underlying cause.
        return create("generateDiffsError", ResManager.loadKDString("计算配置方案差量出错，原因：%s", "WFErrorCode_56", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode mergeDiffsError() {
        return create("mergeDiffsError", ResManager.loadKDString("配置方案合成差量出错，原因：%s", "WFErrorCode_57", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode fixArrayElementIdError() {
        return create("fixArrayElementIdError", ResManager.loadKDString("修复配置方案差量ID失败！原因：%s", "WFErrorCode_58", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode jsonPatchToBpmnPatchError() {
        // Generic code with one %s for the failure to turn a JsonPatch into a BpmnPatch.
        return create("jsonPatchToBpmnPatchError", ResManager.loadKDString("JsonPatch转BpmnPatch失败！原因：%s", "WFErrorCode_59", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode sendMQException() {
        // Generic code with one %s. The text says the failure may come either from sending or from
        // the feedback.
        return create("sendMQException",
            ResManager.loadKDString("发送异步消息失败,可能反馈异常，也可能发送异常，错误原因:%s", "WFErrorCode_60", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode deleteJobError() {
        // The code string is deleteJobException, not the method name, so the result is
        // bos.wf.deleteJobException.
        return create("deleteJobException", ResManager.loadKDString("删除Job发生异常，错误原因:%s", "WFErrorCode_61", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode updateJobError() {
        // Likewise uses updateJobException as its code, giving bos.wf.updateJobException with one
        // %s.
        return create("updateJobException", ResManager.loadKDString("更新Job发生异常，错误原因:%s", "WFErrorCode_62", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode autoTaskError() {
        // Generic code with one %s for the error raised while an automatic node was running.
        return create("autoTaskError", ResManager.loadKDString("自动节点在执行过程中发生错误，错误原因:%s", "WFErrorCode_63", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode voteParticipantError() {
        // Fixed text saying a voting countersign needs at least two participants.
        return create("voteParticipantError", ResManager.loadKDString("会签投票模式时，参与人至少需要两个!", "WFErrorCode_64", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode businessKeynullError() {
        // The template opens with %s, naming the operation during which an empty bill id was
        // passed.
        return create("businessKeynullError", ResManager.loadKDString("%s时传入单据Id为空！", "WFErrorCode_65", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode cannotFindSignal() {
        // Generic code whose %s names the process signal that could not be found.
        return create("cannotFindSignal", ResManager.loadKDString("找不到对应的流程信号[%s]", "WFErrorCode_66", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode taskRuleAnalysisError() {
        // Generic code with one %s for the failure while evaluating task rules.
        return create("taskRuleAnalysisError", ResManager.loadKDString("计算任务规则时出错,错误原因：%s", "WFErrorCode_67", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode outSetError() {
        // createRuntimeErrorCode adds bos.wf.runtime.. The %s names the node that has more than
        // one qualifying outgoing line while its exit is set to a single line.
        return createRuntimeErrorCode("outSetError", ResManager
            .loadKDString("节点[%s]出口设置为“只能从一条线流出，当有满足条件的多条线时，停止流转，现在为满足条件的为多条，请检查！", "WFErrorCode_68", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode continueError() {
        // Runtime-group code bos.wf.runtime.continueError with one %s for the cause of the flow
        // failure.
        return createRuntimeErrorCode("continueError", ResManager.loadKDString("流转异常，原因:%s", "WFErrorCode_69", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode configurationError() {
        // createConfigErrorCode adds bos.wf.config., and the capitalised string is kept as passed,
        // giving bos.wf.config.ConfigurationError.
        return createConfigErrorCode("ConfigurationError", ResManager.loadKDString("获取配置信息失败，原因： %s", "WFErrorCode_70", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode getMessageServiceError() {
        // createErrorCodeForMessage adds bos.wf.msg., so this returns
        // bos.wf.msg.getMessageServiceError with one %s.
        return createErrorCodeForMessage("getMessageServiceError", ResManager.loadKDString("解析消息服务发生错误，原因:%s", "WFErrorCode_71", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode buildMessageModelError() {
        return createErrorCodeForMessage("buildMessageModelError", ResManager.loadKDString("构建消息模型时发生错误，原因:%s", "WFErrorCode_72", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode messageJobHandlerException() {
        // The code string messageJobHandlerUnknownException differs from the method name and
        // becomes bos.wf.msg.messageJobHandlerUnknownException.
        return createErrorCodeForMessage("messageJobHandlerUnknownException", ResManager.loadKDString("在执行异步消息时出现异常，原因:%s", "WFErrorCode_73", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode httpRequestError() {
        // Message-group code whose whole message is %s. Compare httpRequestException and
        // httpRequestWrongResponse, which add fixed wording.
        return createErrorCodeForMessage("httpRequestError", "%s");
    }

    public static ErrorCode encodingException() {
        // Message-group code for URL parameter encoding or decoding failures, with a trailing %s.
        return createErrorCodeForMessage("encodingException", ResManager.loadKDString("url参数编码或者解码错误,%s", "WFErrorCode_74", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode yzjAuthError() {
        // The yzj codes in this run all use the bos.wf.msg. prefix and each keep one %s for the
        // cause.
        return createErrorCodeForMessage("yzjAuthError", ResManager.loadKDString("云之家获取授权失败，原因:%s", "WFErrorCode_75", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode yzjDataError() {
        return createErrorCodeForMessage("yzjDataError", ResManager.loadKDString("云之家获取 data 失败，原因:%s", "WFErrorCode_76", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode yzjTicketInvalidError() {
        return createErrorCodeForMessage("yzjTicketInvalidError", ResManager.loadKDString("云之家 ticket 无效，原因:%s", "WFErrorCode_77", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode httpRequestException() {
        return createErrorCodeForMessage("httpRequestException", ResManager.loadKDString("网络请求失败，执行过程中发生了异常。具体原因：%s", "WFErrorCode_78", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode httpRequestWrongResponse() {
        return createErrorCodeForMessage("httpRequestWrongResponse", ResManager.loadKDString("网络请求失败，未返回预期的响应。具体原因：%s", "WFErrorCode_79", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode yzjSendMessageError() {
        return createErrorCodeForMessage("yzjSendMessageError", ResManager.loadKDString("发送云之家消息失败，原因:%s", "WFErrorCode_80", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode yzjCreateGroupError() {
        return createErrorCodeForMessage("yzjCreateGroupError", ResManager.loadKDString("创建云之家群组失败，原因:%s", "WFErrorCode_81", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode yzjAddToGroupError() {
        return createErrorCodeForMessage("yzjAddToGroupError", ResManager.loadKDString("往群组中添加新成员失败，原因:%s", "WFErrorCode_82", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode yzjSendTodoError() {
        return createErrorCodeForMessage("yzjSendTodoError", ResManager.loadKDString("云之家创建待办失败，原因:%s", "WFErrorCode_83", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode yzjdealTodoError() {
        return createErrorCodeForMessage("yzjdealTodoError", ResManager.loadKDString("云之家更改为已办状态时失败，原因:%s", "WFErrorCode_84", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode yzjdeleteTodoError() {
        return createErrorCodeForMessage("yzjdeleteTodoError", ResManager.loadKDString("云之家删除待办失败，原因:%s", "WFErrorCode_85", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode yzjcheckTodoError() {
        return createErrorCodeForMessage("yzjcheckTodoError", ResManager.loadKDString("云之家异常：%s", "WFErrorCode_86", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode yzjsendMsgError() {
        // The code string yzjsendTxtMsgError differs from the method name. The result is
        // bos.wf.msg.yzjsendTxtMsgError.
        return createErrorCodeForMessage("yzjsendTxtMsgError", ResManager.loadKDString("云之家发送文本消息失败，原因:%s", "WFErrorCode_87", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode yzjCheckUserOpenIdError() {
        // The single %s sits where the user is named, as the one lacking an openId.
        return createErrorCodeForMessage("yzjCheckUserOpenIdError", ResManager.loadKDString("用户 %s 没有openId", "WFErrorCode_122", "bos-wf-engine", new Object[0]));
    }

    // 邮件错误的通用错误
    public static ErrorCode emailSendMsgError() {
        // This and the next codes up to weixinqyMsgError all use the bare %s message, so the
        // caller's text is the full message under a bos.wf.msg. code.
        return createErrorCodeForMessage("emailSendMsgError", "%s");
    }

    public static ErrorCode emailSendTodoError() {
        return createErrorCodeForMessage("emailSendTodoError", "%s");
    }

    // 短信错误的统一排查类错误
    public static ErrorCode smsSendMsgError() {
        return createErrorCodeForMessage("smsSendMsgError", "%s");
    }

    public static ErrorCode smsSendTodoError() {
        return createErrorCodeForMessage("smsSendTodoError", "%s");
    }

    // 钉钉消息提醒错误统一排查的错误类型
    public static ErrorCode dingdingMsgError() {
        // The code is dingdingSendMsgError, not the method name.
        return createErrorCodeForMessage("dingdingSendMsgError", "%s");
    }

    // weixinqy消息提醒错误统一排查的错误类型
    public static ErrorCode weixinqyMsgError() {
        // The code is weixinqySendMsgError, not the method name.
        return createErrorCodeForMessage("weixinqySendMsgError", "%s");
    }

    public static ErrorCode weLinkCreateTodoError() {
        // The four weLink codes each use a short label followed by one %s for the detail.
        return createErrorCodeForMessage("weLinkCreateTodoError", ResManager.loadKDString("welink创建待办异常：%s", "WFErrorCode_111", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode weLinkDealTodoError() {
        return createErrorCodeForMessage("weLinkDealTodoError", ResManager.loadKDString("welink处理待办异常：%s", "WFErrorCode_112", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode weLinkDeleteTodoError() {
        return createErrorCodeForMessage("weLinkDeleteTodoError", ResManager.loadKDString("welink删除待办异常：%s", "WFErrorCode_113", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode weLinkSendMsgError() {
        return createErrorCodeForMessage("weLinkSendMsgError", ResManager.loadKDString("welink推送消息异常：%s", "WFErrorCode_114", "bos-wf-engine", new Object[0]));
    }

    // 消息内容为空
    public static ErrorCode sendMsgWithoutContentError() {
        // The message is a fixed English literal with no placeholder and no localization lookup.
        return createErrorCodeForMessage("sendMsgWithoutContentError", "messagecontent is blank");
    }

    public static ErrorCode sendWorkflowMsgError() {
        // Generic code with one %s. The text asks the user to repeat the business operation.
        return create("sendWorkflowMsgError", ResManager.loadKDString("创建工作流消息时出错，请重新进行业务操作。错误信息:%s", "WFErrorCode_88", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode lockError() {
        // Runtime-group code bos.wf.runtime.lockError with one %s for why the job could not be
        // locked.
        return createRuntimeErrorCode("lockError", ResManager.loadKDString("锁定job失败，原因:%s", "WFErrorCode_89", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode noOutgoingSequenceError() {
        // The runtime-group %s names the node that has no outgoing line that could be computed.
        return createRuntimeErrorCode("noOutgoingSequenceError",
            ResManager.loadKDString("节点[%s]没有定义出口线或者无法计算出出口线！", "WFErrorCode_90", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode jobHandledError() {
        // createJobErrorCode adds bos.wf.job., so the short string handledError becomes
        // bos.wf.job.handledError. The template has two %s slots: the job first, then the error
        // text.
        return createJobErrorCode("handledError",
            ResManager.loadKDString("判断job[%s]是否已经被处理时出错,错误信息[%s]", "WFErrorCode_91", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode jobExecutingError() {
        // The code is bos.wf.job.executeError. The two %s slots take the job first and the error
        // text second.
        return createJobErrorCode("executeError",
            ResManager.loadKDString("job[%s]执行过程中出错,错误信息[%s]", "WFErrorCode_92", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode jobUnKnowError() {
        // The code is bos.wf.job.unknowError with one %s for the error text.
        return createJobErrorCode("unknowError",
            ResManager.loadKDString("job执行过程中发生未知错误,错误信息[%s]", "WFErrorCode_93", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode deleteWfRoleError() {
        // Placed in the job group, so the code is bos.wf.job.deleteWfRoleError.
        return createJobErrorCode("deleteWfRoleError", ResManager.loadKDString("删除工作流角色错误[%s]", "WFErrorCode_94", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode getToHandleTasksMessageError() {
        // Job-group code bos.wf.job.getToHandleTasksMessageError with one %s.
        return createJobErrorCode("getToHandleTasksMessageError",
            ResManager.loadKDString("获取待办任务消息出错[%s]", "WFErrorCode_95", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode taskLockError() {
        // createTaskErrorCode adds bos.wf.task., giving bos.wf.task.taskLockError with fixed text
        // and no arguments.
        return createTaskErrorCode("taskLockError",ResManager.loadKDString("当前任务正在被别的用户处理！", "WFErrorCode_96", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode taskNotFound() {
        // Task-group code with fixed text saying the task was not found and may already have been
        // handled.
        return createTaskErrorCode("taskNotFound",
            ResManager.loadKDString("未找到相关任务，任务可能已经被处理！", "WFErrorCode_97", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode taskUnFinished() {
        // The two %s slots take the node first and the task second.
        return createTaskErrorCode("taskUnFinished",
            ResManager.loadKDString("节点[%s]的任务[%s]还未完成!", "WFErrorCode_98", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode taskRepeated() {
        // Same node-then-task order as taskUnFinished. The text reports that a task still exists,
        // so it cannot be generated again.
        return createTaskErrorCode("taskRepeated",
                ResManager.loadKDString("节点[%s]的任务[%s]还存在任务，不能重复生成。!", "WFErrorCode_99", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode taskNotExist() {
        // Task-group code with fixed text saying the task data has been deleted.
        return createTaskErrorCode("taskNotExist", ResManager.loadKDString("未找到相关任务，数据已经被删除！", "WFErrorCode_100", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode decisionOptionsNotExist() {
        // Task-group code with fixed text for an empty set of decision options.
        return createTaskErrorCode("decisionOptionsNotExist", ResManager.loadKDString("决策项为空，请检查设置", "WFErrorCode_126", "bos-wf-engine", new Object[0]));
    }

    /**
     * 共享节点不支持跳转
     */
    public static ErrorCode sscApproverJumpError() {
        // Biz-group code bos.wf.biz.sscApproverJumpError with fixed text and no arguments.
        return createBizErrorCode("sscApproverJumpError",
            ResManager.loadKDString("共享节点暂时不支持跳转,可以在共享中心打回处理！", "WFErrorCode_101", "bos-wf-engine", new Object[0]));
    }

    /**
     * 子父流 异常捕获
     */
    public static ErrorCode subProcessException() {
        // The code string is subProcessError. The message is a short label followed by %s, so the
        // caller's value supplies the detail.
        return create("subProcessError", ResManager.loadKDString("子流程 %s", "WFErrorCode_118", "bos-wf-engine", new Object[0]));
    }

    /*-----------------------------数据库元数据层面的异常-----------------------------------*/

    public static ErrorCode metaNotFoundError() {
        // createMetaErrorCode uses only the bos. prefix, giving bos.metaNotFound, and the message
        // is empty, so no detail text comes with the code.
        return createMetaErrorCode("metaNotFound", "");
    }

    public static ErrorCode entityMetaDataNotExistError() {
        // Gives bos.entityMetaDataNotExist, also with an empty message.
        return createMetaErrorCode("entityMetaDataNotExist", "");
    }

    /*-----------------------------私有函数-----------------------------------*/
    private static ErrorCode create(String code, String message) {
        //增加默认bos.wf.前缀
        return new ErrorCode("bos.wf." + code, message);
    }

    private static ErrorCode createMetaErrorCode(String code, String message) {
        // Metadata codes sit outside the bos.wf. namespace. For example, entityMetaDataNotExist
        // becomes bos.entityMetaDataNotExist.
        return new ErrorCode("bos." + code, message);
    }

    private static ErrorCode createJobErrorCode(String code, String message) {
        // Example: executeError becomes bos.wf.job.executeError.
        return new ErrorCode("bos.wf.job." + code, message);
    }

    private static ErrorCode createErrorCodeForMessage(String code, String message) {
        // Example: httpRequestError becomes bos.wf.msg.httpRequestError.
        return new ErrorCode("bos.wf.msg." + code, message);
    }

    private static ErrorCode createConfigErrorCode(String code, String message) {
        // Example: ConfigurationError becomes bos.wf.config.ConfigurationError.
        return new ErrorCode("bos.wf.config." + code, message);
    }

    private static ErrorCode createRuntimeErrorCode(String code, String message) {
        // Example: lockError becomes bos.wf.runtime.lockError.
        return new ErrorCode("bos.wf.runtime." + code, message);
    }

    /**
     * engineState 是相关流程引擎自身状态的异常, 包括流程引擎的启动, 停止, 租户本身不属于流程引擎的服务范围等等.
     */
    private static ErrorCode createEngineStateErrorCode(String code, String message) {
        // Example: scheduleNotInService becomes bos.wf.engineState.scheduleNotInService.
        return new ErrorCode("bos.wf.engineState." + code, message);
    }

    /**
     * addressing 是指寻址引擎的异常, 包括寻找运行中的流程等等.
     */
    private static ErrorCode createAddressingProcessErrorCode(String code, String message) {
        // Example: taskHasBeenHandled becomes bos.wf.addressing.taskHasBeenHandled.
        return new ErrorCode("bos.wf.addressing." + code, message);
    }

    /**
     * participant 是指参与人异常, 包括参与人计算相关的处理.
     */
    private static ErrorCode createParticipantErrorCode(String code, String message) {
        // Example: participantParseError becomes bos.wf.participant.participantParseError.
        return new ErrorCode("bos.wf.participant." + code, message);
    }

    /**
     * BizOperation 是指业务插件的异常, 包括寻找业务插件, 调用业务插件过程中发生的异常等等.
     */
    private static ErrorCode createBizErrorCode(String code, String message) {
        // Example: businessOperationError becomes bos.wf.biz.businessOperationError.
        return new ErrorCode("bos.wf.biz." + code, message);
    }

    /**
     * task 是指工作流任务的异常, 包括锁定任务, 找不到任务等等.
     */
    private static ErrorCode createTaskErrorCode(String code, String message) {
        // Example: taskNotFound becomes bos.wf.task.taskNotFound.
        return new ErrorCode("bos.wf.task." + code, message);
    }


    public static ErrorCode businessOperationError() {
        // The two %s slots take the business operation name first and the reason second.
        return createBizErrorCode("businessOperationError",
                ResManager.loadKDString("执行业务操作：“%s”时，发生异常。原因： %s", "WFErrorCode_105", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode parseFreeFlowProcessError() {
        // Task-group code with fixed text asking the caller to check the free-flow process
        // parameters.
        return createTaskErrorCode("parseFreeFlowProcessError",
                ResManager.loadKDString("解析自由流程模型出错，请检查流程参数是否正确!", "WFErrorCode_115", "bos-wf-engine", new Object[0]));
    }

    /**
     * 单据找不到，或者已经被删除。
     */
    public static ErrorCode objectNotFoundError() {
        // Generic code with two %s slots for the details of the business object that could not be
        // found.
        return create("objectNotFoundError",
                ResManager.loadKDString("业务对象可能已经被删除,查询不到:%s,%s", "WFErrorCode_121", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode stopProcessWhenNextPersonEmptyConfigError() {
        // Runtime-group code with fixed text for a faulty participant setting on a designated
        // node.
        return createRuntimeErrorCode("stopProcessWhenNextPersonEmptyConfigError",
                ResManager.loadKDString("流程指定节点参与人配置有误。", "WFErrorCode_127", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode stopProcessWhenNextPersonEmptyError() {
        // The two %s slots take the process code first and the node name second, as labelled in
        // the text.
        return createRuntimeErrorCode("StopProcessWhenNextPersonEmptyError",
                ResManager.loadKDString("下一步节点参与人为空，不允许进入流程，请联系流程管理员。详细信息：流程编码[%s]，节点名称[%s]。", "WFErrorCode_123", "bos-wf-engine", new Object[0]));
    }

    /**
     * 指定后续节点参与人时未指定节点
     */
    public static ErrorCode stopProcessWhenAfterPersonStrategyNotNodes() {
        // This method and the next two all return bos.wf.runtime.checkAssignPersonRul, so only the
        // message separates the missing-node, multiple-participant and empty-participant cases.
        return createRuntimeErrorCode("checkAssignPersonRul",
                ResManager.loadKDString("指定后续节点参与人时指定节点不能为空，请联系流程管理员设置。", "WFErrorCode_128", "bos-wf-engine", new Object[0]));
    }

    /**
     * 当参与人策略为必须为单个参与人时，下一步参与人多于1个
     */
    public static ErrorCode stopProcessWhenAfterPersonStrategyNotSingle() {
        // Fixed text: submission is refused when the node has more than one participant.
        return createRuntimeErrorCode("checkAssignPersonRul",
                ResManager.loadKDString("节点参与人多于一人时不允许提交,请联系管理员修改节点参与人控制策略。", "WFErrorCode_125", "bos-wf-engine", new Object[0]));
    }

    /**
     * 当参与人策略为必须有参与人时，下一步参与人为空
     */
    public static ErrorCode stopProcessWhenAfterPersonStrategyIsEmpty() {
        // Fixed text: submission is refused when the node has no participant.
        return createRuntimeErrorCode("checkAssignPersonRul",
                ResManager.loadKDString("节点参与人为空时不允许提交,请联系管理员修改节点参与人控制策略。", "WFErrorCode_128", "bos-wf-engine", new Object[0]));
    }

    /**
     * 未配置元数据时的提示
     */
    public static ErrorCode billPageAttributeConfigErrorForMetadataNotExist() {
        // Generic code whose %s names the item whose metadata must be configured.
        return create("billPageAttributeConfigErrorForMetadataNotExist", ResManager.loadKDString("请配置%s的元数据。", "WFErrorCode_129", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode existsSameEntityMBSummaryError(String mBillSummaryCfgNumbers) {
        // Puts the argument into the template at once, so the returned message is already
        // complete. A null argument shows up as the text null, because String.format prints nulls
        // that way.
        return create("sameEntityMobileBillSummaryCfgExist",
                String.format(ResManager.loadKDString("移动单据摘要设置【%s】已经存在", "WFErrorCode_131", "bos-wf-engine", new Object[0]), mBillSummaryCfgNumbers));
    }

    public static ErrorCode existsNotSameEntityMBSummaryError(String notSamemBillSummaryCfgNumbers) {
        // Formatted at once like the previous method. The text adds that the existing setting
        // belongs to a different bill entity.
        return create("notSameEntityMobileBillSummaryCfgExist",
                String.format(ResManager.loadKDString("移动单据摘要设置【%s】已经存在，但对应的单据实体不相同", "WFErrorCode_132", "bos-wf-engine", new Object[0]), notSamemBillSummaryCfgNumbers));
    }

    public static ErrorCode participantIsNullForCoordinateError() {
        return createTaskErrorCode("participantIsNullForCoordinateError",
            String.format(ResManager.loadKDString("协办参与人为空!", "WFErrorCode_133", "bos-wf-engine", new Object[0]),
                WfConfigurationUtil.getCoordinateName()));
    }

    public static ErrorCode existsMutualDelegateError(String assignorName, String trusteeName) {
        return create("existsMutualDelegate", String.format(ResManager.loadKDString("【%s】已经为【%s】的受托人，不能再委托【%s】。", "WFErrorCode_134", "bos-wf-engine", new Object[0]), assignorName, trusteeName, trusteeName));
    }

    public static ErrorCode existsDelegateRingError(String assignorName, String trusteeName) {
        // Fills both slots in order. With assignorName A and trusteeName B, the text says A cannot
        // delegate to B because delegations may not form a closed loop.
        return create("existsDelegateRing", String.format(ResManager.loadKDString("【%s】不能委托【%s】，原因：委托设置不能形成委托关系之间的闭环，如：A委托B，B委托C，此时C不能委托A。", "WFErrorCode_135", "bos-wf-engine", new Object[0]), assignorName, trusteeName));
    }

    public static ErrorCode bizTraceNoDuplicated(){
        // The three %s slots take the entity number, the business key and the trace number, in
        // that order, as labelled in the text.
        return create("bizTraceNoDuplicated", ResManager.loadKDString("业务跟踪号重复，请在单据流程属性设置中检查业务跟踪号设置。entityNumber: %s, businessKey: %s, bizTraceNo: %s", "WFErrorCode_124", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode botpCalcExcpetion(){
        // Seven %s slots: the conversion type, then the source bill as two values joined by a
        // hyphen, then the target bill, the source node, the target node and finally the error
        // reason.
        return create("botpCalcExcpetion", ResManager.loadKDString("BOTP转换时出现异常，转换类型[%s],源单[%s-%s],目标单[%s],源节点[%s],目标节点[%s],错误原因:[%s]", "WFErrorCode_131", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode billCalcExcpetion(){
        // Uses the same seven-slot layout as botpCalcExcpetion, but worded for bill calculation.
        return create("billCalcExcpetion", ResManager.loadKDString("单据计算时出现异常，转换类型[%s],源单[%s-%s],目标单[%s],源节点[%s],目标节点[%s],错误原因:[%s]", "WFErrorCode_132", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode entityNotMatchError(){
        // The three %s slots take the flowing bill first, then the target node, then that node's
        // bill.
        return create("entityNotMatchError", ResManager.loadKDString("流转单据[%s]和目标节点[%s]单据[%s]不一致,可能未配置单据计算或单据转换", "WFErrorCode_133", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode taskSuspendedError () {
        // The message comes from WFMultiLangConstants.getTaskSuspendedInfo() at call time instead
        // of from a resource key here.
        return  create("taskSuspendedError",  WFMultiLangConstants.getTaskSuspendedInfo());
    }

    public static ErrorCode createProcessNotExistError() {
        // The two %s slots take the node first and the missing subprocess second.
        return create("processNotExistError", ResManager.loadKDString("节点[%s]绑定的子流程[%s]不存在.", "WFErrorCode_139", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode createProcessEmptyError() {
        // Generic code whose %s names the node that has no bound process.
        return create("createProcessEmptyError", ResManager.loadKDString("节点[%s]未绑定流程.", "WFErrorCode_140", "bos-wf-engine", new Object[0]));
    }

    public static ErrorCode createEngineSuspendError() {
        // Fixed text saying information cannot be added to a suspended process.
        return create("createEngineSuspendError", ResManager.loadKDString("流程已经挂起，不能添加信息", "WFErrorCode_143", "bos-wf-engine", new Object[0]));
    }
}
