// Stand-in for the host platform: PieSeries (class).
package kd.bos.form.chart;

public class PieSeries {
}
