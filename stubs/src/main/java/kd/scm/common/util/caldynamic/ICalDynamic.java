package kd.scm.common.util.caldynamic;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the suite's shared library: recalculates a row after one of its fields changed.
 */
public interface ICalDynamic {
    void proChanged(DynamicObject bill, String entryKey, String field, int rowIndex);
}
