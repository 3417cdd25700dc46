// Stand-in for the host platform: MutexServiceHelper (class).
package kd.bos.ext.tmc.utils.helper;

public class MutexServiceHelper {
}
