// Stand-in for the host platform: Field (class).
package kd.bos.entity.qing;

public class Field {
}
