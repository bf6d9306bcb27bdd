package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * Stand-in for the platform: the rows a report shows; click() is the user clicking a hyperlink cell.
 */
public class ReportList {
    private final List<DynamicObject> data = new ArrayList<>();
    private final List<HyperLinkClickListener> listeners = new ArrayList<>();

    public List<DynamicObject> getData() {
        return data;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public void click(int rowIndex) {
        listeners.forEach(listener -> listener.hyperLinkClick(new HyperLinkClickEvent(this, rowIndex)));
    }
}
