// Stand-in for the host platform: ReturnOperationArgs (class).
package kd.bos.entity.plugin.args;

public class ReturnOperationArgs {
}
