// Stand-in for the host platform: MessageBoxOptions (class).
package kd.bos.form;

public class MessageBoxOptions {
}
