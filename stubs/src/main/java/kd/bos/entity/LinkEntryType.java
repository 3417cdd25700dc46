// Stand-in for the host platform: LinkEntryType (class).
package kd.bos.entity;

public class LinkEntryType {
}
