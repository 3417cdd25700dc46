// Stand-in for the host platform: CollectionField (class).
package kd.bos.print.core.data.field;

public class CollectionField {
}
