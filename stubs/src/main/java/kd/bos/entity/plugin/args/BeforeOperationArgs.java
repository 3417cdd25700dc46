// Stand-in for the host platform: BeforeOperationArgs (class).
package kd.bos.entity.plugin.args;

public class BeforeOperationArgs {
}
