/*
 * Exercises how scp_order rows become scp_saloutstock bills, both through a conversion push and
 * through ScpDeliveryScheduleHelper.executeDeliver on pur_deliveryschedule rows. A one-time setup
 * puts a user and an org into the request context and saves a scp_bizperson for that user. The
 * converted bill is expected to carry that person's id as its contact. Each test builds and saves
 * its own bills: order() saves a pur_order row and an scp_order row linked by poentryid, and
 * schedule() saves rows pointing at that order's first row. Assertions then load the resulting
 * bills and check quantities, amounts, dates and links back to the schedule.
 */
package kd.scm.scp.opplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.scp.business.ScpDeliveryScheduleHelper;

class ScpOrderToSaloutstockPluginTest {
    /**
     * Put into the request context by host(); ORG is also the org_id the converted bill must
     * carry.
     */
    private static final long USER = 8001L;
    private static final long ORG = 9001L;
    /**
     * Primary key of the scp_bizperson saved in host(); the last test expects it as the converted
     * bill's contacter_id.
     */
    private static Object contacterId;

    /**
     * JUnit runs this once before all tests, so every test shares the same user, org and contact
     * person.
     */
    @BeforeAll
    static void host() {
        RequestContext.get().setCurrUserId(USER);
        RequestContext.get().setOrgId(ORG);
        DynamicObject person = newBill("scp_bizperson");
        person.set("user", USER);
        person.set("status", "C");
        contacterId = save("scp_bizperson", person).getPkValue();
    }

    /**
     * Builds an empty in-memory bill of the entity's metadata type; nothing is stored until save()
     * is called.
     */
    static DynamicObject newBill(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * Saves through the standard save operation and hands back the same object, so callers can
     * chain it and read getPkValue() from it.
     */
    static DynamicObject save(String entity, DynamicObject bill) {
        SaveServiceHelper.saveOperate(entity, new DynamicObject[]{bill}, OperateOption.create());
        return bill;
    }

    /**
     * ids goes straight into an id-in filter; the tests pass the data list returned by
     * executeDeliver.
     */
    static DynamicObject[] load(String entity, Object ids) {
        return BusinessDataServiceHelper.load(entity, "", new QFilter("id", "in", ids).toArray());
    }

    /** An scp_order of the given status, with one row of qty 100 at price 2 from a pur_order row. */
    static DynamicObject order(String billStatus) {
        // The nano timestamp is both the poentryid linking the pur_order row to the scp_order row
        // and the suffix that keeps each order's billno distinct across calls.
        long poEntryId = System.nanoTime();
        DynamicObject purOrder = newBill("pur_order");
        DynamicObject purRow = purOrder.getDynamicObjectCollection("materialentry").addNew();
        purRow.set("poentryid", poEntryId);
        purRow.set("qty", 100);
        // Besides qty 100, the purchase-order row records refund, reject and outbound quantities;
        // afterConvertTakesRemainingQtyFromPurchaseOrderAndDefaults expects the conversion to
        // leave 80 of the 100.
        purRow.set("sumrefundqty", 5);
        purRow.set("sumrejqty", 5);
        purRow.set("relateoutstockqty", 30);
        purRow.set("sumoutstockqty", 20);
        save("pur_order", purOrder);
        DynamicObject order = newBill("scp_order");
        order.set("billno", "PO-" + poEntryId);
        // The status decides whether the order may deliver: the tests use C for an audited order
        // and B for one the row condition refuses.
        order.set("billstatus", billStatus);
        DynamicObject row = order.getDynamicObjectCollection("materialentry").addNew();
        row.set("qty", 100);
        row.set("price", 2);
        row.set("poentryid", poEntryId);
        return save("scp_order", order);
    }

    /** A schedule whose rows all come from the order's row; each row is {promised, shipped, warehouse}. */
    static DynamicObject schedule(DynamicObject order, Date date, int[]... rows) {
        DynamicObject schedule = newBill("pur_deliveryschedule");
        // nanoTime keeps each schedule's billno distinct, and the first test compares this billno
        // with dsbillno.
        schedule.set("billno", "DS-" + System.nanoTime());
        for (int[] values : rows) {
            DynamicObject row = schedule.getDynamicObjectCollection("materialentry").addNew();
            row.set("srcbillid", order.getPkValue());
            // Every schedule row links to the order's first row, so all rows of a schedule share
            // one source order entry.
            row.set("srcentryid", order.getDynamicObjectCollection("materialentry").get(0).getPkValue());
            row.set("promiseqty", values[0]);
            row.set("sumoutstockqty", values[1]);
            row.set("warehouse", values[2]);
            // The address is derived from the warehouse number, so assertions can tell which
            // schedule row each outbound row came from.
            row.set("deliaddr", "addr" + values[2]);
            row.set("promisedate", date);
            // The delivery date is one hour (3600000 ms) after the promise date; the first test
            // expects it back as entrydelidate.
            row.set("deliverydate", new Date(date.getTime() + 3600000L));
        }
        return save("pur_deliveryschedule", schedule);
    }

    /**
     * Row ids are collected as strings, the form executeDeliver takes for the selected rows.
     */
    static Set<String> rowIds(DynamicObject bill) {
        Set<String> ids = new HashSet<>();
        bill.getDynamicObjectCollection("materialentry").forEach(row -> ids.add(row.getString("id")));
        return ids;
    }

    /**
     * Pushes only the order's first row to scp_saloutstock under a fixed conversion rule.
     * ignorechecksource is added only when the argument is non-null, so null exercises the default
     * check.
     */
    static ConvertOperationResult push(DynamicObject order, String ignoreCheckSource) {
        ListSelectedRow selected = new ListSelectedRow();
        selected.setPrimaryKeyValue(order.getPkValue());
        selected.setEntryEntityKey("materialentry");
        selected.setEntryPrimaryKeyValue(order.getDynamicObjectCollection("materialentry").get(0).getPkValue());
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("scp_order");
        pushArgs.setTargetEntityNumber("scp_saloutstock");
        pushArgs.setRuleId("317243670003d4ac");
        pushArgs.setSelectedRows(Collections.singletonList(selected));
        if (ignoreCheckSource != null) {
            pushArgs.addCustomParam("ignorechecksource", ignoreCheckSource);
        }
        return ConvertServiceHelper.push(pushArgs);
    }

    @Test
    void planDeliverySplitsTheOrderRowIntoOneRowPerScheduleRow() throws Exception {
        // A fixed promise time lets the header and row dates be compared exactly.
        Date promiseDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-03-05 10:30:00");
        DynamicObject order = order("C");
        // Rows as {promised, shipped, warehouse}: 30 promised with none shipped, and 20 promised
        // with 5 already shipped.
        DynamicObject schedule = schedule(order, promiseDate, new int[]{30, 0, 11}, new int[]{20, 5, 12});
        Map<String, Object> result = ScpDeliveryScheduleHelper.executeDeliver(new DynamicObject[]{schedule}, rowIds(schedule));

        assertEquals(Boolean.TRUE, result.get("succed"), String.valueOf(result.get("message")));
        DynamicObject[] outbound = load("scp_saloutstock", result.get("data"));
        assertEquals(1, outbound.length);
        DynamicObject bill = outbound[0];
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
        assertEquals(2, rows.size());
        DynamicObjectCollection scheduleRows = schedule.getDynamicObjectCollection("materialentry");
        // Expected outbound qty per row is promised minus shipped: 30 - 0 = 30 and 20 - 5 = 15.
        // The amount is that qty times the order price 2, so 60 and 30.
        int[] remaining = {30, 15};
        for (int i = 0; i < 2; i++) {
            DynamicObject row = rows.get(i);
            assertEquals(new BigDecimal(remaining[i]), row.getBigDecimal("qty"));
            assertEquals(new BigDecimal(remaining[i] * 2), row.getBigDecimal("amount"));
            assertEquals(promiseDate, row.getDate("promisedate"));
            assertEquals(new Date(promiseDate.getTime() + 3600000L), row.getDate("entrydelidate"));
            // Warehouses 11 and 12 with addresses addr11 and addr12 show that the outbound rows
            // keep the schedule's row order.
            assertEquals(11L + i, row.getLong("warehouse_id"));
            assertEquals("addr" + (11 + i), row.getString("deliaddr"));
            assertEquals(schedule.getPkValue(), row.get("dsbillid"));
            assertEquals(scheduleRows.get(i).getPkValue(), row.get("dsentryid"));
            assertEquals(schedule.getString("billno"), row.getString("dsbillno"));
            // seq is numbered afresh, 1 and 2, within the new bill.
            assertEquals(i + 1L, row.getLong("seq"));
        }
        // The header total is 30 + 15 = 45, and the header date is the promise date both rows
        // share.
        assertEquals(new BigDecimal(45), bill.getBigDecimal("sumqty"));
        assertEquals(promiseDate, bill.getDate("delidate"));
        // Once delivered, the schedule counts as drawn because an outbound row now references it.
        assertTrue(ScpDeliveryScheduleHelper.verifyIsDraw((Long) schedule.getPkValue()));
    }

    @Test
    void planDeliverySplitBillPushesEachScheduleRowOnce() {
        Map<String, Object> parameters = SystemParamServiceHelper.loadBillParameter("pur_deliveryschedule");
        // With splitbill, each selected schedule row is expected to land in a bill of its own.
        parameters.put("splitstrategy", "splitbill");
        try {
            DynamicObject order = order("C");
            DynamicObject schedule = schedule(order, new Date(0L), new int[]{30, 0, 11}, new int[]{20, 5, 12});
            // A row of another bill from the same order entry waits for a later round too.
            DynamicObject other = schedule(order, new Date(0L), new int[]{10, 0, 13});
            Set<String> selected = rowIds(schedule);
            selected.addAll(rowIds(other));
            Map<String, Object> result = ScpDeliveryScheduleHelper.executeDeliver(new DynamicObject[]{schedule, other}, selected);

            assertEquals(Boolean.TRUE, result.get("succed"), String.valueOf(result.get("message")));
            // Three rows selected across two schedules give three bills.
            assertEquals(3, ((List<?>) result.get("data")).size());
            Set<String> pushed = new HashSet<>();
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject bill : load("scp_saloutstock", result.get("data"))) {
                DynamicObject row = bill.getDynamicObjectCollection("materialentry").get(0);
                pushed.add(row.getString("dsentryid"));
                total = total.add(row.getBigDecimal("qty"));
                // Each bill holds a single row, so its sumqty equals that row's qty.
                assertEquals(row.getBigDecimal("qty"), bill.getBigDecimal("sumqty"));
            }
            // The three dsentryid values equal the three selected ids, so each row was pushed
            // once; quantities add to 30 + 15 + 10 = 55.
            assertEquals(selected, pushed);
            assertEquals(new BigDecimal(55), total);
        } finally {
            // The key is removed in finally, so it is cleared even when an assertion fails.
            parameters.remove("splitstrategy");
        }
    }

    @Test
    void rowConditionLeavesOutOrdersThatMayNotDeliverUnlessIgnored() {
        // B is not C, so ScpOrderBillHelper treats this order as not audited.
        DynamicObject order = order("B");
        ConvertOperationResult refused = push(order, null);
        assertFalse(refused.isSuccess());
        // The failure text is the not-audited message ScpOrderBillHelper builds around the order's
        // billno.
        assertEquals("订单" + order.getString("billno") + "未审核，不允许发货。", refused.getBillReports().get(0).getFailMessage());
        // Only the value "true" lifts the check; "false" is refused just as a missing parameter
        // is.
        assertFalse(push(order, "false").isSuccess());
        assertTrue(push(order, "true").isSuccess());
    }

    @Test
    void afterConvertTakesRemainingQtyFromPurchaseOrderAndDefaults() {
        ConvertOperationResult result = push(order("C"), null);
        // Reads the converted bill from the push result without saving it; the lambda passed in
        // does nothing.
        DynamicObject bill = result.loadTargetDataObjects((entities, type) -> { }, null).get(0);
        DynamicObject row = bill.getDynamicObjectCollection("materialentry").get(0);
        // 80 of the 100 remains once the purchase-order row's recorded quantities are counted, and
        // the amount is 80 × 2 = 160.
        assertEquals(new BigDecimal(80), row.getBigDecimal("qty"));
        assertEquals(new BigDecimal(160), row.getBigDecimal("amount"));
        // org_id comes from the request context, and the contact is the scp_bizperson saved in
        // host().
        assertEquals(ORG, bill.getLong("org_id"));
        assertEquals(contacterId, bill.get("contacter_id"));
    }
}
