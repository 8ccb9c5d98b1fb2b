// Stand-in for the host platform: an advanced container's place.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class AdvConAp extends ControlAp<AdvConAp> {
}
