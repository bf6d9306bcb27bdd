/*
 * Keeps saved bills in an in-memory store and numbers new ids from a counter starting above 1000,
 * unlike the platform, which writes bills to its database.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform's save: gives new bills and rows ids, an empty billstatus "A", and stores a copy.
 */
public class SaveServiceHelper {
    private static long lastId = 1000L;

    public static synchronized OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject bill : dataEntities) {
            giveId(bill);
            if (bill.getDynamicObjectType().getProperty("billstatus") != null && bill.getString("billstatus").isEmpty()) {
                bill.set("billstatus", "A");
            }
            for (DynamicProperty property : bill.getDynamicObjectType().getProperties()) {
                if ("entry".equals(property.getType())) {
                    bill.getDynamicObjectCollection(property.getName()).forEach(SaveServiceHelper::giveId);
                }
            }
            BusinessDataServiceHelper.stored(entityName).put(bill.getPkValue(), (DynamicObject) OrmUtils.clone(bill, false, false));
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }

    private static void giveId(DynamicObject dataEntity) {
        if (dataEntity.getLong("id") == 0L) {
            dataEntity.set("id", ++lastId);
        }
    }
}
