// Stand-in for the host platform: Vector (class).
package kd.bos.form.control;

public class Vector {
}
