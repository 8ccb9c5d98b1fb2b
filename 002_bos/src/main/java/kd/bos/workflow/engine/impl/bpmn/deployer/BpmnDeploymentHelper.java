package kd.bos.workflow.engine.impl.bpmn.deployer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.workflow.bpmn.model.BillExceptionOp;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.StartItem;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * Finds the bill operations a process reacts to: the operations of its start items (on the item's
 * entity, or the process's bill), the operations of its bill-exception rows (on the row's bill, or
 * the process's bill) and the addressing operations of its call activities (on the called bill).
 */
public class BpmnDeploymentHelper {

    public List<ProcessOperation> getAllProcessOperations(BpmnModel bpmnModel, ProcessDefinitionEntity processDefinition) {
        List<ProcessOperation> operations = new ArrayList<>();
        if (bpmnModel == null || bpmnModel.getMainProcess() == null) {
            return operations;
        }
        Process process = bpmnModel.getMainProcess();
        // The bill from the definition when one is given, otherwise the process's own; it stands
        // in wherever a row names no bill.
        String entraBill = processDefinition != null ? processDefinition.getEntraBill() : process.getEntraBill();
        if (process.getStartItems() != null) {
            for (StartItem item : process.getStartItems()) {
                String ops = item.getOperationNumbers();
                // Start items without operation numbers add nothing.
                if (ops == null || ops.trim().isEmpty()) {
                    continue;
                }
                String entityNumber = item.getEntitynumber() == null || item.getEntitynumber().isEmpty()
                    ? entraBill : item.getEntitynumber();
                // An item with no node id is tied to the process's initial flow element.
                FlowElement element = item.getNodeid() == null ? process.getInitialFlowElement()
                    : process.getFlowElement(item.getNodeid(), true);
                // The list is split on commas and each part trimmed, blank parts dropped: "save,
                // ,submit" gives "save" and "submit".
                for (String op : ops.split(",")) {
                    if (!op.trim().isEmpty()) {
                        operations.add(new ProcessOperation(element, op.trim(), entityNumber));
                    }
                }
            }
        }
        if (process.getBillExceptionOp() != null) {
            for (BillExceptionOp op : process.getBillExceptionOp()) {
                if (op.getOper() != null && !op.getOper().isEmpty()) {
                    // Bill-exception operations are tied to the process itself and, unlike start
                    // items, are not trimmed or split.
                    operations.add(new ProcessOperation(process, op.getOper(),
                        op.getBillnumber() == null || op.getBillnumber().isEmpty() ? entraBill : op.getBillnumber()));
                }
            }
        }
        collectCallActivityOperations(process.getFlowElements(), operations);
        return operations;
    }

    /**
     * Walks into subprocesses at any depth; a call activity's entity number is taken as it is,
     * without falling back to the process's bill.
     */
    protected void collectCallActivityOperations(Collection<FlowElement> elements, List<ProcessOperation> operations) {
        if (elements == null) {
            return;
        }
        for (FlowElement element : elements) {
            if (element instanceof CallActivity) {
                CallActivity callActivity = (CallActivity)element;
                if (callActivity.getAddressKey() != null && !callActivity.getAddressKey().isEmpty()) {
                    operations.add(new ProcessOperation(callActivity, callActivity.getAddressKey(),
                        callActivity.getEntityNumber()));
                }
            } else if (element instanceof SubProcess) {
                collectCallActivityOperations(((SubProcess)element).getFlowElements(), operations);
            }
        }
    }
}
