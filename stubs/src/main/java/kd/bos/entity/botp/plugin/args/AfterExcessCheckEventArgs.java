// Stand-in for the host platform: AfterExcessCheckEventArgs (class).
package kd.bos.entity.botp.plugin.args;

public class AfterExcessCheckEventArgs {
}
