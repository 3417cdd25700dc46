// Stand-in for the host platform: ImportBillData (class).
package kd.bos.form.plugin.impt;

public class ImportBillData {
}
