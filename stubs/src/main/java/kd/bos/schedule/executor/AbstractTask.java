// Stand-in for the host platform: AbstractTask, a scheduled task; host.Lifecycle.runTask calls its execute.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {
    private Map<String, Object> customData;

    /** How the task handles messages sent to it while running; none by default. */
    public MessageHandler getMessageHandle() {
        return null;
    }

    /** Reports the task's progress (percent and text); the stand-in logs it to standard error. */
    public void feedbackProgress(int percent, String description, Map<String, Object> customData) {
        System.err.println("task progress " + percent + "%: " + description);
    }

    /** Gives data back to whoever dispatched the task (see JobForm.dispatch). */
    public void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    /** Whether someone asked the task to stop: no one can on the stand-in. */
    public boolean isStop() {
        return false;
    }

    /** Ends the task at once. */
    public void stop() {
        throw new KDException("the task was stopped");
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
