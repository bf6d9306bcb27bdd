/*
 * Converts purchase orders into sales delivery bills (scp_saloutstock) in two steps.
 * beforeBuildRowCondition limits which order rows may be converted: a row must still have quantity
 * left to ship, and unless the caller sets ignorechecksource, it must not be rejected by
 * ScpOrderBillHelper. afterConvert then edits the new bills. It first caps each row's quantity
 * against the live pur_order figures, then fills in default organisation and contact. Last, it
 * applies the caller's per-row values under the "splitrow" or "splitbill" strategy and totals the
 * header quantity. Both events read their settings from the same operation variables map.
 */
package kd.scm.scp.opplugin.botp;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.cal.Cal4DynamicObj;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.scp.business.ScpOrderBillHelper;
import kd.scm.scp.common.ScpVerifyResult;

/**
 * @desc 订单转销售发货单转换插件
 */
public class ScpOrderToSaloutstockPlugin extends AbstractConvertPlugIn {

	/**
	 * One logger shared by all instances; it records verification results and date parse failures.
	 */
	private static Log logger = LogFactory.getLog(ScpOrderToSaloutstockPlugin.class);

	/**
	 * Rows pass only while their remaining quantity is positive. Example: iscontrolqty true,
	 * saloutqtyup 100, relateoutstockqty 80, sumrefundqty 10, sumrejqty 5 gives 80 - 10 - 5 = 65,
	 * which is below 100, so the row is kept.
	 */
	@Override
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {

		e.setCustFilterDesc(
				ResManager.loadKDString("单据已全部发货。", "ScpOrderToSaloutstockPlugin_0", "scm-scp-opplugin"));
		// 行条件
		e.setCustFilterExpression(
				" ( ( materialentry.iscontrolqty=true and materialentry.saloutqtyup > ( materialentry.relateoutstockqty " +
						" - materialentry.sumrefundqty - materialentry.sumrejqty ) ) or ( materialentry.iscontrolqty=false and materialentry.qty > ( materialentry.relateoutstockqty  " +
						"- materialentry.sumrefundqty - materialentry.sumrejqty ) ) ) ");

		// This is the same condition as the expression above, but as a QFilter. It is added at the
		// end of this method in every case, so the quantity rule still holds when the expression
		// is replaced below.
		QFilter qFilter = QFilter.of("materialentry.iscontrolqty=true and materialentry.saloutqtyup > ( materialentry.relateoutstockqty" +
				" - materialentry.sumrefundqty  - materialentry.sumrejqty )")
				.or(QFilter.of("materialentry.iscontrolqty=false and materialentry.qty > ( materialentry.relateoutstockqty" +
						" - materialentry.sumrefundqty  - materialentry.sumrejqty )"));

		// Operation variables are plain strings supplied by the caller, and both events read them.
		OperateOptionPrivate operation = (OperateOptionPrivate) this.getOption();
		Map<String, String> paramMap = operation.getVariables();

		// 是否校验源单状态
		String checksource = paramMap.get("ignorechecksource");

		// Only the exact string "true" skips the check, because equals is case-sensitive. A
		// missing key or "TRUE" still runs the verification.
		if (!"true".equals(checksource)) {

			// 父单状态不允许转下游，自动减少分录
			ScpVerifyResult scpVerifyResult = ScpOrderBillHelper.verifyCanSalOutStock(e.getSelectedRows());
			// The result holds the entry ids that may not be converted. An empty collection means
			// every selected row is allowed and no extra filter is added.
			Collection<Long> resultData = scpVerifyResult.getData();
			if (!resultData.isEmpty()) {

				logger.info("message:" + scpVerifyResult.getMessage() +
						"data:" + SerializationUtils.toJsonString(scpVerifyResult.getData()));

				// 行条件描述
				e.setCustFilterDesc(scpVerifyResult.getMessage());
				// This replaces the earlier quantity expression and description with the exclusion
				// list. Filtering continues through the QFilters, which keep both the exclusion
				// and the quantity filter.
				e.setCustFilterExpression("materialentry.id not in (" + StringUtils.join(
						resultData.toArray(new Long[resultData.size()]), ",") + ")");

				QFilter canDel = new QFilter("materialentry.id", "not in", resultData);

				e.getCustQFilters().add(canDel);
			}
		}

		e.getCustQFilters().add(qFilter);
	}

	/**
	 * Order matters here. Quantities are first capped across all bills at once, and then each bill
	 * gets its defaults, its strategy values and its totals. The split rows are cloned from the
	 * already-capped rows.
	 */
	@Override
	public void afterConvert(AfterConvertEventArgs e) {

		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();

		OperateOptionPrivate operation = (OperateOptionPrivate) this.getOption();
		Map<String, String> paramMap = operation.getVariables();

		// target dynamic objects
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("scp_saloutstock");

		//默认数量要去掉生成下游单据的数量
        setDefualtQty(entitys);

		// 下游单据拆分策略
		String splitStrategy = paramMap.get("splitstrategy");

		for (ExtendedDataEntity extendedDataEntity : entitys) {

			DynamicObject bill = extendedDataEntity.getDataEntity();

			// 设置默认值
			setDefaultValue(bill);

			// 结算组织
			Long settleOrg = bill.getLong("settleorg_id");

			// Each row overwrites this value, so the promise date of the last processed row
			// becomes the header delivery date. It stays null when no split strategy is set.
			Date unionpromisedate = null;

			// 数量累加
			BigDecimal sumQty = bill.getBigDecimal("sumqty");

			// 单据体
			DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
			// Row type used by setRowPro to look up the properties it writes.
			DynamicObjectType rowDynamicObjectType = rows.getDynamicObjectType();

			//如果是拆分行，还需要将拆分行添加新的行
			DynamicObjectCollection splitBillEntrys = new DynamicObjectCollection();
			//记录行号
			long seq = 1;

			for (DynamicObject row : rows) {
				// 分录结算组织取单头结算组织
				if (null != settleOrg) {
					row.set("entrysettleorg", settleOrg);
				}

				String srcentryid = row.getString("srcentryid");

				// Under "splitrow" the variable keyed by the row's srcentryid holds a JSON list of
				// maps. Each map produces one cloned row. Its keys carry the prefixes setRowPro
				// looks for, such as "qty_" plus srcentryid.
				if ("splitrow".equalsIgnoreCase(splitStrategy)) {
					String entryParamStr = paramMap.get(srcentryid);
					List<Map<String, String>> entryParamList = (List<Map<String, String>>) SerializationUtils.fromJsonString(entryParamStr, List.class);
					for (Map<String, String> rowData : entryParamList) {
						// 复制行data
						DynamicObject splitEntry = (DynamicObject) OrmUtils.clone(row, false, true);
						// The clone is attached to the same bill so that it sits in the bill's
						// entry structure like the original row.
						splitEntry.setParent(row.getParent());

						setRowPro(rowData, rowDynamicObjectType, splitEntry);

						unionpromisedate = splitEntry.getDate("promisedate");

						// Split rows are numbered 1, 2, 3 and so on across the whole bill, not per
						// source row.
						splitEntry.set("seq", seq);
						splitBillEntrys.add(splitEntry);
						// The split rows replace the converted row, so their quantities are summed.
						sumQty = sumQty.add(splitEntry.getBigDecimal("qty"));

						seq++;
					}
					// The original row's quantity is skipped from the sum because its split rows
					// stand in for it.
					continue;
				} else if ("splitbill".equalsIgnoreCase(splitStrategy)) {

					// 字段赋值
					setRowPro(paramMap, rowDynamicObjectType, row);

					unionpromisedate = row.getDate("promisedate");

				}

				// 单据头数量求和
				BigDecimal qty = row.getBigDecimal("qty");
				// A missing quantity counts as zero, so the sum stays defined.
				if (qty == null) {
					qty = BigDecimal.ZERO;
				}
				sumQty = sumQty.add(qty);
			}
			
			//拆分行处理
			if ("splitrow".equalsIgnoreCase(splitStrategy) && !splitBillEntrys.isEmpty()) {
				bill.set("materialentry", splitBillEntrys);
			}

			// 按数量重算分录
			Cal4DynamicObj.calByQty(bill, "materialentry");

			// 单据头中数量汇总
			bill.set("sumqty", sumQty);
			// The header delivery date changes only when a split strategy supplied a promise date.
			if (unionpromisedate != null) {
				bill.set("delidate", unionpromisedate);
			}
		}
	}

	/**
	 * @desc 重新计算转下游带出数量
	*/
    private void setDefualtQty(ExtendedDataEntity[] entitys) {

        // Converted rows keyed by poentryid. If two rows share an id, the later one overwrites the
        // earlier, and only the later row gets the capped quantity.
        Map<String, DynamicObject> poentryMap = new HashMap<>(16);

        for (ExtendedDataEntity extendedDataEntity : entitys) {

            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            
            DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("materialentry");

            for (DynamicObject entry : dynamicObjects) {

                String poentryid = entry.getString("poentryid");

                if (kd.bos.util.StringUtils.isNotEmpty(poentryid)) {
                    poentryMap.put(poentryid, entry);
                }
            }
        }

        // Without any poentryid there is nothing to look up, so no quantity is changed and nothing
        // is recalculated.
        if (poentryMap.isEmpty()) {
            return;
        }

        StringBuilder selectSb = new StringBuilder();

        selectSb.append("id,materialentry.pobillid,materialentry.poentryid,materialentry.id")
                .append(",materialentry.qty,materialentry.sumoutstockqty,materialentry.relateoutstockqty,materialentry.saloutqtyup")
                .append(",materialentry.iscontrolqty,materialentry.sumrefundqty,materialentry.sumrejqty");

        DynamicObject[] poDyns = BusinessDataServiceHelper.load("pur_order", selectSb.toString(),
                new QFilter[]{new QFilter("materialentry.poentryid", "in", poentryMap.keySet())});

        for (DynamicObject dyn : poDyns) {

            for (DynamicObject entry : dyn.getDynamicObjectCollection("materialentry")) {

                String poentryid = entry.getString("poentryid");
                if (kd.bos.util.StringUtils.isNotEmpty(poentryid) && poentryMap.containsKey(poentryid)) {

                    BigDecimal qty = entry.getBigDecimal("qty");
                    BigDecimal sumoutstockqty = entry.getBigDecimal("sumoutstockqty");
                    BigDecimal relateoutstockqty = entry.getBigDecimal("relateoutstockqty");
                    BigDecimal sumrefundqty = entry.getBigDecimal("sumrefundqty");
                    BigDecimal sumrejqty = entry.getBigDecimal("sumrejqty");

                    // The open quantity is qty + refunds + rejections - relateoutstockqty. It is
                    // then capped at qty, capped at stockqty (the same sum minus sumoutstockqty),
                    // and floored at zero. Example: qty 100, refund 10, rej 0, relate 30,
                    // sumoutstock 50 gives newQty 80 and stockqty 60, so the result is 60.
                    BigDecimal newQty = qty.add(sumrefundqty).add(sumrejqty).subtract(relateoutstockqty);
                    BigDecimal stockqty = qty.add(sumrefundqty).add(sumrejqty).subtract(sumoutstockqty);

                    if (newQty.compareTo(qty) > 0) {
                        newQty = qty;
                    }

                    if (newQty.compareTo(stockqty) > 0) {
                        newQty = stockqty;
                    }

                    if (newQty.compareTo(BigDecimal.ZERO) < 0) {
                        newQty = BigDecimal.ZERO;
                    }

                    poentryMap.get(poentryid).set("qty", newQty);
                }
            }
        }

        // A recalculation is triggered for every row index of every bill, not only for rows whose
        // quantity changed, so fields that depend on qty are refreshed.
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();

        for (ExtendedDataEntity extendedDataEntity : entitys) {

            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();

            DynamicObjectCollection dynentrys = dynamicObject.getDynamicObjectCollection("materialentry");

            if(dynentrys == null || dynentrys.isEmpty()){
                continue;
            }

            for (int i = 0; i < dynentrys.size(); i++) {

                iCalDynamic.proChanged(dynamicObject, "materialentry",
                        "qty", i);

            }
        }
    }

    /**
	 * @desc 为单据设置默认值
	*/
	private void setDefaultValue(DynamicObject dynamicObject) {

		// 业务组织
		if (dynamicObject.get("org") == null) {
			// The organisation falls back to the current request's organisation only when the bill
			// has none.
			dynamicObject.set("org", RequestContext.get().getOrgId());
		}

		// 当前联系人
		if (dynamicObject.get("contacter") == null) {
			// The contact is set by id. When the current user has no matching partner person, the
			// id is 0.
			dynamicObject.set("contacter_id", getCurrentContacter());
		}
	}

	/**
	 * @desc 取当前操作用户的商业伙伴
	*/
	private Object getCurrentContacter() {
		// Looks for a business partner person that is linked to the current user and has status
		// "C". The first match's primary key is returned, and 0L is returned when nothing matches.
		QFilter qFilter = new QFilter("user", "=", UserServiceHelper.getCurrentUserId()).and(new QFilter("status", "=", "C"));

		DynamicObject[] operators = BusinessDataServiceHelper.load("scp_bizperson", "masterid,name,number",
                new QFilter[]{qFilter});

		if (operators != null && operators.length > 0) {
			return operators[0].getPkValue();
		}
		return 0L;
	}


	// 按策略设置分录上其他字段
	private void setRowPro(Map<String, String> paramMap, DynamicObjectType dynamicObjectType, DynamicObject row) {

		// A new formatter is made on each call, so no formatter state carries over between calls.
		// Dates must match "yyyy-MM-dd HH:mm:ss".
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String srcentryid = row.getString("srcentryid");

		DynamicProperty qtyPro = dynamicObjectType.getProperty("qty");
		DynamicProperty basicqtyPro = dynamicObjectType.getProperty("basicqty");
		DynamicProperty entrydelidatePro = dynamicObjectType.getProperty("entrydelidate");
		DynamicProperty promisedatePro = dynamicObjectType.getProperty("promisedate");
		DynamicProperty warehousePro = dynamicObjectType.getProperty("warehouse_id");
		DynamicProperty deliaddrPro = dynamicObjectType.getProperty("deliaddr");
		DynamicProperty dsbillidPro = dynamicObjectType.getProperty("dsbillid");
		DynamicProperty dsentryidPro = dynamicObjectType.getProperty("dsentryid");
		DynamicProperty dsbillnoPro = dynamicObjectType.getProperty("dsbillno");

		// Every key is a prefix plus the row's srcentryid. Missing or empty values leave the field
		// as the conversion set it.
		String dsBillId = paramMap.get("billid_" + srcentryid);
		if (dsBillId != null && !dsBillId.isEmpty()) {
			dsbillidPro.setValue(row, dsBillId);
		}
		String dsBillNo = paramMap.get("billno_" + srcentryid);
		if (dsBillNo != null && !dsBillNo.isEmpty()) {
			dsbillnoPro.setValue(row, dsBillNo);
		}
		String dsEntryId = paramMap.get("entryid_" + srcentryid);
		if (dsEntryId != null && !dsEntryId.isEmpty()) {
			dsentryidPro.setValue(row, dsEntryId);
		}
		// Quantities are checked only for null. A value that is present must parse as a
		// BigDecimal, or the constructor throws.
		String promiseQty = paramMap.get("qty_" + srcentryid);
		if(promiseQty != null){
			qtyPro.setValue(row, new BigDecimal(promiseQty));
		}
		String promiseBasicQty = paramMap.get("basicqty_" + srcentryid);
		if(promiseBasicQty != null){
			basicqtyPro.setValue(row, new BigDecimal(promiseBasicQty));
		}
		String promisedateString = paramMap.get("promisedate_" + srcentryid);
		// A parse failure is logged and leaves the promise date unchanged rather than stopping the
		// conversion.
		try {
			if (promisedateString != null && !promisedateString.trim().isEmpty()) {
				Date promisedate= sf.parse(promisedateString);
				promisedatePro.setValue(row, promisedate);
			}
		} catch (Exception exception) {
			logger.error("日期转换异常");
		}
		String deliverydate = paramMap.get("deliverydate_" + srcentryid);
		try {
			if (deliverydate != null && !deliverydate.trim().isEmpty()) {
				entrydelidatePro.setValue(row, sf.parse(deliverydate));
			}
		} catch (Exception exception) {
			logger.error("日期转换异常");
		}
		String warehouse = paramMap.get("warehouse_" + srcentryid);
		if (warehouse != null && !warehouse.isEmpty()) {
			// The warehouse value must be a numeric id, because Long.valueOf throws on anything
			// else and nothing catches it here.
			warehousePro.setValue(row, Long.valueOf(warehouse));
		}
		String deliaddr = paramMap.get("deliaddr_" + srcentryid);
		if (deliaddr != null && !deliaddr.isEmpty()) {
			deliaddrPro.setValue(row, deliaddr);
		}

	}

	
}
