/*
 * Finds the scp_order bills among given ids whose billstatus is anything other than C, and turns
 * them into one not-audited message. verifyCanSalOutStock also maps those orders back to the
 * selected entry ids they own. assembleEntryCheckMessage reports only a succed flag and the
 * message. Both share the same query and message builder, and joinBillNos is reused by
 * ScpSalOutStockBillHelper.
 */
package kd.scm.scp.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.scp.common.ScpVerifyResult;

/**
 * 描述 订单辅助类：只有已审核（C）的订单才能生成销售发货单。
 */
public final class ScpOrderBillHelper {

    /**
     * 校验所选订单行能否生成销售发货单。
     * @param selectedRows 所选订单行
     * @return ScpVerifyResult 不能发货的订单行及提示
     */
    public static ScpVerifyResult verifyCanSalOutStock(List<ListSelectedRow> selectedRows) {
        // Several selected rows can belong to one order, so the order ids are deduplicated before
        // querying.
        Set<Object> orderIds = new HashSet<>(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            orderIds.add(selectedRow.getPrimaryKeyValue());
        }
        DynamicObject[] orders = loadNotAuditOrders(orderIds);
        // Order ids are held as strings and each selected key is converted with String.valueOf, so
        // the lookup does not depend on the key's object type.
        Set<String> blockedOrderIds = new HashSet<>(orders.length);
        for (DynamicObject order : orders) {
            blockedOrderIds.add(order.getString("id"));
        }
        List<Long> blockedEntryIds = new ArrayList<>();
        for (ListSelectedRow selectedRow : selectedRows) {
            if (blockedOrderIds.contains(String.valueOf(selectedRow.getPrimaryKeyValue()))) {
                // Entry keys are parsed to Long through their string form; a key that is not
                // numeric throws NumberFormatException.
                blockedEntryIds.add(Long.valueOf(String.valueOf(selectedRow.getEntryPrimaryKeyValue())));
            }
        }
        return new ScpVerifyResult(assembleMessage(orders), blockedEntryIds);
    }

    /**
     * 校验订单能否生成销售发货单。
     * @param orderIds 订单id
     * @return Map succed与message
     */
    public static Map<String, Object> assembleEntryCheckMessage(Collection<Long> orderIds) {
        DynamicObject[] orders = loadNotAuditOrders(orderIds);
        Map<String, Object> resultMap = new HashMap<>(2);
        // succed is true only when the query found no order outside status C.
        resultMap.put("succed", orders.length == 0);
        resultMap.put("message", assembleMessage(orders));
        return resultMap;
    }

    private static DynamicObject[] loadNotAuditOrders(Collection<?> orderIds) {
        // Only orders among the ids whose billstatus is not C are loaded, and only id, billno and
        // billstatus are read.
        QFilter qFilter = new QFilter("id", "in", orderIds).and(new QFilter("billstatus", "not in", new String[]{"C"}));
        return BusinessDataServiceHelper.load("scp_order", "id,billno,billstatus", qFilter.toArray());
    }

    private static String assembleMessage(DynamicObject[] orders) {
        // With no blocked orders the message is empty rather than a formatted sentence.
        if (orders.length == 0) {
            return "";
        }
        // All blocked bill numbers fill the single %1 placeholder: orders PO-1 and PO-2 give one
        // message naming PO-1,PO-2.
        return ResManager.loadResFormat("订单%1未审核，不允许发货。", "ScpOrderBillHelper_0", "scm-scp-business",
                joinBillNos(orders));
    }

    /**
     * 单据编号以逗号连接。
     */
    static String joinBillNos(DynamicObject[] bills) {
        Object[] billNos = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            billNos[i] = bills[i].getString("billno");
        }
        // The numbers keep the array's order.
        return StringUtils.join(billNos, ",");
    }
}
