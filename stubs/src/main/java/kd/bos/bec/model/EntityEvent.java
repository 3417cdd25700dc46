// Stand-in for the host platform: EntityEvent (class).
package kd.bos.bec.model;

public class EntityEvent {
}
