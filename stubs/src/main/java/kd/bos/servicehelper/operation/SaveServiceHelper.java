// Stand-in for the host platform: SaveServiceHelper (class).
package kd.bos.servicehelper.operation;

public class SaveServiceHelper {
}
