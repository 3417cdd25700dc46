// Stand-in for the host platform: BosErrorCode (class).
package kd.bos.exception;

public class BosErrorCode {
}
