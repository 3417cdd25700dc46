// Stand-in for the host platform: CustomDataSource, a data source that a print plug-in fills itself.
package kd.bos.print.core.data.datasource;

public class CustomDataSource extends PrtDataSource {
    public CustomDataSource(String dsName, String pageId, Object pkId) {
        super(dsName, pageId, pkId);
    }
}
