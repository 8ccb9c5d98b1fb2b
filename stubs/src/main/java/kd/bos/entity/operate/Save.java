// Stand-in for the host platform: the "save" form operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save() {
        setType("save");
    }
}
