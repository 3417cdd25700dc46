// Stand-in for the host platform: MessageBoxClosedEvent (class).
package kd.bos.form.events;

public class MessageBoxClosedEvent {
}
