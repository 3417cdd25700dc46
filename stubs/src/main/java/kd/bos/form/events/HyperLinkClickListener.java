// Stand-in for the host platform: HyperLinkClickListener (interface).
package kd.bos.form.events;

public interface HyperLinkClickListener {
}
