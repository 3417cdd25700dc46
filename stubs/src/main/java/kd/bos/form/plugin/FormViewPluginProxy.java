// Stand-in for the host platform: FormViewPluginProxy (class).
package kd.bos.form.plugin;

public class FormViewPluginProxy {
}
