// Stand-in for the host platform: AfterTargetBillOperationEventArgs (class).
package kd.bos.entity.ctbotp.plugin.save.args;

public class AfterTargetBillOperationEventArgs {
}
