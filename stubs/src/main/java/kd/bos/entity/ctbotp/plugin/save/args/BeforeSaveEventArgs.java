// Stand-in for the host platform: BeforeSaveEventArgs (class).
package kd.bos.entity.ctbotp.plugin.save.args;

public class BeforeSaveEventArgs {
}
