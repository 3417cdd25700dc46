// Stand-in for the host platform: PieChart, a pie chart control: keeps its series, legend and tooltip settings.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/**
 * Keeps series, legend properties and tooltips in memory only; refresh just counts its calls and
 * clearData empties the series list.
 */
public class PieChart extends Control {

    private final List<PieSeries> series = new ArrayList<>();
    private final Map<String, String> legendProps = new HashMap<>();
    private final Map<String, String> tooltips = new HashMap<>();
    private boolean showTooltip;
    private boolean showLegend;
    private int refreshCount;

    public PieSeries createPieSeries(String name) {
        PieSeries pieSeries = new PieSeries(name);
        series.add(pieSeries);
        return pieSeries;
    }

    public List<PieSeries> getSeries() {
        return series;
    }

    public void clearData() {
        series.clear();
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setLegendPropValue(String name, String value) {
        legendProps.put(name, value);
    }

    public void addTooltip(String name, String value) {
        tooltips.put(name, value);
    }

    public void refresh() {
        refreshCount++;
    }
}
