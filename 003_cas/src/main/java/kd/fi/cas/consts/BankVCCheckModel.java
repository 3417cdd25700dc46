/*
 * Gathers the string keys of a bank reconciliation view: filter fields (organisation, account,
 * currency, date range), buttons, tabs, lists, search panels, counters of unreconciled items,
 * check-type codes and lock keys. Every member is a public static final String, and the class has
 * no state or behaviour. BIZDATE and BOOKDATE split the bank-side date from the book-side date.
 */
package kd.fi.cas.consts;

/**
 * @Description: 银行对账模型
 */
public class BankVCCheckModel {

    public static final String ORG = "org";

    public static final String ACCOUNTBANK = "accountbank";

    public static final String CURRENCY = "currency";

    public static final String BEGINDATE = "begindate";

    public static final String ENDDATE = "enddate";

    public static final String ISCHECK = "ischeck";
    /**
     * 银行
     */
    public static final String BIZDATE = "bizdate";
    /**
     * 企业
     */
    public static final String BOOKDATE = "bookdate";

    /**
     * 认领状态
     */
    public static final String VERIFYSTATUS = "verifystatus";

    /**
     * Button keys begin here, each marked by the BTN_ prefix.
     */
    public static final String BTN_REFRESH = "refresh";
    // 银企对账
    public static final String BTN_CHECK = "check";
    //差异自动勾兑
    public static final String BTN_DIFCHECK = "difcheck";
    //款项自动勾兑
    public static final String BTN_SGLCHECK = "sglcheck";
    // 银企对账 取消
    public static final String BTN_UNCHECK = "uncheck";
    // 银行账号对账规则
    public static final String BTN_UNCHECHKRULE = "unchechkrule";

    //导出
    public static final String BTN_EXPORT = "export";

    public static final String BTN_CHECKSET = "checkset";

    public static final String BTN_CHECKBYHAND = "checkbyhand";

    public static final String BTN_BANKUNCHECK = "bankuncheck";

    public static final String BTN_BALANCEADJUST = "balanceadjust";

    //银行余额调节表
    public static final String BTN_VIEWADJUST = "viewadjust";

    //获取余额
    public static final String BTN_GETBALANCE = "getbalance";

    /**
     * Key of the tab container; the two pages that follow hold checked and unchecked items.
     */
    public static final String TABAP = "tabap";

    public static final String TABPAGEAP_CHECKED = "tabpageap_checked";

    public static final String TABPAGEAP_UNCHECKED = "tabpageap_unchecked";

    /**
     * List keys and search keys use the same suffixes: state, journal, and then checked for lists
     * or result for search.
     */
    public static final String BILLLISTAP_STATE = "billlistap_state";

    public static final String BILLLISTAP_JOURNAL = "billlistap_journal";

    public static final String BILLLISTAP_CHECKED = "billlistap_checked";

    public static final String SEARCHAP_STATE = "searchap_state";

    public static final String SEARCHAP_JOURNAL = "searchap_journal";

    public static final String SEARCHAP_RESULT = "searchap_result";
    //自动核对
    public static final String AUTOCHECK = "autocheck";

    public static final String BTN_TBLREFRESH = "tblrefresh";
    //更多
    public static final String MORE = "more";
    //新增余额调节表
    public static final String BTN_NEWBALANCE = "newbalance";
    //查看余额调节表
    public static final String BTN_LOOKBALANCE = "lookbalance";
    //未达账款数
    public static final String DESUMCOUNT = "desumcount";

    /**
     * Pairs with DESUMCOUNT above; the two strings differ only in their first letter.
     */
    public static final String CESUMCOUNT = "cesumcount";
    //余额调节表未达账款数
    public static final String JOURNALCECOUNT = "journalcecount";

    public static final String JOURNALDECOUNT = "journaldecount";

    /**
     * Check-type codes are the strings 1, 2 and 3, not int values, so they compare as strings.
     */
    public static final String CHECKTYPE_HAND = "1";

    public static final String CHECKTYPE_DIFFHAND = "2";

    public static final String CHECKTYPE_SGLHAND = "3";

    /**
     * Declared final static rather than static final; in Java both orders mean the same.
     */
    public final static String BUTTON_SYNC_BANK = "syncbank";

    /**
     * 取消勾兑时指定只锁银行流水时的锁字段（银行流水单据id）
     */
    public static final String CHECK_SRC_LOCK_STATEMENT_KEY="check_lock_statement_key";

    /**
     * 取消勾兑时指定只锁日记账时的锁字段（日记账单据id）
     */
    public static final String CHECK_TAR_LOCK_JOURNAL_KEY="check_lock_journal_key";
}
