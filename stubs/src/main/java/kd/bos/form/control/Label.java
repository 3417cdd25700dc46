// Stand-in for the host platform: Label (class).
package kd.bos.form.control;

public class Label {
}
