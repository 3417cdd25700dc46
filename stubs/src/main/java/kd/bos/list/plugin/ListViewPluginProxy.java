// Stand-in for the host platform: ListViewPluginProxy (class).
package kd.bos.list.plugin;

public class ListViewPluginProxy {
}
