// Stand-in for the host platform: CustomPrintDataEntitiesArgs, asks a print plug-in for the data entities to print for a page (main data source or not).
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CustomPrintDataEntitiesArgs {

    private final String pageId;
    private final boolean mainDs;
    private List<DynamicObject> dataEntities = new ArrayList<>();

    public CustomPrintDataEntitiesArgs(String pageId, boolean mainDs) {
        this.pageId = pageId;
        this.mainDs = mainDs;
    }

    public String getPageId() {
        return pageId;
    }

    public boolean isMainDs() {
        return mainDs;
    }

    public List<DynamicObject> getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities;
    }
}
