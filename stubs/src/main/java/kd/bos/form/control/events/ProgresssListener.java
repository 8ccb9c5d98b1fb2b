// Stand-in for the host platform: progress listener.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface ProgresssListener extends EventListener {
    void onProgress(ProgressEvent e);
}
