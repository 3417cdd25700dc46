// Stand-in for the host platform: MessageBoxResult (class).
package kd.bos.form;

public class MessageBoxResult {
}
