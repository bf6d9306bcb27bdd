/*
 * Holds a message and Long ids, set once in the constructor; ScpOrderBillHelper fills it with the
 * not-audited text and the blocked entry ids.
 */
package kd.scm.scp.common;

import java.util.Collection;

/**
 * 描述 校验结果：提示信息与未通过校验的数据。
 */
public class ScpVerifyResult {

    private final String message;

    private final Collection<Long> data;

    public ScpVerifyResult(String message, Collection<Long> data) {
        this.message = message;
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public Collection<Long> getData() {
        return data;
    }
}
