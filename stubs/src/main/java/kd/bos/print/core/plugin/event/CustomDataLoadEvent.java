// Stand-in for the host platform: CustomDataLoadEvent (class).
package kd.bos.print.core.plugin.event;

public class CustomDataLoadEvent {
}
