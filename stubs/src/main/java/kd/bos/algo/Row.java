package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform: one row of a query.
 */
public class Row {
    private final DynamicObject data;

    Row(DynamicObject data) {
        this.data = data;
    }

    public Long getLong(String field) {
        return data.getLong(field);
    }
}
