// Stand-in for the host platform: PluginProxy (class).
package kd.bos.extplugin;

public class PluginProxy<T> {
}
