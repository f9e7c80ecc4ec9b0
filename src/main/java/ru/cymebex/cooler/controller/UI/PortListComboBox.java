/*
 * Shows a selectable list of serial ports headed by a "Refresh..." entry and, in debug mode, a
 * virtual entry with no port. Choosing the first entry rebuilds the list from jSerialComm's
 * current ports, and choosing any other entry forwards that item to listeners registered through
 * addListener. Plain Swing action listeners are refused, so selection events reach callers only
 * through this handler.
 */
package ru.cymebex.cooler.controller.UI;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import ru.cymebex.cooler.controller.Application;
import ru.cymebex.cooler.controller.EventSystem.EventHandler;
import ru.cymebex.cooler.controller.EventSystem.EventListener;

public class PortListComboBox extends JComboBox<PortListComboBox.PortItem> {
    private final EventHandler<EventListener<PortItem>, PortItem> handler = new EventHandler<>();

    public PortListComboBox(){
        reload();
        bindActions();
    }

    /**
     * Selects the first entry whose displayed text equals name and returns its port, which is null
     * for the debug entry; returns null when name is null or nothing matches.
     */
    public SerialPort selectPortByName(String name){
        if(name != null) {
            for (int i = 0; i < getItemCount(); i++) {
                PortItem item = getItemAt(i);
                if (item.text.equals(name)) {
                    setSelectedIndex(i);
                    return item.port;
                }
            }
        }
        return null;
    }

    public void addListener(EventListener<PortItem> listener){
        handler.addListener(listener);
    }

    private void reload(){
        removeAllItems();
        addItem(new PortItem("Refresh...", null));
        if(Application.DEBUG){
            addItem(new PortItem("debug/virtual", null));
        }
        try {
            for (SerialPort port: SerialPort.getCommPorts()) {
                addItem(new PortItem(port.getSystemPortName(), port));
            }
        }catch (Throwable t){
            // Any failure while listing ports, errors included, surfaces as an unchecked exception
            // from the constructor or from a refresh.
            throw new RuntimeException("Failed to get serial port list", t);
        }
    }

    private void bindActions(){
        super.addActionListener(e -> {
            int index = getSelectedIndex();
            if(index == -1){
                return;
            }
            PortItem item = getItemAt(index);
            // the first entry is the "Refresh..." item
            if(item.port == null && index == 0){
                reload();
            }else{
                handler.invoke(item);
            }
        });
    }

    @Override
    public void addActionListener(ActionListener l) {
        throw new UnsupportedOperationException();
    }

    public static final  class PortItem{
        private final String text;
        private final SerialPort port;

        public PortItem(String text, SerialPort port) {
            this.text = text;
            this.port = port;
        }

        public String getText() {
            return text;
        }

        public SerialPort getPort() {
            return port;
        }

        public String toString(){
            return text;
        }
    }
}
