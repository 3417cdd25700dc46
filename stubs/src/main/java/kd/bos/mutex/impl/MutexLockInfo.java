// Stand-in for the host platform: MutexLockInfo (class).
package kd.bos.mutex.impl;

public class MutexLockInfo {
}
