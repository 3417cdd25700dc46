// Stand-in for the host platform: ThreadPools, runs tasks (here at once, in the caller's thread).
package kd.bos.threads;

public class ThreadPools {
    /** Runs the task once with the caller's request context: here in the caller's thread, at once. */
    public static void executeOnceIncludeRequestContext(String taskName, Runnable task) {
        task.run();
    }

    /** Runs the task once: here in the caller's thread, at once. */
    public static void executeOnce(String taskName, Runnable task) {
        task.run();
    }
}
