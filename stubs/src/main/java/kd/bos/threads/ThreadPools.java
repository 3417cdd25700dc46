// Stand-in for the host platform: ThreadPools (class).
package kd.bos.threads;

public class ThreadPools {
}
