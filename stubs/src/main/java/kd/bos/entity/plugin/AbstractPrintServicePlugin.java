// Stand-in for the host platform: AbstractPrintServicePlugin (class).
package kd.bos.entity.plugin;

public class AbstractPrintServicePlugin {
}
