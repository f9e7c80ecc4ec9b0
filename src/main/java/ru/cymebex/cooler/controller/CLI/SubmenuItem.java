/*
 * Menu item that opens another menu, labelled with that menu's name, and turns its result into
 * this item's result through OnSelected.
 */
package ru.cymebex.cooler.controller.CLI;

public abstract class SubmenuItem<T, M extends Menu<V>, V> implements MenuItem<T> {
    private final Menu<V> menu;

    public SubmenuItem(Menu<V> menu) {
        this.menu = menu;
    }

    @Override
    public String render() {
        return menu.getName();
    }

    @Override
    public final T select() {
        return OnSelected(menu.show());
    }

    protected abstract T OnSelected(V value);
}
