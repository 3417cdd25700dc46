// Stand-in for the host platform: AbstractFormPlugin (class).
package kd.bos.form.plugin;

public class AbstractFormPlugin {
}
