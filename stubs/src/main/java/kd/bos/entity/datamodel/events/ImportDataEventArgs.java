// Stand-in for the host platform: ImportDataEventArgs, a bill was filled from an imported row: the row's source data.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private Map<String, Object> sourceData = new HashMap<>();

    public ImportDataEventArgs(Object source) {
        super(source);
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public void setSourceData(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }
}
