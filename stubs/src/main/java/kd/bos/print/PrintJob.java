// Stand-in for the host platform: PrintJob (class).
package kd.bos.print;

public class PrintJob {
}
