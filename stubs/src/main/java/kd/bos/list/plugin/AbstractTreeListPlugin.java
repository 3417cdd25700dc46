// Stand-in for the host platform: AbstractTreeListPlugin (class).
package kd.bos.list.plugin;

public class AbstractTreeListPlugin {
}
