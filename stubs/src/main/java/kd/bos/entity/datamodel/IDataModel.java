package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the platform: the data of an open form.
 */
public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);

    MainEntityType getDataEntityType();
}
