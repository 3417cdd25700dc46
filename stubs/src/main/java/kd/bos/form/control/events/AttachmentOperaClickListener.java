// Stand-in for the host platform: AttachmentOperaClickListener, listener of clicks on an attachment panel's operations.
package kd.bos.form.control.events;

public interface AttachmentOperaClickListener {
}
