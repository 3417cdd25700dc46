// Stand-in for the host platform: TextEdit (class).
package kd.bos.form.field;

public class TextEdit {
}
