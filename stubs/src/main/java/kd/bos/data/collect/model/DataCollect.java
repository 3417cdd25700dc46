// Stand-in for the host platform: DataCollect, one usage-data record.
package kd.bos.data.collect.model;

public class DataCollect {

    private String formId;
    private String projectId;
    private String storeId;
    private String eventName;
    private java.util.Date creatTime;
    private java.util.Map<String, String> cusData;

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setCreatTime(java.util.Date creatTime) {
        this.creatTime = creatTime;
    }

    public void setCusData(java.util.Map<String, String> cusData) {
        this.cusData = cusData;
    }
}
