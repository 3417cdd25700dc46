// Stand-in for the host platform: ValueMapItem (class).
package kd.bos.entity;

public class ValueMapItem {
}
