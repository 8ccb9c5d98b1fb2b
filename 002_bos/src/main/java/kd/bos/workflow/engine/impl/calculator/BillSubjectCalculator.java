package kd.bos.workflow.engine.impl.calculator;

import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.BillSubjectModel;
import kd.bos.workflow.engine.delegate.VariableScope;

/**
 * Works out the subject of a bill in a process from the subject models configured for it.
 */
public interface BillSubjectCalculator {

    /**
     * Returns the subject as locale text for the bill named by the business key and entity number.
     */
    ILocaleString getSubjectByBillSubjectModel(List<BillSubjectModel> billSubjectModels, String businessKey, String entityNumber, VariableScope scope);
}
