/*
 * Holds shared string constants. These are operation keys for match and cancel match and their
 * validations, status strings, an amount error message, and form keys for sales orders, sales
 * contracts and a payment schedule bill.
 */
package kd.fi.cas.consts;

/**
 * @Description:常用常量
 */
public class ConstantParams {

    /**
     * 匹配校验
     **/
    public static final String MATCHVALIDATE = "matchValidate";
    /**
     * 取消匹配校验
     */
    public static final String CANCELMATCHVALIDATE = "cancelMatchValidate";
    /**
     * 匹配
     **/
    public static final String MATCH = "match";
    /**
     * 取消匹配
     **/
    public static final String CANCELMATCH = "cancelMatch";
    /**
     * 错误
     */
    public static final String ERRORSTATUS = "ERROR";
    /**
     * 成功
     */
    public static final String SUCCESSSTATUS = "SUCCESS";
    /**
     * 成功字段
     */
    public static final String SUCCESSSTR = "";
    /**
     * 金额错误
     */
    public static final String ERRORMONEY = "money is error";

    /**
     * 销售订单标识
     **/
    public static final String SM_SALORDER = "sm_salorder";
    /**
     * 销售合同标识
     **/
    public static final String CONM_SALCONTRACT = "conm_salcontract";

    /**
     * The value cas_payScheduleBill mixes case, unlike the lower-case sm_ and conm_ keys above;
     * CAS_OP_SCHEDULEBILL below is the operation code used with it.
     */
    public static final String CAS_SCHEDULEBILL = "cas_payScheduleBill";
    /**
     * 销售订单匹配收款操作编码
     **/
    public static final String CAS_OP_SCHEDULEBILL = "sallOrderMatchRec";

    /**
     * 是否过滤调拨收款单组织
     **/
    public static final String FILTER_TRANSFER_VIEW_ORG = "filterTransferViewOrg";
}
