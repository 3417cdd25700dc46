// Stand-in for the host platform: EndOperationTransactionArgs (class).
package kd.bos.entity.plugin.args;

public class EndOperationTransactionArgs {
}
