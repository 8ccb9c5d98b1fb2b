// Stand-in for the host platform: a progress bar control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;

    public void addProgressListener(ProgresssListener listener) { listeners.add(listener); }
    public void start() { running = true; }
    public void stop() { running = false; }
    public boolean isRunning() { return running; }

    /** One tick of the bar: asks the listeners for the progress. */
    public ProgressEvent tick() {
        ProgressEvent e = new ProgressEvent(this);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        return e;
    }
}
