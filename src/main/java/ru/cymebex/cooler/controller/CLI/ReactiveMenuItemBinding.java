/*
 * Binds one device setting to a menu line. Rendering reads the raw value through the message
 * system once, caches it, and draws a ten-slot bar plus the value divided by multiplier. Selecting
 * prompts for a value in display units, sends it back as a byte, and refreshes the cache from the
 * device's reply.
 */
package ru.cymebex.cooler.controller.CLI;

import ru.cymebex.cooler.controller.API.DataType;
import ru.cymebex.cooler.controller.API.MessageSystem;
import ru.cymebex.cooler.controller.API.Operation;
import ru.cymebex.cooler.controller.ExtMath;

public class ReactiveMenuItemBinding implements MenuItem<Void> {

    protected MessageSystem messageSystem;
    protected DataType dataType;
    protected String title;
    protected String units;
    protected float minValue;
    protected float maxValue;
    protected float multiplier;

    /**
     * Raw unsigned value last read or confirmed; null makes the next render query the device.
     */
    private Integer valueCache = null;

    public ReactiveMenuItemBinding(MessageSystem messageSystem, DataType dataType, String title, String units,
            float minValue, float maxValue, float multiplier) {
        this.messageSystem = messageSystem;
        this.dataType = dataType;
        this.title = title;
        this.units = units;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.multiplier = multiplier;
    }

    @Override
    public String render() {
        StringBuilder builder = new StringBuilder();
        int val;
        if (valueCache == null) {
            Operation operation = messageSystem.getValue(dataType);
            operation.waitForReturn();
            if (!operation.isSuccessful())
                return "Failed to read " + dataType;
            valueCache = val = Byte.toUnsignedInt(operation.getValue());
        } else
            val = valueCache;

        // E.g. MAX_TEMP over 25..80 with val 52: (52-25)/55 ≈ 0.49, times 10 gives 4.9, so 4 plus
        // signs and 6 minus signs.
        float t = ExtMath.clamp(ExtMath.inverseLerp(minValue, maxValue, val), 1, 0) * 10;
        builder.append(title).append(" [");
        for (int i = 0; i < (int) t; ++i)
            builder.append("+");
        for (int i = (int) t; i < 10; ++i)
            builder.append("-");
        builder.append("] ").append(val / multiplier).append(units);
        return builder.toString();
    }

    @Override
    public Void select() {
        System.out.print("Set new value [" + (minValue / multiplier) + "-" + (maxValue / multiplier) + "]: ");

        float value;
        try {
            value = Float.parseFloat(ConsoleApp.input.readLine());
        } catch (Exception e) {
            System.err.println("Invalid value!");
            return null;
        }
        // Display units are scaled back to raw and clamped to the range: 50% × 2.55 = 127.5
        // becomes 127, and raw values above 127 become negative signed bytes with the same eight
        // bits, read back unsigned.
        Operation operation = messageSystem.setValue(dataType,
                (byte) ExtMath.clamp(value * multiplier, maxValue, minValue));
        operation.waitForReturn();
        if (!operation.isSuccessful()) {
            System.err.println("Failed to set value!");
            // Clearing the cache makes the next render ask the device again rather than show a
            // stale value.
            valueCache = null;
        } else
            valueCache = Byte.toUnsignedInt(operation.getValue());
        return null;
    }
}
