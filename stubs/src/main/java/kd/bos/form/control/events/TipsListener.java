// Stand-in for the host platform: tips listener.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface TipsListener extends EventListener {
    default void beforeShowTips(BeforeShowTipsEvent e) {
    }

    default void afterShowTips(AfterShowTipsEvent e) {
    }
}
