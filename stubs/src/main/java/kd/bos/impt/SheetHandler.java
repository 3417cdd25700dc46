// Stand-in for the host platform: SheetHandler (class).
package kd.bos.impt;

public class SheetHandler {
}
