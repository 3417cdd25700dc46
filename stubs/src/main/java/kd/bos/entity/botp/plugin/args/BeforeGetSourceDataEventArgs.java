// Stand-in for the host platform: BeforeGetSourceDataEventArgs (class).
package kd.bos.entity.botp.plugin.args;

public class BeforeGetSourceDataEventArgs {
}
