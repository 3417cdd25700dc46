package kd.fi.cas.consts;

/**
 * 票据（应付票据）业务常量：各票据类型的单据类型id(bos_billtype)
 */
public class CdmBizConstant {
    /** 银行承兑汇票(纸票) */
    public static final long PAYABLEBILL_BANK = 1000001L;
    /** 银行承兑汇票(电票) */
    public static final long PAYABLEBILL_BANK_ELECT = 1000002L;
    /** 商业承兑汇票(纸票) */
    public static final long PAYABLEBILL_BUSINESS = 1000003L;
    /** 商业承兑汇票(电票) */
    public static final long PAYABLEBILL_BUSINESS_ELECT = 1000004L;
    /** 支票 */
    public static final long PAYABLEBILL_CHECK = 1000005L;
    /** 本票 */
    public static final long PAYABLEBILL_PROMISSORY = 1000006L;
}
