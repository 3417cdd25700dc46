// Stand-in for the host platform: CustomPrintDataObjectArgs, a print asks the form for the data of a custom data source.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CustomPrintDataObjectArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String dataSourceName;
    private List<DynamicObject> dataEntities = new ArrayList<>();

    public CustomPrintDataObjectArgs(Object source, String dataSourceName) {
        super(source);
        this.dataSourceName = dataSourceName;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public List<DynamicObject> getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities;
    }
}
