// Stand-in for the host platform: ImportEntityMapping (class).
package kd.bos.form.plugin.impt;

public class ImportEntityMapping {
}
