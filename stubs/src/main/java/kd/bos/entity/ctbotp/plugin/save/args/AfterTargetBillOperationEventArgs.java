// Stand-in for the host platform: AfterTargetBillOperationEventArgs, the bills a cross-tenant conversion saved.
package kd.bos.entity.ctbotp.plugin.save.args;

public class AfterTargetBillOperationEventArgs {

    /** Ids of the target bills a cross-tenant conversion saved. */
    private final java.util.Set<Long> saveSuccessIds;

    public AfterTargetBillOperationEventArgs(java.util.Set<Long> saveSuccessIds) {
        this.saveSuccessIds = saveSuccessIds;
    }

    public java.util.Set<Long> getSaveSuccessIds() {
        return saveSuccessIds;
    }
}
