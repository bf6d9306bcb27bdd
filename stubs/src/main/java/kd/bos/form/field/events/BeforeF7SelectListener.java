package kd.bos.form.field.events;

/**
 * Stand-in for the platform: listens before a base data field's F7 list opens.
 */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent event);
}
