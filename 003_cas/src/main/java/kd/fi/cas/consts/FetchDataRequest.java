/*
 * Mutable request bean. Every field starts null and is read and written only through its getter
 * and setter.
 */
package kd.fi.cas.consts;

import java.util.Set;

/**
 * 网银导出取数请求
 */
public class FetchDataRequest {
    /** 单据实体 */
    private String billNo;
    /** 导出模板 */
    private Long templateId;
    /** 单据id */
    private Set<Long> idSet;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    /**
     * The id set is returned as stored, not copied.
     */
    public Set<Long> getIdSet() {
        return idSet;
    }

    public void setIdSet(Set<Long> idSet) {
        this.idSet = idSet;
    }
}
