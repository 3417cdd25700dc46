// Stand-in for the host platform: PrtDataSource, a data source of a print template (its name, page, bill pk and query fields).
package kd.bos.print.core.data.datasource;

public class PrtDataSource {
    private final String dsName;
    private final String pageId;
    private final Object pkId;
    private java.util.List<String> queryField = new java.util.ArrayList<>();

    public PrtDataSource(String dsName, String pageId, Object pkId) {
        this.dsName = dsName;
        this.pageId = pageId;
        this.pkId = pkId;
    }

    public String getDsName() {
        return dsName;
    }

    public String getPageId() {
        return pageId;
    }

    public Object getPkId() {
        return pkId;
    }

    public java.util.List<String> getQueryField() {
        return queryField;
    }

    public void setQueryField(java.util.List<String> queryField) {
        this.queryField = queryField;
    }
}
