// Stand-in for the host platform: MainEntityType (class).
package kd.bos.entity;

public class MainEntityType {
}
