/*
 * Runs the console front end for the device. On construction it picks a serial port (the saved one
 * if it still matches a listed port), builds the main menu, and loops on it until the user exits,
 * then ends the process. Menu actions go through the shared messageSystem field, which is a serial
 * connection to the chosen port or a dummy system when no port is chosen. Changing port closes the
 * old connection, opens the new one, saves its name to the configuration, and rebuilds the menu so
 * every item uses the new connection.
 */
package ru.cymebex.cooler.controller.CLI;

import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import ru.cymebex.cooler.controller.API.ActionType;
import ru.cymebex.cooler.controller.API.DataType;
import ru.cymebex.cooler.controller.API.DummyMessageSystem;
import ru.cymebex.cooler.controller.API.MessageException;
import ru.cymebex.cooler.controller.API.MessageSystem;
import ru.cymebex.cooler.controller.API.Operation;
import ru.cymebex.cooler.controller.API.SerialMessageSystem;
import ru.cymebex.cooler.controller.Application;
import ru.cymebex.cooler.controller.ExtMath;

public final class ConsoleApp {

    /**
     * Single reader over standard input shared by every menu and binding, so buffered input is
     * never split between readers.
     */
    public static final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));

    private final Menu<Boolean> mainMenu;
    private volatile MessageSystem messageSystem = null;

    public ConsoleApp() {
        try {
            // Runs before the menu is built because reload() hands messageSystem to the settings
            // menu.
            selectPort(true);
        } catch (MessageException e) {
            e.printStackTrace();
            System.exit(1);
        }

        mainMenu = new Menu<Boolean>("Main menu") {
            @Override
            protected Boolean OnSelect(int index, MenuItem<Boolean> item, Boolean value) {
                // Only a false result (Exit, or an interrupted reboot wait) closes the main menu;
                // true keeps it open and redraws it.
                if (!value)
                    close();
                return value;
            }
        };
        reload();
        // Ends once show() yields false, or null on end of input or a read error.
        while (Boolean.TRUE.equals(mainMenu.show()))
            ;
        System.exit(0);
    }

    /**
     * Prints the trace and ends the process with status 1, so callers never continue past it.
     */
    private void showError(Throwable t) {
        t.printStackTrace(System.err);
        System.exit(1);
    }

    private void reload() {
        mainMenu.removeAll();

        mainMenu.add(new CallbackMenuItem<Boolean>("Change port") {
            @Override
            public Boolean select() {
                try {
                    selectPort(false);
                    // Rebuilt because the settings submenu keeps the connection it was created
                    // with and must be bound to the new one.
                    reload();
                } catch (MessageException e) {
                    showError(e);
                }
                return true;
            }
        });

        mainMenu.add(new CallbackMenuItem<Boolean>("Read stats") {
            @Override
            public Boolean select() {
                Operation tempOp = messageSystem.getValue(DataType.TEMP);
                tempOp.waitForReturn();
                if (!tempOp.isSuccessful()) {
                    System.err.println("Failed to read temp");
                    return true;
                }
                Operation levelOp = messageSystem.getValue(DataType.LEVEL);
                levelOp.waitForReturn();
                if (!levelOp.isSuccessful()) {
                    System.err.println("Failed to read power level");
                    return true;
                }

                // Both readings are unsigned bytes; a raw power of 191 gives inverseLerp 191/255 ≈
                // 0.749, shown truncated as 74%.
                System.out.println("Current temp = " + Byte.toUnsignedInt(tempOp.getValue()) + " °C");
                System.out.println(
                        "Current power = " + (int) (ExtMath.inverseLerp(0, 255, Byte.toUnsignedInt(levelOp.getValue()))
                                * 100) + "%");
                return true;
            }
        });

        mainMenu.add(new SubmenuItem<Boolean, SettingsMenu, Void>(new SettingsMenu(messageSystem)) {
            @Override
            protected Boolean OnSelected(Void value) {
                return true;
            }
        });

        mainMenu.add(new CallbackMenuItem<Boolean>("Reboot") {
            @Override
            public Boolean select() {
                Operation operation = messageSystem.sendCommand(ActionType.REBOOT);
                operation.waitForReturn();
                System.out.println(operation.isSuccessful() ? "Reboot OK" : "Reboot failed!");
                try {
                    // An interrupt ends the wait and returns false, which closes the main menu and
                    // exits the program.
                    Thread.sleep(10_000);
                } catch (InterruptedException e) {
                    return false;
                }
                return true;
            }
        });

        mainMenu.add(new CallbackMenuItem<Boolean>("Exit") {
            @Override
            public Boolean select() {
                return false;
            }
        });
    }

    private void selectPort(boolean useDefaults) throws MessageException {
        // Closed first so the previous port is released before another one may be opened.
        if (messageSystem != null)
            messageSystem.close();

        PortSelectionMenu menu = new PortSelectionMenu();
        // The saved name is matched against port labels, and with no match the list is shown
        // interactively; a null port (debug entry, end of input or read error) falls back to the
        // dummy system.
        SerialPort port = useDefaults ? menu.selectByName(Application.properties.getProperty("port")) : menu.show();
        if (port != null) {
            messageSystem = new SerialMessageSystem(port);
            // Remembered in the configuration so the next start selects this port without asking.
            Application.properties.setProperty("port", port.getSystemPortName());
            try {
                Application.saveConfig();
            } catch (IOException e) {
                showError(e);
            }
        } else
            messageSystem = new DummyMessageSystem();
    }
}
