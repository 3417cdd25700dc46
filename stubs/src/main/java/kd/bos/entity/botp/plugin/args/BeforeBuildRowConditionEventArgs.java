// Stand-in for the host platform: BeforeBuildRowConditionEventArgs (class).
package kd.bos.entity.botp.plugin.args;

public class BeforeBuildRowConditionEventArgs {
}
