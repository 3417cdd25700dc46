// Stand-in for the host platform: LinkEntryProp (class).
package kd.bos.entity.property;

public class LinkEntryProp {
}
