// Stand-in for the host platform: ThreadPools, runs tasks (here at once, in the caller's thread, outside its transaction).
package kd.bos.threads;

public class ThreadPools {
    /** Runs the task once with the caller's request context: here in the caller's thread, at once. */
    public static void executeOnceIncludeRequestContext(String taskName, Runnable task) {
        executeOnce(taskName, task);
    }

    /** Runs the task once: here in the caller's thread, at once, outside its transaction as another thread would be. */
    public static void executeOnce(String taskName, Runnable task) {
        try (kd.bos.db.tx.TXHandle outside = kd.bos.db.tx.TX.notSupported()) {
            task.run();
        }
    }
}
