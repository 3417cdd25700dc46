// Stand-in for the host platform: JobForm, dispatches a job from a form: here the job's task runs at once, and the form hears closedCallBack with the task's info.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    /**
     * Runs the job's task with its parameters; then the plug-in of the callback hears closedCallBack
     * with return data {"taskinfo": the TaskInfo as JSON, ended, with the data the task gave back}.
     */
    public static void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create task " + jobInfo.getTaskClassname(), e);
        }
        task.execute(RequestContext.get(), jobInfo.getParams());
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setTaskEnd(true);
        taskInfo.setData(task.getCustomData() == null ? null : SerializationUtils.toJsonString(task.getCustomData()));
        if (closeCallBack != null && closeCallBack.getPlugin() instanceof IFormPlugin) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
            ((IFormPlugin) closeCallBack.getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(view, closeCallBack.getActionId(), returnData));
        }
    }
}
