// Stand-in for the host platform: OpenStyle (class).
package kd.bos.form;

public class OpenStyle {
}
