// Stand-in for the host platform: SortAndFilterEvent (class).
package kd.bos.report.events;

public class SortAndFilterEvent {
}
