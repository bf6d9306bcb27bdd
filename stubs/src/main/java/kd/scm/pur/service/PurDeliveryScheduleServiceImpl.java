/*
 * Works from stored bills: a schedule counts as drawn once any sales outbound row cites it, and
 * outbound quantities keyed by row id text are added to sumoutstockqty, then saved.
 */
package kd.scm.pur.service;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the purchase app: the delivery schedule service, computed from the store.
 */
public class PurDeliveryScheduleServiceImpl implements IPurDeliveryScheduleService {
    @Override
    public Boolean verifyIsDraw(Long billId) {
        return BusinessDataServiceHelper.load("scp_saloutstock", "id", new QFilter("materialentry.dsbillid", "=", billId).toArray()).length > 0;
    }

    @Override
    public void updateRelateSalOutQty(Map<Long, Map<String, BigDecimal>> paramMap) {
        for (Map.Entry<Long, Map<String, BigDecimal>> bill : paramMap.entrySet()) {
            DynamicObject[] schedules = BusinessDataServiceHelper.load("pur_deliveryschedule", "materialentry",
                    new QFilter("id", "=", bill.getKey()).toArray());
            for (DynamicObject schedule : schedules) {
                for (DynamicObject row : schedule.getDynamicObjectCollection("materialentry")) {
                    BigDecimal qty = bill.getValue().get(row.getString("id"));
                    if (qty != null) {
                        row.set("sumoutstockqty", row.getBigDecimal("sumoutstockqty").add(qty));
                    }
                }
            }
            SaveServiceHelper.saveOperate("pur_deliveryschedule", schedules, null);
        }
    }

    @Override
    public FormShowParameter assembleShowParameter(Object entryId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pur_deliveryschedule");
        parameter.setCustomParam("entryId", entryId);
        for (DynamicObject schedule : BusinessDataServiceHelper.load("pur_deliveryschedule", "id",
                new QFilter("materialentry.id", "=", entryId).toArray())) {
            parameter.setCustomParam("pkId", schedule.getPkValue());
        }
        return parameter;
    }
}
