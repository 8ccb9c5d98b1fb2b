/*
 * Declares the category lookups needed beyond generic entity management: a category id by
 * application id, the root category, and every category as a raw DynamicObject.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ProcessCategoryEntityManager extends EntityManager<ProcessCategoryEntity> {
    /**
     * 根据AppId 获取流程分类id
     */
    public Long getProcateIdByApplicationId(String applicationId);


    /**
     * 获取根分类
     */
    public ProcessCategoryEntity getRootEntity();


    /**
     * 获取所有流程分类
     */
    public DynamicObject[] getAllProcessCategory();
}
