package kd.scm.pur.service;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.form.FormShowParameter;

/**
 * Stand-in for the purchase app: its delivery schedule service, reached by DispatchServiceHelper.
 */
public interface IPurDeliveryScheduleService {
    Boolean verifyIsDraw(Long billId);

    void updateRelateSalOutQty(Map<Long, Map<String, BigDecimal>> paramMap);

    FormShowParameter assembleShowParameter(Object entryId);
}
