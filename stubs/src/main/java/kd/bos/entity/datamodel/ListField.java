// Stand-in for the host platform: ListField (class).
package kd.bos.entity.datamodel;

public class ListField {
}
