// Stand-in for the host platform: TemplateTreePlugin (class).
package kd.bos.form.plugin;

public class TemplateTreePlugin {
}
