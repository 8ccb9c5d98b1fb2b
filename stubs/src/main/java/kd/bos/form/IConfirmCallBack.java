// Stand-in for the host platform: plug-ins that take confirmation answers.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    default void confirmCallBack(MessageBoxClosedEvent evt) {
    }
}
