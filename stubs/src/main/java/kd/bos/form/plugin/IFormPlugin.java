// Stand-in for the host platform: IFormPlugin (class).
package kd.bos.form.plugin;

public class IFormPlugin {
}
