// Stand-in for the host platform: a label control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TipsListener;

public class Label extends Control {
    protected final List<TipsListener> tipsListeners = new ArrayList<>();

    public String getText() { return (String) getProperty("text"); }
    public void setText(String text) { setProperty("text", text); }
    public void addTipsListener(TipsListener listener) { tipsListeners.add(listener); }
}
