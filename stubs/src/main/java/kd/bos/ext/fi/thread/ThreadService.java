// Stand-in for the host platform: ThreadService (class).
package kd.bos.ext.fi.thread;

public class ThreadService {
}
