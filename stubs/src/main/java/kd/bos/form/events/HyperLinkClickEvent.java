// Stand-in for the host platform: HyperLinkClickEvent (class).
package kd.bos.form.events;

public class HyperLinkClickEvent {
}
