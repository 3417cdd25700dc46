// Stand-in for the host platform: EntityMetadataCache (class).
package kd.bos.entity;

public class EntityMetadataCache {
}
