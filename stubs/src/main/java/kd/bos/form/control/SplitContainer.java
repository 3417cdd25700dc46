// Stand-in for the host platform: SplitContainer (class).
package kd.bos.form.control;

public class SplitContainer {
}
