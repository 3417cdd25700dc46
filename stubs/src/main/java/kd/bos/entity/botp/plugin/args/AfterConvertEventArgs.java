// Stand-in for the host platform: AfterConvertEventArgs (class).
package kd.bos.entity.botp.plugin.args;

public class AfterConvertEventArgs {
}
