// Stand-in for the host platform: TaskType (class).
package kd.bos.ext.fi.thread;

public class TaskType {
}
