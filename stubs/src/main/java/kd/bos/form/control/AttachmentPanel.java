// Stand-in for the host platform: an attachment panel control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) { listeners.add(listener); }

    /** Files were uploaded to this panel: runs the listeners. */
    public void upload(Object[] urls) {
        UploadEvent e = new UploadEvent(this, urls, "upload");
        for (UploadListener l : new ArrayList<>(listeners)) {
            l.upload(e);
        }
    }
}
