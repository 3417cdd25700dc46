// Stand-in for the host platform: MessageBoxOptions, the buttons of a confirmation box.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
