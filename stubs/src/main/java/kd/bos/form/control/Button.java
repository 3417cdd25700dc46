// Stand-in for the host platform: Button (class).
package kd.bos.form.control;

public class Button {
}
