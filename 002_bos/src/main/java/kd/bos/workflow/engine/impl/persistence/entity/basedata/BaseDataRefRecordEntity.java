/*
 * Declares the accessors of one base-data reference record: which process definition, number and
 * scheme made the reference, the referenced id and its type, and the activity and property it sits
 * on.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 基础资料引用记录实体
 * 
 * 记录流程定义、版本、节点及属性对基础资料的引用，通过 value 和 type 关联和区分被引用的基础资料
 * 
 *
 */
public interface BaseDataRefRecordEntity extends Entity {

    Long getProcdefId();

    void setProcdefId(Long procdefId);

    String getProcnum();

    void setProcnum(String procnum);

    Long getSchemeId();

    void setSchemeId(Long schemeId);

    /**
     * The manager's getExistBaseDataRefs matches on this value alone.
     */
    Long getValue();

    void setValue(Long value);

    String getType();

    void setType(String type);

    String getActivityId();

    void setActivityId(String activityId);

    String getProperty();

    void setProperty(String property);
}
