// Stand-in for the host platform: the new-entry-row operation, which adds a row to its entry.
package kd.bos.form.operate.formop;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {
    private final String entryKey;

    public NewEntry(String entryKey) {
        this.entryKey = entryKey;
    }

    @Override
    protected OperationResult invokeOperation() {
        getView().getModel().createNewEntryRow(entryKey);
        return new OperationResult();
    }
}
