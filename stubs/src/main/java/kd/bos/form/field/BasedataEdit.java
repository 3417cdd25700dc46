// Stand-in for the host platform: BasedataEdit (class).
package kd.bos.form.field;

public class BasedataEdit {
}
