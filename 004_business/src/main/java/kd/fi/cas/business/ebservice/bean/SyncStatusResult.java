/*
 * Holds the outcome of a pay bill status sync: the bank bill id, the business request number, a
 * status code and a message. The facade fills in only statusCode and errMsg itself: ROLLBACK when
 * the lock is busy, ERROR when an exception is caught. In every other case the object comes from
 * the sync service. All fields are plain values with getters and setters, and nothing is
 * validated.
 */
package kd.fi.cas.business.ebservice.bean;

import java.io.Serializable;

import kd.sdk.annotation.SdkDeprecated;

/**
 *
 * 同步付款单结算状态结果类 <br>
 * 同步付款单结算，进行成功、失败处理后，返回信息存储类<br>
 * 
 */
public class SyncStatusResult implements Serializable {

    /** 银行流水单id */
    private Long bankBillId;

    /**
     * 总行返回的业务请求号
     */
    private String batchSeqId;

    /** 总行返回的回单状态 */
    private EBResultStatusCode statusCode;

    /** 总行返回的信息字符串 */
    private String errMsg;

    /**
     * @return 银行流水单id
     */
    public Long getBankBillId() {
        return bankBillId;
    }

    /**
     * @param bankBillId 银行流水单id
     */
    public void setBankBillId(Long bankBillId) {
        this.bankBillId = bankBillId;
    }

    /**
     * @return 业务请求号
     */
    public String getBatchSeqId() {
        return batchSeqId;
    }

    /**
     * @param batchSeqId 业务请求号
     */
    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    /**
     * @return 结算结果
     */
    @SdkDeprecated
    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    /**
     * @param statusCode 结算结果
     */
    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * @return 回单驳回原因
     */
    @SdkDeprecated
    public String getErrMsg() {
        return errMsg;
    }

    /**
     * @param errMsg 回单驳回原因
     */
    @SdkDeprecated
    public void setErrMsg(String errMsg) {
        // The facade stores either the lock-conflict message or the full exception stack trace
        // here.
        this.errMsg = errMsg;
    }


}
