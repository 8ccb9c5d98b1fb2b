// Stand-in for the host platform: a control on a form (keeps its own state).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private boolean visible = true;
    private boolean enable = true;
    private final Map<String, Object> properties = new LinkedHashMap<>();
    protected final List<ClickListener> clickListeners = new ArrayList<>();
    protected final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
    public IDataModel getModel() { return view == null ? null : view.getModel(); }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isEnable() { return enable; }
    public void setEnable(boolean enable) { this.enable = enable; }

    /** A property the plug-ins set on this control (text, items, styles ...). */
    public Object getProperty(String name) { return properties.get(name); }
    public void setProperty(String name, Object value) { properties.put(name, value); }
    public Map<String, Object> getProperties() { return properties; }

    /** The host runs a plug-in's listener once per control, however often it registers. */
    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }
    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** Runs the click listeners of this control. */
    public void click() {
        EventObject e = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(e);
        }
    }

    /** Runs the item click listeners of this control for one item. */
    public void itemClick(String itemKey, String operationKey) {
        ItemClickEvent e = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(e);
        }
    }

    /**
     * A call the browser makes to this control (a custom control's client call: its name and
     * its JSON arguments, parsed). The host hands it to the control's public method of that name
     * that takes as many arguments (a JSON array gives each, anything else is the one argument),
     * converting each to the parameter's type; a method the control's own class declares comes first.
     */
    public void clientCall(String call, Object args) {
        List<?> values = args instanceof List ? (List<?>) args : args == null ? List.of() : List.of(args);
        List<java.lang.reflect.Method> methods = new ArrayList<>(List.of(getClass().getDeclaredMethods()));
        methods.addAll(List.of(getClass().getMethods()));
        for (java.lang.reflect.Method m : methods) {
            if (!m.getName().equals(call) || m.getParameterCount() != values.size()
                    || !java.lang.reflect.Modifier.isPublic(m.getModifiers())) {
                continue;
            }
            Object[] a = new Object[values.size()];
            for (int i = 0; i < a.length; i++) {
                Object v = values.get(i);
                a[i] = v == null || m.getParameterTypes()[i].isInstance(v) ? v
                        : com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(v),
                                m.getGenericParameterTypes()[i]);
            }
            try {
                m.invoke(this, a);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                        : new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        throw new IllegalArgumentException("control " + key + " takes no client call " + call + " with " + values.size() + " arguments");
    }
}
