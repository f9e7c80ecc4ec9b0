/*
 * Contract for menu entries: a label to print and an action.
 */
package ru.cymebex.cooler.controller.CLI;

public interface MenuItem<T> {
    String render();

    T select();
}
