// Stand-in for the host platform: AfterBindDataEvent (class).
package kd.bos.form.events;

public class AfterBindDataEvent {
}
