// Stand-in for the host platform: ErrorLevel (class).
package kd.bos.entity.validate;

public class ErrorLevel {
}
