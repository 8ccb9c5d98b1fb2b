package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 基础资料引用记录管理类
 * 
 *
 */
public interface BaseDataRefRecordManager extends EntityManager<BaseDataRefRecordEntity> {

    /**
     * 清除某个流程的某版本的节点属性中的被引用数据
     * 
     * @param procDefId
     * @param schemeId
     */
    void clearBaseDataRefRecord(Long procDefId, Long schemeId);

    /**
     * 记录流程属性、节点属性中引用的基础资料
     * 
     * @param procdefId
     * @param schemeId
     * @param type
     * @param value
     * @param activityId
     * @param property
     * @param procnum
     */
    void insertBaseDataRefRecord(Long procdefId, Long schemeId, String type, Long value, String activityId, String property, String procnum);

    /**
     * 查询基础资料已存在的被引用记录
     * 
     * @param workflowRole
     * @param baseDataId
     * @return
     */
    List<BaseDataRefRecordEntity> getExistBaseDataRefs(String workflowRole, Long baseDataId);

    /**
     * 清除某个流程的某版本的流程属性中的被引用数据
     * 
     * @param procDefId
     * @param schemeId
     * @param type
     */
    void clearSchemeCondRuleBaseDataRefRecord(Long procDefId, Long schemeId, String type);
}
