// Stand-in for the host platform: FlexPanelAp, the metadata of a flex panel.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp<FlexPanelAp> {
}
