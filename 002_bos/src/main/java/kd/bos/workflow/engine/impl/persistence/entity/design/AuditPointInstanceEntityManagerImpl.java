/*
 * Builds audit point instance queries on top of AbstractEntityManager for the
 * wf_auditpointinstance entity. getEntityName, getSelectFields and getManagedEntityClass tell the
 * base class which table to read, which columns to load and which class to create for each row.
 * The finders each add one filter to createQueryBuilder and pass the result to findByQueryBuilder.
 * Only the task-based finders sort their results, by auditpointseq. updateAuditPointInstance
 * stamps the modify date from the engine clock before it calls the inherited update.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class AuditPointInstanceEntityManagerImpl extends AbstractEntityManager<AuditPointInstanceEntity> implements AuditPointInstanceEntityManager {
    public AuditPointInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends AuditPointInstanceEntity> getManagedEntityClass() {
        return AuditPointInstanceEntityImpl.class;
    }

    /**
     * Lists every column the base class loads into each entity, including the creator and modifier
     * ids and dates; a column left out of this list would not be loaded into the entity.
     */
    @Override
    public String getSelectFields() {
        return "id,auditpointseq,processinstanceid,executionid,activityinstanceid,taskid,actid,businesskey,entitynumber,type,condition,isdisplay,displayname,descriptionexpression,description,businessrule,checkresult,isneedreason,failedreasonexpression,failedreason,isneedmark,isimmediately,assigneeid,assigneename,createrid,createdate,modifierid,modifydate";
    }

    @Override
    public String getEntityName() {
        return "wf_auditpointinstance";
    }

    /**
     * Uses a shorter column list than getSelectFields, leaving out createrid, createdate,
     * modifierid and modifydate. It passes no filter, so every row of the entity is loaded into
     * one array, and the row count decides the memory used.
     */
    @Override
    public DynamicObject[] getAllAuditPointInstances() {
        String properties = "id,auditpointseq,processinstanceid,executionid,activityinstanceid,taskid,actid,businesskey,entitynumber,type,condition,isdisplay,displayname,descriptionexpression,description,businessrule,checkresult,isneedreason,failedreasonexpression,failedreason,isneedmark,isimmediately,assigneeid,assigneename";
        return BusinessDataServiceHelper.load(getEntityName(), properties, null);
    }

    /**
     * Any modify date the caller set is overwritten with the clock's current time before the row
     * is written.
     */
    @Override
    public void updateAuditPointInstance(AuditPointInstanceEntity auditPointInstanceEntity) {
        auditPointInstanceEntity.setModifyDate(this.getClock().getCurrentTime());
        this.update(auditPointInstanceEntity);
    }

    @Override
    public AuditPointInstanceEntity findAuditPointInstanceById(Long auditPointInstanceId) {
        return this.findById(auditPointInstanceId);
    }

    /**
     * Sorted by audit point sequence, so for example the sequences 3, 1 and 2 come back in the
     * order 1, 2, 3.
     */
    @Override
    public List<AuditPointInstanceEntity> findAuditPointInstancesByTaskId(Long taskId) {
        EntityQueryBuilder<AuditPointInstanceEntity> qb = createQueryBuilder().addFilter("taskId", taskId).orderBy(DesignConstants.AUDITPOINTSEQ);
        return findByQueryBuilder(qb);
    }

    /**
     * Adds two filters, the task id and isdisplay equal to TRUE, both joined by AND, and then
     * sorts by sequence the same way as the plain task lookup.
     */
    @Override
    public List<AuditPointInstanceEntity> getDisplayAuditPointInstsByTaskId(Long taskId) {
        EntityQueryBuilder<AuditPointInstanceEntity> queryBuilder = createQueryBuilder();
        queryBuilder.addFilter("taskId",taskId).addFilter(DesignConstants.DISPLAY,Boolean.TRUE).orderBy(DesignConstants.AUDITPOINTSEQ);
        return findByQueryBuilder(queryBuilder);
    }

    /**
     * No orderBy is set here, so the results have no set order; the same holds for the execution,
     * activity instance and entity id lookups below.
     */
    @Override
    public List<AuditPointInstanceEntity> findAuditPointInstancesByProcessInstanceId(Long processInstanceId) {
        EntityQueryBuilder<AuditPointInstanceEntity> qb = createQueryBuilder().addFilter("processInstanceId", processInstanceId);
        return findByQueryBuilder(qb);
    }

    @Override
    public List<AuditPointInstanceEntity> findAuditPointInstancesByExecutionId(Long executionId){
        EntityQueryBuilder<AuditPointInstanceEntity> qb = createQueryBuilder().addFilter("executionId", executionId);
        return findByQueryBuilder(qb);
    }

    @Override
    public List<AuditPointInstanceEntity> findAuditPointInstancesByActivityInstanceId(Long activityInstanceId) {
        EntityQueryBuilder<AuditPointInstanceEntity> qb = createQueryBuilder().addFilter("activityInstanceId", activityInstanceId);
        return findByQueryBuilder(qb);
    }

    @Override
    public List<AuditPointInstanceEntity> findAuditPointInstancesByEntityId(Long entityId) {
        EntityQueryBuilder<AuditPointInstanceEntity> qb = createQueryBuilder().addFilter("entityId", entityId);
        return findByQueryBuilder(qb);
    }

}
