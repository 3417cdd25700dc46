// Stand-in for the host platform: BeforeFilterF7SelectEvent (class).
package kd.bos.form.field.events;

public class BeforeFilterF7SelectEvent {
}
