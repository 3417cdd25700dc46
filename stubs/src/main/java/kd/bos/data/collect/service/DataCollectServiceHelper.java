// Stand-in for the host platform: DataCollectServiceHelper, usage-data collection (not here: nothing recorded).
package kd.bos.data.collect.service;

public class DataCollectServiceHelper {

    /** The platform's usage-data collection is not here: nothing is recorded. */
    public static void addData(kd.bos.data.collect.model.DataCollect data, Object option) {
    }
}
