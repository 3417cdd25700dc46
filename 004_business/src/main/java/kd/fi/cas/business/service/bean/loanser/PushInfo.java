package kd.fi.cas.business.service.bean.loanser;

import java.util.List;

/**
 * A request to push loan bills (loan, repayment or interest) to cashier bills.
 */
public class PushInfo {
    private PushOperate operate;
    /**
     * Ids of loan bills of the kind named by operate.
     */
    private List<Object> billIds;

    public PushOperate getOperate() {
        return operate;
    }

    public void setOperate(PushOperate operate) {
        this.operate = operate;
    }

    public List<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<Object> billIds) {
        this.billIds = billIds;
    }
}
