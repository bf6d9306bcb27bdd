package kd.bos.entity.botp.runtime;

/**
 * Stand-in for the platform: why a source bill gave no target bill.
 */
public class SourceBillReport {
    private final String failMessage;

    public SourceBillReport(String failMessage) {
        this.failMessage = failMessage;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
