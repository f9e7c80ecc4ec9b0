/*
 * Renders one settings row bound to DummyMessageSystem and checks its title, its ten-cell bar, and
 * its value with units.
 */
package ru.cymebex.cooler.controller.CLI;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ru.cymebex.cooler.controller.API.DataType;
import ru.cymebex.cooler.controller.API.DummyMessageSystem;
import ru.cymebex.cooler.controller.API.MessageSystem;

class ReactiveMenuItemBindingTest {
    @Test
    void barHasTenCellsWhenTheFractionIsNotWhole() throws Exception {
        MessageSystem system = new DummyMessageSystem();
        try {
            // 25 on 0..40 fills 6.25 cells.
            assertEquals("Start temperature [++++++----] 25.0°C",
                    new ReactiveMenuItemBinding(system, DataType.START_TEMP, "Start temperature", "°C", 0, 40, 1).render());
        } finally {
            // Closes the system even when the assertion fails.
            system.close();
        }
    }
}
