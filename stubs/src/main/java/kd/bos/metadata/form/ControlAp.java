// Stand-in for the host platform: ControlAp (class).
package kd.bos.metadata.form;

public class ControlAp<T> {
}
