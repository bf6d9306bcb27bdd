package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform: the target bills of a conversion, found by their entity key.
 */
public class ExtendedDataEntitySet {
    private final String entityKey;
    private final List<DynamicObject> dataEntities;

    public ExtendedDataEntitySet(String entityKey, List<DynamicObject> dataEntities) {
        this.entityKey = entityKey;
        this.dataEntities = dataEntities;
    }

    public ExtendedDataEntity[] FindByEntityKey(String key) {
        return key.equals(entityKey) ? dataEntities.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new)
                : new ExtendedDataEntity[0];
    }
}
