// Stand-in for the host platform: CreateTreeListViewEvent (class).
package kd.bos.list.events;

public class CreateTreeListViewEvent {
}
