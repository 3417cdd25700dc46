// Stand-in for the host platform: Row (class).
package kd.bos.algo;

public class Row {
}
