/*
 * Keeps field values in a map checked against its type's metadata. get answers an unset text,
 * long, decimal or boolean field with "", 0, zero or false. It creates an empty row collection on
 * the first read of an entry or multi base data field, and answers x_id with the id of base data
 * x. set rejects unknown fields, converts each value to the field's type, turns a base data id
 * into a reference object (0 or empty gives null), and marks an object read from the store as
 * changed.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform: a bill, row or base data object, typed by its entity's metadata.
 * Unset fields read as their type's empty value; set converts the value to the field's type.
 */
public class DynamicObject {
    private static final DynamicObjectType REFERENCE = new DynamicObjectType("basedata");
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            return null;
        }
        String kind = property.getType();
        if ("id".equals(kind)) {
            DynamicObject reference = getDynamicObject(name.substring(0, name.length() - 3));
            return reference == null ? 0L : reference.getPkValue();
        }
        if (!values.containsKey(name) && ("entry".equals(kind) || "mulbasedata".equals(kind))) {
            values.put(name, new DynamicObjectCollection(property.getItemType(), this));
        }
        if (!values.containsKey(name)) {
            return "text".equals(kind) ? "" : "long".equals(kind) ? (Object) 0L
                    : "decimal".equals(kind) ? BigDecimal.ZERO : "boolean".equals(kind) ? Boolean.FALSE : null;
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + name);
        }
        if ("id".equals(property.getType())) {
            set(name.substring(0, name.length() - 3), value);
            return;
        }
        values.put(name, value == null ? null : convert(property, value));
        dataEntityState.changed |= dataEntityState.fromDatabase;
    }

    private Object convert(DynamicProperty property, Object value) {
        String text = value.toString();
        switch (property.getType()) {
            case "text":
                return text;
            case "long":
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : text.isEmpty() ? 0L : Long.valueOf(text);
            case "decimal":
                return new BigDecimal(text);
            case "boolean":
                return Boolean.valueOf(text);
            case "basedata":
                if (value instanceof DynamicObject) {
                    return value;
                }
                if (text.isEmpty() || Long.parseLong(text) == 0L) {
                    return null;
                }
                DynamicObject reference = new DynamicObject(REFERENCE);
                reference.set("id", text);
                return reference;
            case "entry":
            case "mulbasedata":
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                if (rows.type == null) {
                    rows.type = property.getItemType();
                    rows.parent = this;
                }
                return rows;
            default:
                return value;
        }
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) get(name);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** Whether a bill read from the store was changed since. */
    public static class DataEntityState {
        private boolean fromDatabase;
        private boolean changed;

        public boolean isChanged() {
            return changed;
        }

        public void setFromDatabase(boolean fromDatabase) {
            this.fromDatabase = fromDatabase;
        }
    }
}
