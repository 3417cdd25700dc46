// Stand-in for the host platform: AbstractGrid (class).
package kd.bos.form.control;

public class AbstractGrid {
}
