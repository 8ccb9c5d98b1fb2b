// Stand-in for the host platform: base class of mobile list plug-ins.
package kd.bos.list.plugin;

import kd.bos.list.events.BackPressedEvent;

public class AbstractMobListPlugin extends AbstractListPlugin {
    public void backPressed(BackPressedEvent evt) {
    }
}
