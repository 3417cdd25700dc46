// Stand-in for the host platform: BadgeInfo (class).
package kd.bos.entity;

public class BadgeInfo {
}
