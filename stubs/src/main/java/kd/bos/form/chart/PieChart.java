// Stand-in for the host platform: PieChart (class).
package kd.bos.form.chart;

public class PieChart {
}
