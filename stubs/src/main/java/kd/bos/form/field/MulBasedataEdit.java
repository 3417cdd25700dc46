// Stand-in for the host platform: MulBasedataEdit (class).
package kd.bos.form.field;

public class MulBasedataEdit {
}
