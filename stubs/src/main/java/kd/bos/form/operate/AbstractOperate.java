// Stand-in for the host platform: AbstractOperate (class).
package kd.bos.form.operate;

public class AbstractOperate {
}
