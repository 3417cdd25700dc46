// Stand-in for the host platform: ErrorCode (class).
package kd.bos.exception;

public class ErrorCode {
}
