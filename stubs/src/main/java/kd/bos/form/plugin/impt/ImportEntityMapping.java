// Stand-in for the host platform: ImportEntityMapping, how the columns of an import file map onto the entity's properties.
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ImportEntityMapping {

    private final Map<String, ColInfo> cols = new LinkedHashMap<>();

    /** The columns by field key. */
    public Map<String, ColInfo> getCols() {
        return cols;
    }

    /** One column: the property it fills. */
    public static class ColInfo {
        private final IDataEntityProperty property;

        public ColInfo(IDataEntityProperty property) {
            this.property = property;
        }

        public IDataEntityProperty getProperty() {
            return property;
        }
    }
}
