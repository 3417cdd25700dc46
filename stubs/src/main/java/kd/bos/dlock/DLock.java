// Stand-in for the host platform: DLock (class).
package kd.bos.dlock;

public class DLock {
}
