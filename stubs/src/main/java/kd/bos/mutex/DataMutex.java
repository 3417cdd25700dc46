// Stand-in for the host platform: DataMutex (class).
package kd.bos.mutex;

public class DataMutex {
}
