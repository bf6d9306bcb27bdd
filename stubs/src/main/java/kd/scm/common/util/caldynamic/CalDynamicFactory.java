package kd.scm.common.util.caldynamic;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the suite's shared library: a calculation that keeps a row's amount at price times qty.
 */
public class CalDynamicFactory {
    public ICalDynamic createCal() {
        return (bill, entryKey, field, rowIndex) -> {
            DynamicObject row = bill.getDynamicObjectCollection(entryKey).get(rowIndex);
            row.set("amount", row.getBigDecimal("price").multiply(row.getBigDecimal("qty")));
        };
    }
}
