/*
 * Serves as the shared form plugin for supplier-side order reports, wiring report-list hyperlinks,
 * a button on the purorg text field and F7 selection on the supplier field. Hyperlink, F7 and
 * page-initialisation work goes to one lazily created RptForm helper. The purorg button opens a
 * modal org picker seeded from the field's comma-separated text. The picker's close callback
 * writes the chosen names back to the field and stores the chosen ids as JSON in the page cache
 * under "purorg". Query checks require both dates, and verifyMaterial turns free material text
 * into a set of matching material ids on the RptParam.
 */
package kd.scm.scp.report.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.scp.report.util.RptForm;
import kd.scm.scp.report.util.RptParam;

import org.apache.commons.lang.StringUtils;

public class ScpOrderBaseForm extends AbstractReportFormPlugin  implements HyperLinkClickListener,BeforeF7SelectListener {
	protected Log log = LogFactory.getLog(getClass());
	/**
	 * 辅助类
	 */
	private RptForm localRptForm;

	/**
	 * Builds the helper once, bound to this view, so that initPage, hyperlink and F7 handling all
	 * share the same instance.
	 */
	protected RptForm getRptForm() {
		if (localRptForm == null) {
			localRptForm = new RptForm(getView());
		}
		return localRptForm;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ReportList reportList = this.getControl("reportlistap");
		reportList.addHyperClickListener(this);
		// 重写采购方文本按钮事件
		TextEdit purOrgEdit = this.getControl("purorg");
		// Both controls are optional, and the null checks let report forms that lack either field
		// still register the other listeners.
		if(Objects.nonNull(purOrgEdit)){
			purOrgEdit.addButtonClickListener(this);
		}
		BasedataEdit supplierEdit = this.getControl("supplier");
		if(Objects.nonNull(supplierEdit)){
			supplierEdit.addBeforeF7SelectListener(this);
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		getRptForm().initPage();
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		// The cast relies on the purorg TextEdit being the only control given a button listener
		// here.
		String fieldKey = ((TextEdit)evt.getSource()).getFieldKey();
		//采购方
		if("purorg".equals(fieldKey)){
			Map<String, Object> paramMap = new HashMap<>(1);
			String orgFilter = (String)this.getModel().getValue(fieldKey);
			ArrayList<String> selectedOrgs = new ArrayList<>();
			if(StringUtils.isNotEmpty(orgFilter)){
				// Example: a field value of "A,B" becomes ["A","B"]. Because closedCallBack fills
				// the field with names, these are names rather than ids.
				String[] split = orgFilter.split(",");
				Collections.addAll(selectedOrgs,split);
			}
			if (!selectedOrgs.isEmpty()) {
				paramMap.put("selectdOrgs",selectedOrgs);
			}
			paramMap.put("orgType","purorg");
			FormShowParameter formParam = new FormShowParameter();
			formParam.setCaption(ResManager.loadKDString("采购方", "ScpOrderBaseForm_0", "scm-scp-report"));
			formParam.setFormId("scp_orgs");
			formParam.setCustomParams(paramMap);
			// The action id "purorg" is what routes the picker's result into closedCallBack.
			formParam.setCloseCallBack(new CloseCallBack(this, "purorg"));
			formParam.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(formParam);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		Map<String, Object> returnData = (HashMap)closedCallBackEvent.getReturnData();
		String actionId = closedCallBackEvent.getActionId();
		// A cancelled picker returns null data, and other action ids are ignored, so the field and
		// cache stay unchanged in both cases.
		if(returnData != null && "purorg".equals(actionId)) {
			StringBuilder purOrgNames = new StringBuilder();
			List<String> orgNameList = (List)returnData.get("orgNameList");
			List<String> orgIdList = (List)returnData.get("orgidList");
			if(orgNameList != null) {
				// Joins names with commas and no leading separator, so ["X","Y"] gives "X,Y".
				for (String orgName : orgNameList) {
					if (StringUtils.isEmpty(purOrgNames.toString())) {
						purOrgNames.append(orgName);
					} else {
						purOrgNames.append(',').append(orgName);
					}
				}
			}

			// The ids are kept apart from the displayed names, so the field text alone never
			// carries ids.
			getPageCache().put("purorg", SerializationUtils.toJsonString(orgIdList));
			getModel().setValue("purorg",purOrgNames);
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		getRptForm().hyperLinkClick(evt);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		getRptForm().beforeF7Select(event, this.getModel());
	}

	/**
	 * 查询按钮点击事件
	 */
	public boolean verifyQuery(ReportQueryParam queryParam) {
		super.verifyQuery(queryParam);
		FilterInfo filter = queryParam.getFilter();
		// Both bounds must be set, and a missing one shows a tip and returns false to stop the
		// query. The result of super.verifyQuery is not used, so only this date check decides.
		Date startDate = filter.getDate("startdate");
		Date endDate = filter.getDate("enddate");
		if(startDate == null || endDate == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择日期。", "ScpOrderBaseForm_1", "scm-scp-report"));
			return false;
		}
		return true;

	}
	protected boolean verifyMaterial(RptParam reportParam) {
		String material = reportParam.getMaterial();
		if(StringUtils.isNotEmpty(material)) {
			// Matches the text as a substring of either name or number, so "bolt" becomes
			// "%bolt%".
			String materialLike = '%' + material + '%';
			QFilter qFilter = new QFilter("name", "like", materialLike).or("number", "like", materialLike);
			DynamicObject[] dynList = BusinessDataServiceHelper.load("bd_material", "id,number,name", qFilter.toArray());
			// Non-empty text with no matches shows a tip and blocks the query. Empty text passes
			// and leaves the material ids unset.
			if(dynList != null && dynList.length > 0) {
				// The set drops duplicate ids.
				Set<Long> materialIds = new HashSet<>(dynList.length);
				for (DynamicObject dynObject : dynList) {
					materialIds.add(dynObject.getLong("id"));
				}

				reportParam.setMaterialIds(materialIds);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("没有符合物料条件的数据。", "ScpOrderBaseForm_2", "scm-scp-report"));
				return false;
			}
		}
		return true;

	}
}
