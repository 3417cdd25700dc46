/*
 * Carries one period-close request between steps as a serializable bean: the organisations and
 * book type to close, the business form with its organisation and period-type field keys, the
 * current and next period, and the caller's context string and request id. Callers fill it through
 * setters, and copy() lets one request be split into copies whose organisation lists can be
 * changed separately.
 */
package kd.fi.cas.consts.closeperiod;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClosePeriodInfo implements Serializable {

    /**
     * A fixed version id keeps serialized instances readable for as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 账簿类型
     */
    private Object booktype;

    /**
     * 结账组织
     */
    private List<Long> orgs;

    /**
     * 结账的组织 和账簿类型 如：1-2
     */
    private List<String> orgAndBookType;

    /**
     * 表单id
     */
    private String formId;

    /**
     * 业务应用
     */
    private String bizapp;

    /**
     * 业务单据的组织字段标识
     */
    private String orgFieldName;

    /**
     * 业务单据的会计期间类型字段标识
     */
    private String typeFieldName;

    /**
     * 当前期间
     */
    private Object curPeriodId;

    /**
     * 下一期期间
     */
    private Object awaitPeriodId;

    /**
     * 调用结账接口的上下文
     */
    private String requestContextStr;

    /**
     * 发起结账的页面表单标识
     */
    @Deprecated
    private String pageFormId;

    /**
     * 页面标识
     */
    private String pageId;

    @Deprecated
    private Object closeitemPK;

    /**
     * 结账请求标识
     */
    private String requestId;

    public String getRequestContextStr() {
        return requestContextStr;
    }

    public void setRequestContextStr(String requestContextStr) {
        this.requestContextStr = requestContextStr;
    }

    public Object getAwaitPeriodId() {
        return awaitPeriodId;
    }

    public void setAwaitPeriodId(Object awaitPeriodId) {
        this.awaitPeriodId = awaitPeriodId;
    }

    public Object getCurPeriodId() {
        return curPeriodId;
    }

    public void setCurPeriodId(Object curPeriodId) {
        this.curPeriodId = curPeriodId;
    }

    public Object getCloseitemPK() {
        return closeitemPK;
    }

    public void setCloseitemPK(Object closeitemPK) {
        this.closeitemPK = closeitemPK;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        // trim() is called on the argument, so this setter, like those for bizapp, formId,
        // typeFieldName and orgFieldName, throws NullPointerException on null and stores " abc "
        // as "abc".
        this.pageId = pageId.trim();
    }

    public String getBizapp() {
        return bizapp;
    }

    public void setBizapp(String bizapp) {
        this.bizapp = bizapp.trim();
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId.trim();
    }

    public String getTypeFieldName() {
        return typeFieldName;
    }

    public void setTypeFieldName(String typeFieldName) {
        this.typeFieldName = typeFieldName.trim();
    }

    public String getOrgFieldName() {
        return orgFieldName;
    }

    public void setOrgFieldName(String orgFieldName) {
        this.orgFieldName = orgFieldName.trim();
    }

    public Object getBooktype() {
        return booktype;
    }

    /**
     * Book type and both period ids are held as Object, so callers may pass any id type; no
     * conversion is done here.
     */
    public void setBooktype(Object booktype) {
        this.booktype = booktype;
    }

    public List<Long> getOrgs() {
        return orgs;
    }

    /**
     * The list is stored by reference, so later changes by the caller show through; copy() is the
     * place where a separate list is made.
     */
    public void setOrgs(List<Long> orgs) {
        this.orgs = orgs;
    }

    public String getPageFormId() {
        return pageFormId;
    }

    public void setPageFormId(String pageFormId) {
        this.pageFormId = pageFormId;
    }

    public List<String> getOrgAndBookType() {
        return orgAndBookType;
    }

    public void setOrgAndBookType(List<String> orgAndBookType) {
        this.orgAndBookType = orgAndBookType;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * 复制当前结账信息
     * 
     * @return ClosePeriodInfo
     */
    public ClosePeriodInfo copy() {
        // Fields are assigned directly rather than through the setters, so null strings are copied
        // as null without the trim() the setters would apply.
        ClosePeriodInfo closePeriodInfo = new ClosePeriodInfo();

        closePeriodInfo.bizapp = this.bizapp;
        closePeriodInfo.formId = this.formId;
        closePeriodInfo.typeFieldName = this.typeFieldName;
        closePeriodInfo.orgFieldName = this.orgFieldName;
        closePeriodInfo.awaitPeriodId = this.awaitPeriodId;
        closePeriodInfo.booktype = this.booktype;
        // Each list gets a new ArrayList, and a null list becomes an empty one: orgs of null
        // copies as [], while orgs of [1, 2] copies as a separate [1, 2] that can be edited
        // without touching the source.
        closePeriodInfo.orgs = this.orgs == null ? new ArrayList<>() : new ArrayList<>(orgs);
        closePeriodInfo.pageId = this.pageId;
        // Object fields such as closeitemPK and the period ids are shared references, not deep
        // copies.
        closePeriodInfo.closeitemPK = this.closeitemPK;
        closePeriodInfo.curPeriodId = this.curPeriodId;
        closePeriodInfo.requestContextStr = this.requestContextStr;
        closePeriodInfo.pageFormId = this.pageFormId;
        closePeriodInfo.orgAndBookType =
            this.orgAndBookType == null ? new ArrayList<>() : new ArrayList<>(this.orgAndBookType);
        closePeriodInfo.requestId = this.requestId;
        return closePeriodInfo;
    }
}
