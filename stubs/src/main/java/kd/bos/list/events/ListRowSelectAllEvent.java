// Stand-in for the host platform: ListRowSelectAllEvent (class).
package kd.bos.list.events;

public class ListRowSelectAllEvent {
}
