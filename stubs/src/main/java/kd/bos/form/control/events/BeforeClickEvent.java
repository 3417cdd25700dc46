// Stand-in for the host platform: BeforeClickEvent (class).
package kd.bos.form.control.events;

public class BeforeClickEvent {
}
