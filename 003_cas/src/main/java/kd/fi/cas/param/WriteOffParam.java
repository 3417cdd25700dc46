/*
 * Carries one bill entry to be written off, with its batch, bill type, bill id and number, entry
 * id, currency and amount, and converts it to and from a string-keyed map. toParamMap emits four
 * keys and toWriteOffMap all seven. fromParamMap reads all seven back, so it accepts the output of
 * toWriteOffMap but not that of toParamMap.
 */
package kd.fi.cas.param;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class WriteOffParam implements Serializable {
    private static final long serialVersionUID = 758567101663091089L;

    private String batchId;
    /**
     * 单据类型
     */
    private String billType;
    /**
     * 单据Id
     */
    private Object billId;
    /**
     * 表体Id
     */
    private Long entryId;
    /**
     * 单据编号
     */
    private String billNo;
    /**
     * 币别Id
     */
    private Long currencyId;
    /**
     * 核销金额
     */
    private BigDecimal billAmount;

    public WriteOffParam() {
    }

    public WriteOffParam(String batchId, String billType, Object billId, String billNo, Long entryId, Long currencyId, BigDecimal billAmount) {
        this.batchId = batchId;
        this.billType = billType;
        this.billId = billId;
        this.billNo = billNo;
        this.entryId = entryId;
        this.currencyId = currencyId;
        this.billAmount = billAmount;
    }

    /**
     * Leaves billNo and currencyId null. toWriteOffMap then stores null under those keys, and
     * fromParamMap on that map throws NullPointerException at billNo.
     */
    public WriteOffParam(String batchId, String billType, Object billId, Long entryId, BigDecimal billAmount) {
        this.batchId = batchId;
        this.billType = billType;
        this.billId = billId;
        this.entryId = entryId;
        this.billAmount = billAmount;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public BigDecimal getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(BigDecimal billAmount) {
        this.billAmount = billAmount;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * Omits batchId, billNo and currencyId. HashMap keeps null values, so the unset fields that
     * remain appear as keys mapped to null.
     */
    public Map<String, Object> toParamMap() {
        Map<String, Object> map = new HashMap<>(16);
        map.put("billId", billId);
        map.put("billType", billType);
        map.put("entryId", entryId);
        map.put("billAmount", billAmount);

        return map;
    }

    public Map<String, Object> toWriteOffMap() {
        Map<String, Object> map = new HashMap<>(16);
        map.put("batchId", batchId);
        map.put("billType", billType);
        map.put("billId", billId);
        map.put("billNo", billNo);
        map.put("entryId", entryId);
        map.put("currencyId", currencyId);
        map.put("billAmount", billAmount);
        return map;
    }

    /**
     * Each value except billId is read with toString, so a missing key or null value throws
     * NullPointerException. billId is stored as found and may be null.
     */
    public static WriteOffParam fromParamMap(Map<String, Object> map) {
        WriteOffParam param = new WriteOffParam();
        param.setBatchId(map.get("batchId").toString());
        param.setBillType(map.get("billType").toString());
        param.setBillId(map.get("billId"));
        param.setBillNo(map.get("billNo").toString());
        // Parsing from text accepts a Long or a numeric String, so 1001L and "1001" both give
        // 1001, while "1001.0" throws NumberFormatException.
        param.setEntryId(Long.parseLong(map.get("entryId").toString()));
        param.setCurrencyId(Long.parseLong(map.get("currencyId").toString()));
        // The amount is rebuilt from its text, so a BigDecimal 12.50 keeps scale 2, and a Double
        // 0.1 becomes 0.1 through its toString rather than its binary value.
        param.setBillAmount(new BigDecimal(map.get("billAmount").toString()));
        return param;
    }
}
