package kd.scm.common.helper.transfer;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the suite's shared library: the values of the mapped fields of a data entity, under the
 * keys they map to.
 */
public class SDKTransferHelper {
    public static Map<String, String> executeTransfer(DynamicObject dataEntity, Map<String, String> fieldMapping, boolean isEntry) {
        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, String> mapping : fieldMapping.entrySet()) {
            values.put(mapping.getValue(), dataEntity.getString(mapping.getKey()));
        }
        return values;
    }
}
