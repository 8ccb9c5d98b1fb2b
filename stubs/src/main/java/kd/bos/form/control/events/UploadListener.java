// Stand-in for the host platform: upload listener.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface UploadListener extends EventListener {
    default void upload(UploadEvent e) {
    }

    default void remove(UploadEvent e) {
    }
}
