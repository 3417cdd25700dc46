/*
 * Records one write-back task run, holding its result, last execution time, exception text,
 * parameters, executing class, operation, bill key and entity keys. toNewDynamicObject turns these
 * into a new DynamicObject of the "cas_writebacktask_log" form, first filling the shared BaseLog
 * fields and then the task fields.
 */
package kd.fi.cas.entity.wirteback;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.entity.log.BaseLog;
import kd.fi.cas.helper.DynamicObjectHelper;

public class WriteBackTaskLog extends BaseLog {
    private static final long serialVersionUID = 487636154711467658L;

    private String result;

    private Date lastExecuteTime;

    private String exception;

    private String param;

    private String taskExecuteClass;

    private String operation;

    private String billPk;

    private String entityKey;

    private String sourceEntityKey;



    @Override
    public String getFormId() {
        return "cas_writebacktask_log";
    }

    @Override
    public DynamicObject toNewDynamicObject() {
        // The object's type comes from the metadata of the form named by getFormId, so the two
        // must stay in step.
        DynamicObject log = new DynamicObject(MetadataServiceHelper.getDataEntityType(getFormId()));
        super.setCommonProp(log);
        log.set("result", this.getResult());
        log.set("lastexecutetime", this.getLastExecuteTime());
        log.set("exception", this.getException());
        // The helper runs right after the value is stored, so it acts on the exception text
        // already on the object; the same order holds for "param" below.
        DynamicObjectHelper.subStringPropMaxLenth(log, "exception");
        // exception_tag gets the field value read again, not the value left on "exception" by the
        // helper call above.
        log.set("exception_tag", this.getException());
        log.set("param", this.getParam());
        DynamicObjectHelper.subStringPropMaxLenth(log, "param");
        log.set("taskexecuteclass", this.getTaskExecuteClass());
        log.set("operation", this.getOperation());
        log.set("billpk", this.getBillPk());
        log.set("entitykey", this.getEntityKey());
        log.set("sourceentitykey", this.getSourceEntityKey());
        return log;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Date getLastExecuteTime() {
        return lastExecuteTime;
    }

    public void setLastExecuteTime(Date lastExecuteTime) {
        this.lastExecuteTime = lastExecuteTime;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getTaskExecuteClass() {
        return taskExecuteClass;
    }

    public void setTaskExecuteClass(String taskExecuteClass) {
        this.taskExecuteClass = taskExecuteClass;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getBillPk() {
        return billPk;
    }

    public void setBillPk(String billPk) {
        this.billPk = billPk;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getSourceEntityKey() {
        return sourceEntityKey;
    }

    public void setSourceEntityKey(String sourceEntityKey) {
        this.sourceEntityKey = sourceEntityKey;
    }
}
