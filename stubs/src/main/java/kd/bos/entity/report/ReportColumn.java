// Stand-in for the host platform: ReportColumn, one column of a report (hidden or not, decimal scale).
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    private boolean hide;
    private int scale;

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
