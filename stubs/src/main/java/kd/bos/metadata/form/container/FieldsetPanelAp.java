// Stand-in for the host platform: FieldsetPanelAp (class).
package kd.bos.metadata.form.container;

public class FieldsetPanelAp<T> {
}
