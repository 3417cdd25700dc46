// Stand-in for the host platform: PrintTask (class).
package kd.bos.print.api;

public class PrintTask {
}
