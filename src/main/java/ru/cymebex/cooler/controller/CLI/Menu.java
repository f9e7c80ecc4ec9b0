/*
 * Generic numbered console menu: show() prints the items, reads a choice, runs the item's
 * select(), and passes the result through OnSelect, repeating until something calls close().
 * Subclasses fill the list with add() and decide in OnSelect whether a choice ends the menu and
 * what show() returns.
 */
package ru.cymebex.cooler.controller.CLI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public abstract class Menu<T> {
    private final String name;
    private final List<MenuItem<T>> items = new ArrayList<>();
    private boolean closed = false;

    public Menu(String name) {
        this.name = name;
    }

    protected final void add(MenuItem<T> item) {
        items.add(item);
    }

    protected final void removeAll() {
        items.clear();
    }

    /**
     * Picks the first item whose label equals name exactly and returns its select() result
     * directly, skipping OnSelect; with no match it falls back to show().
     */
    public final T selectByName(String name) {
        for (MenuItem<T> item : items)
            if (item.render().equals(name))
                return item.select();
        return show();
    }

    public final T show() {
        T val = null;
        // Reset here so a menu closed earlier can be shown again.
        closed = false;

        do {
            System.out.println("-=[" + name + "]=-");
            StringJoiner joiner = new StringJoiner("\r\n");
            int i = 1;
            for (MenuItem<T> item : items) {
                joiner.add("[" + (i++) + "] " + item.render());
            }
            System.out.println(joiner);
            System.out.print("Your input: ");

            try {
                String line = ConsoleApp.input.readLine();
                // At the end of input nothing more can be chosen, so it ends the menu as a read
                // failure does.
                if (line == null)
                    return null;
                try {
                    // Input is one-based, so "1" selects the first item; out-of-range numbers are
                    // reported like non-numeric input and leave val unchanged.
                    int index = Integer.parseInt(line) - 1;

                    if (index < 0 || index >= items.size())
                        throw new NumberFormatException("Number is out of range");

                    MenuItem<T> item = items.get(index);
                    // close() may come from the item's select() or from OnSelect; either way the
                    // loop ends after this pass and returns this val.
                    val = OnSelect(index, item, item.select());
                } catch (NumberFormatException nfe) {
                    System.err.println("Invalid number: " + line);
                }
            } catch (IOException e) {
                return null;
            }
        } while (!closed);

        return val;
    }

    /**
     * Closes after any single choice, so show() returns the first selected item's value.
     */
    protected T OnSelect(int index, MenuItem<T> item, T value) {
        close();
        return value;
    }

    public final void close() {
        closed = true;
    }

    public String getName() {
        return name;
    }

}
