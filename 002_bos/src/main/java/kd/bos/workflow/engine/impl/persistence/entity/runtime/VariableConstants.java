/*
 * Collects, as public static final String constants, the keys and values the workflow engine uses
 * for runtime variables and related flags, so each spelling is written down in one place. The
 * class holds no state and no methods. Each constant is a compile-time String, so its value is
 * copied into every class that refers to it, and a changed value reaches those classes only after
 * they are recompiled. Several keys differ only by case, underscores, a prefix or a
 * singular/plural ending, and exact string comparison treats each of them as a separate key.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * Declares only static members and no instance fields, so all use goes through the class name and
 * an instance would carry nothing.
 */
public class VariableConstants {

    /**
     * Camel-case key with an nr prefix; it has no leading or trailing underscore, so it can never
     * equal the underscore-wrapped keys such as _businessKey_ further down.
     */
    public static final String NUMBER_OF_INSTANCES = "nrOfInstances";

    /**
     * Together with NUMBER_OF_INSTANCES and NUMBER_OF_COMPLETED_INSTANCES, this forms a set of
     * three counter keys whose strings all begin with nrOf.
     */
    public static final String NUMBER_OF_ACTIVE_INSTANCES = "nrOfActiveInstances";

    /**
     * Differs from the active-instance key only in its middle word, so confusing the two constants
     * selects the other counter instead of failing.
     */
    public static final String NUMBER_OF_COMPLETED_INSTANCES = "nrOfCompletedInstances";

    //业务主键
    public static final String BUSINESSKEY = "_businessKey_";

    //流程发起人
    public static final String INITIATOR = "_initiator_";

    //上一节点审批结果
    public static final String LATEST = "_LAST_";

    //实体编码
    public static final String ENTNUM = "_entityNumber_";

    //实体编码
    public static final String ENTITYNUMBER = "entityNumber";

    //操作变量名称
    public static final String OPERATION = "_operation_";

    //事件编码
    public static final String EVENTNUMBER = "_eventNumber_";

    //工作流包名
    public static final String  WORKFLOWPACKAGE = "kd.bos.workflow";

    //方案ID
    public static final String SCHEMEID = "SCHEMEID";

    //测试方案Id
    public static final String TESTINGPLANID = "testingPlanId";

    //是否测试
    public static final String TESTING = "testing";

    //是否自动测试模式
    public static final String AUTOTEST = "autotest";

    //设计器提供的可指定处理方式
    public static final String PROCESSTYPE = "processType";


    //测试启动时，网关flow的始点ID
    public static final String BOOTNODEID = "bootNodeId";

    //测试启动时，网关节点前面所有节点的前驱节点
    public static final String BOOTNODEPREVNODEIDS = "bootNodePrevNodeIds";

    //程序设计器网关的flow的原始Express
    public static final String ORIGINALEXPRESSION = "originalExpression";


    //业务目标实体编码
    public static final String TARGETENTITYNUMBER="bizTargetEntity";

    // 执行最后一个用户参与任务的节点的ID （用来处理根据发起人动态候选人，且发起人节点独立）
    public static final String LASTUSERDEALNODE ="lastUserDealNode";


    //下列流程元素的变量定义
    public static final String START = "start";  //开始节点
    /**
     * startProcessInstance is its own key, separate from START ("start"); a lookup under one never
     * returns what was stored under the other.
     */
    public static final String STARTPROCESSINSTANCE = "startProcessInstance";
    /**
     * Kept apart from INITIATOR (_initiator_), so the two keys can hold different values.
     */
    public static final String STARTUSERID = "startUserId";//开始节点登用id

    /**
     * Carries a wf prefix and camel case, which sets it apart from the lower-case assignment keys
     * that follow.
     */
    public static final String WFASSIGNPERSONS = "wfAssignPersons";


    //////////////////////////////组任务分配指定节点
    public static final String ALLOWNEXTPERSONSETTINGMODEL = "allowNextPersonSettingModel";


    /**
     * Starts a trio with PARTICIPANTWAY and NODEASSIGNVALUES that parallels PERSONSCENCE,
     * PERSONWAY and NODEASSIGNVALUE further down; all six strings differ, so a value written under
     * one trio cannot be read through the other.
     */
    public static final String PARTICIPANTSCENE = "participantscene";
    /**
     * All lower case like its neighbours, so any case-sensitive lookup has to use exactly this
     * spelling.
     */
    public static final String PARTICIPANTWAY = "participantway";
    /**
     * Plural nodeassignvalues; NODEASSIGNVALUE further down is the singular nodeassignvalue, and
     * the two are separate keys.
     */
    public static final String NODEASSIGNVALUES = "nodeassignvalues";


    //任务分配节点变量（用在组任务的执行监听器）
    public static final String PROCESSDEFINITIONID = "processdefinitionid";
    /**
     * processinstanceid is a different key from PROCINSTID (procinstid), even though both names
     * point to the process instance.
     */
    public static final String PROCESSINSTANCEID = "processinstanceid";
    /**
     * Written out in full and in lower case, in the same style as the other keys in this group.
     */
    public static final String TASKDEFINITIONKEY = "taskdefinitionkey";
    /**
     * formnum and FORMID (formid) are two separate keys in this group: one ends in num and the
     * other in id.
     */
    public static final String FORMNUM = "formnum";
    /**
     * Like FORMNUM, this stays lower case; ENTITYNUMBER (entityNumber) and ENTNUM (_entityNumber_)
     * use other spellings and are separate keys.
     */
    public static final String FORMID = "formid";

    //手动分配按钮
    public static final String BYHAND = "byHand";

    //人工决策按钮
    public static final String BYAUTO = "byAuto";


    //组任务分配指定节点
    public static final String PERSONSCENCE = "personscence";
    /**
     * personway pairs with personscence above, and is separate from participantway in the earlier
     * trio.
     */
    public static final String PERSONWAY = "personway";
    /**
     * Singular nodeassignvalue; the plural NODEASSIGNVALUES is a different key.
     */
    public static final String NODEASSIGNVALUE = "nodeassignvalue";


    /**
     * businesskey is lower case and has no underscores, unlike BUSINESSKEY (_businessKey_); each
     * lookup matches only its own spelling.
     */
    public static final String BUSINESSKEYVARIABLE = "businesskey";
    /**
     * Abbreviated procinstid, separate from PROCESSINSTANCEID's processinstanceid.
     */
    public static final String PROCINSTID = "procinstid";
    public static final String DISMISSED = "dismissed";

    //任务操作变量名，联查上下游使用
    public static final String HANDLESTATE = "handlestate";
    /**
     * Camel-case nextNodeId, while the nearby NEXTNODENAME and NODETYPE use all-lower-case
     * strings; each casing must be kept exactly as written.
     */
    public static final String NEXTNODEID = "nextNodeId";

    //下一节点名称，联查上下游使用
    public static final String NEXTNODENAME = "nextnodename";

    //所有可通过的节点Id Set<String>，终止事件用到
    public static final String NEXTNODES = "nextNodes";

    //节点类型，联查上下游使用
    public static final String NODETYPE = "nodetype";


    //动态参与者
    public static final String DYNPARTICIPANT = "dynParticipant";


    /**
     * Same letters as DYNPARTICIPANT but all lower case, so a case-sensitive map treats them as
     * two different keys.
     */
    public static final String LOWERDYNPARTICIPANT = "dynparticipant";


    //用于描述当前动态参与者是审批节点转分派活动的标识
    public static final String ASSIGNPARTICIPANT = "assignparticipant";


    //用户组参与者
    public static final String COMPOSITEDYNPARTICIPANT ="CompositeDynParticipant";


    //true
    public static final String TRUEVARIABLE ="TRUE";


    //执行类型，常量来自任务的同名属性。
    public static final String EXECUTIONTYPE = "executionType";

    //跳过的原因
    public static final String SKIPREASON = "skipReason";

    //终止动作，用来记录动态终止事件触发的原因及附加信息
    public static final String TERMINATENAME = "terminateName";

    /**
     * Adds a Format suffix to TEAMMEMBERNAMES's teamMemberNames, the same pattern ASSIGNEEFORMAT
     * follows after ASSIGNEE.
     */
    public static final String TEAMMEMBERNAMESFORMAT = "teamMemberNamesFormat";

    //补偿任务传递的变量
    public static final String TASKCOMPENSATION = "taskCompensation";

    //AppId Start
    public static final String STARTAPPID = "appnumber";

    //处理异常事件，在任务执行监听器中处理
    public static final String EXCEPTIONEVENT ="exceptionEvent";


    //任务Id
    public static final String TASKID = "taskid";

    //外部用户类型
    public static final String EXTERNALUSERTYPE = "externalUserType";



    //下一节点参与者
    public static final String NEXTNODEDEALPERSON = "nextnodedealperson";

    //子流程执行结果
    public static final String SUBPROCESSRESULT = "subProcessResult";

    //子流程实例Id
    public static final String SUBPROCESSINSTANCEID = "subProcessInstanceId";

    //流程模型中定义的schemeId
    public static final String SCHEMEIDVARIABLE = "schemeid";

    //后继节点
    public static final String AFTERNODES = "afternodes";

    //并行网关实例，并行状态
    public static final String JOINNODETHROUGHTSTATE = "joinNoteEnterState";

    //驳回跳转名称
    public static final String DYNTYPENAME = "dynName";

    //动态流转
    public static final String DYNTYPE = "dynType";

    //流程实例驳回标志
    public static final String DYNTYPE_REJECT = "dynReject";

    //动态跳转业务标志
    public static final String DYNTYPE_JUMP = "dynJump";

    //标志是否是驳回后跳转至驳回节点的时机
    public static final String DYNTYPE_BACKTOREJECTNODE = "dynBackToRejectNode";


    //动态终止进程标志
    public static final String DYNTYPE_FORCEABORT = "forceAbort";



    //补偿终止,补偿的时候如果条子补偿流程发现正在审批中的单据，应该终止流程
    public static final String DYNTYPE_COMPENSATIONABORT = "compensationAbort";


    /**
     * First of three abortByParentProcess strings; the constant name shortens the word to PROC,
     * but the string spells out Process.
     */
    public static final String DYNTYPE_ABORTBYPARENTPROCJUMP = "abortByParentProcessJump";


    /**
     * Shares its prefix with the jump and withdraw entries, so only the final word tells the three
     * apart.
     */
    public static final String DYNTYPE_ABORTBYPARENTPROCABORT = "abortByParentProcessAbort";




    /**
     * Here the constant name also spells out PROCESS, while the string keeps the same
     * abortByParentProcess pattern as the two entries above.
     */
    public static final String DYNTYPE_ABORTBYPARENTPROCESSWITHDRAW = "abortByParentProcessWithdraw";


    //发生异常时，后台直接进行单据跳转，终止流程。
    public static final String DYNTYPE_BILLEXCEPABORT = "billExcepAbort";

    // 后台进行单据跳转，终止流程
    public static final String DYNTYPE_BILLABORT = "billAbort";

    // 终止事件
    public static final String DYNTYPE_TERMINATEEVENT = "terminateEvent";
    /**
     * Like DYNTYPE_TERMINATEEVENT, its string drops the dyn prefix that DYNTYPE_REJECT and
     * DYNTYPE_JUMP carry.
     */
    public static final String DYNTYPE_SEQUENCEFLOW = "sequenceFlow";


    //动态流转审核不通过(动态审核专用)
    public static final String DYNTYPE_AUDITABORT = "auditAbort";

    //动态流转跳过（前向补批专用）
    public static final String DYNTYPE_EXPIRESKIP = "expireSkip";



    //动态流转加签(审批前)
    public static final String DYNTYPE_ADDSIGNBEFORE = "addsignbefore";

    //动态流转加签(审批后)
    public static final String DYNTYPE_ADDSIGNAFTER = "addsignafter";

    //动态流转子流程中新增自由流流程
    public static final String DYNTYPE_FREEFLOW = "freeflow";

    //动态流转加签(审批后)-自由流
    public static final String DYNTYPE_FREEFLOW_AFTERNODE = "freeflowafternode";

    //自由流模型字符串
    public static final String FREEFLOWMODELSTR = "freeflowmodelstr";

    //自由流元数据ID
    public static final String FREEFLOWTPL = "886006942529487872";

    //自由流ID
    public static final String FREEFLOWTPLNUMBER = "freeflowtpl";

    //流程模型ID
    public static final String PROCDEFID = "procdefid";

    //自由流来源
    public static final String FREEFLOWSOURCE = "freeflowsource";

    //自由流插件
    public static final String FREEFLOWSOURCE_PLUGIN = "freeflowsourceplugin";

    //自由流地址
    public static final String FREEFLOWSOURCE_ADDRESS = "freeflowsourceaddress";

    //自由流后继节点
    public static final String FREEFLOWNODEID = "freeflownodeid";


    //审核参与人,保存在变量中，然后在任务完成监听器中取出，再保存为remark，用于审核记录显示
    public static final String PARTICIPANT = "participant";

    //审核记录Id，业务引擎处理后留下的变量名，用来关联已经生成的审核记录id，重复完成操作时标记用
    public static final String AUDITNUMBER = "auditNumber";
    
    //审核记录名字，业务引擎处理后留下的变量名，用来关联已经生成的审核记录名字，事件跳转时返回用
    public static final String AUDITNAME = "auditName";

    /**
     * One of the camel-case audit keys, alongside auditNumber, auditName and auditMessage.
     */
    public static final String AUDITTYPE = "auditType";

    //审核描述
    public static final String AUDITMESSAGE = "auditMessage";

    //富文本评论
    public static final String RICHTEXTMESSAGE ="richTextMessage";

    //操作人
    public static final String AUDITUSERID = "auditUserId";

    //批量审批标识（超级受理）
    public static final String BATCHOPTYPE = "batchOpType";

    //审核验证标识（审核验证）
    public static final String VERIFY = "verify";

    //审核时间
    public static final String AUDITTIME = "auditTime";

    //事务中，保存审核标记已记录日志
    public static final String SAVEDLOGMARK = "savedLogMark";

    //保存、同步单据用户附件的信息，在流程流转结束后，再将附件信息保存到单据上
    public static final String PROCATTACHINFOS = "procAttachInfos";

    //允许驳回-重新分配
    public static final String ALLOWREJECTANDGOBACK = "allowRejectAndGoBack";

    //允许驳回至指定节点
    public static final String REJECTBACKTONODE = "rejectBackToNode";

    //业务模型
    public static final String BUSINESSMODEL = "businessModel";

    //通过百分比
    public static final String PASSPERCENTAGE = "passPercentage";

    //通过数量
    public static final String PASSFRACTION = "passFraction";

    //动态跳转指定节点
    public static final String DYNTONODE = "dynToNode";
    //动态跳转源节点
    public static final String SRCNODE = "srcNode";
    
    /**
     * nodeId is a separate key from nextNodeId, srcNode and dynToNode.
     */
    public static final String NODEID = "nodeId";
    
    /**
     * Plural camel-case userIds; AUDITUSERID and STARTUSERID use singular spellings under keys of
     * their own.
     */
    public static final String USERIDS = "userIds";

    //自动处理类型
    public static final String AUTOAUDIT = "autoAudit";

    //受让人变量(任务实例变量)
    public static final String ASSIGNEE = "assignee";

    /**
     * Appends Format to ASSIGNEE's assignee, following the same pattern as teamMemberNamesFormat.
     */
    public static final String ASSIGNEEFORMAT = "assigneeFormat";

    /**
     * Differs from PARTICIPANT's participant by its current prefix and capital P, so the two never
     * match each other.
     */
    public static final String CURRENTPARTICIPANT = "currentParticipant";

    //流程变量，表示动态将流程为单据下推生成单据转换流程
    public static final String BUILDENUMMARCOMARK = "buildEnumMarcoMark";

    //流程变量,录入下推时，输入的枚举值选择动态公式新增一条动态选择配对关系的中间结果
    public static final String ENUMMARCOCOMBOS = "enumMarcoCombos";

    //到期自动处理类型
    public static final String EXPIREAUTOAUDIT = "expireAutoAudit";

    //订阅不主动发起流程变量
    public static final String SUBSCRIBESIGN = "subscribeSign";

    //动态审核、动态驳回变量
    public static final String DYNAMICREJECT = "dynamicReject";

    //业务申请人
    public static final String BIZAPPLIER = "bizApplier";
    /**
     * BIZAPPLIER's string with a Name suffix, kept as a key of its own.
     */
    public static final String BIZAPPLIERNAME = "bizApplierName";


    //分组晋级模式规则变量
    public static final String GROUPBY = "taskGroupBy";

    //节点终止或不包含，业务主键集合
    public static final String NODETERMINATIONORNOTIN = "nodeTerminationOrNotIn";


    //应存活的分支流数量
    public static final String JOIN_NOOFSHOULDSURVIVE = "noOfShouldSurvive";

    //已到达分支流数量
    public static final String JOIN_NOOFARRIVED = "noOfArrived";

    //第一个进入节点的execution，实现同步功能，保存到流程实例上的子Execution上
    public static final String JOIN_FIRSTEXECUTIONID = "firstEnterJoinNodeExecution";

    //标记分支网管到达第几层，标记在RootExecution上
    public static final String FORK_NODEENTERCYCLE = "forkNodeEnterCycle";

    //处理当前分支网关规则后的拒绝标志，每个子Execution都有，用于判断当前的子Execution是否在流程执行过程中被拒绝。
    public static final String FORK_REJECTKEY = "forkRejectKey";

    //用来记录当前分支网关处理的结果，记录在RootExecution上
    public static final String FORK_RESULT = "forkResult";

    //分支网关结果，空值时转人工处理，防止分支网关没有配置自动条件规则，转人工处理
    public static final String FORK_RESULT_EMPTYVAL = "emptyVal";

    //分支网关结果，不包含某些节点
    public static final String FORK_RESULT_NOTIN = "forkResult_notIn";

    //所有节点审批通过
    public static final String FORK_RESULT_APPROVAL = "forkResult_approval";

    //所有节点审批不通过
    public static final String FORK_RESULT_REJECT = "forkResult_reject";

    //有节点满足终止规则
    public static final String FORK_RESULT_TERMINATE = "forkResult_terminate";

    //进入到子流程的BoundaryError中的节点Id
    public static final String ENTER_BOUNDARYERROR_NODEID = "enterBoundaryErrorNodeId";

    //是否从boundaryError来的
    public static final String COMEFROM_BOUNDARY = "comeFromBoundary";

    /**
     * Has capitals at N and W; readers that compare case-sensitively must match this spelling
     * exactly.
     */
    public static final String CANNOTWITHDRAWTASKS = "canNotWithdrawTasks";

    //任务进入方式，正常流转到此任务填写直接审批TaskEntity.ComingInWay_Normal，被驳回后到达此任务TaskEntity.ComingInWay_SendBack
    public static final String COMINGINWAY = "comingInWay";

    /**
     * Just normal, with no dyn prefix, unlike DYNTYPE_REJECT's dynReject.
     */
    public static final String DYNTYPE_NORMAL = "normal";

    /**
     * The constant is named TEAMMEMBERIDS, but its string is teamMembers with no Ids suffix, so
     * use the constant rather than a spelling guessed from its name.
     */
    public static final String TEAMMEMBERIDS = "teamMembers";
    /**
     * The string matches the constant name here, and TEAMMEMBERNAMESFORMAT builds on it.
     */
    public static final String TEAMMEMBERNAMES = "teamMemberNames";

    //任务驳回或字段分派，将驳回到的节点Id抽出来
    public static final String BACKREJECTEDNODE = "backRejectedNode";

    //结束类型
    public static final String ENDTYPE = "endType";

    //应用包类型，为了取参与人的格式（对应EXECUTIONTYPE的User和Employee）
    public static final String USERFORMAT = "userFormat";
    //获取下一节点变量
    public static final String GETNEXTNODE_VARIABLE = "getnextnode_variable";
    //请假类型
    public static final String LEAVETYPE = "leaveType";
    
    /**
     * 角色发起人参与者使用构造流程
     *
     */
    //构造流程组件对象变量
    public static final String PERCOMPUTATION_VARIABLE = "percomputation_ctx";
    //构造流程计算当前节点独占变量维护
    public static final String PERCOMPUTATION_CNODE = "percomputation_currentnode";

    //跳过节点无参与
    public static final String SKIPNODEWITHOUTPART = "skipNodeWithoutPart";

    //动态路由节点信息
    public static final String DYNNODEINFO = "dynNodeInfo";

    //页面参数
    public static final String PAGEPARAMETER = "pageParameter";

    //完成任务完成节点附件参数
    public static final String COMPLETETASKPARAMFORATTACHMENTS = "attachments";

    // 任务优先级
    public static final String TASKPRIORITY = "priority";


    //正在下推中
    public static final String EXECUTION_CONVERSION_SCENE = "conversionScene";

    /**
     * Heads a small group; the three TERMIAL_ constants that follow hold the lower-case words pc,
     * mobile and api.
     */
    public static final String TERMINAL = "terminal";
    /**
     * The TERMIAL_ prefix has no n after the I, and code has to use that exact spelling to reach
     * these three constants.
     */
    public static final String TERMIAL_PC = "pc";
    /**
     * Lower case like pc; comparing against Mobile or MOBILE would not match.
     */
    public static final String TERMIAL_MOBILE = "mobile";
    /**
     * Lower case api; a check against API in upper case does not match.
     */
    public static final String TERMIAL_API = "api";

    //单据转换标志
    public static final String BILLTASK_CONVERSION_TASK = "conversionTask";

    //调用接口 标识哪个节点 的调用 ，bizFlowCallActivityKey 调用的节点 Key
    public static final String BIZFLOWCALLACTIVITYKEY = "bizFlowCallActivityKey";
    //业务流程启动方式
    public static final String BIZFLOWSTARTUPWAY = "bizFlowStartUpWay";
    //事件 启动流程 与 操作 启动
    public static final String BIZFLOWSTARTUPEVENTWAY = "event";
    /**
     * Pairs with BIZFLOWSTARTUPEVENTWAY's event as a start-up word, and differs from OPERATION,
     * whose string is _operation_.
     */
    public static final String BIZFLOWSTARTUPOPWAY = "operation";

    /**
     * 满足结束条件
     */
    public static final String MEETCLOSINGCONDITIONS = "meetClosingConditions";
    /**
     * Has no doc comment of its own; the comment directly above belongs to MEETCLOSINGCONDITIONS.
     */
    public static final String AGGREGATIONPKS="aggregationPks";
    /**
     * 云之家事项中，子事项完成流程发消息给父流程审批
     */
    public static final String YUNZHIJIA_PARENTAPPROVL = "yzjParentApprovl";
    /**
     * 执行过程进入边界错误的错误信息
     */
    public static final String VAR_ENTER_BOUDNRAY_ERRORMESSAGE = "enterBdyErrorMessage";
    /**
     * 执行过程进入边界错误的错误编码
     */
    public static final String VAR_ENTER_BOUDNRAY_ERRORCODE = "enterBdyErrorCode";
    /**
     * 执行过程进入边界错误分配到补偿节点的错误编码
     */
    public static final String VAR_ENTER_BOUDNRAYCOMPENSATE_ERRORCODE = "enterBdyCompensateErrorCode";
    /**
     * 当前批量补偿的业务主键值
     */
    public static final String VAR_BATCHCOMPENSATEBUSINESSKEY="batchCompensateBusinesskey";
    /**
     * 当前批量补偿的事件订阅Id
     */
    public static final String VAR_BATCHCOMPENSATEEVENTSUBSID="batchCompensateEventSubsId";
    /**
     * 判断是否补偿流程已经迁移到补偿节点
     */
    public static final String VAR_TRIGGERCOMPENSATIONNODE="triggerCompensationNode";
    /**
     * 判断是否补偿流程已经实例化为对应的单据节点
     */
    public static final String VAR_TRIGGERCOMPENSATIONBILLEXE="triggerCompensationBillExe";
    /**
     * 补偿标记使用的上层执行
     */
    public static final String VAR_UPEXCEUTIONS = "upExecutions";
    /**
     * Its constant name carries the VAR_ prefix like the compensation keys above, but its string,
     * like theirs, has none.
     */
    public static final String VAR_BILLEXCEPTIONDELAYHANDLE = "billExceptionDelayHandle";
    /**
     * 是否只清除当前节点，默认是否
     */
    public final static String JUSTABANDONCURRENTEXECUTION = "justAbandonCurrentExecution";
    /**
     * From here on the modifiers are written as final static, which means the same as static
     * final.
     */
    public final static String DEFAULT ="default";
    /**
     * desc and asc are lower case, so comparing them against upper-case DESC or ASC does not
     * match.
     */
    public final static String DESC ="desc";
    public final static String ASC ="asc";
    /**
     * wftask is lower case and spelled differently from TASKID's taskid, so the two are separate
     * keys.
     */
    public final static String WFTASK = "wftask";
}
