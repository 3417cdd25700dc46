// Stand-in for the host platform: ImportBillData, one bill read from an import file: its data (field key to value, base data as a map of number/name) and its row indexes.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final JSONObject data;
    private final int startIndex;
    private final int dataIndex;
    private final ImportEntityMapping entityMapping;

    public ImportBillData(JSONObject data, int startIndex, int dataIndex, ImportEntityMapping entityMapping) {
        this.data = data;
        this.startIndex = startIndex;
        this.dataIndex = dataIndex;
        this.entityMapping = entityMapping;
    }

    public JSONObject getData() {
        return data;
    }

    /** The file row the bill starts at (the data rows counted from 1). */
    public int getStartIndex() {
        return startIndex;
    }

    /** The bill's place among the file's bills (from 0). */
    public int getDataIndex() {
        return dataIndex;
    }

    public ImportEntityMapping getEntityMapping() {
        return entityMapping;
    }
}
