/*
 * A plain holder with no logic: each field stays null until its setter runs, and the receipt
 * journal builder fills only amount, localAmount and fundFlowItem, one instance per bill entry
 * row.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One entry row of a journal: the amount with its local amount, the fund flow item and the
 * counterparty of the row.
 */
public class JournalEntryInfo {
    private BigDecimal amount;
    private BigDecimal localAmount;
    /**
     * The item comes as an object and as an id; nothing here keeps the two in step, so setting one
     * leaves the other unchanged, and the receipt builder sets only the object.
     */
    private DynamicObject fundFlowItem;
    private Long fundFlowItemId;
    private String oppUnit;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getLocalAmount() {
        return localAmount;
    }

    public void setLocalAmount(BigDecimal localAmount) {
        this.localAmount = localAmount;
    }

    public DynamicObject getFundFlowItem() {
        return fundFlowItem;
    }

    public void setFundFlowItem(DynamicObject fundFlowItem) {
        this.fundFlowItem = fundFlowItem;
    }

    public Long getFundFlowItemId() {
        return fundFlowItemId;
    }

    public void setFundFlowItemId(Long fundFlowItemId) {
        this.fundFlowItemId = fundFlowItemId;
    }

    public String getOppUnit() {
        return oppUnit;
    }

    public void setOppUnit(String oppUnit) {
        this.oppUnit = oppUnit;
    }
}
