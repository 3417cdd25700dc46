// Stand-in for the host platform: FlexPanelAp (class).
package kd.bos.metadata.form.container;

public class FlexPanelAp {
}
