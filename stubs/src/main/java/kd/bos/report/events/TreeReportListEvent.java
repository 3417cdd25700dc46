// Stand-in for the host platform: TreeReportListEvent, whether a report shows its rows as a tree, and by which column.
package kd.bos.report.events;

public class TreeReportListEvent {
    private boolean treeReportList;
    private String treeExpandColId;

    public boolean isTreeReportList() {
        return treeReportList;
    }

    public void setTreeReportList(boolean treeReportList) {
        this.treeReportList = treeReportList;
    }

    public String getTreeExpandColId() {
        return treeExpandColId;
    }

    public void setTreeExpandColId(String treeExpandColId) {
        this.treeExpandColId = treeExpandColId;
    }
}
