package kd.bos.dataentity;

import java.util.Map;

/**
 * Stand-in for the platform: the option that OperateOption.create() gives, with its variables as a map.
 */
public class OperateOptionPrivate extends OperateOption {
    public Map<String, String> getVariables() {
        return variables;
    }
}
