/*
 * Lists serial ports reported by jSerialComm as items whose value is the port, headed by a Refresh
 * entry and, in debug mode, a virtual entry, both with a null value. Choosing Refresh rebuilds the
 * list and keeps the menu open; any other choice closes it and returns its port.
 */
package ru.cymebex.cooler.controller.CLI;

import com.fazecast.jSerialComm.SerialPort;

import ru.cymebex.cooler.controller.Application;

public class PortSelectionMenu extends Menu<SerialPort> {
    public PortSelectionMenu() {
        super("Select serial port");
        reload();
    }

    private void reload() {
        // Refresh must stay at index 0, since OnSelect tells it apart from the equally null debug
        // entry by position.
        add(new SimpleMenuItem<>(null, "Refresh..."));
        if (Application.DEBUG)
            add(new SimpleMenuItem<>(null, "debug/virtual"));
        try {
            for (SerialPort port : SerialPort.getCommPorts())
                add(new SimpleMenuItem<>(port, port.getSystemPortName()));
        } catch (Throwable t) {
            throw new RuntimeException("Failed to get serial port list", t);
        }
    }

    @Override
    protected SerialPort OnSelect(int index, MenuItem<SerialPort> item, SerialPort value) {
        // the first item is "Refresh...": rebuild the list and keep the menu open
        if (value == null && index == 0) {
            removeAll();
            reload();
            return null;
        }
        close();
        return value;
    }
}
