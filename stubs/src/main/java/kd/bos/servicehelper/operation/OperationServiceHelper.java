package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform: runs an operation on bills (or on the stored bills of the given ids) by saving
 * them; with the variable isOnlyValidator "true" it only checks that the bills exist. Answers the
 * operation's success message from the metadata.
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataEntities, OperateOption option) {
        DynamicObject[] bills = dataEntities instanceof DynamicObject[] ? (DynamicObject[]) dataEntities
                : BusinessDataServiceHelper.load(entityNumber, "id", new QFilter("id", "in", Arrays.asList(dataEntities)).toArray());
        OperationResult result;
        if ("true".equals(option.getVariableValue("isOnlyValidator"))) {
            result = new OperationResult();
            Arrays.stream(bills).forEach(bill -> result.getSuccessPkIds().add(bill.getPkValue()));
        } else {
            result = SaveServiceHelper.saveOperate(entityNumber, bills, option);
        }
        result.setSuccess(bills.length == dataEntities.length);
        result.setMessage(String.valueOf(EntityMetadataCache.getDataEntityOperate(entityNumber, operationKey).get("successMsg")));
        return result;
    }
}
