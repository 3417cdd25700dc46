// Stand-in for the host platform: FilterGrid (class).
package kd.bos.form.control;

public class FilterGrid {
}
