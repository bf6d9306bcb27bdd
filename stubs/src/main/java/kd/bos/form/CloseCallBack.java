package kd.bos.form;

/**
 * Stand-in for the platform: whom a closing form calls back, and under which action id.
 */
public class CloseCallBack {
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
