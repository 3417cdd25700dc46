// Stand-in for the host platform: Control (class).
package kd.bos.form.control;

public class Control {
}
