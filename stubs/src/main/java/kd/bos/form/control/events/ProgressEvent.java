// Stand-in for the host platform: ProgressEvent (class).
package kd.bos.form.control.events;

public class ProgressEvent {
}
