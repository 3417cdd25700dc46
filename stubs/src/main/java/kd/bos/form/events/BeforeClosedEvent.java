// Stand-in for the host platform: BeforeClosedEvent (class).
package kd.bos.form.events;

public class BeforeClosedEvent {
}
