// Stand-in for the host platform: ListRowClickEvent (class).
package kd.bos.list.events;

public class ListRowClickEvent {
}
