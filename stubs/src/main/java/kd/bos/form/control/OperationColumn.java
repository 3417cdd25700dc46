// Stand-in for the host platform: OperationColumn (class).
package kd.bos.form.control;

public class OperationColumn {
}
