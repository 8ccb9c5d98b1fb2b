// Stand-in for the host platform: an advanced container toolbar item's place.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.control.BarItemAp;

public class AdvConBarItemAp extends BarItemAp {
}
