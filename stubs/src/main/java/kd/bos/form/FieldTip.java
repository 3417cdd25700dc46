// Stand-in for the host platform: FieldTip (class).
package kd.bos.form;

public class FieldTip {
}
