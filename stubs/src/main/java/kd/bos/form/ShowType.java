// Stand-in for the host platform: ShowType (class).
package kd.bos.form;

public class ShowType {
}
