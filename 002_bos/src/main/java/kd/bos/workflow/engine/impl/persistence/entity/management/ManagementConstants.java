/*
 * Holds the string keys that name fields of the workflow management entities, plus two
 * suspension-state constants. The values are what code passes to dynamic-object getters, setters
 * and select lists, as OrgTypeEntityImpl and OrgTypeEntityManagerImpl do with "number", "name",
 * "description", "status" and "entryentity". Several constants share one value under different
 * names, and several differ only by letter case, so the exact string, not the constant name,
 * decides which property is addressed. The class has only static final fields and no methods.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

/**
 * 流程管理实体常量
 * 
 */
public final class ManagementConstants {
	/**
	 * 所有 流程管理实体公有字段名称
	 */
	public static final String SHOWTEXT = "showtext";
	/**
	 * OrgTypeEntityManagerImpl puts this key in its select list, together with NUMBER, NAME and
	 * STATUS, and OrgTypeEntityImpl reads and writes the localized description under the same
	 * string.
	 */
	public static final String DESCRIPTION = "description";
	public static final String VALIDTIME = "validtime";
	
	public static final String EXPRESSION = "expression";
	/**
	 * Plain key "version"; ENGINE_VERSION further down is a separate key with a different string.
	 */
	public static final String VERSION = "version";
	
	public static final String PLUGIN = "plugin";
	
	public static final String PROCDEFID = "procdefid";
	
	/**
	 * Has the same value as MODIFIERED below, while MODIFIER_ID differs in case ("modifierId"), so
	 * pick the constant by the exact spelling the target entity uses.
	 */
	public static final String MODIFIERID="modifierid";  //流程管理实体公有字段

    /**
     * Camel-case key; PROCESSDEFINITION_ID holds the all-lowercase form, and the two strings are
     * not equal, so they address different property names.
     */
    public static final String PROCESSDEFINITIONID = "processDefinitionId";
    
    public static final String ACTIVITYID = "activityId";
    
    public static final String FORMKEY = "formkey";
    
    public static final String MOBILEFORMKEY = "mobileFormkey";
    
    public static final String MOBILEFORMKEYNAME = "mobileFormKeyName";
    
    public static final String SUBJECT = "subject";
    
    public static final String OPERATIONWHENSAVE = "operationWhenSave";
    
    public static final String FIELDMODIFIED = "fieldModified";
	
	/**
	 * Differs from CREATOR_ID only by the capital I; string keys compare case-sensitively, so the
	 * two are not interchangeable.
	 */
	public static final String CREATORID = "creatorId";
	public static final String MODIFIER_ID = "modifierId";  //公有字段
	/**
	 * OrgTypeEntityImpl stores the org type code under this key, and the manager lists it in its
	 * select fields.
	 */
	public static final String NUMBER = "number";
	 public static final String PAGENUMBER = "pagenumber";
    public static final String FIELDNUMBER = "fieldnumber";
    public static final String HIDE = "hide";
    public static final String MODIFY = "modify";
    
    public static final String CREATOR_ID = "creatorid";
    public static final String MODIFIERED = "modifierid";
    
    public static final String PROCESSDEFINITION_ID = "processdefinitionid";
    public static final String TASKDEFINITIONKEY = "taskdefinitionkey";
    /**
     * Key for the localized name; OrgTypeEntityImpl reads it with getLocaleString, so its value is
     * an ILocaleString rather than plain text.
     */
    public static final String NAME="name";
    public static final String PAGENAME="pagename";
    
    /**
     * 业务单据表单字段编码
     */
    public static final String FIELDNAME="fieldname";
    
    /**
     * 溯源号编码
     */
    public static final String BIZTRACENO="biztraceno";
    
    /**
     * 溯源描述编码
     */
    public static final String BIZTRACENODESC="biztracenodesc";
    
    /**
     * 推送状态
     */
    public static final String PUSHSTATUSPLUGIN="pushstatusplugin";
    
    /**
   	 * 业务单据编号
   	 */
	public static final String BILLID = "billId";
	/**
   	 * 业务单据名称
   	 */
	public static final String BILLNAME = "billName";
	/**
	 * 引用对象
	 */
	public static final String REFERORGANIZATION = "referOrganization";
	
	/**
   	 * 业务单据信息标题，与国际化比对
   	 */
	@Deprecated 
	public static final String BILLSUBJECTNAME = "billSubjectName";
	
	/**
   	 * 业务单据信息标题，与国际化比对
   	 */
	public static final String BILLSUBJECT = "billSubject";
	
	/**
   	 * 实例图形
   	 */
	public static final String SAMPLE = "sample";

	/**
   	 * 单据实体编码
   	 */
	public static final String ENTITYNUMBER = "entityNumber";
	
	/**
   	 * 单据实体编码
   	 */
	public static final String FORM_KEY = "formKey";
	
	/**
   	 * 业务单据表单key国际化名称
   	 */
	public static final String FORMKEYNAME = "formKeyName";
	
	/**
   	 * 移动审批单据主题，与国际化比对
   	 */
	public static final String BILLSUBJECTMOBNAME = "billSubjectMobName";
	
	/**
   	 * 移动审批单据主题
   	 */
	public static final String BILLSUBJECTMOB = "billSubjectMob";
	
	/**
   	 * 业务单据主题展示名称 展示在流程画布 例如： 付款单-1234
   	 */
	public static final String SUBJECTSHOWNAME = "subjectShowname";
	

	/**
	 * 单据的主字段编码
	 */
	public static final String MAINFIELD = "mainfield";
	/**
	 * The manager's select list begins with this literal "id", followed by the other columns.
	 */
	public static final String ID = "id";
	
	public static final String LEFTBRACKET = "leftbracket";
	public static final String PARAMNUMBER = "paramnumber";
	public static final String OPERATION = "operation";
	public static final String VALUE = "value";
	public static final String RIGHTBRACKET = "rightbracket";
	public static final String LOGIC = "logic";
	public static final String VALUETYPE = "valuetype";
	/**
	 * Lowercase counterpart of ENTITYNUMBER ("entityNumber"); the strings differ, so they name
	 * distinct fields.
	 */
	public static final String ENTITY_NUMBER = "entitynumber";
	public static final String TYPE = "type";
	public static final String ELEMENTID = "elementid";
	
	/**
	 * Same value as ORGTYPEENTRYENTITY; OrgTypeEntityImpl reads and rewrites the org type's entry
	 * rows under this key.
	 */
	public static final String ENTRYENTITY = "entryentity";
	
	public static final String CATEGORY = "category";
	public static final String KEY = "key";
	public static final String DEPLOYMENT_TIME = "deploymenttime";
	public static final String ENGINE_VERSION = "engineversion";
	public static final String PARENTSCHEMEID = "parentschemeid";
	public static final String STATE = "state";
	public static final String ISDEFAULT = "isdefault";
	public static final String JSONRESOURCEID = "jsonresourceid";
	public static final String JSONPATCHID = "jsonpatchid";
	public static final String XMLRESOURCEID = "xmlresourceid";
	public static final String CONDITIONID = "conditionid";
	public static final String CONDITIONTEXT = "conditiontext";
	public static final String CONDITIONEXPRESSION = "conditionexpression";
	public static final String SOURCEKEY = "sourcekey";
	public static final String CREATEDATE = "createdate";
	public static final String MODIFYDATE = "modifydate";
	/**
	 * OrgTypeEntityImpl keeps the org type's enable flag under this key as a Boolean, and the
	 * manager selects it by this constant.
	 */
	public static final String STATUS = "status";
	public static final String ORGTYPEENTRYENTITY = "entryentity";
	
	
	public static final String SCHEMEID = "schemeId";
	/**
	 * Camel-case form of CONDITIONEXPRESSION ("conditionexpression"); the two are distinct keys.
	 */
	public static final String CONDITION_EXPRESSION = "conditionExpression";
	
	public static final String MAINDESCRIPTION = "mainDescription";
	public static final String ORGUNITID = "orgUnitId";
	public static final String BUSINESSORGFIELD = "businessOrgField";
	public static final String ROLEID = "roleId";
	public static final String REFERENCEPERSON = "referencePerson";
	public static final String REPORTTYPE = "reportType";
	public static final String PERSONRELATION = "personRelation";
	public static final String REFERENCEORG = "referenceOrg";
	public static final String ORGRELATION = "orgRelation";
	/**
	 * Differs from PROCDEFID only by the capital I.
	 */
	public static final String PROCDEF_ID = "procdefId";
	public static final String TASKACTIVITYID = "taskActivityId";
	public static final String ACTIVITYNAME = "activityname";
	public static final String DEFAULTCONDITION = "defaultCondition";
	public static final String REQUIRED = "required";
	
	public static final String CONDRULEID = "condRuleId";
	public static final String SHOWVALUE = "showvalue";

	public static final String RELATIONTYPE = "relationType";
	/**
	 * Lowercase key, unlike the camel-case RELATIONTYPE and COLLABORATIONPARAMS beside it.
	 */
	public static final String MODELJSONPARTID = "modeljsonpartid";
	public static final String COLLABORATIONPARAMS = "collaborationParams";

	//流程相关字段
	public static final String MODELID = "modelid";
	/**
	 * Same value as PROCDEFID, so either constant reaches the same property.
	 */
	public static final String PROCESS_DEFINITION_ID="procdefid"; 
	public static final String EXCEPTION_CONFIG = "exceptionconfig";
	public static final String STRAT_CONDITION="startcondition";//发起条件
	public static final String CONDITIONNAL_RULE_ID="condruleid";//条件规则id
	/**
	 * Shares its value with OPERATION.
	 */
	public static final String OPERATION_NUMBER="operation";  //操作编码
	public static final String IS_ALLOW_NEXT_PERSON_WHEN_PROC_START="isallownextperson";

	/**
	 * ENABLE_ENABLE below holds the same string, but it is used as a value, alongside
	 * ENABLE_DISABLE and ENABLE_TESTING, rather than as a key.
	 */
	public static final String ENABLE = "enable";//是否可发起
	public static final String ALLOWSTART = "allowstart";//是否允许发起
	//启动方式
	public static final String BATCHNUMBER = "batchnumber";//批次编码
	public static final String BATCHNUMNAME = "batchnumname";//批次名称
	public static final String STARTTYPE = "starttype";//开启方式
	public static final String EVENTNUMBER= "eventnumber";//事件编码
	public static final String PROCESSTYPE= "processtype";//流程类型

	/**
	 * A value for the STARTTYPE field, not a field key.
	 */
	public static final String STARTTYPE_EVENT="event"; //事件触发
	public static final String ENABLE_ENABLE="enable"; //流程可发起
	public static final String ENABLE_DISABLE="disable"; //流程不可发起
	public static final String ENABLE_TESTING="testing"; //测试进行中
	/**
	 * NEWEST and HISTORICAL are values, not keys.
	 */
	public static final String NEWEST="newest"; //新流程
	public static final String HISTORICAL="historical"; //历史流程


	public static final String CATEGORY_ID = "categoryid";
	public static final String DEPLOYMENTID = "deploymentid";
	/**
	 * Its value is "resourceid", so reads through this constant reach the resource id field.
	 */
	public static final String RESOURCE_NAME = "resourceid";
	public static final String GRAPH_NAME = "graphname";
	public static final String ENTRABILL = "entrabill";
	public static final String BUSINESSID = "businessid";
	public static final String ENTRABILL_ID = "entrabillid";
	public static final String ORGUNIT_ID = "orgunitid";
	public static final String ORGVIEWID = "orgviewid";

	
    /** 流程类别名称 */
    public static final String CATEGORY_NAME = "categoryname";
    /** 是否图形化设计 */
    public static final String GRAPHICAL_DEFINED = "graphicaldefined";
    
    /** 父流程版本ID */
    public static final String PARENT_PROC_ID = "parentprocid";
    /** 模型ID */
    public static final String MODEL_ID = "modelid";
    /** 版本描述 */
    public static final String VERSION_DESCRIPTION = "versiondesc";
    /** 版本状态 */
    public static final String VERSIONSTATE = "versionstate";
    
    /** 流程发布名称 */
    public static final String PUBLISHNAME = "publishname";
    
    //应用id
    public static final String APPLICATIONID ="applicationid";
    
    //实体jsonid
    public static final String INFOJSONID ="infoJsonId";
    
    //节点id
    public static final String ACTID ="actId";
    
    /** 激活状态 */
    public static final SuspensionState ACTIVE = new SuspensionState.SuspensionStateImpl("1", "active");
    
    /** 挂起状态 */
    public static final SuspensionState SUSPENDED = new SuspensionState.SuspensionStateImpl("2", "suspended");
    
    /** 实体名称 */
    public static final String ENTITYNAME ="entityName";
    
    /** 组织单元 */
    public static final String ORGUNIT ="orgUnit";
    
    /** 管理者 */
    public static final String MANAGER ="manager";
 
    /** 角色分录 */
    public static final String ROLEENTRY ="roleentry";
    
    /** 使用次数 */
    public static final String USECOUNT = "useCount";
    

    
}
