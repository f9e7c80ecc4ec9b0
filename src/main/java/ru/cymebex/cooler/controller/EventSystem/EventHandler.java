/*
 * Keeps listeners in the order they were added and passes each event's data to every one of them;
 * null listeners are ignored on add and remove.
 */
package ru.cymebex.cooler.controller.EventSystem;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class EventHandler<T extends EventListener<D>, D> {
    /**
     * A concurrent queue lets listeners be added or removed while invoke is iterating without a
     * ConcurrentModificationException.
     */
    private final Queue<T> listeners = new LinkedBlockingQueue<>();

    public void addListener(T listener){
        if(listener == null){
            return;
        }
        listeners.add(listener);
    }

    public void removeListener(T listener){
        if(listener == null){
            return;
        }
        listeners.remove(listener);
    }

    public void removeAllListeners(){
        listeners.clear();
    }

    public void invoke(D data){
        for (T listener: listeners){
            listener.invoke(data);
        }
    }
}
