// Stand-in for the host platform: BatchImportPlugin (class).
package kd.bos.form.plugin.impt;

public class BatchImportPlugin {
}
