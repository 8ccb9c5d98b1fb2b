package kd.bos.workflow.unittest.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanConstants;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.validation.validator.util.BpmnNodeValidateUtil;

/**
 * Runs testing plans: a plan starts the process of its test case on the plan's bill.
 */
public class TestingPlanUtil {

	private TestingPlanUtil() {
	}

	/**
	 * Clears what an earlier run left, marks the plan running and starts the case's process for
	 * the plan's bill (kept as the run's business key), with the plan's id in the variable "testingPlanId". With republish the
	 * process imported from the case's extracted process (newprocdefid) runs instead of the one
	 * the case was taken from. A plan already running is not started again; a start that fails
	 * marks the plan failed and is passed on.
	 */
	public static void runTestingPlan(Long testingPlanId, boolean republish) {
		WorkflowService service = ServiceFactory.getService(WorkflowService.class);
		RepositoryService repositoryService = service.getRepositoryService();
		TestingPlanEntity plan = repositoryService.findEntityById(testingPlanId, "wf_testingplan");
		if (plan == null) {
			throw new WFException(String.format(ResManager.loadKDString("测试计划[%s]不存在。", "TestingPlanUtil_0", "bos-wf-unittest"), testingPlanId));
		}
		// This check comes before any deletion, so a running plan's data is never cleared.
		if (TestingPlanConstants.STATE_RUNNING.equals(plan.getState())) {
			throw new WFException(String.format(ResManager.loadKDString("测试计划[%s]正在运行。", "TestingPlanUtil_1", "bos-wf-unittest"), plan.getNumber()));
		}
		Long procDefId = getProcessDefinitionId(plan.getCaseId(), republish);
		// A missing case, a missing id and an id of 0 all end here.
		if (WfUtils.isEmpty(procDefId)) {
			throw new WFException(String.format(ResManager.loadKDString("测试计划[%s]的测试用例没有可运行的流程。", "TestingPlanUtil_2", "bos-wf-unittest"), plan.getNumber()));
		}
		// The earlier run's data is deleted and the plan is saved as running before the process
		// starts.
		repositoryService.deleteAllTestingPlanRunningDatasByTestingPlanId(testingPlanId);
		plan.setState(TestingPlanConstants.STATE_RUNNING);
		plan.setStartTime(WfUtils.now());
		plan.setEndTime(null);
		plan.setPassed(false);
		plan.setResultInfo("");
		plan.setErrorInfo("");
		// The new business key is reset to the plan's own bill for every run.
		plan.setNewBusinesskey(plan.getBusinesskey());
		repositoryService.saveOrUpdateEntity(plan);
		Map<String, Object> variables = new HashMap<>();
		variables.put("testingPlanId", testingPlanId);
		try {
			service.getRuntimeService().startProcessInstanceById(procDefId, plan.getBusinesskey(), variables);
		} catch (RuntimeException e) {
			// Only runtime exceptions are caught. The message is recorded for the plan, and the
			// same exception is rethrown.
			BpmnNodeValidateUtil.recordValidateFailed(testingPlanId, e.getMessage());
			throw e;
		}
	}

	private static Long getProcessDefinitionId(Long caseId, boolean republish) {
		if (caseId == null) {
			return null;
		}
		// The test case is looked up by id; a case that does not exist gives null.
		DynamicObject testCase = QueryServiceHelper.queryOne("wf_cases", "procdefid,newprocdefid",
				new QFilter[] { new QFilter("id", "=", caseId) });
		if (testCase == null) {
			return null;
		}
		long procDefId = testCase.getLong(republish ? "newprocdefid" : "procdefid");
		// An id of 0 is taken as no process.
		return procDefId == 0L ? null : procDefId;
	}
}
