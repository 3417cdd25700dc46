// Stand-in for the host platform: EntryProp (class).
package kd.bos.entity.property;

public class EntryProp {
}
