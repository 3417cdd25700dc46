// Stand-in for the host platform: Tab (class).
package kd.bos.form.container;

public class Tab {
}
