// Stand-in for the host platform: CheckExecutionResult (class).
package kd.bos.ext.fi.fcm;

public class CheckExecutionResult {
}
