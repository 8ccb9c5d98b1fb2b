/*
 * Static helpers that keep wf_testingplan records up to date while process nodes are tested. They
 * set a plan's state to failed, successed or terminated with an end time. They can also flag a
 * successful plan as passed, append result or error text, read the end time, and drop a cached
 * validated entry. Some methods go through the repository as TestingPlanEntity. Others load a
 * DynamicObject and save it with SaveServiceHelper, and only the save at the end of those paths
 * writes their changes.
 */
package kd.bos.workflow.validation.validator.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class BpmnNodeValidateUtil {

    /**
     * The service is looked up from ServiceFactory on every call; nothing is cached here.
     */
    public static WorkflowService getService() {
        return ServiceFactory.getService(WorkflowService.class);
    }

    public static void removeValidateDatas(Long procInstId) {
        HistoricProcessInstanceEntity procInstEntity = (HistoricProcessInstanceEntity) getService().getRepositoryService().findEntityById(procInstId, "wf_hiprocinst", "businessKey");
        // Only businessKey is loaded from the historic instance. The cache key is "validated_"
        // followed by that key.
        WfCacheHelper.removeTestingPlanData(String.format("%s_%s", new Object[]{"validated", procInstEntity.getBusinessKey()}));
    }

    /**
     * State and end time are set here, but they are written only by the save inside saveErrorInfo
     * or saveValidateMessage.
     */
    public static void recordValidateFailed(Long testingPlanId, String message) {
        DynamicObject testingPlan = BusinessDataServiceHelper.loadSingle(testingPlanId, "wf_testingplan");
        testingPlan.set("state", "failed");
        testingPlan.set("endtime", WfUtils.now());
        boolean isAutoTest = testingPlan.getBoolean("autotest");
        // Auto tests get the failure as plain text in errorinfo. Manual tests get it as a red HTML
        // paragraph appended to resultinfo.
        if (isAutoTest) {
            String msg = String.format(ResManager.loadKDString("测试失败！%s", "BpmnNodeValidateUtil_1", "bos-wf-engine"), new Object[]{message});
            saveErrorInfo(testingPlan, msg);
        } else {
            String msg = String.format(ResManager.loadKDString("<p style=\"color:red;\">测试失败！原因：%s</p>", "BpmnNodeValidateUtil_2", "bos-wf-engine"), new Object[]{message});
            saveValidateMessage(testingPlan, msg);
        }
    }

    public static void markTestingPlanSuccess(Long planId) {
        RepositoryService repositoryService = getService().getRepositoryService();
        TestingPlanEntity testingPlan = (TestingPlanEntity) repositoryService.findEntityById(planId, "wf_testingplan");
        testingPlan.setState("successed");
        testingPlan.setEndTime(WfUtils.now());
        repositoryService.saveOrUpdateEntity(testingPlan);
    }

    public static void markTestingPlanTerminated(Long planId) {
        RepositoryService repositoryService = getService().getRepositoryService();
        TestingPlanEntity testingPlan = (TestingPlanEntity) repositoryService.findEntityById(planId, "wf_testingplan");
        testingPlan.setState("terminated");
        testingPlan.setEndTime(WfUtils.now());
        repositoryService.saveOrUpdateEntity(testingPlan);
    }

    public static void markTestingPlanPassed(Long planId, ILocaleString description) {
        RepositoryService repositoryService = getService().getRepositoryService();
        TestingPlanEntity testingPlan = (TestingPlanEntity) repositoryService.findEntityById(planId, "wf_testingplan");
        // Only a plan already in the successed state can be marked passed. Any other state leaves
        // the record untouched and unsaved.
        if ("successed".equals(testingPlan.getState())) {
            testingPlan.setPassed(true);
            testingPlan.setDescription(description);
            repositoryService.saveOrUpdateEntity(testingPlan);
        }
    }

    public static void recordValidateInfo(Long testingPlanId, String message) {
        DynamicObject testingPlan = BusinessDataServiceHelper.loadSingle(testingPlanId, "wf_testingplan");
        saveValidateMessage(testingPlan, message);
    }

    public static Date getEndTimeByTestingPlanId(Long planId) {
        TestingPlanEntity testingPlan = (TestingPlanEntity) getService().getRepositoryService().findEntityById(planId, "wf_testingplan");
        // Returns null when no plan with this id is found.
        return null == testingPlan ? null : testingPlan.getEndTime();
    }

    private static void saveValidateMessage(DynamicObject testingPlan, String message) {
        String record = testingPlan.getString("resultinfo");
        // The message is appended to the existing text, not written over it, so earlier results
        // are kept.
        testingPlan.set("resultinfo", record + message);
        SaveServiceHelper.save(new DynamicObject[]{testingPlan});
    }

    private static void saveErrorInfo(DynamicObject testingPlan, String message) {
        String errorInfo = testingPlan.getString("errorinfo");
        // Error text is accumulated the same way, appended after what the record already holds.
        testingPlan.set("errorinfo", errorInfo + message);
        SaveServiceHelper.save(new DynamicObject[]{testingPlan});
    }
}
