/*
 * Base for objects that notify registered listeners. The copy-on-write list lets notifyListeners
 * iterate a snapshot, so listeners added or removed during a pass do not affect that pass.
 */
package app.core;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class EventSource {
    public CopyOnWriteArrayList<EventDispatcher.Listener> listeners;
    public boolean isDispatching;

    public EventSource(byte marker) {
        listeners = new CopyOnWriteArrayList<>();
        isDispatching = false;
    }

    public final void notifyListeners() {
        for (EventDispatcher.Listener listener : listeners) {
            listener.onEvent();
        }
    }

    public EventSource() {
        listeners = new CopyOnWriteArrayList<>();
    }

    public abstract void onStateChanged();
}
