// Stand-in for the host platform: InitOperationArgs (class).
package kd.bos.entity.plugin.args;

public class InitOperationArgs {
}
