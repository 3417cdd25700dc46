// Stand-in for the host platform: BosPrintServiceHelper (class).
package kd.bos.print.service;

public class BosPrintServiceHelper {
}
