// Stand-in for the host platform: PieSeries, a series of a pie chart: its values, radius and centre.
package kd.bos.form.chart;

public class PieSeries {

    private final String name;
    private ItemValue[] data = new ItemValue[0];
    private String[] radius;
    private String[] center;

    public PieSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ItemValue[] getData() {
        return data;
    }

    public void setData(ItemValue[] data) {
        this.data = data;
    }

    public void setRadius(String inner, String outer) {
        this.radius = new String[]{inner, outer};
    }

    public void setCenter(String x, String y) {
        this.center = new String[]{x, y};
    }
}
