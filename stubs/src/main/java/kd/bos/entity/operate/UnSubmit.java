// Stand-in for the host platform: the "unsubmit" form operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class UnSubmit extends FormOperate {
    public UnSubmit() {
        setType("unsubmit");
    }
}
