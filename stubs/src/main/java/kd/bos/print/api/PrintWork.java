// Stand-in for the host platform: PrintWork (class).
package kd.bos.print.api;

public class PrintWork {
}
