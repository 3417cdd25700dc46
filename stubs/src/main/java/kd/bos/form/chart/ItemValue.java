// Stand-in for the host platform: ItemValue, one value of a chart series (name, value, colour).
package kd.bos.form.chart;

import java.math.BigDecimal;

public class ItemValue {

    private final String name;
    private final BigDecimal value;
    private final String color;

    public ItemValue(String name, BigDecimal value) {
        this(name, value, null);
    }

    public ItemValue(String name, BigDecimal value, String color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }
}
