/*
 * Describes a write-off call in two layers: invokeType, cloud, app, serviceName and methodName
 * hold property keys, and dataConfig holds the object those keys are read from. Each *Value getter
 * resolves its key against dataConfig, so setDataConfig must be called before any of them, or they
 * dereference a null dataConfig. copy carries only the keys, so one template can be paired with
 * several data objects.
 */
package kd.fi.cas.pojo;

import kd.bos.dataentity.entity.DynamicObject;

public class WriteOffInvokeConfig {

    /**
     * 接口类型
     */
    private String invokeType;
    /**
     * 云
     */
    private String cloud;
    /**
     * 应用
     */
    private String app;
    /**
     * 业务名称
     */
    private String serviceName;
    /**
     * 方法
     */
    private String methodName;
    /**
     * 存放上述字段实际取值的数据对象
     */
    private DynamicObject dataConfig;

    public WriteOffInvokeConfig() {
        super();
    }

    public WriteOffInvokeConfig(String invokeType, String cloud, String app, String serviceName, String methodName) {
        this.invokeType = invokeType;
        this.cloud = cloud;
        this.app = app;
        this.serviceName = serviceName;
        this.methodName = methodName;
    }

    public String getCloudValue() {
        return dataConfig.getString(this.cloud);
    }

    /**
     * app names a reference property, so the value returned is the number property of the object
     * that reference points to, not a plain string field.
     */
    public String getAppValue() {
        return dataConfig.getDynamicObject(this.app).getString("number");
    }

    public String getServiceNameValue() {
        return dataConfig.getString(this.serviceName);
    }

    public String getMethodNameValue() {
        return dataConfig.getString(this.methodName);
    }

    public String getInvokeType() {
        return invokeType;
    }

    public void setInvokeType(String invokeType) {
        this.invokeType = invokeType;
    }

    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public DynamicObject getDataConfig() {
        return dataConfig;
    }

    public void setDataConfig(DynamicObject dataConfig) {
        this.dataConfig = dataConfig;
    }

    /**
     * dataConfig is not copied, so the returned copy needs its own setDataConfig before its *Value
     * getters work.
     */
    public WriteOffInvokeConfig copy(){
        return new WriteOffInvokeConfig(this.invokeType,this.cloud,this.app,this.serviceName,this.methodName);
    }
}
