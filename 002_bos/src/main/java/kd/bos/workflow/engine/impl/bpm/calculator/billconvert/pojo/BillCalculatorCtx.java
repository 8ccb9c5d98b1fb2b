/*
 * Carries the inputs from a calculator's createBillContext into its convert method. A calculator
 * marks the context as its own by setting type, and leaves it null otherwise. The getters and
 * setters share the fields with no checks and no copying, so a caller that changes a returned list
 * or map changes this context too.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.workflow.bpmn.model.FlowElement;

/**
 * What a bill calculation works on: the calculator type that claimed it, source and target entity and bills, the flow's nodes, the operation to run on the target bills and extra settings.
 */
public class BillCalculatorCtx implements Serializable {

    private static final long serialVersionUID = 1L;
    private String type;
    private String srcEntityNumber;
    private String tagEntityNumber;
    /**
     * Starts empty, so a caller that never sets source ids gets an empty list rather than null; a
     * setter call can still put null here.
     */
    private List<String> srcPkIds = new ArrayList<>();
    /**
     * Transient, so both flow elements come back null after the context is serialized and read
     * back; only the string, list and map fields travel.
     */
    private transient FlowElement srcFlowElement;
    private transient FlowElement targetFlowElement;
    private String afterOperation;
    /**
     * Also starts empty; every value put here must be serializable for the whole context to
     * serialize.
     */
    private Map<String, Object> extraVariable = new HashMap<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSrcEntityNumber() {
        return srcEntityNumber;
    }

    public void setSrcEntityNumber(String srcEntityNumber) {
        this.srcEntityNumber = srcEntityNumber;
    }

    public String getTagEntityNumber() {
        return tagEntityNumber;
    }

    public void setTagEntityNumber(String tagEntityNumber) {
        this.tagEntityNumber = tagEntityNumber;
    }

    public List<String> getSrcPkIds() {
        return srcPkIds;
    }

    public void setSrcPkIds(List<String> srcPkIds) {
        this.srcPkIds = srcPkIds;
    }

    public FlowElement getSrcFlowElement() {
        return srcFlowElement;
    }

    public void setSrcFlowElement(FlowElement srcFlowElement) {
        this.srcFlowElement = srcFlowElement;
    }

    public FlowElement getTargetFlowElement() {
        return targetFlowElement;
    }

    public void setTargetFlowElement(FlowElement targetFlowElement) {
        this.targetFlowElement = targetFlowElement;
    }

    public String getAfterOperation() {
        return afterOperation;
    }

    public void setAfterOperation(String afterOperation) {
        this.afterOperation = afterOperation;
    }

    public Map<String, Object> getExtraVariable() {
        return extraVariable;
    }

    public void setExtraVariable(Map<String, Object> extraVariable) {
        this.extraVariable = extraVariable;
    }

    @Override
    public String toString() {
        // Leaves out the flow elements and extra variables; the source ids print right after the
        // entity number, so entity "A" with ids ["1001"] reads "src=A[1001]".
        return String.format("BillCalculatorCtx[type=%s, src=%s%s, target=%s, operation=%s]", type, srcEntityNumber, srcPkIds,
                tagEntityNumber, afterOperation);
    }
}
