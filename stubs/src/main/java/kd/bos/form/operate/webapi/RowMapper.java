// Stand-in for the host platform: RowMapper, an imported row: its source values by field.
package kd.bos.form.operate.webapi;

import java.util.HashMap;
import java.util.Map;

public class RowMapper {
    private final Map<String, Object> sourceObj;

    public RowMapper(Map<String, Object> sourceObj) {
        this.sourceObj = sourceObj == null ? new HashMap<>() : sourceObj;
    }

    public Map<String, Object> getSourceObj() {
        return sourceObj;
    }
}
