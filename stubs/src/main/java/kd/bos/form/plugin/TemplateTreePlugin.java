// Stand-in for the host platform: TemplateTreePlugin, the base of a plug-in of a base data list with a group tree.
package kd.bos.form.plugin;

import kd.bos.list.plugin.StandardTreeListPlugin;

public class TemplateTreePlugin extends StandardTreeListPlugin {
}
