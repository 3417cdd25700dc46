// Stand-in for the host platform: AfterOperationArgs (class).
package kd.bos.entity.plugin.args;

public class AfterOperationArgs {
}
