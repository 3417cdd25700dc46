// Stand-in for the host platform: MutexFactory (class).
package kd.bos.mutex.impl;

public class MutexFactory {
}
