/*
 * Holds the payee field keys: bank and cash account fields, each with a separate F7 variant, plus
 * the payee, clearing bank and current-account keys and one cache key.
 */
package kd.fi.cas.prop;

/**
 * 收款信息
 */
public class PayeeInfoProp {

    public static final String PAYEE_ACCT_BANK = "payeeacctbank";//收款人_基础资料加载银行账户

    public static final String PAYEE_ACCT_BANK_F7 = "payeeacctbankf7";//收款人_基础资料F7
    public static final String PAYEE_ACCT_CASH_F7 = "payeeacctcashf7";//收款人现金账户_基础资料F7
    public static final String PAYEE_ACCT_CASH = "payeeacctcash";//收款人_基础资料加载现金账户

    public static final String PAYEE = "payee";//收款人
    public static final String PAYEE_BANK_NUM = "payeebanknum";  //清算银行号
    public static final String PAYEE_BANK_NAME = "payeebankname"; //清算银行

    public static final String ASST_ACT_TYPE = "asstacttype"; //往来科目户type值
    public static final String PAYEE_ACC_FORM_ID = "payeeaccformid"; //往来科目账户 formId
    /**
     * The value "isCash" is camelCase and must be matched with that exact case.
     */
    public static final String CACHE_IS_CASH = "isCash"; // isCash for cache
}
