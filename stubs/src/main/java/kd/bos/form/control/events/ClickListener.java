package kd.bos.form.control.events;

/**
 * Stand-in for the platform: listens to the button of a control.
 */
public interface ClickListener {
    void beforeClick(BeforeClickEvent evt);
}
