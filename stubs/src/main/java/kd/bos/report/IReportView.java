package kd.bos.report;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;

/**
 * Stand-in for the platform: the view of a report form.
 */
public interface IReportView {
    IDataModel getModel();

    <T> T getControl(String key);

    Map<String, String> getPageCache();

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);
}
