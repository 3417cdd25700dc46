// Stand-in for the host platform: MessageHandler, what a task does with the messages sent to it while it runs.
package kd.bos.schedule.api;

public class MessageHandler {
}
