// Stand-in for the host platform: AttachmentOperaClickListener (interface).
package kd.bos.form.control.events;

public interface AttachmentOperaClickListener {
}
