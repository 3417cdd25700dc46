// Stand-in for the host platform: AbstractListPlugin (class).
package kd.bos.list.plugin;

public class AbstractListPlugin {
}
