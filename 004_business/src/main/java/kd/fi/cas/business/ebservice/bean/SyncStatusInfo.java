package kd.fi.cas.business.ebservice.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

/**
 * EB接口，同步付款单状态信息
 *
 */
public class SyncStatusInfo implements Serializable {

    /**单据来源*/
    private String sourceType;
    /**总账需要使用 - begin*/
    private boolean commitBe = Boolean.FALSE;
    /**
     * commitBe is a primitive boolean and starts as false. setCommitBe unboxes its argument, so
     * passing null throws a NullPointerException instead of clearing the flag.
     */
    private Date commitBeTime;

    /**
     * 获取单据来源
     * @return
     */
    public String getSourceType() {
        // Source type is stored as given and not checked.
        return sourceType;
    }
    /**
     * 设置单据来源
     * @param sourceType
     */
    public void setSourceType(String sourceType) {
        this.sourceType =  sourceType;
    }

    /**
     * 设置总账凭证推送生成状态
     * @param commitBe
     */
    public void setCommitBe(Boolean commitBe) {
        // The Boolean is auto-unboxed here, so a null argument fails at this line.
        this.commitBe =  commitBe;
    }

    /**
     * 获取总账凭证推送生成状态
     * @return
     */
    public Boolean getCommitBe() {
        // This always returns a non-null Boolean because the backing field is primitive.
        return this.commitBe;
    }

    /**
     * 设置总账凭证推送生成时间
     * @param commitBeTime
     */
    public void setCommitBeTime(Date commitBeTime) {
        this.commitBeTime = commitBeTime;
    }

    /**
     * 获取总账凭证推送生成时间
     * @return
     */
    public Date getCommitBeTime() {
        return this.commitBeTime;
    }
    /**总账需要使用 - end*/


    /**
     * 业务请求号 <br>
     * 总行生成的业务请求号，该号码用于在银企联返回回单后，进行核对对应支付单的标识信息。
     * 一般来说最好是由总行生成唯一的标识并存储在支付单中。
     * 该号码同时在日志中进行记录，以便进行日志追溯。</br>
     * <li>使用场景：同步支付单状态时，传递该参数，在日志中记录，用于日志追溯
     */
    private String batchSeqId;

    /** 总行返回的回单状态 */
    private EBResultStatusCode statusCode;

    /** 总行返回的信息字符串 */
    private String errMsg;

    /**
     * 要同步的动态实体类型
     */
    private String entityType;

    /** 支付单id */
    private Long payBillId;

    /** 银行流水id */
    private Long bankBillId;

    /**
     * 付款状态，不为空时，系统会根据传入数值进行更新,可用值如下:
     * <li>InFlight 提交到银行系统,等待银行回复</li>
     * <li>SUCCESS 成功</li>
     * <li>REFUSED 拒绝,被银行拒绝</li>
     * <li>FAILD 失败，发送到银行途中出现问题</li>
     * <li>CONFIRMFAIL 复核不通过</li>
     */
    private String bankPayStatus;


    /**
     * 是否退票(业务状态(businessstatus 字段)为退票的标识)
     */
    private boolean bitBack;

    /**是否退票  退票原因<br>*/
    private String bitBackOpinion;

    /**
     * 分录列表
     * 若不传，默认只更新一条分录中的银行状态。
     * 传了有可能流水上没有对应条目的分录进行更新，会提示失败
     */
    private List<SyncStatusDetail> detailList;

    /**
     * 获得业务请求号
     * @return
     */
    public String getBatchSeqId() {
        return batchSeqId;
    }

    /**
     * 设置业务请请求号
     * @param batchSeqId
     */
    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    /**
     * @return 结算结果
     */
    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    /**
     * @param statusCode 结算结果
     */
    @SdkDeprecated
    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * @return 回单驳回原因
     */
    public String getErrMsg() {
        return errMsg;
    }

    /**
     * @param errMsg 回单驳回原因
     */
    @SdkDeprecated
    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    /**
     * The facade builds the mutex key from this id and loads the bill by it when the lock is busy.
     * It must be set before the facade is called.
     */
    @SdkDeprecated
    public Long getPayBillId() {
        // This may return null when no id was set, since the field is a wrapper type.
        return payBillId;
    }

    @SdkDeprecated
    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    /**
     * 获取银行流水id
     * @return
     */
    public Long getBankBillId() {
        return bankBillId;
    }

    /**
     * 设置银行流水id
     * @param bankBillId
     */
    public void setBankBillId(Long bankBillId) {
        this.bankBillId = bankBillId;
    }

    /**
     * 是否退票
     * @return
     */
    public boolean isBitBack() {
        return bitBack;
    }
    /**
     * 是否退票
     * @param bitBack
     */
    public void setBitBack(boolean bitBack) {
        this.bitBack = bitBack;
    }

    /**
     * 获取退票原因
     * @return
     */
    public String getBitbackopinion() {
        // The getter and setter spell the name as bitbackopinion, which differs from the field
        // name. Serializers that work from getters will see that spelling.
        return bitBackOpinion;
    }
    /**
     * 设置退票原因
     * @param bitBackOpinion
     */
    public void setBitbackopinion(String bitBackOpinion) {
        this.bitBackOpinion = bitBackOpinion;
    }

    /**
     * 获取银行付款状态，不为空时，系统会根据传入数值进行更新,可用值如下:
     * <li>InFlight 提交到银行系统,等待银行回复</li>
     * <li>SUCCESS 成功</li>
     * <li>REFUSED 拒绝,被银行拒绝</li>
     * <li>FAILD 失败，发送到银行途中出现问题</li>
     * <li>CONFIRMFAIL 复核不通过</li>
     * @return
     */
    public String getBankPayStatus() {
        // The value is free text and is not checked against the listed values here. Anything else
        // is passed on as given.
        return bankPayStatus;
    }
    /**
     * 设置银行付款状态，不为空时，系统会根据传入数值进行更新,可用值如下:
     * <li>InFlight 提交到银行系统,等待银行回复</li>
     * <li>SUCCESS 成功</li>
     * <li>REFUSED 拒绝,被银行拒绝</li>
     * <li>FAILD 失败，发送到银行途中出现问题</li>
     * <li>CONFIRMFAIL 复核不通过</li>
     * @param bankPayStatus
     */
    public void setBankPayStatus(String bankPayStatus) {
        this.bankPayStatus = bankPayStatus;
    }

    /**
     * 获取分录列表。若不传，默认只更新一条分录中的银行状态；传了有可能流水上没有对应条目的分录进行更新，会提示失败
     * @return 回单信息
     */
    public List<SyncStatusDetail> getDetailList() {
        // This returns the stored list itself, so changes made by the caller are visible in this
        // object.
        return detailList;
    }

    /**
     * 设置分录列表。若不传，默认只更新一条分录中的银行状态；传了有可能流水上没有对应条目的分录进行更新，会提示失败
     * @param detailList 回单信息
     */
    public void setDetailList(List<SyncStatusDetail> detailList) {
        this.detailList = detailList;
    }

    /**
     * This is separate from the entityName argument of the facade, which is what actually selects
     * the sync service and the lock.
     */
    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }
}
