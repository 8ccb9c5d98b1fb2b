package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 单据主题模型管理
 */
public interface BillSubjectModelEntityManager extends EntityManager<BillSubjectModelEntity> {

    /** 单据的主题设置 */
    BillSubjectModelEntity findBillSubjectByEntityNumber(String entityNumber);
}
