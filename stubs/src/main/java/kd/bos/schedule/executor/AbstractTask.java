// Stand-in for the host platform: AbstractTask (class).
package kd.bos.schedule.executor;

public class AbstractTask {
}
