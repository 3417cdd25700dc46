// Stand-in for the host platform: MutexFactory, creates the data lock service (the in-process DataMutex).
package kd.bos.mutex.impl;

public class MutexFactory {
    public static kd.bos.mutex.DataMutex createDataMutex() {
        return kd.bos.mutex.DataMutex.create();
    }
}
