// Stand-in for the host platform: ProgressBar, a progress bar control: running or not, its percent and listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> progressListeners = new ArrayList<>();
    private boolean running;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /** One tick of the client's timer: asks the listeners and keeps the progress they give. */
    public void tick() {
        ProgressEvent event = new ProgressEvent(this);
        for (ProgresssListener listener : progressListeners) {
            listener.onProgress(event);
        }
        percent = event.getProgress();
    }
}
