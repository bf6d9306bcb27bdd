package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

/**
 * Stand-in for the platform: a text field with a button; click() is the user pressing it.
 */
public class TextEdit {
    private final String fieldKey;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public TextEdit(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void addButtonClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void click() {
        clickListeners.forEach(listener -> listener.beforeClick(new BeforeClickEvent(this)));
    }
}
