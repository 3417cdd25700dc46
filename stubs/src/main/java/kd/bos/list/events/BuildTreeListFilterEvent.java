// Stand-in for the host platform: BuildTreeListFilterEvent (class).
package kd.bos.list.events;

public class BuildTreeListFilterEvent {
}
