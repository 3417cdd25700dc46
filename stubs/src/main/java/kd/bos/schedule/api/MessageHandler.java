// Stand-in for the host platform: MessageHandler (class).
package kd.bos.schedule.api;

public class MessageHandler {
}
