// Stand-in for the host platform: FilterModel, the model of a filter panel: the main orgs chosen in it.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterModel {
    private final List<Long> selectedMainOrgIds = new ArrayList<>();

    public List<Long> getSelectedMainOrgIds() {
        return selectedMainOrgIds;
    }
}
