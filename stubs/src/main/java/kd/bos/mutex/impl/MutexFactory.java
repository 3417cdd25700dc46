// Stand-in for the host platform: MutexFactory (class).
package kd.bos.mutex.impl;

public class MutexFactory {
    public static kd.bos.mutex.DataMutex createDataMutex() {
        return kd.bos.mutex.DataMutex.create();
    }
}
