// Stand-in for the host platform: RollbackOperationArgs (class).
package kd.bos.entity.plugin.args;

public class RollbackOperationArgs {
}
