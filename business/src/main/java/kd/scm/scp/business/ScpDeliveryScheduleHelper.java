/*
 * Runs the supplier-side actions on delivery schedules. It checks which schedule rows may be
 * delivered, confirms promises through the confirmpromise operation, and turns the source purchase
 * order entries of deliverable rows into saved scp_saloutstock bills through a conversion push.
 * executeDeliver reads the split strategy. Under splitrow, doMultiRowExecute makes one push and
 * passes a JSON list per order entry. Under splitbill, doMultiBillExecute pushes in rounds through
 * doPush, using flat suffixed parameters. Both strategies end in getConvertRuleElement and
 * executePush, and results travel as maps keyed succed, message and data. The logger is the only
 * shared state, and executeDeliver does not itself recheck row status or promise dates.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.LanguageHelper;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 描述 交货计划辅助类。
 */
public final class ScpDeliveryScheduleHelper {

	/**
	 * Written to only when a push is built, to record the localized name of the chosen conversion
	 * rule.
	 */
	private static final Log log = LogFactory.getLog(ScpDeliveryScheduleHelper.class.getName());

    /**
     * 执行计划发货。
     * @param dynamicObjects 元数据
     * @param deliverEntryId 可计划发货的分录数据
     * @return Map 结果消息
     */
    public static Map<String, Object> executeDeliver(DynamicObject[] dynamicObjects, Set<String> deliverEntryId) {
        // Starts as a success, and the chosen strategy's result keys are then merged over it, so a
        // strategy's succed or message replaces these values.
        Map<String, Object> returnMap = new HashMap<>(2);
        returnMap.put("succed", Boolean.TRUE);
        if (deliverEntryId.size() > 0) {
            String defaultspiltStrategy = "splitrow";
            String spiltStrategy = ScpBillParamHelper.getStringBillParam("pur_deliveryschedule", "splitstrategy");
            // A blank bill parameter falls back to splitrow. The value is compared ignoring case,
            // so "SplitBill" also selects the bill strategy. Any other value matches neither
            // branch, and the map is returned as succed TRUE with no push and no message.
            if (spiltStrategy.isEmpty()) {
                spiltStrategy = defaultspiltStrategy;
            }
            // Built once here for the row strategy only; the bill strategy builds its own copy
            // inside doMultiBillExecute.
            Map<String, String> deliveryExtEntryPro = assembleDeliveryExtEntryPro();
            if ("splitrow".equalsIgnoreCase(spiltStrategy)) {
                returnMap.putAll(doMultiRowExecute(dynamicObjects, new ArrayList<>(deliverEntryId), deliveryExtEntryPro));
            } else if ("splitbill".equalsIgnoreCase(spiltStrategy)) {
                // The same returnMap is passed in so that each push round can accumulate succed,
                // data and message into it across rounds.
                returnMap.putAll(doMultiBillExecute(dynamicObjects, deliverEntryId, returnMap));
            }
        } else {
            // An empty selection fails at once with a localized message, and the split strategy is
            // never read.
            returnMap.put("succed", Boolean.FALSE);
            returnMap.put("message", ResManager.loadKDString("不存在满足发货条件的行。", "ScpDeliveryScheduleHelper_0", "scm-scp-business"));
        }
        return returnMap;
    }

    /**
     * 判断是否生单。
     * @param billId 单据id
     * @return Boolean 判断结果
     */
    public static Boolean verifyIsDraw(Long billId) {
        // Delegates to the pur app's IPurDeliveryScheduleService through the dispatch service and
        // casts its Object result to Boolean.
        return (Boolean)DispatchServiceHelper.invokeBizService("scm", "pur", "IPurDeliveryScheduleService",
                "verifyIsDraw", new Object[]{billId});
    }


    /**
     * 组装可计划发货行数据。
     * @deprecated 已过时
     * @param dynamicObjects 元数据
     * @return Set 可计划发货的分录数据
     */
    @Deprecated
    public static Set<String> assembleCanDeliveryData(DynamicObject[] dynamicObjects){
        // The deprecated form treats every entry of every given bill as selected, then applies the
        // same checks as the two-argument overload.
        Set<Long> selectRows = new HashSet<>(156);
        for (DynamicObject bill : dynamicObjects) {
            DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : materialentry) {
                selectRows.add(row.getLong("id"));
            }
        }
        return assembleCanDeliveryData(dynamicObjects, selectRows);
    }

    /**
     * 组装可计划发货行数据。
     * @param dynamicObjects 元数据
     * @param selectRows 选择行
     * @return Set 可计划发货的分录数据
     */
    public static Set<String> assembleCanDeliveryData(DynamicObject[] dynamicObjects, Set<Long> selectRows){
        // Collects the ids, as strings, of selected rows that pass every check. Any failure
        // anywhere makes the whole call throw rather than return a partial set.
        Set<String> canDeliveryEntry = new HashSet<>(156);
        // 计划发货一次只能操作一个承诺日期的数据，此处要判断承诺日期是否一致
        Set<Date> unindate = new HashSet<>();
        StringBuilder checkMessage = new StringBuilder();
        for (DynamicObject bill : dynamicObjects) {
            DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : materialentry) {
                Long entryId = row.getLong("id");
                // Rows not in selectRows are ignored entirely, including for the promise date
                // comparison below.
                if (selectRows.contains(entryId)) {
                    String promisestatus = row.getString("promisestatus");
                    String entrystatus = row.getString("entrystatus");
                    Date promisedate = row.getDate("promisedate");
                    // A row without a promise date adds nothing to the date set, so it never
                    // causes the mixed-date error.
                    if (promisedate != null) {
                        unindate.add(promisedate);
                    }
                    BigDecimal promiseqty = row.getBigDecimal("promiseqty");
                    BigDecimal sumoutstockqty = row.getBigDecimal("sumoutstockqty");
                    // The quantity rule applies only when promiseqty is positive. Example:
                    // promised 100 with 100 already out-stocked is rejected, promised 100 with 30
                    // out is kept for the status test, and promised 0 skips this check.
                    if (promiseqty.compareTo(BigDecimal.ZERO) > 0 && sumoutstockqty.compareTo(promiseqty) >= 0) {
                        checkMessage.append(ResManager.loadKDString("已发货数量小于承诺数量时才能发货。",
                                "ScpDeliveryScheduleHelper_5", "scm-scp-business")).append("\n");
                        continue;
                    }
                    // Only a row whose promise status code is B and whose entry status code is A
                    // is accepted; every other combination adds the status message for that row.
                    if ("B".equalsIgnoreCase(promisestatus) && "A".equalsIgnoreCase(entrystatus)) {
                        canDeliveryEntry.add(String.valueOf(entryId));
                    } else {
                        checkMessage.append(ResManager.loadKDString("行状态为正常且已承诺的分录才允许发货。",
                                "ScpDeliveryScheduleHelper_6", "scm-scp-business")).append("\n");
                    }
                }
            }
        }
        // Example: selected rows promised for two different dates leave two entries in the set,
        // which adds the date message even when every row passed its own checks.
        if (!unindate.isEmpty() && unindate.size() > 1) {
            checkMessage.append(ResManager.loadKDString("所选的数据承诺日期一致才能同时发货。",
                    "ScpDeliveryScheduleHelper_7", "scm-scp-business"));
        }
        // All messages gathered above, one per failing row plus the date message, are raised
        // together in a single KDException.
        if (checkMessage.length() > 0) {
            throw new KDException(new ErrorCode("SRMEXCEPTIONCODE001", checkMessage.toString()));
        }
        return canDeliveryEntry;
    }

    /**
     * 判断整单是否有未提交的出库单，若有，则不允许发货
     * @param dynamicObjects 发货数据
     * @param selectRows 选择行
     * @return Map 结果
     */
    public static Map<String, Object> verifyDraftSaloutStockBill(DynamicObject[] dynamicObjects, Set<Long> selectRows) {
        // Gathers the source order entry ids and order bill ids of the selected schedule rows so
        // they can be checked together.
        Set<String> checkOrderEntry = new HashSet<>(selectRows.size());
        Set<Long> orderBillIds = new HashSet<>(checkOrderEntry.size());
        for (DynamicObject bill : dynamicObjects) {
            DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : materialentry) {
                Long entryId = row.getLong("id");
                if (selectRows.contains(entryId)) {
                    String srcentryid = row.getString("srcentryid");
                    String srcbillid = row.getString("srcbillid");
                    // An empty string or "0" means the row has no source order entry, so it is
                    // left out of the check.
                    if (!srcentryid.isEmpty() && !"0".equals(srcentryid)) {
                        checkOrderEntry.add(srcentryid);
                    }
                    if (!srcbillid.isEmpty() && !"0".equals(srcbillid)) {
                        orderBillIds.add(Long.parseLong(srcbillid));
                    }
                }
            }
        }
        Map<String, Object> resultMap = new HashMap<>(3);
        resultMap.put("succed", Boolean.TRUE);
        // The order check result is merged first and the draft out-stock check second, so any key
        // both return ends up with the draft check's value.
        if (!checkOrderEntry.isEmpty()) {
            resultMap.putAll(ScpOrderBillHelper.assembleEntryCheckMessage(orderBillIds));
            resultMap.putAll(ScpSalOutStockBillHelper.verifySalOutDraftData(checkOrderEntry, Boolean.FALSE));
            orderBillIds.clear();
            checkOrderEntry.clear();
        }else{
            // When no selected row has a source order entry, the result is a failure, because only
            // order-sourced rows can be executed.
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("暂不支持非来源采购订单的计划执行发货。", "ScpDeliveryScheduleHelper_8", "scm-scp-business"));
        }
        return resultMap;
    }

    /**
     * 校验供应商期望的行。
     * @param pkIds 主键集合
     * @param listSelectedRows 选择行信息
     * @return OperationResult 执行结果
     */
    public static OperationResult executeConfirmPromiseCheck(Object[] pkIds, ListSelectedRowCollection listSelectedRows) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("currbizappid", "scp");
        // isOnlyValidator asks the confirmpromise operation to run its validations only, so this
        // call checks the rows without confirming them.
        operateOption.setVariableValue("isOnlyValidator", "true");
        String selectedRowsJson = SerializationUtils.toJsonString(listSelectedRows);
        // The selected rows travel to the operation as JSON in an option variable, so the
        // operation knows which entries were picked.
        operateOption.setVariableValue("bos_listselectedrowcollection", selectedRowsJson);
        return OperationServiceHelper.executeOperate("confirmpromise", "pur_deliveryschedule", pkIds, operateOption);
    }

    /**
     * 执行确认承诺。
     * @param dynamicObjects 元数据
     * @param listSelectedRows 选择行
     * @return OperationResult 执行结果
     */
    public static OperationResult executeConfirmPromise(DynamicObject[] dynamicObjects, ListSelectedRowCollection listSelectedRows) {
        OperateOption operateOption = OperateOption.create();
        // Entry primary keys of the selected rows; changed rows outside this set have their
        // promise fields reset below.
        Set<Object> selectedEntryIds = new HashSet<>(listSelectedRows.size());
        for (ListSelectedRow selectedRow : listSelectedRows) {
            selectedEntryIds.add(selectedRow.getEntryPrimaryKeyValue());
        }
        operateOption.setVariableValue("currbizappid", "scp");
        String selectedRowsJson = SerializationUtils.toJsonString(listSelectedRows);
        operateOption.setVariableValue("bos_listselectedrowcollection", selectedRowsJson);
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("materialentry");
            // Properties are looked up once per bill from the entry type and are null when that
            // type lacks the field, hence the null checks before each set.
            DynamicObjectType dynamicObjectType = rows.getDynamicObjectType();
            DynamicProperty promiseqty = dynamicObjectType.getProperty("promiseqty");
            DynamicProperty promisebasicqty = dynamicObjectType.getProperty("promisebasicqty");
            DynamicProperty promisedate = dynamicObjectType.getProperty("promisedate");
            DynamicProperty supplierremark = dynamicObjectType.getProperty("supplierremark");
            for (DynamicObject row : rows) {
                Object entryPkId = row.getPkValue();
                // Example: the user edited rows 1 and 2 but selected only row 1. Row 2's promise
                // quantity, base quantity, date and remark are reset to zero, null and empty, so
                // only row 1's promise is submitted.
                if (row.getDataEntityState().isChanged() && !selectedEntryIds.contains(entryPkId)){
                    if (promiseqty != null) {
                        promiseqty.setValue(row, BigDecimal.ZERO);
                    }
                    if (promisebasicqty != null) {
                        promisebasicqty.setValue(row, BigDecimal.ZERO);
                    }
                    if (promisedate != null) {
                        promisedate.setValue(row, null);
                    }
                    if (supplierremark != null) {
                        supplierremark.setValue(row, "");
                    }
                }
            }
        }
        // The full bill objects, including the reset rows, are submitted to confirmpromise with
        // the currbizappid and selected-row options set above.
        return OperationServiceHelper.executeOperate("confirmpromise", "pur_deliveryschedule", dynamicObjects, operateOption);
    }

    /**
     * 多行拆分的执行方法。
     * @param dynamicObjects 元数据
     * @param canDeliverEntryId 可计划发货行
     * @param deliveryExtEntryPro SDK映射关系
     * @return Map 消息结果
     */
    private static Map<String, Object> doMultiRowExecute(DynamicObject[] dynamicObjects, List<String> canDeliverEntryId, Map<String, String> deliveryExtEntryPro){
        Map<String, Object> returnMap = new HashMap<>(2);
        returnMap.put("succed", Boolean.TRUE);
        returnMap.put("message", "");
        // Source order bill id mapped to its entry ids. It is a linked map, so rows are selected
        // in the order the bills and rows were read.
        Map<Long, Collection<Long>> pushOrderData = new LinkedHashMap<>(20);
        // 发货明细与下发分录的映射
        LinkedHashMap<String, List<Map<String, String>>> rowDeliverInfoMap = new LinkedHashMap<>(56);
        for (DynamicObject bill : dynamicObjects) {
            DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : materialentry) {
                String entryId = row.getString("id");
                String poBillId = row.getString("srcbillid");
                String poEntryId = row.getString("srcentryid");
                // Only deliverable rows that carry both a source order id and a source entry id
                // take part; other rows are skipped without any message.
                if (canDeliverEntryId.contains(entryId) && !poBillId.isEmpty() && !poEntryId.isEmpty()) {
                    Collection<Long> orderEntry = pushOrderData.get(Long.parseLong(poBillId));
                    if (orderEntry != null) {
                        orderEntry.add(Long.parseLong(poEntryId));
                    } else {
                        orderEntry = new ArrayList<>(16);
                        orderEntry.add(Long.parseLong(poEntryId));
                        pushOrderData.put(Long.parseLong(poBillId), orderEntry);
                    }
                    // Several schedule rows from the same order entry share one list here, so a
                    // single push carries every one of their payloads for that entry.
                    List<Map<String, String>> salOutInfoS = rowDeliverInfoMap.get(poEntryId);
                    if (salOutInfoS != null){
                        salOutInfoS.add(assembleCosmicSelfParam(poEntryId, bill, row, deliveryExtEntryPro));
                    } else {
                        salOutInfoS = new ArrayList<>();
                        salOutInfoS.add(assembleCosmicSelfParam(poEntryId, bill, row, deliveryExtEntryPro));
                        rowDeliverInfoMap.put(poEntryId, salOutInfoS);
                    }
                }
            }
        }
        if (!pushOrderData.isEmpty()){
            // Without a conversion rule nothing is pushed, and the result stays succed TRUE with
            // an empty message.
            ConvertRuleElement convertRuleElementParam = getConvertRuleElement();
            if (convertRuleElementParam != null) {
                log.info(convertRuleElementParam.getName().getLocaleValue());
                PushArgs pushArgs = new PushArgs();
                List<ListSelectedRow> selectedRowList = new ArrayList<>();
                for (Map.Entry<Long, Collection<Long>> entry : pushOrderData.entrySet()) {
                    Long entryKey = entry.getKey();
                    for (Long next : entry.getValue()) {
                        ListSelectedRow listSelectedRow = new ListSelectedRow();
                        listSelectedRow.setPrimaryKeyValue(entryKey);
                        listSelectedRow.setEntryEntityKey("materialentry");
                        listSelectedRow.setEntryPrimaryKeyValue(next);
                        selectedRowList.add(listSelectedRow);
                    }
                }
                // 自定义参数
                pushArgs.addCustomParam("splitstrategy", "splitrow");
                pushArgs.setSourceEntityNumber("scp_order");
                pushArgs.setTargetEntityNumber("scp_saloutstock");
                pushArgs.setBuildConvReport(true);
                pushArgs.setRuleId(convertRuleElementParam.getId());
                pushArgs.setSelectedRows(selectedRowList);
                // Each source order entry id becomes a custom parameter key whose value is the
                // JSON list of its schedule rows' payloads.
                for (Map.Entry<String, List<Map<String, String>>> entry : rowDeliverInfoMap.entrySet()) {
                    pushArgs.addCustomParam(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
                }
                // Push and save results replace the initial succed and message and may add data.
                returnMap.putAll(executePush(pushArgs));
            }
        }
        return returnMap;
    }

    /**
     * 获取交互信息。
     * @param poEntryId 采购订单id
     * @param bill 订单
     * @param row 分录
     * @param deliveryExtEntryPro 映射
     * @return Map
     */
    private static Map<String, String> assembleCosmicSelfParam(String poEntryId, DynamicObject bill, DynamicObject row, Map<String, String> deliveryExtEntryPro) {
        // A new formatter is made on each call; dates are written as full date and time text.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, String> orderInfoMap = new LinkedHashMap<>(50);
        Map<String, String> billMap = new HashMap<>(16);
        String srcentryid = row.getString("srcentryid");
        String billId = bill.getString("id");
        String billNo = bill.getString("billno");
        String entryId = row.getString("id");
        // Every key ends with "_" plus the source entry id, so payloads for many order entries can
        // sit in one flat map in split-bill mode.
        orderInfoMap.put("billid_" + srcentryid, billId);
        orderInfoMap.put("billno_" + srcentryid, billNo);
        orderInfoMap.put("entryid_" + srcentryid, entryId);
        BigDecimal promiseqty = row.getBigDecimal("promiseqty");
        BigDecimal sumoutstockqty = row.getBigDecimal("sumoutstockqty");
        BigDecimal promiseBasicqty = row.getBigDecimal("promisebasicqty");
        BigDecimal sumoutstockbaseqty = row.getBigDecimal("sumoutstockbaseqty");
        // The quantity sent is the part not yet out-stocked. Example: promiseqty 100 and
        // sumoutstockqty 30 give "70". The base quantity is worked out the same way from its own
        // fields.
        orderInfoMap.put("qty_" + srcentryid, promiseqty.subtract(sumoutstockqty).toPlainString());
        orderInfoMap.put("basicqty_" + srcentryid, promiseBasicqty.subtract(sumoutstockbaseqty).toPlainString());
        Date promisedate = row.getDate("promisedate");
        if (promisedate != null) {
            orderInfoMap.put("promisedate_" + srcentryid, sf.format(promisedate));
        }
        Date deliverydate = row.getDate("deliverydate");
        if (deliverydate != null) {
            orderInfoMap.put("deliverydate_" + srcentryid, sf.format(deliverydate));
        }
        DynamicObject warehouse = row.getDynamicObject("warehouse");
        if (warehouse != null) {
            orderInfoMap.put("warehouse_" + srcentryid, warehouse.getString("id"));
        }
        String deliaddr = row.getString("deliaddr");
        if (deliaddr != null && !deliaddr.isEmpty()) {
            orderInfoMap.put("deliaddr_" + srcentryid, deliaddr);
        }
        // 头部信息映射
        billMap.putAll(assembleDeliveryExtStockBill(bill, deliveryExtEntryPro));
        orderInfoMap.putAll(billMap);
        // Entry-level extension fields also get the source entry id suffix, while the header
        // fields merged just above keep their keys unchanged.
        Map<String, String> deliveryEntryData = assembleDeliveryExtStockBill(row, deliveryExtEntryPro);
        if (!deliveryEntryData.isEmpty()) {
            for (Map.Entry<String, String> entry : deliveryEntryData.entrySet()) {
                orderInfoMap.put(entry.getKey() + "_" + srcentryid, entry.getValue());
            }
        }
        return orderInfoMap;
    }


    /**
     * 多订单拆分的执行方法。
     * @param dynamicObjects 元数据
     * @param canDeliverEntryId 可计划发货行
     * @param returnMap 消息结果
     * @return Map 结果
     */
    private static Map<String, Object> doMultiBillExecute(DynamicObject[] dynamicObjects, Set<String> canDeliverEntryId, Map<String, Object> returnMap) {
        // Drives the round loop: it starts with all deliverable ids and is then replaced by the
        // ids gathered in each round.
        List<String> unDoData = new ArrayList<>(canDeliverEntryId);
        Map<String, String> deliveryExtEntryPro = assembleDeliveryExtEntryPro();
        List<String> unDoTempData;
        // Schedule entry id mapped to source entry id for every row pushed in any round, so a
        // pushed row is skipped in later rounds.
        Map<String, String> havePushBill = new LinkedHashMap<>(256);
        // Deliveries run in rounds. Across the selected bills, a round takes at most one schedule row
        // per source order entry and defers the other rows with the same srcentryid, so one push never
        // carries the same order entry twice. Example: rows 11 and 12 of one bill both come from
        // order entry 5. Round one pushes 11, round two pushes 12, and round three finds nothing
        // deferred, so the loop ends.
        while (unDoData.size() > 0) {
            unDoTempData = new ArrayList<>();
            // 分单拆分，此处要按照订单纬度来下推，且每个下推所需要分录不能重复、已下推的不得重复参与推单
            Map<Long, Set<Long>> pushOrderData = new LinkedHashMap<>(20);
            Map<String, String> orderInfoMap = new LinkedHashMap<>(50);
            Map<String, String> havePush = new LinkedHashMap<>(1024);
            for (DynamicObject bill : dynamicObjects) {
                Set<Long> srcEntryIdSet = null;
                DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
                for (DynamicObject row : materialentry) {
                    String entryId = row.getString("id");
                    String srcbillid = row.getString("srcbillid");
                    String srcentryid = row.getString("srcentryid");
                    // havePushBill spans all rounds, so a row pushed in an earlier round is never
                    // pushed again. havePush starts empty in each round.
                    if (canDeliverEntryId.contains(entryId) && !srcbillid.isEmpty() && !srcentryid.isEmpty() && !havePushBill.containsKey(entryId)) {
                        // A second row for an order entry already taken this round is not pushed.
                        // Its id is noted so that another round runs, in which it can be pushed.
                        String entryHaveId = havePush.get(srcentryid);
                        if (entryHaveId != null) {
                            unDoTempData.add(entryHaveId);
                            continue;
                        }
                        // 记录已下推的分录，避免重复参与下推
                        havePushBill.put(entryId, srcentryid);
                        havePush.put(srcentryid, entryId);
                        srcEntryIdSet = pushOrderData.get(Long.parseLong(srcbillid));
                        if (srcEntryIdSet != null) {
                            srcEntryIdSet.add(Long.parseLong(srcentryid));
                        } else {
                            srcEntryIdSet = new HashSet<>();
                            srcEntryIdSet.add(Long.valueOf(srcentryid));
                            pushOrderData.put(Long.parseLong(srcbillid), srcEntryIdSet);
                        }
                        // Payloads of every row in the round merge into one flat map. Suffixed
                        // keys stay separate, and an unsuffixed header key takes the value from
                        // the last row that set it.
                        orderInfoMap.putAll(assembleCosmicSelfParam(srcentryid, bill, row, deliveryExtEntryPro));
                    }
                }
            }
            // doPush builds and runs one push for all order entries chosen in this round.
            if (!pushOrderData.isEmpty()) {
                Map<String, Object> tempMap = doPush(pushOrderData, orderInfoMap);
                // Across rounds, one failed round makes succed false, saved ids are appended to the
                // first round's list, and messages are concatenated.
                if (!Boolean.FALSE.equals(returnMap.get("succed"))) {
                    returnMap.put("succed", tempMap.get("succed"));
                }
                List<Object> tempdata = (List)returnMap.get("data");
                if (tempdata != null) {
                    tempdata.addAll((List) tempMap.getOrDefault("data", new ArrayList<>()));
                } else {
                    returnMap.put("data", tempMap.get("data"));
                }
                Object tempMessage = returnMap.get("message");
                if (tempMessage != null) {
                    StringBuilder message = new StringBuilder(tempMessage.toString());
                    message.append(tempMap.get("message"));
                    returnMap.put("message", message.toString());
                }else {
                    returnMap.put("message", tempMap.get("message"));
                }
            } else {
                // A round that selects nothing marks the whole result as failed and sets the
                // non-order-source message in place of any earlier message.
                returnMap.put("succed", Boolean.FALSE);
                returnMap.put("message", ResManager.loadKDString("暂不支持非来源采购订单的计划执行发货。", "ScpDeliveryScheduleHelper_8", "scm-scp-business"));
            }
            // The loop ends once a round defers nothing.
            unDoData = unDoTempData;
        }
        return returnMap;
    }

    /**
     * 将数据下推给出库单。
     * @param pushOrderData 下推单据数据
     * @param orderInfoMap 接口数据传给生成下游的方法
     * @return Map 反馈信息
     */
    private static Map<String, Object> doPush(Map<Long, Set<Long>> pushOrderData, Map<String, String> orderInfoMap) {
        Map<String, Object> returnMap = new HashMap<>(2);
        returnMap.put("succed", Boolean.TRUE);
        returnMap.put("message", "");
        // If no rule can be found, the result is returned as succed TRUE with an empty message and
        // no data.
        ConvertRuleElement convertRuleElementParam = getConvertRuleElement();
        if (convertRuleElementParam != null) {
            log.info(convertRuleElementParam.getName().getLocaleValue());
            PushArgs pushArgs = new PushArgs();
            List<ListSelectedRow> selectedRowList = new ArrayList<>();
            for (Map.Entry<Long, Set<Long>> entry : pushOrderData.entrySet()) {
                Long entryKey = entry.getKey();
                for (Long next : entry.getValue()) {
                    ListSelectedRow listSelectedRow = new ListSelectedRow();
                    listSelectedRow.setPrimaryKeyValue(entryKey);
                    listSelectedRow.setEntryEntityKey("materialentry");
                    listSelectedRow.setEntryPrimaryKeyValue(next);
                    selectedRowList.add(listSelectedRow);
                }
            }
            pushArgs.setSourceEntityNumber("scp_order");
            pushArgs.setTargetEntityNumber("scp_saloutstock");
            pushArgs.setBuildConvReport(true);
            pushArgs.setRuleId(convertRuleElementParam.getId());
            // 自定义参数
            pushArgs.addCustomParam("splitstrategy", "splitbill");
            pushArgs.setSelectedRows(selectedRowList);
            // In split-bill mode the payload goes as flat suffixed key and value pairs rather than
            // a JSON list per entry.
            for (Map.Entry<String, String> entry : orderInfoMap.entrySet()) {
                pushArgs.addCustomParam(entry.getKey(), entry.getValue());
            }
            returnMap.putAll(executePush(pushArgs));
        }
        return returnMap;
    }

    /**
     * 获取下推规则。
     * @return ConvertRuleElement 规则
     */
    private static ConvertRuleElement getConvertRuleElement() {
        // Tries the conversion rule with this fixed id first.
        ConvertRuleElement convertRuleElementParam = ConvertMetaServiceHelper.loadRule("317243670003d4ac");
        // 指定规则不可用时，优先取启用的默认下推规则，否则取第一个启用的下推规则
        if (convertRuleElementParam == null || !convertRuleElementParam.isEnabled()) {
            List<ConvertRuleElement> ruleList = ConvertMetaServiceHelper.loadRules("scp_order", "scp_saloutstock");
            if (ruleList != null && !ruleList.isEmpty()) {
                // Example: rules listed as enabled non-default A, then enabled default B. A is
                // taken first, then B replaces it and the loop stops. If no default is enabled,
                // the first enabled rule stays chosen.
                for (ConvertRuleElement convertRuleElement : ruleList) {
                    if (convertRuleElement.isEnabled() && convertRuleElement.isDefRule()) {
                        convertRuleElementParam = convertRuleElement;
                        break;
                    } else if (convertRuleElement.isEnabled() && (convertRuleElementParam == null || !convertRuleElementParam.isEnabled())){
                        convertRuleElementParam = convertRuleElement;
                    }
                }
            }
        }
        // If no enabled rule exists, this returns whatever loadRule gave, which may be null or the
        // disabled fixed rule.
        return convertRuleElementParam;
    }


    /**
     * 执行下推。
     * @param pushArgs 下推参数
     * @return Map 结果
     */
    private static Map<String, Object> executePush(PushArgs pushArgs) {
        Map<String, Object> returnMap = new HashMap<>(2);
        returnMap.put("succed", Boolean.TRUE);
        returnMap.put("message", "");
        // Added to every push, from either strategy, just before it runs.
        pushArgs.addCustomParam("ignorechecksource", "true");
        // A null push result falls to the final branch and reports the common order push error
        // message.
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        if (result != null) {
            if (result.isSuccess()) {
                MainEntityType mainType = EntityMetadataCache.getDataEntityType("scp_saloutstock");
                // References in the generated bills are filled through BusinessDataServiceHelper
                // while they are loaded.
                IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                    @Override
                    public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                        BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
                    }
                };
                List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
                // Conversion results are released only after the target objects have been loaded
                // from them.
                result.release(refDataProvider, mainType);
                OperateOption operateOption = OperateOption.create();
                // Passes ishasright as "true" to the save operation of the generated out-stock
                // bills.
                operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
                OperationResult operationResult = SaveServiceHelper.saveOperate("scp_saloutstock", targetData.toArray(new DynamicObject[0]), operateOption);
                // If the save result is null, the map keeps succed TRUE with an empty message and
                // no data key.
                if (operationResult != null) {
                    // Success requires the save to succeed and return at least one primary key;
                    // those keys become the data list that the split-bill rounds append to.
                    if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                        returnMap.put("data", operationResult.getSuccessPkIds());
                        returnMap.put("succed", Boolean.TRUE);
                    } else {
                        returnMap.put("succed", Boolean.FALSE);
                        StringBuilder messageError = new StringBuilder();
                        // The error text is the save message followed by every error or validation
                        // message, each ending in a newline and tab.
                        messageError.append(operationResult.getMessage()).append("\n\t");
                        for (IOperateInfo error : operationResult.getAllErrorOrValidateInfo()) {
                            messageError.append(error.getMessage()).append("\n\t");
                        }
                        returnMap.put("message", messageError.toString());
                    }
                }
            } else {
                returnMap.put("succed", Boolean.FALSE);
                StringBuilder message = new StringBuilder();
                // A failed conversion reports the overall message followed by each source bill's
                // fail message.
                message.append(result.getMessage()).append("\t\n");
                for (SourceBillReport report : result.getBillReports()) {
                    message.append(report.getFailMessage()).append("\t\n");
                }
                returnMap.put("message", message.toString());
            }
        } else {
            returnMap.put("succed", Boolean.FALSE);
            returnMap.put("message", ResManager.loadKDString("采购订单下推单据异常",  "ScmcUtil_13", "scm-common"));
        }
        return returnMap;
    }

    /**
     * 获取操作描述。
     * @return String 操作描述
     */
    public static String getOpName() {
        // Reads the confirmpromise operation's metadata on the delivery schedule and returns its
        // localized name.
        Map<String, Object> entityOperate = EntityMetadataCache.getDataEntityOperate("pur_deliveryschedule", "confirmpromise");
        return LanguageHelper.getLocalValue(entityOperate.get("name"));
    }

    /**
     * 获取成功描述。
     * @return String 成功描述
     */
    public static String getOpMessage() {
        Map<String, Object> entityOperate = EntityMetadataCache.getDataEntityOperate("pur_deliveryschedule", "confirmpromise");
        // Same metadata as getOpName, but returns the localized success message.
        return LanguageHelper.getLocalValue(entityOperate.get("successMsg"));
    }


    /**
     * 判断当前登陆人为该条数据的供应商用户
     * @param billId 主键id
     * @return Boolean 是否为供应商
     */
    public static Boolean verifySupplierUserCanDo(Object billId) {
        Set<Long> availablePks = new HashSet<>(1);
        // Only a bill with this id, billstatus C, and passing the business partner filter built
        // for the current user is counted. The data set is closed on every path.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                "pur_deliveryschedule", "id", new QFilter[]{new QFilter("id", "=", billId)
                        .and(new QFilter("billstatus", "=", "C")).and(BizPartnerUtil.assembleQFilterBizPartner())}, "id")) {
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                availablePks.add(row.getLong("id"));
            }
        }
        // True only when the filtered query returned at least one row for this id.
        return !availablePks.isEmpty();
    }

    /**
     * 组装交货分录扩展字段与业务实体字段的映射。
     * @return Map 客户自己特殊字段映射
     */
    public static Map<String, String> assembleDeliveryExtEntryPro() {
        // Returns a new empty linked map on each call; callers then pass it as the field mapping
        // to SDKTransferHelper.
        Map<String, String> sdkEntryMap = new LinkedHashMap<>(16);
        return sdkEntryMap;
    }

    /**
     * 组装交货单中的扩展数据到出库单。
     * @param bill 交货单
     * @param sdkEntryMap Map
     * @return Map 自定义字段映射
     */
    public static Map<String, String> assembleDeliveryExtStockBill(DynamicObject bill, Map<String, String> sdkEntryMap) {
        Map<String, String> extStockData = new LinkedHashMap<>(16);
        // Copies into a fresh linked map whatever SDKTransferHelper returns for this object and
        // mapping, with the third argument set to false.
        extStockData.putAll(SDKTransferHelper.executeTransfer(bill, sdkEntryMap, false));
        return extStockData;
    }

    /**
     * 回写计划发货上关联的发货数量。
     * @param paramMap key为主键id, value key计划行分录id value关联数量
     */
    public static void writeBackRelateSalOutQty(Map<Long, Map<String, BigDecimal>> paramMap) {
        // Delegates to the pur app's IPurDeliveryScheduleService with the whole map as its only
        // argument; nothing is returned.
        DispatchServiceHelper.invokeBizService("scm", "pur", "IPurDeliveryScheduleService",
                "updateRelateSalOutQty", new Object[] { paramMap });
    }

    /**
     * 组装打开编辑页的数据。
     * @param entryId 分录id
     * @return FormShowParameter 打开页的组装数据
     */
    public static FormShowParameter assembleShowParameter(Object entryId) {
        // Asks the pur app's delivery schedule service for the page parameters of this entry and
        // casts the result to FormShowParameter.
        return (FormShowParameter)DispatchServiceHelper.invokeBizService("scm", "pur", "IPurDeliveryScheduleService",
                "assembleShowParameter", new Object[] { entryId });
    }
}
