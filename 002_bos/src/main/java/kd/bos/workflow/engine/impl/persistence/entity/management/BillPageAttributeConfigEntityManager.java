package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 单据页面字段属性（隐藏、可改）配置管理
 */
public interface BillPageAttributeConfigEntityManager extends EntityManager<BillPageAttributeConfigEntity> {

    /** 流程节点上某页面的字段属性配置；onlyConfigured 为真时只给出隐藏或不可改的字段 */
    List<BillPageAttributeConfigEntity> findEntitysByProcdefidAndTaskdefid(Long procdefId, String taskdefId, String pageNumber,
            boolean onlyConfigured);
}
