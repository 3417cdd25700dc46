// Stand-in for the host platform: StandardTreeListPlugin, the base of a plug-in of a standard tree list form.
package kd.bos.list.plugin;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
