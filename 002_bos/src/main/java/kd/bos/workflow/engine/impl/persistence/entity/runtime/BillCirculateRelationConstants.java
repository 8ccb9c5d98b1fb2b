/*
 * Holds the field names of bill circulation trace records as string constants, plus the values
 * used in the status and type fields. The entity class reads and writes its backing object under
 * these names, and the entity manager uses them in query filters and select lists.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * 单据流转追溯 表数据常量
 */
public class BillCirculateRelationConstants {

    public static final String ENTITYNUMBER = "entitynumber";
    public static final String BUSINESSKEY = "businesskey";
    public static final String BILLNO = "billno";
    public static final String SOURCEID = "sourceid";
    public static final String BIZTRACENO = "biztraceno";
    public static final String PROCINSTID = "procinstid";
    public static final String PARENTPROCINSTID = "parentprocinstid";
    public static final String EXECUTIONID = "executionid";
    public static final String ACTINSTID = "actinstid";
    public static final String ACTIVITYID = "activityid";
    public static final String ACTIVITYTYPE = "acttype";
    public static final String BIZEVENTID = "bizeventid";

    public static final String BIZTRACEDESC = "biztracedesc";
    public static final String STATUS = "status";
    public static final String TYPE = "type";
    public static final String CREATORID = "creatorid";
    public static final String MODIFIERID = "modifierid";

    /**
     * Values stored in the status field; records created by the entity manager start as
     * STATUS_UNDERWAY.
     */
    public static final String STATUS_UNDERWAY = "underway";
    public static final String STATUS_COMPLETE = "complete";

    public static final String TYPE_BIZFLOW = "bizflow";

    private BillCirculateRelationConstants() {
    }

}
