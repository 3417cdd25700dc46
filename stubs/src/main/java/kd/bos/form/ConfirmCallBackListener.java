// Stand-in for the host platform: ConfirmCallBackListener (class).
package kd.bos.form;

public class ConfirmCallBackListener {
}
