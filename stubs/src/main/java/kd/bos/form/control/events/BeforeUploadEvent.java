// Stand-in for the host platform: BeforeUploadEvent (class).
package kd.bos.form.control.events;

public class BeforeUploadEvent {
}
