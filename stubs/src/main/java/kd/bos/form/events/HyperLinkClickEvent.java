package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in for the platform: a click on a hyperlink cell of a list; the source is the list.
 */
public class HyperLinkClickEvent extends EventObject {
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, int rowIndex) {
        super(source);
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
