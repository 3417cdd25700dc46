// Stand-in for the host platform: EntityType (class).
package kd.bos.entity;

public class EntityType {
}
