// Stand-in for the host platform: PreparePropertysEventArgs (class).
package kd.bos.entity.plugin;

public class PreparePropertysEventArgs {
}
