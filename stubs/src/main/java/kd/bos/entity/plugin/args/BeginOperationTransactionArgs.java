// Stand-in for the host platform: BeginOperationTransactionArgs (class).
package kd.bos.entity.plugin.args;

public class BeginOperationTransactionArgs {
}
