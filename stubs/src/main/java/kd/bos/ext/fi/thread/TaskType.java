// Stand-in for the host platform: TaskType, the kinds of pooled tasks.
package kd.bos.ext.fi.thread;

public enum TaskType {
    CAS_SPLIT_TASK
}
