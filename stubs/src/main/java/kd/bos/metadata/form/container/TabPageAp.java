// Stand-in for the host platform: TabPageAp (class).
package kd.bos.metadata.form.container;

public class TabPageAp {
}
