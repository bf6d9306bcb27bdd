package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform: the data, one in-memory store per entity number. Reads answer copies of the
 * stored bills that match every filter, marked as read from the store; every field is read.
 */
public class BusinessDataServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject bill : stored(entityName).values()) {
            boolean matches = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                matches = matches && filter.test(bill);
            }
            if (matches) {
                DynamicObject copy = (DynamicObject) OrmUtils.clone(bill, false, false);
                copy.getDataEntityState().setFromDatabase(true);
                for (DynamicProperty property : copy.getDynamicObjectType().getProperties()) {
                    if ("entry".equals(property.getType())) {
                        copy.getDynamicObjectCollection(property.getName()).forEach(row -> row.getDataEntityState().setFromDatabase(true));
                    }
                }
                found.add(copy);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    /** Base data are held whole here, so there is no reference to fill. */
    public static void loadRefence(Object[] dataEntitys, IDataEntityType type) {
    }

    /** The stored bills of one entity by id, for the stand-in's save. */
    public static synchronized Map<Object, DynamicObject> stored(String entityName) {
        return STORE.computeIfAbsent(entityName, key -> new LinkedHashMap<>());
    }
}
