// Stand-in for the host platform: MessageCenterServiceHelper, the message centre (not here: nothing is sent).
package kd.bos.servicehelper.workflow;

public class MessageCenterServiceHelper {

    /** The message centre is not here: nothing is sent, and no message id is given. */
    public static Long sendMessage(kd.bos.workflow.engine.msg.info.MessageInfo message) {
        return null;
    }
}
