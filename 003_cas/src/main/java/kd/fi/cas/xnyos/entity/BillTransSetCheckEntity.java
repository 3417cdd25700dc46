/*
 * Mutable holder of four boolean switches that say which checks a bill transfer should run. Each
 * switch starts as false, so a new instance asks for no check until its setters are called. It
 * carries no logic, and unlike the other entity beans here it does not implement Serializable.
 */
package kd.fi.cas.xnyos.entity;

public class BillTransSetCheckEntity {
    //是否校验存在
    private boolean checkExist;
    //是否校验单据存在
    private boolean checkExistBill;
    //是否需要校验单据状态
    private boolean checkBillStatus;
    //是否需要校验可支付状态
    private boolean checkAllowPay;

    public boolean isCheckExist() {
        return checkExist;
    }

    public void setCheckExist(boolean checkExist) {
        this.checkExist = checkExist;
    }

    public boolean isCheckExistBill() {
        return checkExistBill;
    }

    public void setCheckExistBill(boolean checkExistBill) {
        this.checkExistBill = checkExistBill;
    }

    public boolean isCheckBillStatus() {
        return checkBillStatus;
    }

    public void setCheckBillStatus(boolean checkBillStatus) {
        this.checkBillStatus = checkBillStatus;
    }

    /**
     * Returns only the stored flag; what happens when it is true is decided by the caller.
     */
    public boolean isCheckAllowPay() {
        return checkAllowPay;
    }

    public void setCheckAllowPay(boolean checkAllowPay) {
        this.checkAllowPay = checkAllowPay;
    }
}
