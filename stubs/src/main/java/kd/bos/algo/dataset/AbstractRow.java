// Stand-in for the host platform: AbstractRow (class).
package kd.bos.algo.dataset;

public class AbstractRow {
}
