/*
 * Binds a Swing control to one device value reached through MessageSystem. User input goes through
 * updateSystem, is mapped from a percentage onto minValue..maxValue, shown on the label and sent.
 * reloadValue and setValue go the other way, mapping a device value back onto the control and the
 * label. Subclasses attach the control's listener and implement changeComponentValue and destroy.
 * lock starts true, so input is not sent until setLock(false) is called.
 */
package ru.cymebex.cooler.controller.UI;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import ru.cymebex.cooler.controller.API.DataType;
import ru.cymebex.cooler.controller.API.MessageSystem;
import ru.cymebex.cooler.controller.API.Operation;
import ru.cymebex.cooler.controller.ExtMath;

public abstract class ReactiveComponentController<C extends JComponent> {
    protected DataType dataType;
    protected MessageSystem messageSystem;
    protected C component;
    protected String units;
    protected float minValue;
    protected float maxValue;
    protected float multiplier;
    protected boolean lock = true;
    protected JLabel label;
    private volatile float lastUpdateValue = Float.NEGATIVE_INFINITY;
    private volatile Operation updateOperation = null;


    public ReactiveComponentController(DataType dataType,
                                       MessageSystem messageSystem,
                                       C component,
                                       JLabel label,
                                       String units,
                                       float minValue,
                                       float maxValue,
                                       float multiplier) {
        this.dataType = dataType;
        this.multiplier = multiplier;
        this.label = label;
        this.messageSystem = messageSystem;
        this.component = component;
        this.units = units;
        this.minValue = minValue;
        this.maxValue = maxValue;
        label.setText(units);
    }

    public void reloadValue(){
        Operation operation = messageSystem.getValue(dataType);
        operation.waitForReturn();
        if(operation.isSuccessful()){
            // Masking keeps the low 8 bits as an unsigned number, so a byte of -56 becomes 200.
            setValue(operation.getValue() & 0xFF);
        }
    }

    public void setLock(boolean lock){
        this.lock = lock;
        component.setEnabled(!lock);
    }

    protected void updateSystem(float value){
        if(messageSystem == null){
            return;
        }
        if(!lock) {
            // The control's value is clamped to 0..100 and scaled to a fraction before being
            // mapped onto the range.
            value = ExtMath.lerp(minValue, maxValue, ExtMath.clamp(value, 100.0F, 0.0F) / 100.0F);
            updateLabel(value);
            startUpdateOperation(value);
        }
    }

    private synchronized void startUpdateOperation(float value){
        // while an operation is running, only remember the latest value and send it when it completes
        if(updateOperation != null && !updateOperation.isComplete()){
            lastUpdateValue = value;
            return;
        }
        lastUpdateValue = value;
        // (int) truncates the fraction and only the low 8 bits are sent, so 300 would go out as
        // 44.
        updateOperation = messageSystem.setValue(dataType,  (byte) (0xFF & (int)value));
        updateOperation.addCompleteListener(eventData -> {
            // Compares against the value this operation carried; if a newer one arrived meanwhile,
            // it is sent next by re-entering the synchronized method from the completion callback.
            if(value != lastUpdateValue){
                startUpdateOperation(lastUpdateValue);
            }
        });
    }

    public void setValue(float value){
        // The inverse mapping runs on the caller's thread, and only the component and label
        // changes are posted to the event dispatch thread.
        float t = ExtMath.inverseLerp(minValue, maxValue, value);
        SwingUtilities.invokeLater(() -> {
            changeComponentValue(ExtMath.clamp(t * 100.0F, 100.0F, 0.0F));
            updateLabel(value);
        });
    }

    protected void updateLabel(float value){
        // The label shows value divided by multiplier, truncated toward zero, followed by the
        // units.
        label.setText(((int)(value / multiplier)) + " " + units);
    }

    protected abstract void changeComponentValue(float value);

    public abstract void destroy();


}
