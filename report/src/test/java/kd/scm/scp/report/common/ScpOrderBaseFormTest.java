/*
 * Tests the order base report's filter plug-in by driving it through a report view for
 * scp_orderbaserpt. Each test gets a fresh view and form, fires clicks, callbacks or direct calls,
 * and then reads back model values, the page cache, the shown forms and the tips. Data that
 * lookups must find, such as a material or a business person, is first saved through
 * SaveServiceHelper. What carries over between tests is whatever was saved and the current user
 * held by the single RequestContext.
 */
package kd.scm.scp.report.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.scp.report.util.RptParam;
import kd.scm.scp.report.util.RptUtil;

class ScpOrderBaseFormTest {
    private ReportView view;
    private ScpOrderBaseForm form;

    @BeforeEach
    void open() {
        view = new ReportView("scp_orderbaserpt");
        form = new ScpOrderBaseForm();
        form.setView(view);
        // The view is attached before listeners are registered, so later clicks on the view's
        // controls can reach the form's handlers.
        form.registerListener(new EventObject(view));
    }

    /**
     * Saves one object with default options and returns the very instance it was given, so the
     * test can keep reading it, such as its primary key, after the save.
     */
    static DynamicObject save(String entity, DynamicObject data) {
        SaveServiceHelper.saveOperate(entity, new DynamicObject[]{data}, OperateOption.create());
        return data;
    }

    @Test
    void newPageGetsThisMonthUpToToday() {
        form.afterCreateNewData(new EventObject(view));
        // The expected values are the first of this month at 00:00 and today at 00:00, the same
        // range that initPage in RptForm sets.
        assertEquals(DateUtils.truncate(new Date(), Calendar.MONTH), view.getModel().getValue("startdate"));
        assertEquals(DateUtils.truncate(new Date(), Calendar.DATE), view.getModel().getValue("enddate"));
    }

    @Test
    void purOrgButtonOpensPickerAndCallbackFillsTheField() {
        TextEdit purOrg = view.getControl("purorg");
        // Clearing purorg first means the first picker opens with orgType as its only custom
        // parameter, with no preselected organisations.
        view.getModel().setValue("purorg", null);
        purOrg.click();
        FormShowParameter picker = view.getShownForms().get(0);
        assertEquals("scp_orgs", picker.getFormId());
        assertEquals(ShowType.Modal, picker.getOpenStyle().getShowType());
        // The callback's action id is the field key, and closedCallBack below receives that same
        // key to know which field to fill.
        assertEquals("purorg", picker.getCloseCallBack().getActionId());
        assertEquals(Collections.singletonMap("orgType", "purorg"), picker.getCustomParams());

        HashMap<String, Object> returnData = new HashMap<>();
        returnData.put("orgNameList", Arrays.asList("A", "B"));
        returnData.put("orgidList", Arrays.asList(1L, 2L));
        // The picker returns names and ids as parallel lists. The form writes the names joined by
        // commas into the field and the ids as JSON into the page cache under the same key, so [A,
        // B] and [1, 2] become "A,B" and "[1,2]".
        form.closedCallBack(new ClosedCallBackEvent(form, "purorg", returnData));
        assertEquals("A,B", view.getModel().getValue("purorg"));
        assertEquals("[1,2]", view.getPageCache().get("purorg"));

        purOrg.click();
        // The second click opens a new picker that gets the stored names back as its preselection.
        assertEquals(Arrays.asList("A", "B"), view.getShownForms().get(1).getCustomParam("selectdOrgs"));
    }

    @Test
    void verifyQueryNeedsBothDates() {
        ReportQueryParam queryParam = new ReportQueryParam();
        // With only startdate set, verifyQuery must refuse and show exactly one tip. Adding
        // enddate then makes it pass.
        queryParam.getFilter().addFilterItem("startdate", new Date());
        assertFalse(form.verifyQuery(queryParam));
        assertEquals(Collections.singletonList("请选择日期。"), view.getTips());
        queryParam.getFilter().addFilterItem("enddate", new Date());
        assertTrue(form.verifyQuery(queryParam));
    }

    @Test
    void verifyMaterialTurnsTextIntoIdsOrTips() {
        DynamicObject material = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_material"));
        material.set("number", "M-" + System.nanoTime());
        material.set("name", "hex bolt");
        save("bd_material", material);
        FilterInfo filter = new FilterInfo();
        // The search text is the number without its "M-" prefix, so it checks that a part of the
        // number finds the material. The match must yield exactly the saved material's id.
        filter.addFilterItem("material", material.getString("number").substring(2));
        RptParam found = new RptParam(filter);
        assertTrue(form.verifyMaterial(found));
        assertEquals(Collections.singleton(material.getPkValue()), found.getMaterialIds());

        // A text that matches no material must give false and exactly one tip.
        filter.addFilterItem("material", "no such material");
        assertFalse(form.verifyMaterial(new RptParam(filter)));
        assertEquals(Collections.singletonList("没有符合物料条件的数据。"), view.getTips());
    }

    @Test
    void hyperlinkOpensTheRowsOrder() {
        ReportList reportList = view.getControl("reportlistap");
        // A list row needs only billid. Clicking row 0 must open that bill, passed as pkId, in a
        // new main tab.
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("scp_orderbaserpt_list"));
        row.set("billid", 42L);
        reportList.getData().add(row);
        reportList.click(0);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("scp_order", shown.getFormId());
        assertEquals(42L, shown.getCustomParam("pkId"));
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }

    @Test
    void supplierListIsLimitedToTheUsersPartners() {
        // The current user is set on the shared RequestContext, and the saved business person
        // links that user, 6001, to partner 601 with status C.
        RequestContext.get().setCurrUserId(6001L);
        DynamicObject person = new DynamicObject(EntityMetadataCache.getDataEntityType("scp_bizperson"));
        person.set("user", 6001L);
        person.set("status", "C");
        person.set("bizpartner", 601L);
        save("scp_bizperson", person);
        BasedataEdit supplier = view.getControl("supplier");
        List<QFilter> filters = supplier.select().getCustomQFilters();
        assertEquals(1, filters.size());
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("pur_deliveryschedule"));
        bill.set("supplier", 601L);
        // The one filter is checked against a bill's supplier field: partner 601 passes and 602
        // does not.
        assertTrue(filters.get(0).test(bill));
        bill.set("supplier", 602L);
        assertFalse(filters.get(0).test(bill));
    }

    @Test
    void rptUtilNamesEmptyColumnAndReadsBaseDataIds() {
        // On a fresh view startdate is empty, so isNull returns true and adds one tip naming the
        // start date. The supplier field with no rows is not reported as empty.
        assertTrue(RptUtil.isNull(view, "startdate"));
        assertEquals(Collections.singletonList("开始日期不能为空"), view.getTips());
        assertFalse(RptUtil.isNull(view, "supplier"));

        // Each added row of the supplier collection holds one id in fbasedataid.
        // getBaseDataLongIds must return them in row order, here [601, 602].
        for (long id : new long[]{601L, 602L}) {
            ((DynamicObjectCollection) view.getModel().getValue("supplier")).addNew().set("fbasedataid", id);
        }
        assertEquals(Arrays.asList(601L, 602L), RptUtil.getBaseDataLongIds(view, "supplier"));
    }
}
