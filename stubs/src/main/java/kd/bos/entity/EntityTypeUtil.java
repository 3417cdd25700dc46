// Stand-in for the host platform: EntityTypeUtil (class).
package kd.bos.entity;

public class EntityTypeUtil {
}
