// Stand-in for the host platform: AbstractPrintPlugin (class).
package kd.bos.print.core.plugin;

public class AbstractPrintPlugin {
}
