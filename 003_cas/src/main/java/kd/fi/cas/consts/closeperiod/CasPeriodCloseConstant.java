/*
 * Names the field keys of a period-close screen and the keys of several checks that are run before
 * a period is closed.
 */
package kd.fi.cas.consts.closeperiod;

/**
 * Each check key is one string made of a dotted numeric prefix, a hyphen and a name, so any lookup
 * must compare the whole string, prefix included.
 */
public class CasPeriodCloseConstant {

    /**
     * 期末结账，组织字段。
     */
    public static final String FIELD_ORG = "periodcloseorg";

    /**
     * 期末结账，期间字段。
     */
    public static final String FIELD_PERIOD = "periodedit";

    /**
     * 期末结账，账簿下拉框。
     */
    public static final String FIELD_BOOKS = "bookscombo";

    /**
     * 会计期间类型。
     */
    public static final String FIELD_PERIODTYPE = "periodtype";

    /**
     * 期初引入检查。
     */
    public static final String NUMBER_FINISH_INIT_CHECK = "4.1-CheckWithFinishInitChecker";

    /**
     * 总账已月结检查。
     */
    public static final String NUMBER_GL_CHECK = "4.2-CheckWithGLChecker";
    /**
     * 余额调节表未审核检查
     */
    public static final String BALANCE_NO_AUDIT_CHECK = "3.3-BalanceAdjustNoAuditCheck";

    /**
     * 收款对账单明细未处理检查
     */
    public static final String REC_TRANS_DETAIL_UN_CHECK = "1.5-RecTransDetailUnCheck";
    /**
     * 付款对账单明细未处理检查
     */
    public static final String PAY_TRANS_DETAIL_UN_CHECK = "1.6-PayTransDetailUnCheck";
}
