// Stand-in for the host platform: LinkSetItemElement (class).
package kd.bos.entity;

public class LinkSetItemElement {
}
