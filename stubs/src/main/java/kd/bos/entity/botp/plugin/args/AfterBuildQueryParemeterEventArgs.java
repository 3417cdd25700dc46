// Stand-in for the host platform: AfterBuildQueryParemeterEventArgs (class).
package kd.bos.entity.botp.plugin.args;

public class AfterBuildQueryParemeterEventArgs {
}
