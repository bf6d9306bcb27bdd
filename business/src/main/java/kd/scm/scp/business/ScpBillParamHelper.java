package kd.scm.scp.business;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 描述 单据参数辅助类。
 */
public final class ScpBillParamHelper {

    /**
     * 获取单据参数的文本值。
     * @param formId 单据标识
     * @param key 参数标识
     * @return String 参数值，未设置时为空串
     */
    public static String getStringBillParam(String formId, String key) {
        Object value = SystemParamServiceHelper.loadBillParameter(formId).get(key);
        return value == null ? "" : value.toString();
    }
}
