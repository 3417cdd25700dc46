// Stand-in for the host platform: TaskInfo (class).
package kd.bos.schedule.api;

public class TaskInfo {
}
