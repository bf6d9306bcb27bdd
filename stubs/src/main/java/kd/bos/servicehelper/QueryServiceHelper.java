package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform: a query over the in-memory store.
 */
public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(BusinessDataServiceHelper.load(entityName, selectFields, filters));
    }
}
