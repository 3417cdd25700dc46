// Stand-in for the host platform: BeforeItemClickEvent (class).
package kd.bos.form.control.events;

public class BeforeItemClickEvent {
}
