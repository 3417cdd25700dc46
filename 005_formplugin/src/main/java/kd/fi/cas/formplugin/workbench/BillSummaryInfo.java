/*
 * A summable bill total that holds a running amount and bill count. Totals grow in place through
 * the two-argument sum, while the generic sum leaves the receiver unchanged and returns a clone
 * that holds the combined totals.
 */
package kd.fi.cas.formplugin.workbench;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.cas.consts.Constants;
import kd.fi.cas.util.Sumable;

public class BillSummaryInfo  implements Sumable, Cloneable {

    private int count = 0;

    private BigDecimal amount = Constants.ZERO;

    /**
     * A null count throws NullPointerException when it is unboxed into the int field.
     */
    public BillSummaryInfo(BigDecimal amount, Integer count) {
        this.amount = amount;
        this.count = count;
    }

    public BillSummaryInfo() {
    }

    /**
     * Adds to this instance in place, for example amount 10 and count 2 plus (5, 1) gives 15 and
     * 3.
     */
    public void sum(BigDecimal amount, int count) {
        this.amount = this.amount.add(amount);
        this.count += count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    @Override
    public String toString() {
        return "account=" + amount.toPlainString() + ",count=" + count;
    }

    /**
     * Relies on Object.clone, a shallow copy that the Cloneable marker permits, so the receiver
     * keeps its totals and only the copy is incremented. A different Sumable type is rejected with
     * its class name in the message.
     */
    public <T extends Sumable> T sum(T aim) {
        if (aim instanceof BillSummaryInfo) {
            BillSummaryInfo obj = (BillSummaryInfo) aim;
            try {
                BillSummaryInfo clone = (BillSummaryInfo) clone();
                clone.sum(obj.getAmount(), obj.getCount());
                return (T) clone;
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("参数类型不匹配，无法进行累加。%s。", "BillSummaryInfo_0", "fi-cas-formplugin", new Object[0]), aim.getClass().getName()));
        }
    }
}
