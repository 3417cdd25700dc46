// Stand-in for the host platform: MainDataSource, the data source of the printed bill.
package kd.bos.print.core.data.datasource;

public class MainDataSource extends PrtDataSource {
    public MainDataSource(String dsName, String pageId, Object pkId) {
        super(dsName, pageId, pkId);
    }
}
