// Stand-in for the host platform: InitOperationArgs, the event that an operation plug-in is set up.
package kd.bos.entity.plugin.args;

public class InitOperationArgs {
}
