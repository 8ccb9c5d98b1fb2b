// Stand-in for the host platform: a mobile toolbar item's place.
package kd.bos.metadata.form.mcontrol;

import kd.bos.metadata.form.control.BarItemAp;

public class MBarItemAp extends BarItemAp {
}
