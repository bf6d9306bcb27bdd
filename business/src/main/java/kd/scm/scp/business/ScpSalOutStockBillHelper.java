/*
 * Looks for scp_saloutstock bills in billstatus A that have a row whose srcentryid is among the
 * given order entry ids. Depending on isThrow, it either throws a KDException or returns a failure
 * map naming those bills.
 */
package kd.scm.scp.business;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 描述 销售发货单辅助类。
 */
public final class ScpSalOutStockBillHelper {

    /**
     * 校验订单行是否存在暂存的销售发货单。
     * @param orderEntryIds 订单分录id
     * @param isThrow 存在时是否抛出异常
     * @return Map 不存在时为空，存在时succed为false及提示
     */
    public static Map<String, Object> verifySalOutDraftData(Set<String> orderEntryIds, Boolean isThrow) {
        Map<String, Object> resultMap = new HashMap<>(2);
        QFilter qFilter = new QFilter("billstatus", "=", "A").and(new QFilter("materialentry.srcentryid", "in", orderEntryIds));
        DynamicObject[] drafts = BusinessDataServiceHelper.load("scp_saloutstock", "id,billno", qFilter.toArray());
        // When no draft is found the map comes back empty, so a caller sees no succed key at all
        // in the passing case.
        if (drafts.length > 0) {
            String message = ResManager.loadResFormat("存在暂存的销售发货单%1，请先处理。", "ScpSalOutStockBillHelper_0",
                    "scm-scp-business", ScpOrderBillHelper.joinBillNos(drafts));
            // isThrow is unboxed here, so a null argument throws NullPointerException once drafts
            // exist.
            if (isThrow) {
                throw new KDException(new ErrorCode("SRMEXCEPTIONCODE001", message));
            }
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", message);
        }
        return resultMap;
    }
}
