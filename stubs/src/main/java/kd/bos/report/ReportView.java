package kd.bos.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;

/**
 * Stand-in for the platform: a report view over its filter form's metadata, with a control per field and
 * the list "reportlistap"; it records the forms and tips it shows.
 */
public class ReportView implements IReportView {
    private final DynamicObject data;
    private final Map<String, Object> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();

    public ReportView(String formId) {
        data = new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
        for (DynamicProperty property : data.getDynamicObjectType().getProperties()) {
            if ("text".equals(property.getType())) {
                controls.put(property.getName(), new TextEdit(property.getName()));
            } else if (property.getType().endsWith("basedata")) {
                controls.put(property.getName(), new BasedataEdit());
            }
        }
        controls.put("reportlistap", new ReportList());
    }

    @Override
    public IDataModel getModel() {
        return new IDataModel() {
            @Override
            public Object getValue(String key) {
                return data.get(key);
            }

            @Override
            public void setValue(String key, Object value) {
                data.set(key, value);
            }

            @Override
            public MainEntityType getDataEntityType() {
                return (MainEntityType) data.getDynamicObjectType();
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public Map<String, String> getPageCache() {
        return pageCache;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // The parameter is only added to the list that getShownForms returns, and no form opens,
        // whereas the platform's view shows the form to the user.
        shownForms.add(parameter);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getTips() {
        return tips;
    }
}
