package kd.scm.common.util.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;

/**
 * Stand-in for the suite's shared library: recalculates every row of an entry from its qty.
 */
public class Cal4DynamicObj {
    public static void calByQty(DynamicObject bill, String entryKey) {
        ICalDynamic calculation = new CalDynamicFactory().createCal();
        for (int i = 0; i < bill.getDynamicObjectCollection(entryKey).size(); i++) {
            calculation.proChanged(bill, entryKey, "qty", i);
        }
    }
}
