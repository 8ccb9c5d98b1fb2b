/*
 * Validates a call activity after the base element checks. validate copies the caller's key map
 * and marks the copy as a system error, so every error built from it carries that type.
 * validateCallActivity then branches on the called way. With bindByProdefId it needs a stored
 * process id, an enabled definition found by the call's process number, and no cyclic call chain,
 * and it then merges the errors the repository reports for that definition. The first failure in
 * that branch ends the checks. With processAddress it needs an address key, and other called ways
 * add nothing.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowElementsContainer;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class CallActivityValidator extends BaseElementValidatorImpl {

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
        super.buildObjectInfo(flowElement, keyMapIn);

        // Copying keeps the infoType entry out of the caller's map.
        Map<String, Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);
        keyMap.put("infoType", "systemError");

        super.validateBaseInfo(flowElement, errors, keyMap);
        CallActivity callActivity = (CallActivity) flowElement;

        validateCallActivity(errors, keyMap, callActivity);
    }

    /**
     * Collects no validation data; call activities are checked only through validate.
     */
    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement, List<ValidationData> validationDatas, Map<String, Object> keyMap) {

    }

    public void validateCallActivity(List<ValidationError> errors, Map<String, Object> keyMap, CallActivity callActivity) {
        String groupInfo = ResManager.loadKDString("子流程引用方式","CallActivityValidator_5", "bos-wf-engine", new Object[0]);
        if("bindByProdefId".equals(callActivity.getCalledWay())) {
            String info = ResManager.loadKDString("绑定的子流程不存在，或被禁用","CallActivityValidator_3", "bos-wf-engine", new Object[0]);
            Long callProcessId = callActivity.getCallProcessId();
            // Only the presence of the stored id is checked; the definition actually validated is
            // looked up by process number, not by this id.
            if(WfUtils.isEmpty(callProcessId)) {
                ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                validationError.setInfo(info);
                validationError.setObjType(groupInfo);
                errors.add(validationError);
                return;
            }
            // A null result covers both a failed load and no enabled definition with this key, and
            // both give the same message as a missing id.
            Long newCallProcessId = getNewestVersionBmpnModelId(callActivity.getCallProcessNumber());

            if(WfUtils.isEmpty(newCallProcessId)){
                ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                validationError.setInfo(info);
                validationError.setObjType(groupInfo);
                errors.add(validationError);
                return;
            }

            //查询套环调用
            List<String> tempAllprocessIds = new ArrayList<>();
            // A fresh path list starts each check; unlike the other errors here, the cycle error
            // sets no objType.
            boolean closeLoop = getCloseLoop(callActivity, tempAllprocessIds);
            if (closeLoop) {
                info = ResManager.loadKDString("子流程存在闭环调用","CallActivityValidator_1", "bos-wf-engine", new Object[0]);
                ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                validationError.setInfo(info);
                errors.add(validationError);
                return;
            }

            // Runs the repository's full validation on the called definition and appends its
            // errors, so problems inside the called process surface on this node.
            List<Long> processIds = new ArrayList<>(1);
            processIds.add(newCallProcessId);
            RepositoryService  repositoryService = ServiceFactory.getService(WorkflowService.class).getRepositoryService();
            List<ValidationError> result = repositoryService.validateProcesses(processIds);
            if(CollectionUtil.isNotEmpty(result)){
                errors.addAll(result);
            }
        } else if("processAddress".equals(callActivity.getCalledWay())){
            String addressKey = callActivity.getAddressKey();
            if(WfUtils.isEmpty(addressKey)) {
                String info = ResManager.loadKDString("寻址标识不能为空","CallActivityValidator_4", "bos-wf-engine", new Object[0]);
                ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
                validationError.setInfo(info);
                validationError.setObjType(groupInfo);
                errors.add(validationError);
            }
        }
    }

    /**
     * Walks the called processes depth-first and records each parent process id in
     * tempAllprocessIds, one copy per call path. It returns true when a process id comes again on
     * the same call path.
     */
    private boolean getCloseLoop(CallActivity callActivity, List<String> tempAllprocessIds){
        // The current process id is added before recursing, and each child gets its own copy of
        // the path, so sibling calls share only their ancestors. Example: A calls B and B calls A
        // gives path [A, B], then A is found again and true is returned. A call activity whose
        // parent is not a Process adds no id, and only top-level elements of each called main
        // process are scanned.
        FlowElementsContainer parentProcess = callActivity.getParentContainer();
        if (parentProcess instanceof kd.bos.workflow.bpmn.model.Process) {
            String id = ((kd.bos.workflow.bpmn.model.Process) parentProcess).getId();
            if(tempAllprocessIds.contains(id)){
                return true;
            }
            tempAllprocessIds.add(id);
        }

        if("bindByProdefId".equals(callActivity.getCalledWay())) {
            Long newCallProcessId = getNewestVersionBmpnModelId(callActivity.getCallProcessNumber());

            if (WfUtils.isNotEmpty(newCallProcessId)) {
                BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcDefId(newCallProcessId);
                List<FlowElement> flowElements = bpmnModel.getMainProcess().getFlowElementList();
                for (FlowElement flowElement : flowElements) {
                    if ("CallActivity".equals(flowElement.getType())) {
                        CallActivity childCallActivity = (CallActivity) flowElement;
                        boolean closeLoop = getCloseLoop(childCallActivity, new ArrayList<>(tempAllprocessIds));
                        if (closeLoop) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Takes the id of the first row returned for an enabled definition with this key; the query
     * sets no order. Any load exception is swallowed and returned as null, the same as finding no
     * row.
     */
    private Long getNewestVersionBmpnModelId(String callProcessNumber){
        QFilter q1    = new QFilter("key","=",callProcessNumber);
        QFilter q2 = new QFilter("enable","=","enable");

        DynamicObject[] dynamicObjects = null;
        try {
            dynamicObjects = BusinessDataServiceHelper.load("wf_processdefinition", "id",new  QFilter[] { q1 ,q2});
        }catch (Exception e) {
            return null;
        }
        if(dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }

        return dynamicObjects[0].getLong("id");

    }

}
