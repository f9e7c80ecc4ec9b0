/*
 * Builds the settings submenu: three temperature and two power-level bindings that read and write
 * device values through the given message system, a Save item that sends the save command and
 * reports the result, and an Exit item. The menu stays open after each change so updated values
 * are redrawn.
 */
package ru.cymebex.cooler.controller.CLI;

import ru.cymebex.cooler.controller.API.ActionType;
import ru.cymebex.cooler.controller.API.DataType;
import ru.cymebex.cooler.controller.API.MessageSystem;
import ru.cymebex.cooler.controller.API.Operation;

public class SettingsMenu extends Menu<Void> {
    public SettingsMenu(MessageSystem messageSystem) {
        super("Settings");

        add(new ReactiveMenuItemBinding(messageSystem, DataType.START_TEMP, "Start temperature", "°C", 0, 40, 1));
        add(new ReactiveMenuItemBinding(messageSystem, DataType.STOP_TEMP, "Stop temperature", "°C", 0, 40, 1));
        add(new ReactiveMenuItemBinding(messageSystem, DataType.MAX_TEMP, "Max temperature", "°C", 25, 80, 1));

        // Power levels are raw 0..255; a multiplier of 2.55 shows them as 0 to 100 percent.
        add(new ReactiveMenuItemBinding(messageSystem, DataType.MAX_LEVEL, "Max power level", "%", 0, 255, 2.55f));
        add(new ReactiveMenuItemBinding(messageSystem, DataType.MIN_LEVEL, "Min power level", "%", 0, 255, 2.55f));

        add(new CallbackMenuItem<Void>("Save settings") {
            @Override
            public Void select() {
                Operation operation = messageSystem.sendCommand(ActionType.SAVE);
                operation.waitForReturn();
                System.out.println(operation.isSuccessful() ? "Save OK" : "Save failed!");
                return null;
            }
        });

        add(new CallbackMenuItem<Void>("Exit") {
            @Override
            public Void select() {
                close();
                return null;
            }
        });
    }

    /**
     * Never closes here, so only the Exit item's own close() call ends show().
     */
    @Override
    protected Void OnSelect(int index, MenuItem<Void> item, Void value) {
        return null;
    }
}
