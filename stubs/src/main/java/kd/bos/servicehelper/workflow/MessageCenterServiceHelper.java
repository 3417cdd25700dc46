// Stand-in for the host platform: MessageCenterServiceHelper (class).
package kd.bos.servicehelper.workflow;

public class MessageCenterServiceHelper {
}
