// Stand-in for the host platform: FormViewPluginProxy, the plug-ins of a form view.
package kd.bos.form.plugin;

public class FormViewPluginProxy {
}
