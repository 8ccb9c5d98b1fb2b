package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 流程定义管理
 */
public interface ProcessDefinitionEntityManager extends EntityManager<ProcessDefinitionEntity> {

    /** 单据与操作下、启用且设了批次号的业务流定义 */
    List<ProcessDefinitionStartInfo> findEnabledHadBatchNumberBizFlowProcDefinitions(String entityNumber, String operation);

    /** 标识为 key 的已启用定义中版本最新的 */
    ProcessDefinitionEntity findLatestEnableProcessDefinitionByKey(String key);

    /** 单据与操作下可发起的已启用审批流定义；parentProcDefId 不为空时排除该定义本身 */
    List<ProcessDefinitionStartInfo> findLatestEnabledProcessDefinitions(String entityNumber, String operation, Long parentProcDefId);

    /** 同上，以键值形式：id、number、version、operation、startcondition、processtype、orgid */
    List<Map<String, Object>> findLatestProcessDefinitionByEntityType(String entityNumber, String operation);
}
