// Stand-in for the host platform: LinkSetElement, the link settings of an entity (its tracker table and link entries).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class LinkSetElement {

    private String trackerTable;
    private List<LinkSetItemElement> items = new ArrayList<>();

    public String getTrackerTable() {
        return trackerTable;
    }

    public void setTrackerTable(String trackerTable) {
        this.trackerTable = trackerTable;
    }

    public List<LinkSetItemElement> getItems() {
        return items;
    }
}
