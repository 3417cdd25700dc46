// Stand-in for the host platform: ProgressBar (class).
package kd.bos.form.control;

public class ProgressBar {
}
