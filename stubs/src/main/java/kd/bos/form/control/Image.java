// Stand-in for the host platform: Image (class).
package kd.bos.form.control;

public class Image {
}
