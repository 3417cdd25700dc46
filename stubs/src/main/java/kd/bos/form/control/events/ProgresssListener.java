// Stand-in for the host platform: ProgresssListener, asked by a progress bar for its task's progress.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
