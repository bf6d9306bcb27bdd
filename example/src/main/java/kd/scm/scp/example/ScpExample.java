/*
 * Runs the delivery flow against the platform services and prints each result. It puts user 1 and
 * org 100 into the request context. It saves a contact person, a pur_order and an scp_order with
 * two linked rows, and an audited schedule promising from each row. It filters the deliverable
 * rows, runs the draft check, executes delivery and prints every resulting bill and row. Then it
 * drives ScpOrderBaseForm through its events and purorg clicks, and calls verifyQuery with one
 * date and then both.
 */
package kd.scm.scp.example;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.scp.business.ScpDeliveryScheduleHelper;
import kd.scm.scp.report.common.ScpOrderBaseForm;

/**
 * Plays the host's part: seeds an order and its delivery schedule, plans the delivery as the schedule's
 * list would, then opens the report filter plug-in on a stand-in view.
 */
public class ScpExample {

    public static void main(String[] args) throws Exception {
        // User 1 becomes the scp_bizperson below; org 100 is the org_id the outbound bills are
        // expected to take, as the conversion tests check.
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(100L);
        DynamicObject person = newBill("scp_bizperson");
        person.set("user", 1L);
        person.set("status", "C");
        person.set("name", "supplier contact");
        save("scp_bizperson", person);

        DynamicObject purOrder = newBill("pur_order");
        DynamicObject order = newBill("scp_order");
        order.set("billno", "PO-0001");
        order.set("billstatus", "C");
        // poentryid 501 and 502 link each pur_order row to its scp_order row, each with qty 100 at
        // price 2.
        for (long poEntryId : new long[]{501L, 502L}) {
            DynamicObject purRow = purOrder.getDynamicObjectCollection("materialentry").addNew();
            purRow.set("poentryid", poEntryId);
            purRow.set("qty", 100);
            DynamicObject orderRow = order.getDynamicObjectCollection("materialentry").addNew();
            orderRow.set("poentryid", poEntryId);
            orderRow.set("qty", 100);
            orderRow.set("price", 2);
        }
        save("pur_order", purOrder);
        // Order status C lets delivery pass the not-audited check.
        save("scp_order", order);

        Date promiseDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-20 09:30");
        DynamicObject schedule = newBill("pur_deliveryschedule");
        schedule.set("billno", "DS-0001");
        schedule.set("billstatus", "C");
        // Each pair is {promised, shipped}: 30 with none shipped and 20 with 5 shipped, so
        // delivery should take 30 and 15.
        int[][] promises = {{30, 0}, {20, 5}};
        for (int i = 0; i < promises.length; i++) {
            DynamicObject row = schedule.getDynamicObjectCollection("materialentry").addNew();
            row.set("srcbillid", order.getPkValue());
            // Schedule row i points at order row i, so each outbound row traces back to a
            // different order row.
            row.set("srcentryid", order.getDynamicObjectCollection("materialentry").get(i).getPkValue());
            // Status B and entry status A match the rows the helper tests accept; both rows share
            // one promise date, which delivering them together requires.
            row.set("promisestatus", "B");
            row.set("entrystatus", "A");
            row.set("promiseqty", promises[i][0]);
            row.set("sumoutstockqty", promises[i][1]);
            row.set("promisedate", promiseDate);
            // Delivery is one day (86400000 ms) after the promise.
            row.set("deliverydate", new Date(promiseDate.getTime() + 86400000L));
            row.set("warehouse", 700L + i);
            row.set("deliaddr", "Dock " + (i + 1));
        }
        save("pur_deliveryschedule", schedule);

        DynamicObject[] schedules = {schedule};
        Set<Long> selectedRows = new HashSet<>();
        // Every row is selected, as Long ids.
        schedule.getDynamicObjectCollection("materialentry").forEach(row -> selectedRows.add(row.getLong("id")));
        // The deliverable rows come back as string ids, the form executeDeliver takes; rows that
        // broke a rule would make this call throw instead.
        Set<String> canDeliver = ScpDeliveryScheduleHelper.assembleCanDeliveryData(schedules, selectedRows);
        System.out.println("deliverable schedule rows: " + canDeliver);
        // The draft check result is only printed; delivery runs either way.
        System.out.println("draft check: " + ScpDeliveryScheduleHelper.verifyDraftSaloutStockBill(schedules, selectedRows));
        // The data entry of the result lists the created bill ids, which the loop below loads.
        Map<String, Object> delivered = ScpDeliveryScheduleHelper.executeDeliver(schedules, canDeliver);
        System.out.println("plan delivery: " + delivered);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (DynamicObject bill : BusinessDataServiceHelper.load("scp_saloutstock", "",
                new QFilter("id", "in", delivered.get("data")).toArray())) {
            System.out.println("scp_saloutstock " + bill.getPkValue() + ": status " + bill.getString("billstatus")
                    + ", org " + bill.get("org_id") + ", contact " + bill.get("contacter_id") + ", sumqty "
                    + bill.getBigDecimal("sumqty") + ", delivery date " + format.format(bill.getDate("delidate")));
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                System.out.println("  row " + row.getLong("seq") + ": qty " + row.getBigDecimal("qty") + ", amount "
                        + row.getBigDecimal("amount") + ", promise " + format.format(row.getDate("promisedate"))
                        + ", delivery " + format.format(row.getDate("entrydelidate")) + ", warehouse "
                        + row.get("warehouse_id") + ", " + row.getString("deliaddr") + ", schedule "
                        + row.getString("dsbillno") + " row " + row.get("dsentryid"));
            }
        }

        ReportView view = new ReportView("scp_orderbaserpt");
        ScpOrderBaseForm form = new ScpOrderBaseForm();
        // The plug-in is bound to the view and given its register and new-data events before any
        // control is used.
        form.setView(view);
        form.registerListener(new EventObject(view));
        form.afterCreateNewData(new EventObject(view));
        TextEdit purOrg = view.getControl("purorg");
        purOrg.click();
        HashMap<String, Object> picked = new HashMap<>();
        picked.put("orgNameList", Arrays.asList("North Plant", "South Plant"));
        picked.put("orgidList", Arrays.asList(100L, 101L));
        // The callback is keyed to purorg and carries the picked org names and ids under
        // orgNameList and orgidList; purorg is clicked before and after it.
        form.closedCallBack(new ClosedCallBackEvent(form, "purorg", picked));
        purOrg.click();
        ReportQueryParam queryParam = new ReportQueryParam();
        // The first query carries only startdate, so its verifyQuery result and the tip left on
        // the view are printed; the second query adds enddate.
        queryParam.getFilter().addFilterItem("startdate", view.getModel().getValue("startdate"));
        System.out.println("report dates: " + view.getModel().getValue("startdate") + " to " + view.getModel().getValue("enddate"));
        System.out.println("query with start date only: " + form.verifyQuery(queryParam) + ", tips " + view.getTips());
        queryParam.getFilter().addFilterItem("enddate", view.getModel().getValue("enddate"));
        System.out.println("query with both dates: " + form.verifyQuery(queryParam));
        // Lists each form the plug-in opened, with its show type and custom parameters.
        for (FormShowParameter shown : view.getShownForms()) {
            System.out.println("opened " + shown.getFormId() + " as " + shown.getOpenStyle().getShowType() + " with " + shown.getCustomParams());
        }
        System.out.println("purorg field: " + view.getModel().getValue("purorg") + ", page cache: " + view.getPageCache());
    }

    private static DynamicObject newBill(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * Unlike the test helpers, nothing is returned; callers read the primary key from the bill
     * they passed.
     */
    private static void save(String entity, DynamicObject bill) {
        SaveServiceHelper.saveOperate(entity, new DynamicObject[]{bill}, OperateOption.create());
    }
}
