// Stand-in for the host platform: ItemValue (class).
package kd.bos.form.chart;

public class ItemValue {
}
