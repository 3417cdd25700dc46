package kd.fi.cas.consts.crosstran;

/**
 * 划内转账保存和提交的字段常量类
 */
public class CrossTranFieldProp {

    /**
     * 联行号对应的银行Id
     */
    public static final String BRANCH_CODE_BE_BANK_ID = "bcbebankid";

    /**
     * 联行号
     */
    public static final String BRANCH_CODE = "branchcode";


    /**
     * 划内转款用途
     */
    public static final String PAYEE_USE = "payeeuse";

}
