/*
 * Opens MainForm with debug/virtual as the saved port and waits for all five sliders to load. It
 * checks their positions, moves the first slider, and reads the new value straight from the board.
 * It also waits for the temperature and link labels to update.
 */
package ru.cymebex.cooler.controller.UI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import ru.cymebex.cooler.controller.API.DataType;
import ru.cymebex.cooler.controller.API.Operation;
import ru.cymebex.cooler.controller.Application;

/**
 * Runs under Xvfb; surefire starts the tests in debug mode, so debug/virtual is listed.
 */
class MainFormTest {
    /**
     * Polls every 100 ms for up to 20 s and fails with the given text.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, what);
            Thread.sleep(100);
        }
    }

    @Test
    void virtualBoardFillsTheWindowAndTakesASliderMove() throws Exception {
        // The saved port is selected at start.
        Application.properties.setProperty("port", "debug/virtual");
        MainForm form = new MainForm();
        try {
            // A slider is enabled only after its controller has loaded a value and been unlocked
            // by selectPort.
            await("sliders enabled", () -> form.sliders.stream().allMatch(JSlider::isEnabled));
            // DummyMessageSystem's values as percentages of each setting's range.
            SwingUtilities.invokeAndWait(() -> assertEquals(List.of(62, 50, 27, 100, 3),
                    form.sliders.stream().map(JSlider::getValue).toList()));

            // 80% of 0..40 °C
            SwingUtilities.invokeAndWait(() -> form.sliders.get(0).setValue(80));
            // 80% of 0..40 °C is 32. The write leaves asynchronously, so the value is read back
            // repeatedly until it matches.
            await("the new value read back", () -> {
                Operation read = form.messageSystem.getValue(DataType.START_TEMP);
                read.waitForReturn();
                return read.isSuccessful() && read.getValue() == 32;
            });
            await("a temperature shown", () -> form.tempLabel.getText().matches("Temperature: \\d+ °C"));
            // "Link: OK" needs a reply within the last 2 s and a timer tick after it.
            await("link shown", () -> form.linkLabel.getText().equals("Link: OK"));
        } finally {
            form.dispose();
            // dispose sends no windowClosing event, so the window's own close handler does not run
            // and the system is closed here.
            form.messageSystem.close();
            // Removes the port so later tests do not start with it selected.
            Application.properties.remove("port");
        }
    }
}
