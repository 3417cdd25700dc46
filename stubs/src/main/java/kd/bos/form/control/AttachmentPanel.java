// Stand-in for the host platform: AttachmentPanel (class).
package kd.bos.form.control;

public class AttachmentPanel {
}
