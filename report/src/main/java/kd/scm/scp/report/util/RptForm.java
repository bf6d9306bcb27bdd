/*
 * Works only through the report view given at construction. It sets the date range of a new filter
 * page, opens the order behind a clicked report row, and narrows the supplier picker. It keeps no
 * state besides the view.
 */
package kd.scm.scp.report.util;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.scm.common.util.BizPartnerUtil;

import org.apache.commons.lang.time.DateUtils;

/**
 * 报表过滤页辅助类
 */
public class RptForm {
	private final IReportView view;

	public RptForm(IReportView view) {
		this.view = view;
	}

	/**
	 * 新建过滤页：开始日期为本月第一天，结束日期为今天
	 */
	public void initPage() {
		Date now = new Date();
		// Truncating to MONTH sets the day to 1 and zeroes the time. On 15 March at 14:30,
		// startdate becomes 1 March 00:00 and enddate becomes 15 March 00:00.
		view.getModel().setValue("startdate", DateUtils.truncate(now, Calendar.MONTH));
		view.getModel().setValue("enddate", DateUtils.truncate(now, Calendar.DATE));
	}

	/**
	 * 在新页签打开报表行的订单
	 */
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		ReportList reportList = view.getControl("reportlistap");
		// The event's row index picks straight from the list's data, so the grid rows and the data
		// rows must be in the same order. The row's billid is passed on as the order's primary
		// key.
		DynamicObject rowData = reportList.getData().get(evt.getRowIndex());
		FormShowParameter formParam = new FormShowParameter();
		formParam.setFormId("scp_order");
		formParam.setCustomParam("pkId", rowData.get("billid"));
		formParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		view.showForm(formParam);
	}

	/**
	 * 供应商列表只显示当前用户的商务伙伴
	 */
	public void beforeF7Select(BeforeF7SelectEvent event, IDataModel model) {
		// Adds to, rather than replaces, any filters already on the event.
		event.getCustomQFilters().add(BizPartnerUtil.assembleQFilterBizPartner());
	}
}
