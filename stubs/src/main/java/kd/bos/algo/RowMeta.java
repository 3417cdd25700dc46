// Stand-in for the host platform: RowMeta (class).
package kd.bos.algo;

public class RowMeta {
}
