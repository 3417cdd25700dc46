// Stand-in for the host platform: MessageChannels (class).
package kd.bos.message.api;

public class MessageChannels {
}
