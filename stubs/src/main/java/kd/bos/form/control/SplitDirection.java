// Stand-in for the host platform: SplitDirection, the side a split container collapses to.
package kd.bos.form.control;

public enum SplitDirection {
    left, right, up, down
}
