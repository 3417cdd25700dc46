// Stand-in for the host platform: ExcelReader (class).
package kd.bos.impt;

public class ExcelReader {
}
