// Stand-in for the host platform: MessageInfo (class).
package kd.bos.workflow.engine.msg.info;

public class MessageInfo {
}
