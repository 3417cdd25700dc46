// Stand-in for the host platform: LinkSetElement (class).
package kd.bos.entity;

public class LinkSetElement {
}
