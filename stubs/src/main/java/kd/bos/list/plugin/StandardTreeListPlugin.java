// Stand-in for the host platform: StandardTreeListPlugin (class).
package kd.bos.list.plugin;

public class StandardTreeListPlugin {
}
