// Stand-in for the host platform: InitImportDataEventArgs, an import is about to fill bills from its rows.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class InitImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private Map<String, Object> sourceDataList = new HashMap<>();

    public InitImportDataEventArgs(Object source) {
        super(source);
    }

    public Map<String, Object> getSourceDataList() {
        return sourceDataList;
    }
}
