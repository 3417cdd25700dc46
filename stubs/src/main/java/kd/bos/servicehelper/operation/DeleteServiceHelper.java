// Stand-in for the host platform: DeleteServiceHelper (class).
package kd.bos.servicehelper.operation;

public class DeleteServiceHelper {
}
