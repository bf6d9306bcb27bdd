/*
 * Provides static helpers for report views: a null check on a model field that tips the user with
 * that field's display name, and extraction of primary keys from multi-select basedata collections
 * through each row's "fbasedataid" reference.
 */
package kd.scm.scp.report.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.report.IReportView;

public class RptUtil {
	public static final String F_BASEDATAID = "fbasedataid";

	/**
	 * 判断列的值是否为空，为空提示
	 * 
	 * @param view
	 *            IReportView
	 * @param colName
	 *            列名称
	 * @return 是否为空
	 */
	public static boolean isNull(IReportView view, String colName) {
		IDataModel model = view.getModel();
		// Only a null value counts as empty, so an empty collection or empty string passes.
		boolean isNull = model.getValue(colName) == null;
		if (isNull) {
			String collName = getColDisplayName(model, colName);
			String msg = ResManager.loadResFormat("%1不能为空", "ReportUtil_0", "scm-pur-report", collName);
			view.showTipNotification(msg);
		}
		return isNull;
	}

	/**
	 * 根据基础资料FBaseId，获取设置到分录中的基础资料Id
	 * 
	 * @param view
	 *            IReportView
	 * @param colName
	 *            列名称
	 * @return List
	 */
	public static List<Long> getBaseDataLongIds(IReportView view, String colName) {
		// The element type is inferred as Long from the return type, but the cast is unchecked, so
		// elements are whatever getPkValue returns.
		return getBaseDataIds(view, colName);
	}

	public static String getColDisplayName(IDataModel model, String colName) {
		MainEntityType entityType = model.getDataEntityType();
		DynamicProperty property = entityType.getProperty(colName);
		// An unknown column yields the literal "null" as its display name, so the message still
		// formats.
		return property == null ? "null" : property.getDisplayName().getLocaleValue();
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> getBaseDataIds(IReportView view, String colName) {
		DynamicObjectCollection dynObjects = (DynamicObjectCollection) view.getModel().getValue(colName);
		return getBaseDataIds(dynObjects);
	}

	/**
	 * 根据基础资料FBaseId，返回基础资料Id数据
	 * 
	 * @param dynObjects
	 *            数据集合
	 * @return List
	 */
	public static <T> List<T> getBaseDataIds(DynamicObjectCollection dynObjects) {
		List<T> ids = new ArrayList<>(20);
		// A null collection gives an empty list, so callers can iterate the result without a null
		// check.
		if (dynObjects == null) {
			return ids;
		}

		for (DynamicObject obj : dynObjects) {
			// Each row needs a non-null fbasedataid reference. Ids keep collection order, and
			// duplicates are kept.
			ids.add((T) obj.getDynamicObject(F_BASEDATAID).getPkValue());
		}

		return ids;
	}
}
