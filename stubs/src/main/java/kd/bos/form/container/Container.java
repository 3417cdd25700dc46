// Stand-in for the host platform: Container (class).
package kd.bos.form.container;

public class Container {
}
