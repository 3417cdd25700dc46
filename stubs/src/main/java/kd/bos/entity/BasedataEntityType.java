// Stand-in for the host platform: BasedataEntityType (class).
package kd.bos.entity;

public class BasedataEntityType {
}
