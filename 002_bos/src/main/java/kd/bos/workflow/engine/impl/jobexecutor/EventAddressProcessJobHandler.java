/*
 * Handles a queued job that starts or continues a bill's workflow when an addressable event fires.
 * The payload comes from the job configuration. If a business trace number is given, an existing
 * process instance for the same entity and trace number is continued when its definition may be
 * reused. Otherwise the process configs for the event and target entity are matched against start
 * conditions. The chosen definition is then started by signalling the runtime service with a key
 * built from the definition key and the target entity. Definitions already used by the same
 * business key are refused in both paths.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * 可寻址启动事件的任务处理器
 */
public class EventAddressProcessJobHandler extends AbstractJobHandler {

	public static final String TYPE = "event-address-process";
	public static final String KEY_BUSINESSKEY = "businessKey";
	public static final String KEY_EVENTNUMBER = "eventNumber";
	public  final static String KEY_ENTITYNUMBER = "entityNumber";
	public static final String KEY_TARGETPROCENTITYNUMBER = "targetProcEntityNumber";
	public static final String KEY_VARIABLES = "variables";

	@Override
	public String getType() {
		// The job type string that this handler reports through getType.
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration,  ExecutionEntity execution,  CommandContext commandContext) {

		// A null payload does nothing beyond the log entry in the else branch.
		Map<String, Object> payload = restoreContext(configuration);
		if (payload != null) {

			String businessKey = null;
			String eventNumber = null;
			String entityNumber = null;
			String targetProcEntityNumber = null;
			Map<String, Object> variables = null;

			variables = (Map<String, Object>) payload.get(KEY_VARIABLES);
			businessKey = (String) payload.get(KEY_BUSINESSKEY);
			eventNumber = (String) payload.get(KEY_EVENTNUMBER);
			entityNumber = (String) payload.get(KEY_ENTITYNUMBER);
			// The target process entity comes from the variables map and falls back to the
			// payload's entityNumber when it is empty.
			targetProcEntityNumber = variables != null ? (String) variables.get(KEY_TARGETPROCENTITYNUMBER) : null;
            String bizTraceNo = variables != null ? (String) variables.get("biztraceno") : null;
			if (WfUtils.isEmpty(targetProcEntityNumber)) {
				targetProcEntityNumber = entityNumber;
			}
			//查询当前单据已使用过的流程定义
			QFilter[] qFilters = new QFilter[]{new QFilter("businessKey", "=", businessKey)};
			// These are the definition ids of every wf_execution row with this businessKey. They
			// decide whether a traced instance may be reused and whether a new start is refused.
			Set<Long> existDefs = new HashSet<Long>(5);
			DynamicObjectCollection cols = QueryServiceHelper.query("wf_execution", String.format("%s", "processDefinitionId"), qFilters);
			if(null != cols && !cols.isEmpty()) {
				Iterator<DynamicObject> iterator = cols.iterator();
				while(iterator.hasNext()) {
					DynamicObject dn = iterator.next();
					existDefs.add(dn.getLong("processDefinitionId"));
				}
			}

            // bizTraceNo can only be non-empty when variables is non-null, so the variables.get
            // call below cannot hit a null map.
            if(WfUtils.isNotEmpty(bizTraceNo)){
                ExecutionEntityManager executionManager = commandContext.getExecutionEntityManager();
                EntityQueryBuilder<ExecutionEntity> executionQueryBuilder = executionManager.createQueryBuilder();
                executionQueryBuilder.addFilter("entityNumber", entityNumber);
                executionQueryBuilder.addFilter("biztraceno", bizTraceNo);
                executionQueryBuilder.addFilter("scope", Boolean.TRUE);
                List<ExecutionEntity> processInstances = executionManager.findByQueryBuilder(executionQueryBuilder);
                if (processInstances != null && !processInstances.isEmpty()) {
                    ExecutionEntity processInstance = processInstances.get(0);
                    Long pastProcInstanceId = (Long)variables.get("processInstanceId");
                    boolean isUsed = existDefs.contains(processInstance.getProcessDefinitionId());
                    // Example: existDefs holds 100 and the found instance has definition 100 and
                    // id 7. With pastProcInstanceId 5, canUse is true. With 7, 0 or null, canUse
                    // is false and the config lookup below runs instead.
                    boolean isFilter = isUsed && pastProcInstanceId != null && pastProcInstanceId > 0L && !pastProcInstanceId.equals(processInstance.getId());
                    boolean canUse = !isUsed || isFilter;
                    if (canUse) {
                        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(processInstance.getProcessDefinitionId(), processInstance.getId());
                        FlowElement initialElement = process.getInitialFlowElement();
                        // Continues the existing instance from its initial element; the return
                        // skips starting a new process.
                        BizFlowUtil.createBillExecutionAndContinue(commandContext, processInstance, initialElement, entityNumber, businessKey);
                        return;
                    }
                }
            }


			ProcessConfigEntityManager processConfigManager = commandContext.getProcessConfigEntityManager();
			List<ProcessConfigEntity> processConfigs = processConfigManager.findProcessConfigByEventAndTargetEntity(eventNumber, targetProcEntityNumber);
			if (processConfigs != null && !processConfigs.isEmpty()) {
				// 查找符合条件的流程配置, 仅取第一个满足条件的
				ProcessConfigEntity noCanditionPac = null;
				ProcessConfigEntity matchedPac = null;

				BusinessModelVariableScope bizScope = new BusinessModelVariableScope(businessKey, entityNumber);
				// The first config without a condition is kept as a fallback. The first config
				// whose condition evaluates true wins and ends the loop, even if a fallback was
				// found earlier. A condition that throws is logged and that config is skipped.
				for (ProcessConfigEntity pac : processConfigs) {
					if(noCanditionPac == null && WfUtils.isEmpty(pac.getStartCondition())) {
						noCanditionPac = pac;
					}
					if(WfUtils.isNotEmpty(pac.getStartCondition())) {
						try {
							if (ConditionUtil.hasTrueCondition(pac.getStartCondition(), bizScope,
									"addressProcess")) {
								matchedPac = pac;
								break;
							}
						} catch(Exception e) {
							log.info(String.format("evt parse condition error, condition is [%s][%s]!", pac.getStartCondition(), pac.getProcDefId()));
						}
					}
				}

				// When nothing matches, the job returns without setting an exception message.
				if (matchedPac == null && noCanditionPac == null) {
					log.info("no matched process!");
					return;
				}

				Long procDefId = null;
				if(matchedPac != null) {
					procDefId = matchedPac.getProcDefId();
				} else {
					procDefId = noCanditionPac.getProcDefId();
					log.info("no matched process, use latest no condition process!");
				}

				//已经用此流程启动过单据，不再启动
				if (existDefs.contains(procDefId)) {
					String msg = String.format("bill[ %s %s] is already in the process[%s]!", entityNumber, businessKey, procDefId);
					log.info(msg);
					job.setExceptionMessage(msg);
					return;
				}

				ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager().findById(procDefId);

				Long schemeId = BpmnModelUtil.filterSchemeByProcdefId(commandContext, procDefId, bizScope);

				if(variables == null) {
					variables = new HashMap<String,Object>();
				}
				Long initiatorId = null;
				// A non-numeric _initiator_ such as "abc" throws inside the try and is logged.
				// initiatorId then stays null, and the isEmpty check below chooses the current
				// request user.
				try {
					Object initiator = variables.get("_initiator_");
					if(initiator != null) {
						initiatorId = Long.valueOf(initiator.toString());
					}
				}catch(Exception e) {
					log.error(WfUtils.getExceptionStacktrace(e));
				}
				
				// These reserved keys overwrite any values the caller placed in variables under
				// the same names.
				variables.put("_businessKey_", businessKey);
				variables.put("_entityNumber_", entityNumber);
				variables.put("_initiator_", 
						WfUtils.isEmpty(initiatorId) ? RequestContext.get().getUserId() : String.valueOf(initiatorId));
				variables.put("_eventNumber_", eventNumber);
				variables.put("SCHEMEID", schemeId);
				variables.put("bizFlowStartUpWay", "event");
                variables.put("biztraceno", bizTraceNo);
				// Example: definition key "proc1" and target entity "bill_a" give the signal key
				// "proc1.bill_a", which is sent together with the definition version.
				String key = String.format("%s.%s", processDefinition.getKey(), targetProcEntityNumber);
				commandContext.getProcessEngineConfiguration().getRuntimeService().signalEventReceived(key,
						processDefinition.getVersion(), variables);
			} else {
				log.info("no process config can be found!");
			}

		} else {
			log.info("payload is null!");
		}
	}

}
