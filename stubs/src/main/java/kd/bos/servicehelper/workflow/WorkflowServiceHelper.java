// Stand-in for the host platform: WorkflowServiceHelper (class).
package kd.bos.servicehelper.workflow;

public class WorkflowServiceHelper {
}
