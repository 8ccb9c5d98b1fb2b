// Stand-in for the host platform: the plug-ins of an open form, and the events run on them.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;

public class FormViewPluginProxy implements IDataModelChangeListener {
    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    public void registerPlugin(IFormPlugin plugin) {
        plugIns.add(plugin);
    }

    /** Runs one event on every plug-in, in the order they were added. */
    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugIns)) {
            event.accept(p);
        }
    }

    public void fireInitialize() {
        fire(IFormPlugin::initialize);
    }

    public void fireRegisterListener(EventObject e) {
        fire(p -> p.registerListener(e));
    }

    public void fireCustomEvent(CustomEventArgs e) {
        fire(p -> p.customEvent(e));
    }

    public void fireClosedCallBack(ClosedCallBackEvent e) {
        fire(p -> p.closedCallBack(e));
    }

    public void fireConfirmCallBack(MessageBoxClosedEvent e) {
        fire(p -> {
            if (p instanceof IConfirmCallBack) {
                ((IConfirmCallBack) p).confirmCallBack(e);
            }
        });
    }

    private void fireModel(Consumer<IDataModelChangeListener> event) {
        fire(p -> {
            if (p instanceof IDataModelChangeListener) {
                event.accept((IDataModelChangeListener) p);
            }
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        fireModel(l -> l.propertyChanged(e));
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        fireModel(l -> l.afterAddRow(e));
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        fireModel(l -> l.afterDeleteRow(e));
    }

    @Override
    public void afterMoveEntry(AfterMoveEntryEventArgs e) {
        fireModel(l -> l.afterMoveEntry(e));
    }
}
