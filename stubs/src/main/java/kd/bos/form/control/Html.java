// Stand-in for the host platform: Html (class).
package kd.bos.form.control;

public class Html {
}
