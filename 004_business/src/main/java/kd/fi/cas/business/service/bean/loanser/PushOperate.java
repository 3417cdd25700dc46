package kd.fi.cas.business.service.bean.loanser;

/**
 * The loan bill pushed: a loan, a repayment or an interest bill.
 */
public enum PushOperate {
    /**
     * Lower-case names, so name() and valueOf use these exact strings.
     */
    loan, repay, interest
}
