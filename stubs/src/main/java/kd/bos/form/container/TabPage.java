// Stand-in for the host platform: TabPage (class).
package kd.bos.form.container;

public class TabPage {
}
