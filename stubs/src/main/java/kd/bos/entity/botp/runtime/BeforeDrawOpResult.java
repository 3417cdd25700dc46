// Stand-in for the host platform: BeforeDrawOpResult, the result of preparing a draw: the source filter and entity to choose from, and the reports of failures.
package kd.bos.entity.botp.runtime;

public class BeforeDrawOpResult extends ConvertOperationResult {

    private java.util.List<ConvertReport> reports = new java.util.ArrayList<>();

    private String drawFilter;

    private java.util.List<String> drawSelectedEntity = new java.util.ArrayList<>();

    private Long srcMainOrgId;

    public java.util.List<ConvertReport> getReports() {
        return reports;
    }

    public void setReports(java.util.List<ConvertReport> reports) {
        this.reports = reports;
    }

    public String getDrawFilter() {
        return drawFilter;
    }

    public void setDrawFilter(String drawFilter) {
        this.drawFilter = drawFilter;
    }

    public java.util.List<String> getDrawSelectedEntity() {
        return drawSelectedEntity;
    }

    public void setDrawSelectedEntity(java.util.List<String> drawSelectedEntity) {
        this.drawSelectedEntity = drawSelectedEntity;
    }

    public Long getSrcMainOrgId() {
        return srcMainOrgId;
    }

    public void setSrcMainOrgId(Long srcMainOrgId) {
        this.srcMainOrgId = srcMainOrgId;
    }
}
