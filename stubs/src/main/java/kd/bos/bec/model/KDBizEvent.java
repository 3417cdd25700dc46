// Stand-in for the host platform: KDBizEvent (class).
package kd.bos.bec.model;

public class KDBizEvent {
}
