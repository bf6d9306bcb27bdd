/*
 * Tests ScpDeliveryScheduleHelper against saved pur_deliveryschedule, scp_order, scp_saloutstock
 * and scp_bizperson bills. Small builders make bills with distinct billnos, and schedule rows with
 * a given promise status, quantities and promise day. Another builder makes a schedule whose
 * single row comes from an order of a chosen status. Each test drives one area of the helper:
 * which rows may deliver and why others are refused, the source, order-status and draft checks,
 * confirming promises, supplier-user access, reading and writing schedules, and extension field
 * mapping.
 */
package kd.scm.scp.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ScpDeliveryScheduleHelperTest {

    /**
     * Saves through the standard save operation and returns the same bill for chaining.
     */
    static DynamicObject save(String entity, DynamicObject bill) {
        SaveServiceHelper.saveOperate(entity, new DynamicObject[]{bill}, OperateOption.create());
        return bill;
    }

    /**
     * The billno joins the entity id and the nano time, so repeated calls do not collide; the
     * status is whatever the test passes.
     */
    static DynamicObject newBill(String entity, String billStatus) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        bill.set("billno", entity + "-" + System.nanoTime());
        bill.set("billstatus", billStatus);
        return bill;
    }

    /**
     * Adds a row with entrystatus A and the given promise status and quantities. promiseDay counts
     * whole days after the epoch, so day 1 is 86400000 ms.
     */
    static DynamicObject scheduleRow(DynamicObject schedule, String promiseStatus, int promised, int shipped, long promiseDay) {
        DynamicObject row = schedule.getDynamicObjectCollection("materialentry").addNew();
        row.set("promisestatus", promiseStatus);
        row.set("entrystatus", "A");
        row.set("promiseqty", promised);
        row.set("sumoutstockqty", shipped);
        row.set("promisedate", new Date(promiseDay * 86400000L));
        return row;
    }

    /** A saved schedule with one row coming from a saved scp_order row of the given status. */
    static DynamicObject scheduleFromOrder(String orderStatus) {
        // The order row's qty 10 matches the schedule row's promised 10.
        DynamicObject order = newBill("scp_order", orderStatus);
        order.getDynamicObjectCollection("materialentry").addNew().set("qty", 10);
        save("scp_order", order);
        DynamicObject schedule = newBill("pur_deliveryschedule", "C");
        // Status B with 10 promised, none shipped, on day 1: the same shape of row that
        // promisedNormalRowsCanDeliver accepts.
        DynamicObject row = scheduleRow(schedule, "B", 10, 0, 1);
        row.set("srcbillid", order.getPkValue());
        row.set("srcentryid", order.getDynamicObjectCollection("materialentry").get(0).getPkValue());
        return save("pur_deliveryschedule", schedule);
    }

    /**
     * Ids are collected as Long, the type verifyDraftSaloutStockBill and the selected-row overload
     * of assembleCanDeliveryData take.
     */
    static Set<Long> rowIds(DynamicObject bill) {
        Set<Long> ids = new HashSet<>();
        bill.getDynamicObjectCollection("materialentry").forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    @Test
    void executeDeliverWithoutRowsFails() {
        // No bills and an empty selection give a failure map with the "no rows meet the delivery
        // conditions" message instead of an exception.
        Map<String, Object> result = ScpDeliveryScheduleHelper.executeDeliver(new DynamicObject[0], Collections.emptySet());
        assertEquals(Boolean.FALSE, result.get("succed"));
        assertEquals("不存在满足发货条件的行。", result.get("message"));
    }

    @Test
    void promisedNormalRowsCanDeliver() {
        DynamicObject schedule = save("pur_deliveryschedule", newBill("pur_deliveryschedule", "C"));
        // Status B with 4 of 10 shipped: shipped is below promised, so this row is the one
        // returned.
        DynamicObject row = scheduleRow(schedule, "B", 10, 4, 1);
        Set<String> ids = ScpDeliveryScheduleHelper.assembleCanDeliveryData(new DynamicObject[]{schedule});
        assertEquals(Collections.singleton(row.getString("id")), ids);
    }

    @Test
    void rejectedRowsThrowAllMessagesTogether() {
        DynamicObject schedule = newBill("pur_deliveryschedule", "C");
        // The first row passes; the second has shipped equal to promised; the third is in status A
        // and promised on day 2 instead of day 1.
        DynamicObject good = scheduleRow(schedule, "B", 10, 4, 1);
        scheduleRow(schedule, "B", 10, 10, 1);
        scheduleRow(schedule, "A", 10, 0, 2);
        save("pur_deliveryschedule", schedule);
        KDException error = assertThrows(KDException.class,
                () -> ScpDeliveryScheduleHelper.assembleCanDeliveryData(new DynamicObject[]{schedule}));
        // All refusals arrive in one exception, joined by newlines: shipped must be below
        // promised, the row must be normal and promised, and selected rows must share one promise
        // date.
        assertEquals("已发货数量小于承诺数量时才能发货。\n行状态为正常且已承诺的分录才允许发货。\n所选的数据承诺日期一致才能同时发货。",
                error.getMessage());
        // Only the selected rows are checked.
        assertEquals(Collections.singleton(good.getString("id")), ScpDeliveryScheduleHelper.assembleCanDeliveryData(
                new DynamicObject[]{schedule}, Collections.singleton(good.getLong("id"))));
    }

    @Test
    void draftCheckPassesAuditedOrderWithoutDraft() {
        DynamicObject schedule = scheduleFromOrder("C");
        // An audited order with no draft outbound bill passes the check.
        Map<String, Object> result = ScpDeliveryScheduleHelper.verifyDraftSaloutStockBill(new DynamicObject[]{schedule}, rowIds(schedule));
        assertEquals(Boolean.TRUE, result.get("succed"));
    }

    @Test
    void draftCheckRefusesEachBranch() {
        // The schedule row has no srcbillid, so delivery is refused because the plan is not
        // sourced from a purchase order.
        DynamicObject withoutOrder = save("pur_deliveryschedule", newBill("pur_deliveryschedule", "C"));
        scheduleRow(withoutOrder, "B", 10, 0, 1);
        save("pur_deliveryschedule", withoutOrder);
        Map<String, Object> result = ScpDeliveryScheduleHelper.verifyDraftSaloutStockBill(new DynamicObject[]{withoutOrder}, rowIds(withoutOrder));
        assertEquals(Boolean.FALSE, result.get("succed"));
        assertEquals("暂不支持非来源采购订单的计划执行发货。", result.get("message"));

        // The order is in status B, so the check returns ScpOrderBillHelper's not-audited message
        // for that order's billno.
        DynamicObject notAudited = scheduleFromOrder("B");
        // The billno is read back from the stored order to build the expected message.
        String orderNo = BusinessDataServiceHelper.load("scp_order", "billno",
                new QFilter("id", "=", notAudited.getDynamicObjectCollection("materialentry").get(0).get("srcbillid")).toArray())[0].getString("billno");
        result = ScpDeliveryScheduleHelper.verifyDraftSaloutStockBill(new DynamicObject[]{notAudited}, rowIds(notAudited));
        assertEquals(Boolean.FALSE, result.get("succed"));
        assertEquals("订单" + orderNo + "未审核，不允许发货。", result.get("message"));

        DynamicObject withDraft = scheduleFromOrder("C");
        // A draft (status A) scp_saloutstock whose row points at the same order entry makes the
        // check return ScpSalOutStockBillHelper's message naming that draft.
        DynamicObject draft = newBill("scp_saloutstock", "A");
        draft.getDynamicObjectCollection("materialentry").addNew()
                .set("srcentryid", withDraft.getDynamicObjectCollection("materialentry").get(0).get("srcentryid"));
        save("scp_saloutstock", draft);
        result = ScpDeliveryScheduleHelper.verifyDraftSaloutStockBill(new DynamicObject[]{withDraft}, rowIds(withDraft));
        assertEquals(Boolean.FALSE, result.get("succed"));
        assertEquals("存在暂存的销售发货单" + draft.getString("billno") + "，请先处理。", result.get("message"));
    }

    @Test
    void confirmPromiseClearsOnlyChangedUnselectedRows() {
        DynamicObject saved = newBill("pur_deliveryschedule", "C");
        for (int i = 0; i < 3; i++) {
            // Three stored rows start with no promised qty, promise day 1 and remark "old".
            scheduleRow(saved, "A", 0, 0, 1).set("supplierremark", "old");
        }
        save("pur_deliveryschedule", saved);
        // Reloaded from storage; the edits below are made on this loaded bill only and are not
        // saved by the test.
        DynamicObject schedule = BusinessDataServiceHelper.load("pur_deliveryschedule", "",
                new QFilter("id", "=", saved.getPkValue()).toArray())[0];
        // Rows 0 and 1 are changed; row 2 stays as stored.
        for (DynamicObject row : schedule.getDynamicObjectCollection("materialentry").subList(0, 2)) {
            row.set("promiseqty", 5);
            row.set("supplierremark", "new");
        }
        ListSelectedRow selected = new ListSelectedRow();
        selected.setPrimaryKeyValue(schedule.getPkValue());
        // Only row 0 is selected.
        selected.setEntryPrimaryKeyValue(schedule.getDynamicObjectCollection("materialentry").get(0).getPkValue());
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        selectedRows.add(selected);

        OperationResult check = ScpDeliveryScheduleHelper.executeConfirmPromiseCheck(new Object[]{schedule.getPkValue()}, selectedRows);
        assertTrue(check.isSuccess());
        OperationResult result = ScpDeliveryScheduleHelper.executeConfirmPromise(new DynamicObject[]{schedule}, selectedRows);
        assertEquals("确认承诺成功", result.getMessage());

        DynamicObject stored = BusinessDataServiceHelper.load("pur_deliveryschedule", "",
                new QFilter("id", "=", saved.getPkValue()).toArray())[0];
        // Expected outcome: the selected changed row keeps its edits. The unselected changed row
        // is cleared to zero, no promise date and a blank remark. The unchanged row keeps its
        // stored remark and day-1 date.
        DynamicObject[] rows = stored.getDynamicObjectCollection("materialentry").toArray(new DynamicObject[0]);
        assertEquals(new BigDecimal(5), rows[0].getBigDecimal("promiseqty"));
        assertEquals("new", rows[0].getString("supplierremark"));
        assertEquals(BigDecimal.ZERO, rows[1].getBigDecimal("promiseqty"));
        assertNull(rows[1].getDate("promisedate"));
        assertEquals("", rows[1].getString("supplierremark"));
        assertEquals("old", rows[2].getString("supplierremark"));
        assertEquals(new Date(86400000L), rows[2].getDate("promisedate"));
    }

    @Test
    void operationNameAndMessageComeFromMetadata() {
        // The expected texts are the confirm-promise operation name and its success message.
        assertEquals("确认承诺", ScpDeliveryScheduleHelper.getOpName());
        assertEquals("确认承诺成功", ScpDeliveryScheduleHelper.getOpMessage());
    }

    @Test
    void supplierUserMayActOnlyForOwnPartners() {
        // The current user is bound through an scp_bizperson in status C to partner 501.
        RequestContext.get().setCurrUserId(7001L);
        DynamicObject person = new DynamicObject(EntityMetadataCache.getDataEntityType("scp_bizperson"));
        person.set("user", 7001L);
        person.set("status", "C");
        person.set("bizpartner", 501L);
        save("scp_bizperson", person);
        DynamicObject own = newBill("pur_deliveryschedule", "C");
        own.set("supplier", 501L);
        DynamicObject other = newBill("pur_deliveryschedule", "C");
        other.set("supplier", 502L);
        save("pur_deliveryschedule", own);
        save("pur_deliveryschedule", other);
        // Access holds only when the schedule's supplier is the user's partner: 501 passes and 502
        // does not.
        assertTrue(ScpDeliveryScheduleHelper.verifySupplierUserCanDo(own.getPkValue()));
        assertFalse(ScpDeliveryScheduleHelper.verifySupplierUserCanDo(other.getPkValue()));
    }

    @Test
    void purchaseAppCallsReadAndWriteTheSchedule() {
        DynamicObject schedule = newBill("pur_deliveryschedule", "C");
        DynamicObject row = scheduleRow(schedule, "B", 10, 1, 1);
        save("pur_deliveryschedule", schedule);
        Long scheduleId = (Long) schedule.getPkValue();
        // No outbound bill references the schedule yet, so it is not drawn; saving one whose row
        // has dsbillid set to the schedule id changes the answer.
        assertFalse(ScpDeliveryScheduleHelper.verifyIsDraw(scheduleId));
        DynamicObject outbound = newBill("scp_saloutstock", "A");
        outbound.getDynamicObjectCollection("materialentry").addNew().set("dsbillid", scheduleId);
        save("scp_saloutstock", outbound);
        assertTrue(ScpDeliveryScheduleHelper.verifyIsDraw(scheduleId));

        // The map is keyed by schedule id, then row id; writing back 3 adds to the row's shipped
        // qty, 1 + 3 = 4.
        ScpDeliveryScheduleHelper.writeBackRelateSalOutQty(Collections.singletonMap(scheduleId,
                Collections.singletonMap(row.getString("id"), new BigDecimal(3))));
        DynamicObject stored = BusinessDataServiceHelper.load("pur_deliveryschedule", "",
                new QFilter("id", "=", scheduleId).toArray())[0];
        assertEquals(new BigDecimal(4), stored.getDynamicObjectCollection("materialentry").get(0).getBigDecimal("sumoutstockqty"));

        // Given the row's key, the parameter targets the owning schedule: form
        // pur_deliveryschedule with pkId set to the schedule id.
        FormShowParameter parameter = ScpDeliveryScheduleHelper.assembleShowParameter(row.getPkValue());
        assertEquals("pur_deliveryschedule", parameter.getFormId());
        assertEquals(scheduleId, parameter.getCustomParam("pkId"));
    }

    @Test
    void extensionFieldsAreTransferredByTheMapping() {
        assertTrue(ScpDeliveryScheduleHelper.assembleDeliveryExtEntryPro().isEmpty());
        DynamicObject schedule = newBill("pur_deliveryschedule", "C");
        // The mapping runs from schedule field to outbound field, so the schedule's billno comes
        // back under dsbillno.
        Map<String, String> values = ScpDeliveryScheduleHelper.assembleDeliveryExtStockBill(schedule,
                Collections.singletonMap("billno", "dsbillno"));
        assertEquals(Collections.singletonMap("dsbillno", schedule.getString("billno")), values);
    }
}
