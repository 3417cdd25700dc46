// Stand-in for the host platform: BeforeF7SelectEvent (class).
package kd.bos.form.field.events;

public class BeforeF7SelectEvent {
}
