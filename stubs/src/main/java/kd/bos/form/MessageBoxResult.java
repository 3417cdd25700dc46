// Stand-in for the host platform: MessageBoxResult, the button a user pressed in a confirmation box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
