// Stand-in for the host platform: HyperLinkClickArgs (class).
package kd.bos.form.events;

public class HyperLinkClickArgs {
}
