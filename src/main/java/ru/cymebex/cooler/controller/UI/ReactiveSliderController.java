/*
 * Connects a JSlider to the shared controller. Every slider change passes the slider's position to
 * updateSystem, and values coming from the device set the slider's position back.
 */
package ru.cymebex.cooler.controller.UI;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeListener;

import ru.cymebex.cooler.controller.API.DataType;
import ru.cymebex.cooler.controller.API.MessageSystem;

public class ReactiveSliderController extends ReactiveComponentController<JSlider>{
    private final ChangeListener listener;

    public ReactiveSliderController(DataType dataType, MessageSystem messageSystem, JSlider component, JLabel label, String units, float minValue, float maxValue, float multiplier) {
        super(dataType, messageSystem, component, label, units, minValue, maxValue, multiplier);
        // The listener is kept in a field so destroy can remove exactly this instance.
        listener = e -> updateSystem(component.getValue());
        component.addChangeListener(listener);
    }

    @Override
    protected void changeComponentValue(float value) {
        // The fraction is truncated. Setting the slider also fires the change listener, which
        // updateSystem ignores while locked.
        component.setValue((int) value);
    }

    @Override
    public void destroy() {
        component.removeChangeListener(listener);
    }
}
