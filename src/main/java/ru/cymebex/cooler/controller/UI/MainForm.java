/*
 * Builds a Swing window with a port chooser, a slider row per device setting, temperature and
 * power labels, and Save and Reboot buttons. Choosing a port closes the old MessageSystem and its
 * controllers, opens a serial or dummy system, and builds a fresh ReactiveSliderController for
 * each setting from stored factories. Each controller loads its value on its own thread and is
 * unlocked afterwards on the event thread. The volatile messageSystem field is shared by the event
 * thread, a 500 ms Swing timer that updates the link label, a daemon thread that polls TEMP and
 * LEVEL, and the button threads. Each of them copies the field into a local before using it.
 */
package ru.cymebex.cooler.controller.UI;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import ru.cymebex.cooler.controller.API.ActionType;
import ru.cymebex.cooler.controller.API.DataType;
import ru.cymebex.cooler.controller.API.DummyMessageSystem;
import ru.cymebex.cooler.controller.API.MessageException;
import ru.cymebex.cooler.controller.API.MessageSystem;
import ru.cymebex.cooler.controller.API.Operation;
import ru.cymebex.cooler.controller.API.SerialMessageSystem;
import ru.cymebex.cooler.controller.Application;
import ru.cymebex.cooler.controller.ExtMath;

/**
 * Main window: the same jobs as the console menu. Settings are sliders bound to the device by
 * ReactiveSliderController; stats are read again every few seconds.
 */
public class MainForm extends JFrame {
    /**
     * The board pings about every 500 ms, so a longer silence means it stopped answering.
     */
    private static final long LINK_TIMEOUT = 2000;
    /**
     * Pause in milliseconds after each stats round. The round itself waits for two replies, so
     * rounds are spaced more than 3 s apart.
     */
    private static final long STATS_PERIOD = 3000;

    private final PortListComboBox portList = new PortListComboBox();
    /**
     * Kept in the order addSetting is called, which matches bindings. MainFormTest reads it by
     * index.
     */
    final List<JSlider> sliders = new ArrayList<>();
    final JLabel tempLabel = new JLabel("Temperature: -");
    private final JLabel powerLabel = new JLabel("Power: -");
    final JLabel linkLabel = new JLabel("Not connected");
    private final JLabel statusLabel = new JLabel(" ");
    /**
     * One factory per setting, in slider order. A factory is used rather than a controller because
     * a controller needs a MessageSystem, which is replaced on every port choice.
     */
    private final List<Function<MessageSystem, ReactiveSliderController>> bindings = new ArrayList<>();
    private final List<ReactiveSliderController> controllers = new ArrayList<>();
    /**
     * Volatile because the timer, the stats thread and the button threads read it while selectPort
     * replaces it. Readers take a local copy so a change between the null check and the call
     * cannot hit them.
     */
    volatile MessageSystem messageSystem = null;

    public MainForm() {
        super(Application.title);
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        JPanel portPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        portPanel.add(new JLabel("Port:"));
        portPanel.add(portList);
        portPanel.add(linkLabel);

        // The same data types, units, ranges and multipliers as the console's SettingsMenu.
        JPanel settingsPanel = new JPanel(new GridLayout(0, 3, 8, 4));
        settingsPanel.setBorder(BorderFactory.createTitledBorder("Settings"));
        addSetting(settingsPanel, DataType.START_TEMP, "Start temperature", "°C", 0, 40, 1);
        addSetting(settingsPanel, DataType.STOP_TEMP, "Stop temperature", "°C", 0, 40, 1);
        addSetting(settingsPanel, DataType.MAX_TEMP, "Max temperature", "°C", 25, 80, 1);
        addSetting(settingsPanel, DataType.MAX_LEVEL, "Max power level", "%", 0, 255, 2.55f);
        addSetting(settingsPanel, DataType.MIN_LEVEL, "Min power level", "%", 0, 255, 2.55f);

        JPanel statsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 16, 4));
        statsPanel.add(tempLabel);
        statsPanel.add(powerLabel);
        statsPanel.add(commandButton("Save settings", ActionType.SAVE, "Save"));
        statsPanel.add(commandButton("Reboot", ActionType.REBOOT, "Reboot"));
        statsPanel.add(statusLabel);

        add(portPanel, BorderLayout.NORTH);
        add(settingsPanel, BorderLayout.CENTER);
        add(statsPanel, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);

        // Closes the open system when the window is closed. A failure is only printed and does not
        // stop the close.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                try {
                    if (messageSystem != null)
                        messageSystem.close();
                } catch (MessageException ex) {
                    ex.printStackTrace(System.err);
                }
            }
        });
        // Swing's Timer fires on the event thread, so updateLink can set the label directly.
        new Timer(500, e -> updateLink()).start();
        // Daemon, because readStats never returns on its own and must not keep the JVM alive after
        // the window exits.
        Thread statsThread = new Thread(this::readStats, "Stats");
        statsThread.setDaemon(true);
        statsThread.start();

        // The listener has to be registered before selectPortByName, or the saved port would be
        // selected without being opened.
        portList.addListener(this::selectPort);
        // Fires the listener like a user's choice, so the saved port is connected at start.
        portList.selectPortByName(Application.properties.getProperty("port"));
    }

    /**
     * Adds one three-cell row (title, slider, units) to the 3-column grid. The slider stays
     * disabled until a controller has loaded its value.
     */
    private void addSetting(JPanel panel, DataType dataType, String title, String units,
                            float minValue, float maxValue, float multiplier) {
        JSlider slider = new JSlider();
        slider.setEnabled(false);
        JLabel label = new JLabel(units);
        panel.add(new JLabel(title));
        panel.add(slider);
        panel.add(label);
        sliders.add(slider);
        bindings.add(system -> new ReactiveSliderController(dataType, system, slider, label, units,
                minValue, maxValue, multiplier));
    }

    /**
     * The reply is awaited on a new thread so waitForReturn does not freeze the event thread. The
     * status text goes back through invokeLater. A click with no open system is ignored.
     */
    private JButton commandButton(String text, ActionType command, String name) {
        JButton button = new JButton(text);
        button.addActionListener(e -> {
            MessageSystem system = messageSystem;
            if (system == null)
                return;
            new Thread(() -> {
                Operation operation = system.sendCommand(command);
                operation.waitForReturn();
                String result = name + (operation.isSuccessful() ? " OK" : " failed!");
                SwingUtilities.invokeLater(() -> statusLabel.setText(result));
            }).start();
        });
        return button;
    }

    /**
     * Closes the previous connection and opens the chosen port, as ConsoleApp.selectPort does; an
     * item without a port opens DummyMessageSystem and saves nothing.
     */
    private void selectPort(PortListComboBox.PortItem item) {
        // The old controllers are destroyed and locked, and the list is emptied, before their
        // system is closed. A pending unlock from the previous port then finds its controller
        // missing and does nothing.
        for (ReactiveSliderController controller : controllers) {
            controller.destroy();
            controller.setLock(true);
        }
        controllers.clear();
        try {
            if (messageSystem != null)
                messageSystem.close();
            // Cleared before opening the new port, so if opening throws, the field stays null. The
            // timer then shows "Not connected" and the stats thread skips its round.
            messageSystem = null;
            if (item.getPort() != null) {
                messageSystem = new SerialMessageSystem(item.getPort());
                // Only a real port name is stored and written to the config; the dummy choice is
                // never remembered.
                Application.properties.setProperty("port", item.getPort().getSystemPortName());
                Application.saveConfig();
            } else
                messageSystem = new DummyMessageSystem();
        } catch (MessageException | IOException e) {
            // On failure, no controllers are built, so every slider stays locked until another
            // port is chosen.
            JOptionPane.showMessageDialog(this, e.getMessage(), Application.title, JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Controllers are created in bindings order, so each one drives the slider that addSetting
        // paired with its factory.
        for (Function<MessageSystem, ReactiveSliderController> binding : bindings)
            controllers.add(binding.apply(messageSystem));
        for (ReactiveSliderController controller : controllers) {
            // One thread per controller, because reloadValue waits for the device and must not run
            // on the event thread.
            new Thread(() -> {
                controller.reloadValue();
                // Queued after the loaded value's invokeLater, so unlocking sends nothing back.
                SwingUtilities.invokeLater(() -> {
                    // If another port was chosen while this value was loading, the controller has
                    // been replaced and stays locked.
                    if (controllers.contains(controller))
                        controller.setLock(false);
                });
            }).start();
        }
    }

    /**
     * Example: a last reply 1500 ms ago shows "Link: OK", and one 2500 ms ago shows "no answer".
     * With nothing received yet, the last receive time is 0 (as SerialMessageSystemTest checks),
     * so the gap is huge and the label shows "no answer".
     */
    private void updateLink() {
        MessageSystem system = messageSystem;
        if (system == null)
            linkLabel.setText("Not connected");
        else if (System.currentTimeMillis() - system.getLastReceiveTime() < LINK_TIMEOUT)
            linkLabel.setText("Link: OK");
        else
            linkLabel.setText("Link: no answer");
    }

    /**
     * Uses one copy of the system for the whole round and asks for TEMP, then LEVEL, each awaited
     * in turn. Both labels are set in a single invokeLater. The loop ends only on interrupt.
     */
    private void readStats() {
        while (true) {
            MessageSystem system = messageSystem;
            if (system != null) {
                Operation tempOp = system.getValue(DataType.TEMP);
                tempOp.waitForReturn();
                Operation levelOp = system.getValue(DataType.LEVEL);
                levelOp.waitForReturn();
                // As the console's Read stats: unsigned °C, and the level over 0-255 as a percentage.
                String temp = tempOp.isSuccessful()
                        ? "Temperature: " + Byte.toUnsignedInt(tempOp.getValue()) + " °C"
                        : "Failed to read temp";
                // The byte is read unsigned before scaling, and the int cast truncates. For
                // example, 128 gives 128/255 = 0.502, shown as 50%, and (byte)200 reads as 200 and
                // shows as 78%.
                String power = levelOp.isSuccessful()
                        ? "Power: " + (int) (ExtMath.inverseLerp(0, 255, Byte.toUnsignedInt(levelOp.getValue())) * 100) + "%"
                        : "Failed to read power level";
                SwingUtilities.invokeLater(() -> {
                    tempLabel.setText(temp);
                    powerLabel.setText(power);
                });
            }
            try {
                Thread.sleep(STATS_PERIOD);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
