// Stand-in for the host platform: OrmInput (class).
package kd.bos.algo.input;

public class OrmInput {
}
