// Stand-in for the host platform: Tips (class).
package kd.bos.entity;

public class Tips {
}
