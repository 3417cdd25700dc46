// Stand-in for the host platform: Toolbar (class).
package kd.bos.form.control;

public class Toolbar {
}
