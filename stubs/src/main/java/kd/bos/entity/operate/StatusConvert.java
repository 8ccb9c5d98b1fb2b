// Stand-in for the host platform: the "statusconvert" form operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class StatusConvert extends FormOperate {
    /** The conversion kind: "enable" or "disable". */
    public StatusConvert() {
        setType("enable");
    }
}
