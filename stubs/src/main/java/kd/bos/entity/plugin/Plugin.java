// Stand-in for the host platform: Plugin (class).
package kd.bos.entity.plugin;

public class Plugin {
}
