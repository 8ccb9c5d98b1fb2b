/*
 * Holds listeners that receive every event and listeners keyed by event type, and delivers each
 * dispatched event to the general ones first, then to those of its type. Registration and removal
 * are synchronized. Dispatch copies the current listeners into a fresh list, so a listener added
 * or removed during delivery does not change that round. A failing listener aborts the dispatch
 * only if its isFailOnException returns true; otherwise the error is logged and the next listener
 * runs.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.exception.WFException;

/**
 * Keeps listeners for all events and listeners per event type; a dispatched event reaches the
 * general listeners first, then those of its type. A listener that fails stops the dispatch only
 * when it says so (isFailOnException).
 */
public class ActivitiEventDispatcherImpl implements ActivitiEventDispatcher {

    private static final Log logger = LogFactory.getLog(ActivitiEventDispatcherImpl.class);

    /**
     * When false, dispatchEvent drops every event without reaching any listener.
     */
    protected boolean enabled = true;
    /**
     * Copy-on-write, so dispatch can copy it without holding the lock.
     */
    protected final List<ActivitiEventListener> eventListeners = new CopyOnWriteArrayList<>();
    /**
     * EnumMap is not thread-safe, so it is read and changed only under this object's lock; its
     * lists are copy-on-write and can be read after the lock is released.
     */
    protected final Map<ActivitiEventType, List<ActivitiEventListener>> typedListeners =
        new EnumMap<>(ActivitiEventType.class);

    /** A dispatcher with the engine's own listeners registered (see EngineEventListeners). */
    public ActivitiEventDispatcherImpl() {
        this(true);
    }

    /**
     * Passing false yields a dispatcher with no listeners; the no-argument constructor always
     * registers the engine's listeners.
     */
    public ActivitiEventDispatcherImpl(boolean withEngineListeners) {
        if (withEngineListeners) {
            EngineEventListeners.register(this);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public synchronized void addEventListener(ActivitiEventListener listenerToAdd) {
        if (listenerToAdd == null) {
            throw new IllegalArgumentException("Listener cannot be null.");
        }
        // Duplicates are ignored here. A listener registered both generally and for a type still
        // receives that type's events twice.
        if (!eventListeners.contains(listenerToAdd)) {
            eventListeners.add(listenerToAdd);
        }
    }

    @Override
    public synchronized void addEventListener(ActivitiEventListener listenerToAdd, ActivitiEventType... types) {
        // No types means the listener is general and receives every event.
        if (types == null || types.length == 0) {
            addEventListener(listenerToAdd);
            return;
        }
        if (listenerToAdd == null) {
            throw new IllegalArgumentException("Listener cannot be null.");
        }
        for (ActivitiEventType type : types) {
            // Each type gets its own list on first use, and a listener already in it is not added
            // again.
            List<ActivitiEventListener> list = typedListeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>());
            if (!list.contains(listenerToAdd)) {
                list.add(listenerToAdd);
            }
        }
    }

    @Override
    public synchronized void removeEventListener(ActivitiEventListener listenerToRemove) {
        // Removes the listener from the general list and from every type's list, however it was
        // added.
        eventListeners.remove(listenerToRemove);
        for (List<ActivitiEventListener> list : typedListeners.values()) {
            list.remove(listenerToRemove);
        }
    }

    @Override
    public void dispatchEvent(ActivitiEvent event) {
        // Disabled dispatch or a null event returns silently, while a real event with a null type
        // is an error.
        if (!enabled || event == null) {
            return;
        }
        if (event.getType() == null) {
            throw new IllegalArgumentException("Event type cannot be null.");
        }
        // The general listeners are copied first so that they run before the typed ones.
        List<ActivitiEventListener> targets = new ArrayList<>(eventListeners);
        List<ActivitiEventListener> typed;
        // This lookup shares the lock used by registration because the map itself is not
        // thread-safe.
        synchronized (this) {
            typed = typedListeners.get(event.getType());
        }
        if (typed != null) {
            targets.addAll(typed);
        }
        // Listeners run in order on the calling thread; an exception rethrown from the
        // per-listener call stops the remaining ones.
        for (ActivitiEventListener listener : targets) {
            dispatchEvent(event, listener);
        }
    }

    protected void dispatchEvent(ActivitiEvent event, ActivitiEventListener listener) {
        try {
            listener.onEvent(event);
        } catch (WFException e) {
            if (listener.isFailOnException()) {
                throw e;
            }
            logger.warn(String.format("Exception in event listener [%s] for event [%s], ignored.",
                listener.getClass().getName(), event.getType()), e);
        } catch (RuntimeException e) {
            if (listener.isFailOnException()) {
                throw new WFException("Exception while executing event-listener: " + e.getMessage(), e);
            }
            logger.warn(String.format("Exception in event listener [%s] for event [%s], ignored.",
                listener.getClass().getName(), event.getType()), e);
        }
    }
}
