// Stand-in for the host platform: KDBizEvent, a business event.
package kd.bos.bec.model;

public class KDBizEvent {
}
