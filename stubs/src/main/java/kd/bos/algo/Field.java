// Stand-in for the host platform: Field (class).
package kd.bos.algo;

public class Field {
}
