/*
 * Variable scope built around one business object for evaluating expressions outside a running
 * process. It holds either an explicit business key and entity number, or a DynamicObject from
 * which both are derived on first read. It loads no stored variables and has no parent scope, and
 * its process, task and user getters all return null.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.el.IBusinessModel;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableScopeImpl;

/**
 * 基于业务对象的变量作用域，用于表达式计算
 */
public class BusinessModelVariableScope extends VariableScopeImpl implements IBusinessModel, AgentExecution{

    private static Log logger = LogFactory
			.getLog(BusinessModelVariableScope.class);
    
   
	/**
	 * Set by the first constructor, or derived from the model's primary key.
	 */
	private String businessKey;
	/**
	 * 如果传了BusinessModel，则可以从BusinessModel同时拿到EntityNumber和businessKey
	 */
	private DynamicObject model;
	
	private String entityNumber;
	
	
	public BusinessModelVariableScope(String businessKey,String entityNumber){
		this.businessKey = businessKey;
		this.entityNumber = entityNumber;
	}
	
	/**
	 * Leaves businessKey and entityNumber null until the getters derive them from the model.
	 */
	public BusinessModelVariableScope(DynamicObject model){
		this.model = model;
	}
	
	@Override
	protected Collection<VariableInstanceEntity> loadVariableInstances() {
		return new ArrayList<VariableInstanceEntity>();
	}


	@Override
	protected VariableScopeImpl getParentVariableScope() {
		return null;
	}

	@Override
	protected void initializeVariableInstanceBackPointer(VariableInstanceEntity variableInstance) {
		logger.info("【sonar审计】不能为空方法");//不需要实现
	}

	@Override
	protected VariableInstanceEntity getSpecificVariable(String variableName) {
		return null;
	}

	@Override
	protected List<VariableInstanceEntity> getSpecificVariables(Collection<String> variableNames) {
		return new ArrayList<VariableInstanceEntity>();
	}

	@Override
	public Long getId() {
		return null;
	}

	@Override
	public Date getCreateDate() {
		return null;
	}

	@Override
	public Date getModifyDate() {
		return null;
	}

	@Override
	public String getBusinessKey() {
		// The derived key is cached in the field, so a later setModel does not change it; for
		// example, a model with primary key 1001 yields "1001" from then on.
		if(WfUtils.isEmpty(businessKey) && null != model && null != model.getPkValue()){
			businessKey = model.getPkValue().toString();
		}
		return businessKey;
	}

	@Override
	public String getEntityNumber() {
		// Same lazy caching as getBusinessKey, using the name of the entity type.
		if(WfUtils.isEmpty(entityNumber) && null != model && null != model.getDataEntityType()){
			this.entityNumber = model.getDataEntityType().getName();
		}
		return entityNumber;
	}
	
	@Override
	public Object getPersistentState() {
		return null;
	}


	public List<Long> getCurrentApprover() {
		return null;
	}


	@Override
	public WorkflowElement getCurrentFlowElement() {
		return null;
	}


	@Override
	public AgentTask getCurrentTask() {
		return null;
	}


	@Override
	public Long getCurrentTaskId() {
		return null;
	}


	public Object getCurrentTaskResult(WFTaskResultEnum resultEnum) {
		return null;
	}


	public String getCurrentWFPlugin() {
		return null;
	}


	@Override
	public String getEventName() {
		return null;
	}


	@Override
	public Long getProcessDefinitionId() {
		return null;
	}


	@Override
	public Long getProcessInstanceId() {
		return null;
	}


	@Override
	public Long getStartUserId() {
		return null;
	}

	public DynamicObject getModel() {
		return model;
	}
	
	/**
	 * Replaces only the model; a business key or entity number that was already read is kept.
	 */
	public void setModel(DynamicObject model) {
		this.model = model;
	}

	@Override
	public String getDynObjTypeName() {
		return null;
	}
}
