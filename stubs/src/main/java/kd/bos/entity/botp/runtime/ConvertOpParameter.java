// Stand-in for the host platform: parameters of a conversion operation.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class ConvertOpParameter {
    private final List<Object> selectedRows = new ArrayList<>();

    public List<Object> getSelectedRows() {
        return selectedRows;
    }
}
