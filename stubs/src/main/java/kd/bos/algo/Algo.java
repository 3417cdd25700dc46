// Stand-in for the host platform: Algo (class).
package kd.bos.algo;

public class Algo {
}
