// Stand-in for the host platform: KDException (class).
package kd.bos.exception;

public class KDException {
}
