// Stand-in for the host platform: FormOperate (class).
package kd.bos.form.operate;

public class FormOperate {
}
