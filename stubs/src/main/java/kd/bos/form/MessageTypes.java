// Stand-in for the host platform: MessageTypes (class).
package kd.bos.form;

public class MessageTypes {
}
