// Stand-in for the host platform: KDBizException (class).
package kd.bos.exception;

public class KDBizException {
}
