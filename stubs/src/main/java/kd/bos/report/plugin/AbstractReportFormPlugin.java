package kd.bos.report.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.report.IReportView;

/**
 * Stand-in for the platform: base of a report form plug-in; the host sets its view and calls its events.
 */
public abstract class AbstractReportFormPlugin implements ClickListener {
    private IReportView view;

    public IReportView getView() {
        return view;
    }

    public void setView(IReportView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T> T getControl(String key) {
        return view.getControl(key);
    }

    public Map<String, String> getPageCache() {
        return view.getPageCache();
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }
}
