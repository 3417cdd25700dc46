// Stand-in for the host platform: ThreadService, the thread pool of the finance apps (tasks run on the calling thread here, outside its transaction).
package kd.bos.ext.fi.thread;

public class ThreadService {
    /** Runs the task at once on the calling thread, outside its transaction, and hands back its completed future. */
    public static <T> java.util.concurrent.Future<T> submit(java.util.concurrent.Callable<T> task, TaskType type) {
        java.util.concurrent.FutureTask<T> future = new java.util.concurrent.FutureTask<>(task);
        kd.bos.threads.ThreadPools.executeOnce(type == null ? null : type.toString(), future);
        return future;
    }
}
