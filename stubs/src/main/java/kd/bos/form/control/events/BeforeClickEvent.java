package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the platform: a click on a control's button; the source is the control.
 */
public class BeforeClickEvent extends EventObject {
    public BeforeClickEvent(Object source) {
        super(source);
    }
}
