package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

/**
 * Stand-in for the platform: the target bills a push built, and the reports of the source bills that gave none.
 */
public class ConvertOperationResult {
    private final List<DynamicObject> targets;
    private final List<SourceBillReport> billReports;
    private final String message;

    public ConvertOperationResult(List<DynamicObject> targets, List<SourceBillReport> billReports, String message) {
        this.targets = targets;
        this.billReports = billReports;
        this.message = message;
    }

    public boolean isSuccess() {
        return !targets.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider refDataProvider, MainEntityType type) {
        refDataProvider.fillReferenceData(targets.toArray(), type);
        return new ArrayList<>(targets);
    }

    public void release(IRefrencedataProvider refDataProvider, MainEntityType type) {
        targets.clear();
    }
}
