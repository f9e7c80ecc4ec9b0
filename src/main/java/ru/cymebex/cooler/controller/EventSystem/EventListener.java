/*
 * Callback contract used by EventHandler, which calls invoke once per event with that event's
 * data.
 */
package ru.cymebex.cooler.controller.EventSystem;

public interface EventListener<T> {
    void invoke(T eventData);
}
