// Stand-in for the host platform: AfterLoadDataEvent (class).
package kd.bos.print.core.plugin.event;

public class AfterLoadDataEvent {
}
