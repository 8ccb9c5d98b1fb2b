/*
 * Holds the string keys that the design-time entities use to name their properties and columns,
 * grouped by entity, so that query filters, sort keys and property access all use the same text.
 * AuditPointInstanceEntityManagerImpl uses AUDITPOINTSEQ as its sort key and DISPLAY as a filter
 * key. Some constants have the same value under two names, so either name gives the same key.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

public final class DesignConstants {
    /**
     * Keys shared by several design entities.
     */
    public static final String MODELID = "modelid";
    public static final String APPID = "appid";
    public static final String TYPE = "type";

    //wf_auditpointinstance
    public static final String AUDITPOINTSEQ = "auditpointseq";
    public static final String PROCESSINSTANCE_ID = "processinstanceid";
    public static final String EXECUTION_ID = "executionid";
    public static final String ACTIVITYINSTANCE_ID = "activityinstanceid";
    public static final String TASK_ID = "taskid";
    public static final String ACT_ID = "actid";
    public static final String BUSINESSKEY = "businesskey";
    public static final String ENTITYNUMBER = "entitynumber";
    public static final String CONDITION = "condition";
    /**
     * The constant name drops the "is" prefix but its value keeps it, so "isdisplay" is the column
     * key used in the filter.
     */
    public static final String DISPLAY = "isdisplay";
    public static final String DISPLAYNAME = "displayname";
    public static final String DESCRIPTIONEXPRESSION = "descriptionexpression";
    public static final String DESCRIPTION = "description";
    public static final String BUSINESSRULE = "businessrule";
    public static final String CHECKRESULT = "checkresult";
    public static final String ISNEEDREASON = "isneedreason";
    public static final String FAILEDREASONEXPRESSION = "failedreasonexpression";
    public static final String FAILEDREASON = "failedreason";
    public static final String ISNEEDMARK = "isneedmark";
    public static final String ISIMMEDIATELY = "isimmediately";
    public static final String ASSIGNEE_ID = "assigneeid";
    public static final String ASSIGNEENAME = "assigneename";
    /**
     * "createrid" belongs to the audit point instance; CREATORID and CREATOR_ID further down hold
     * the different key "creatorid".
     */
    public static final String CREATER_ID = "createrid";
    /**
     * Same value as MODIFIERID below.
     */
    public static final String MODIFIER_ID = "modifierid";

    /**
     * Keys for the expression extension properties, matching the accessors of ExpressionExtEntity;
     * this first one is the only value in the class that is written in camel case rather than all
     * lower case.
     */
    public static final String EXPRESSIONTEMPLATE = "expressionTemplate";
    public static final String STRUCTURENUMBER = "structurenumber";
    public static final String PARSECLASS = "parseclass";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String CONTROLTYPE = "controltype";
    public static final String VALUETYPE = "valuetype";
    public static final String COMPARETYPE = "comparetype";
    public static final String HASQUOTES = "hasquotes";
    public static final String VALUEENTITYNUMBER = "valueentitynumber";
    /**
     * A plain lower-case key named like the SQL keyword ORDER; it is passed as a property name.
     */
    public static final String ORDER = "order";
    public static final String VALUECOMBOITEMS = "valuecomboitems";
    public static final String USECOUNT = "usecount";
    public static final String ISPREINSDATA = "ispreinsdata";


    /**
     * Keys for process models and deployments, matching the accessors of ModelEntity.
     */
    public static final String BUSINESSID = "businessid";
    public static final String KEY = "key";
    /**
     * The constant name drops the "id" suffix, but its value is "categoryid".
     */
    public static final String CATEGORY = "categoryid";
    public static final String VERSION = "version";
    public static final String DEPLOYMENTID = "deploymentid";
    public static final String BPMNXMLID = "bpmnxmlid";
    public static final String PNGID = "pngid";
    public static final String CREATORID = "creatorid";
    public static final String MODIFIERID = "modifierid";
    public static final String GRAPHID = "graphid";
    public static final String ENTRABILL = "entrabill";
    public static final String ENTRABILLID = "entrabillid";
    public static final String ORGUNITID = "orgunitid";
    public static final String ORGVIEWID = "orgviewid";
    public static final String OPERATION = "operation";
    public static final String PARENTPROCID = "parentprocid";
    public static final String PUBLISH = "publish";
    public static final String DISCARD = "discard";
    /**
     * Same value as APPLICATION_ID below; the two pairs DEPLOYMENTID and DEPLOYMENT_ID, and
     * CREATORID and CREATOR_ID, likewise each share one value.
     */
    public static final String APPLICATIONID = "applicationid";
    /**
     * Like DISPLAY, the name drops the "is" prefix that the value keeps.
     */
    public static final String LEAF = "isleaf";
    public static final String PARENT_ID = "parentid";
    public static final String APPLICATION_ID = "applicationid";
    public static final String CREATOR_ID = "creatorid";
    public static final String DEPLOYMENT_ID = "deploymentid";
    public static final String DATA = "data";
    public static final String CONTENT = "content";
    public static final String GENERATED = "generated";
    public static final String CURRENTLANGUAGE = "currentlanguage";
    public static final String PROCNUMBER = "procnumber";
    /**
     * Keys that come in original and new pairs for version, model id, process definition id and
     * resource id.
     */
    public static final String ORIGINALVERSION = "originalversion";
    public static final String ORIGINALMODELID = "originalmodelid";
    public static final String ORIGINALPROCDEFID = "originalprocdefid";
    public static final String ORIGINALRESOURCEID = "originalresourceid";
    public static final String NEWVERSION = "newversion";
    public static final String NEWMODELID = "newmodelid";
    public static final String NEWPROCDEFID = "newprocdefid";
    public static final String NEWRESOURCEID = "newresourceid";

}
