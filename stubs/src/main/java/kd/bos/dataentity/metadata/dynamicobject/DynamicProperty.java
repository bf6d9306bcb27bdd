package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the platform: one field of an entity, with the type the metadata gives it
 * (text, long, decimal, boolean, date, basedata, entry, mulbasedata; "id" for the x_id of a base data field x).
 */
public class DynamicProperty {
    private final String name;
    private final String type;
    private final LocaleString displayName;
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, String type, LocaleString displayName, DynamicObjectType itemType) {
        this.name = name;
        this.type = type;
        this.displayName = displayName;
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The row type of an entry or multi base data field. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }
}
