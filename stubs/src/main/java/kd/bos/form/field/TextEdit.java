// Stand-in for the host platform: a text field control.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    private final List<ClickListener> buttonClickListeners = new ArrayList<>();

    public void addButtonClickListener(ClickListener listener) { buttonClickListeners.add(listener); }

    /** The button of the field was clicked: runs its listeners. */
    public void buttonClick() {
        EventObject e = new EventObject(this);
        for (ClickListener l : new ArrayList<>(buttonClickListeners)) {
            l.click(e);
        }
    }
}
