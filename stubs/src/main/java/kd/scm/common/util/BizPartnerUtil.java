package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the suite's shared library: limits the supplier to the business partners of the
 * current user's business persons in status C.
 */
public class BizPartnerUtil {
    public static QFilter assembleQFilterBizPartner() {
        List<Object> partnerIds = new ArrayList<>();
        for (DynamicObject person : BusinessDataServiceHelper.load("scp_bizperson", "bizpartner",
                new QFilter("user", "=", RequestContext.get().getCurrUserId()).and(new QFilter("status", "=", "C")).toArray())) {
            partnerIds.add(person.get("bizpartner_id"));
        }
        return new QFilter("supplier", "in", partnerIds);
    }
}
