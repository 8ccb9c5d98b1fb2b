// Stand-in for the host platform: a container control.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    /** The controls inside this container. */
    public List<Control> getItems() { return items; }
}
