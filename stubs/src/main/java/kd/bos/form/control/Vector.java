// Stand-in for the host platform: a vector icon control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TipsListener;

public class Vector extends Control {
    protected final List<TipsListener> tipsListeners = new ArrayList<>();

    public void addTipsListener(TipsListener listener) { tipsListeners.add(listener); }
}
