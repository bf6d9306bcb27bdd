package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Stand-in for the platform: the fields of an entity or of an entry; every type has a long "id".
 */
public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        addProperty(new DynamicProperty("id", "long", new LocaleString("id"), null));
    }

    @Override
    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    /** Null for a field the type doesn't have; a base data field x also answers x_id. */
    public DynamicProperty getProperty(String name) {
        DynamicProperty property = properties.get(name);
        if (property == null && name.endsWith("_id")) {
            DynamicProperty base = properties.get(name.substring(0, name.length() - 3));
            if (base != null && "basedata".equals(base.getType())) {
                return new DynamicProperty(name, "id", base.getDisplayName(), null);
            }
        }
        return property;
    }
}
