// Stand-in for the host platform: SignOperateCallback (class).
package kd.bos.form.operate;

public class SignOperateCallback {
}
