/*
 * Base type for log records holding user, operation name, description and time; a subclass names
 * its log form through getFormId, builds a new DynamicObject in toNewDynamicObject, and calls
 * setCommonProp to copy these four shared fields into it.
 */
package kd.fi.cas.entity.log;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class BaseLog implements Serializable {

    private static final long serialVersionUID = 4388385534076839770L;

    private String useName;//用户
    private String opName;//操作
    private String opDesc;//操作描述
    private Date opDate;//操作时间

    /**
     * 获取日志单据formId
     */
    public abstract String getFormId();


    public String getUseName() {
        return useName;
    }

    public void setUseName(String useName) {
        this.useName = useName;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }

    public Date getOpDate() {
        return opDate;
    }

    public void setOpDate(Date opDate) {
        this.opDate = opDate;
    }

    /**
     * Returns null here; only a subclass that overrides it yields a log object.
     */
    public DynamicObject toNewDynamicObject() {
        return null;
    }

    /**
     * Writes to the fixed property keys username, opdate, opname and opdesc, so the target
     * object's form must define them; a null log throws.
     */
    public void setCommonProp(DynamicObject log) {
        log.set("username", this.getUseName());
        log.set("opdate", this.getOpDate());
        log.set("opname", this.getOpName());
        log.set("opdesc", this.getOpDesc());
    }
}
