/*
 * Menu item with a fixed label; subclasses supply select() to run an action.
 */
package ru.cymebex.cooler.controller.CLI;

public abstract class CallbackMenuItem<T> implements MenuItem<T> {
    private final String name;

    public CallbackMenuItem(String name) {
        this.name = name;
    }

    @Override
    public String render() {
        return name;
    }

}
