package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform: the bill parameters of each form, which the host seeds into the answered map.
 */
public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> BILL_PARAMETERS = new HashMap<>();

    public static synchronized Map<String, Object> loadBillParameter(String formId) {
        return BILL_PARAMETERS.computeIfAbsent(formId, key -> new HashMap<>());
    }
}
