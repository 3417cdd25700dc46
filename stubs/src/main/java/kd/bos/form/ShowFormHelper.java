// Stand-in for the host platform: ShowFormHelper (class).
package kd.bos.form;

public class ShowFormHelper {
}
