// Stand-in for the host platform: CreateColumnEvent (class).
package kd.bos.report.events;

public class CreateColumnEvent {
}
