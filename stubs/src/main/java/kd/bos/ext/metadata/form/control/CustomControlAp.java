// Stand-in for the host platform: a custom control's place.
package kd.bos.ext.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class CustomControlAp extends ControlAp<CustomControlAp> {
}
