// Stand-in for the host platform: BFTrackerServiceHelper (class).
package kd.bos.servicehelper.botp;

public class BFTrackerServiceHelper {
}
