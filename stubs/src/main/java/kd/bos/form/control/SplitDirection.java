// Stand-in for the host platform: SplitDirection (class).
package kd.bos.form.control;

public class SplitDirection {
}
