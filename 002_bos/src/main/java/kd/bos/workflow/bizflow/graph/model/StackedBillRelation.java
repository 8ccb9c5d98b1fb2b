/*
 * Adds to a bill relation a list of business keys of the bills stacked with it; the list starts
 * empty, and the setter replaces it as a whole.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>可堆叠的单据流转数据</p>
 */
public class StackedBillRelation extends BillRelation {
    /**
     * 堆叠的单据业务主键
     */
    private List<String> stackedBusKeys = new ArrayList<>();

    public List<String> getStackedBusKeys() {
        return stackedBusKeys;
    }

    public void setStackedBusKeys(List<String> stackedBusKeys) {
        this.stackedBusKeys = stackedBusKeys;
    }
}
