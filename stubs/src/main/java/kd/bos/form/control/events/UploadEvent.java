// Stand-in for the host platform: UploadEvent (class).
package kd.bos.form.control.events;

public class UploadEvent {
}
