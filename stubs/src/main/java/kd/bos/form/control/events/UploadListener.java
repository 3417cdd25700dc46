// Stand-in for the host platform: UploadListener (interface).
package kd.bos.form.control.events;

public interface UploadListener {
}
