// Stand-in for the host platform: MulBasedataEdit, the editor of a multi-select base data field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
