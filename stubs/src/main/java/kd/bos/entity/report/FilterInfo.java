package kd.bos.entity.report;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform: the filter values of a report query.
 */
public class FilterInfo {
    private final Map<String, Object> items = new HashMap<>();

    public void addFilterItem(String key, Object value) {
        items.put(key, value);
    }

    public Date getDate(String key) {
        return (Date) items.get(key);
    }

    public String getString(String key) {
        Object value = items.get(key);
        return value == null ? null : value.toString();
    }
}
