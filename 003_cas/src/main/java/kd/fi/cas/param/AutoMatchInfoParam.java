/*
 * Carries the data of one automatic match between a bank reconciliation detail and an entry of a
 * receipt or payment bill, with the matched amount, currency, date and the rule and relation used.
 * It is a plain mutable holder with no logic. An instance is built through one of four public
 * constructors, each assigning a longer prefix of the same field list. After that, setters may
 * change any value and getters read it back. Nothing is validated or defaulted, so any field a
 * constructor does not take stays null, and the class adds no custom serialization to the
 * Serializable contract.
 */
package kd.fi.cas.param;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class AutoMatchInfoParam  implements Serializable {
    private String sourceEntity;//源入口
    private Long transDetailId;//银行对账明细id
    private String transDetailNumber;//银行对账明细编号
    private String recedBillType;//收付款单据类型标识
    private String recedBillNumber;//收付款单据编号
    private Long recedBillId;//收付款单据id
    private Long recedBillEntryId;//收付款单据分录id
    /**
     * No constructor assigns this value, so it stays null until setRecedBillEntrySeq is called.
     */
    private Integer recedBillEntrySeq;//收付款单据分录序号
    private Long currency;//账户币别
    private String traceType;//匹配方式
    private BigDecimal amount;//匹配金额
    private String bankCheckFlag;//是否对账标记
    private Date bizDate;//业务日期
    private String thisOpnumber;//本次操作动作
    private String direction;// 对账方向
    private String matchRule;//匹配规则
    private String matchRelation;//匹配关系
    /**
     * Like the entry sequence, this is set only through its setter and is null otherwise, because
     * no constructor takes it.
     */
    private String differMatchSourceEntity;

    /**
     * Private, so code outside the class cannot create an instance without the twelve core values
     * taken by the shortest public constructor.
     */
    private AutoMatchInfoParam() {
    }

    /**
     *
     * @param sourceEntity:源入口
     * @param transDetailNumber：银行对账明细编号
     * @param transDetailId:银行对账明细Id
     * @param recedBillType:单据类型标识
     * @param recedBillNumber:单据编号
     * @param recedBillId：单据id
     * @param recedBillEntryId：单据分录id
     * @param currency:币别
     * @param traceType:匹配方式
     * @param amount：匹配金额
     * @param bankCheckFlag：是否对账
     * @param bizDate：业务日期
     */
    public AutoMatchInfoParam(String sourceEntity, String transDetailNumber, Long transDetailId, String recedBillType, String recedBillNumber, Long recedBillId, Long recedBillEntryId, Long currency, String traceType, BigDecimal amount, String bankCheckFlag, Date bizDate) {
        // The parameter order differs from the field order, because transDetailNumber comes before
        // transDetailId. Swapping those two fails to compile because their types differ.
        // recedBillType and recedBillNumber are both String, so swapping them would compile and
        // store each in the other's field.
        this.sourceEntity = sourceEntity;
        this.transDetailId = transDetailId;
        this.transDetailNumber = transDetailNumber;
        this.recedBillType = recedBillType;
        this.recedBillNumber = recedBillNumber;
        this.recedBillId = recedBillId;
        this.recedBillEntryId = recedBillEntryId;
        this.currency = currency;
        this.traceType = traceType;
        this.amount = amount;
        this.bankCheckFlag = bankCheckFlag;
        // With this constructor thisOpnumber, direction, matchRule and matchRelation are left
        // null, as are the entry sequence and differMatchSourceEntity.
        this.bizDate = bizDate;
    }

    /**
     *
     * @param sourceEntity:源入口
     * @param transDetailNumber：银行对账明细编号
     * @param transDetailId:银行对账明细Id
     * @param recedBillType:单据类型标识
     * @param recedBillNumber:单据编号
     * @param recedBillId：单据id
     * @param recedBillEntryId：单据分录id
     * @param currency:币别
     * @param traceType:匹配方式
     * @param amount：匹配金额
     * @param bankCheckFlag：是否对账
     * @param bizDate：业务日期
     * @param thisOpnumber：本次操作动作
     * @param direction：对账方向
     */
    public AutoMatchInfoParam(String sourceEntity, String transDetailNumber, Long transDetailId, String recedBillType, String recedBillNumber, Long recedBillId, Long recedBillEntryId, Long currency, String traceType, BigDecimal amount, String bankCheckFlag, Date bizDate,String thisOpnumber,String direction) {
        // Each constructor assigns every field itself without calling another, so a field added to
        // the core list has to be assigned in all four.
        this.sourceEntity = sourceEntity;
        this.transDetailId = transDetailId;
        this.transDetailNumber = transDetailNumber;
        this.recedBillType = recedBillType;
        this.recedBillNumber = recedBillNumber;
        this.recedBillId = recedBillId;
        this.recedBillEntryId = recedBillEntryId;
        this.currency = currency;
        this.traceType = traceType;
        this.amount = amount;
        this.bankCheckFlag = bankCheckFlag;
        this.bizDate = bizDate;
        // thisOpnumber and direction are adjacent String parameters, and a swap still compiles, so
        // callers must pass them in signature order.
        this.thisOpnumber=thisOpnumber;
        this.direction=direction;
    }

    /**
     *
     * @param sourceEntity:源入口
     * @param transDetailNumber：银行对账明细编号
     * @param transDetailId:银行对账明细Id
     * @param recedBillType:单据类型标识
     * @param recedBillNumber:单据编号
     * @param recedBillId：单据id
     * @param recedBillEntryId：单据分录id
     * @param currency:币别
     * @param traceType:匹配方式
     * @param amount：匹配金额
     * @param bankCheckFlag：是否对账
     * @param bizDate：业务日期
     * @param thisOpnumber：本次操作动作
     * @param direction：对账方向
     * @param matchRule:匹配规则
     */
    public AutoMatchInfoParam(String sourceEntity, String transDetailNumber, Long transDetailId, String recedBillType, String recedBillNumber, Long recedBillId, Long recedBillEntryId, Long currency, String traceType, BigDecimal amount, String bankCheckFlag, Date bizDate,String thisOpnumber,String direction,String matchRule) {
        // Adds matchRule, while matchRelation stays null here.
        this.sourceEntity = sourceEntity;
        this.transDetailId = transDetailId;
        this.transDetailNumber = transDetailNumber;
        this.recedBillType = recedBillType;
        this.recedBillNumber = recedBillNumber;
        this.recedBillId = recedBillId;
        this.recedBillEntryId = recedBillEntryId;
        this.currency = currency;
        this.traceType = traceType;
        this.amount = amount;
        this.bankCheckFlag = bankCheckFlag;
        this.bizDate = bizDate;
        this.thisOpnumber=thisOpnumber;
        this.direction=direction;
        this.matchRule = matchRule;
    }

    /**
     *
     * @param sourceEntity:源入口
     * @param transDetailNumber：银行对账明细编号
     * @param transDetailId:银行对账明细Id
     * @param recedBillType:单据类型标识
     * @param recedBillNumber:单据编号
     * @param recedBillId：单据id
     * @param recedBillEntryId：单据分录id
     * @param currency:币别
     * @param traceType:匹配方式
     * @param amount：匹配金额
     * @param bankCheckFlag：是否对账
     * @param bizDate：业务日期
     * @param thisOpnumber：本次操作动作
     * @param direction：对账方向
     * @param matchRule:匹配规则
     * @param matchRelation:匹配关系
     */
    public AutoMatchInfoParam(String sourceEntity, String transDetailNumber, Long transDetailId, String recedBillType, String recedBillNumber, Long recedBillId, Long recedBillEntryId, Long currency, String traceType, BigDecimal amount, String bankCheckFlag, Date bizDate,String thisOpnumber,String direction,String matchRule,String matchRelation) {
        // Takes every field except the entry sequence and differMatchSourceEntity, so even the
        // longest constructor leaves those two null.
        this.sourceEntity = sourceEntity;
        this.transDetailId = transDetailId;
        this.transDetailNumber = transDetailNumber;
        this.recedBillType = recedBillType;
        this.recedBillNumber = recedBillNumber;
        this.recedBillId = recedBillId;
        this.recedBillEntryId = recedBillEntryId;
        this.currency = currency;
        this.traceType = traceType;
        this.amount = amount;
        this.bankCheckFlag = bankCheckFlag;
        this.bizDate = bizDate;
        this.thisOpnumber=thisOpnumber;
        this.direction=direction;
        // matchRule and matchRelation are also adjacent strings, so only the caller can keep their
        // order right.
        this.matchRule = matchRule;
        this.matchRelation = matchRelation;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    /** @deprecated */
    @SdkDeprecated
    public Long getTransDetailId() {
        // Marked deprecated for SDK callers, but the value itself is still assigned by all four
        // constructors.
        return transDetailId;
    }

    public void setTransDetailId(Long transDetailId) {
        this.transDetailId = transDetailId;
    }

    /** @deprecated */
    @SdkDeprecated
    public String getTransDetailNumber() {
        return transDetailNumber;
    }

    public void setTransDetailNumber(String transDetailNumber) {
        this.transDetailNumber = transDetailNumber;
    }

    /** @deprecated */
    @SdkDeprecated
    public String getRecedBillType() {
        return recedBillType;
    }

    public void setRecedBillType(String recedBillType) {
        this.recedBillType = recedBillType;
    }

    /** @deprecated */
    @SdkDeprecated
    public String getRecedBillNumber() {
        return recedBillNumber;
    }

    public void setRecedBillNumber(String recedBillNumber) {
        this.recedBillNumber = recedBillNumber;
    }

    /** @deprecated */
    @SdkDeprecated
    public Long getRecedBillId() {
        return recedBillId;
    }

    public void setRecedBillId(Long recedBillId) {
        this.recedBillId = recedBillId;
    }

    public Long getRecedBillEntryId() {
        return recedBillEntryId;
    }

    public void setRecedBillEntryId(Long recedBillEntryId) {
        this.recedBillEntryId = recedBillEntryId;
    }

    /**
     * The currency is held as a boxed Long id, so it can be null, and caller code that unboxes it
     * to long throws NullPointerException if it was never set.
     */
    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }


    public String getTraceType() {
        return traceType;
    }

    public void setTraceType(String traceType) {
        this.traceType = traceType;
    }

    /**
     * Returns the stored BigDecimal itself, but BigDecimal is immutable, so sharing the reference
     * cannot change this object's amount.
     */
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    public void setBankCheckFlag(String bankCheckFlag) {
        this.bankCheckFlag = bankCheckFlag;
    }

    /**
     * Returns the stored Date object rather than a copy, and Date is mutable, so a caller that
     * changes it also changes this instance's business date.
     */
    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public String getThisOpnumber(){
        return this.thisOpnumber;
    }

    public void setThisOpnumber(String thisOpnumber){
        this.thisOpnumber=thisOpnumber;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(String matchRule) {
        this.matchRule = matchRule;
    }

    /**
     * Returns null unless setRecedBillEntrySeq was called, since no constructor sets this value.
     */
    public Integer getRecedBillEntrySeq() {
        return recedBillEntrySeq;
    }

    public void setRecedBillEntrySeq(Integer recedBillEntrySeq) {
        this.recedBillEntrySeq = recedBillEntrySeq;
    }

    public String getMatchRelation() {
        return matchRelation;
    }

    public void setMatchRelation(String matchRelation) {
        this.matchRelation = matchRelation;
    }

    public String getDifferMatchSourceEntity() {
        return differMatchSourceEntity;
    }

    public void setDifferMatchSourceEntity(String differMatchSourceEntity) {
        this.differMatchSourceEntity = differMatchSourceEntity;
    }
}
