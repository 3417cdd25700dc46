/*
 * Gathers operation permission item identifiers as public static final String constants in a plain
 * class, so values may repeat and callers compare raw strings. These are compile-time constants,
 * which Java inlines into the code that uses them, so changing a value takes effect only after
 * those callers are recompiled. Several names share one value, so a comparison cannot tell them
 * apart.
 */
package kd.fi.cas.enums;

public class PermItemEnum {
    /**
     * The IDs up to INVALID are sixteen characters long. From RECONSET onward they are twelve
     * characters and include symbols such as '=', '/' and '+', so treat every value as an opaque
     * string.
     */
    public final static String VIEW                        ="47150e89000000ac";
    public final static String ADDNEW                      ="47156aff000000ac";
    public final static String EDIT                        ="4715a0df000000ac";
    public final static String DELETE                      ="4715e1f1000000ac";
    public final static String DISABLE                    ="47160c2b000000ac";
    public final static String AUDIT                       ="47162f66000000ac";
    public final static String ANTIAUDIT                   ="47165e8e000000ac";
    public final static String ANTIDISABLE                   ="4730fc5d000000ac";
    public final static String DESKTOP                   ="4730fc9d000000ac";
    public final static String PRINT                   ="4730fc9e000000ac";
    public final static String SUBMIT                  = "804f6478000000ac";
    public final static String DISPOSE                  = "80513207000000ac";
    public final static String ASSIGN                  = "80513208000000ac";
    public final static String ANTIASSIGN                  = "80513209000000ac";
    public final static String PAY                  = "4730fc9f000015ae";
    /**
     * Same value as CANCEL_PAY, so either name matches the same item.
     */
    public final static String CANCELPAY                  = "4730fc9f000016ae";
    public final static String COMMITBE                  = "4730fc9f000017ae";
    public final static String CONFIRM                  = "4730fc9f000000ad";
    public final static String BITBACK                  = "4730fc9f000000ae";
    public final static String DOWNLOAD                  = "4730fc9f000007ae";
    public final static String VCCHECK                  = "4730fc9f000008ae";
    public final static String FINISHINIT               ="4730fc9f000005ae";
    public final static String ANTIINIT               ="4730fc9f000006ae";
    public final static String INVALID                  = "4730fc9f000027ae";
    /**
     * Same value as AUTOSET, so a check against one also passes for the other.
     */
    public final static String RECONSET = "0C4GTWNOP=IC"; //对账设置
    //批量发布，批量订阅复用查看
    public final static String RENOTE = "47150e89000000ac";
    public final static String CREATEADJUST = "0QEETXG4R41/"; //创建调节表
    public final static String VIEWADJUST = "0QEEW5JO7058"; //查看调节表
    public final static String AUTOSET = "0C4GTWNOP=IC"; //自动设置
    public final static String MANUALMATCH = "43IS9F077KJM"; //手工匹配
    public final static String BALANCEADJUST_EXPORTEXCEL = "4FSKFL+9K26Z"; //调节表导出excel
    /**
     * Same values as EXPORT_EXCEL and EXPORT_UNCHECK respectively.
     */
    public final static String BANKVCCHECK_EXPORTEXCEL = "4FT13VAN74HJ"; //勾兑反写数据导出excel
    public final static String BANKVCCHECK_EXPORTUNCHECK = "4FT19/GI92BJ"; //勾兑反写取消勾兑
    public final static String PRINTALL = "4FSLZMX5JTT1"; //全部打印
    public final static String LINKQUERY = "4FT8=XP8Q8OF"; //银行与日记账关联查询

    public final static String MANUALWRITEOFF = "4GF1DJQRCG5J"; //手工写入

    public final static String EXPORTALL = "4FSLVAB29ITT"; //全部导出

    public final static String BANKSTATEMENT_IMPORT = "4COPGJV1BJHR"; //导入银行对账单

    public final static String TRACK_UP = "0K6+MBJ9Z/Y3"; //上查单据

    public final static String TRACK_DOWN = "0K6+MBJ9Z/Y2"; //下查单据

    public final static String TRACK_DOWN_CHGBILL = "1I02A9VOE6ND"; //下查变更单

    public final static String VIEW_FLOWCHART = "0K6+MBJ9Z+KL"; //查看流水帐

    /**
     * Repeats CANCELPAY's value under a second name.
     */
    public final static String CANCEL_PAY="4730fc9f000016ae";              // 撤销支付

    public final static String CANCEL_ENTRUST_PAY = "4QXKHZWWIM7U";          // 取消委托支付

    public final static String ENTRUST_PAY = "4QXKU/=ZUX8G";           // 委托支付

    public final static String PRINT_SETTING ="220CN+XYRVD6";               // 打印设置

    public final static String GENERATE_VOUCHER = "/LRTO/JV2TYZ";         // 生成凭证

    public final static String TRACE_VOUCHER = "0F5H0E/N0+8K";             // 查看凭证

    public final static String VIEW_RECEIPT = "4QXLRFN3UAIC";              // 查看电子回单

    public final static String PREVIEW_VOUCHER = "0DYOZWNS6+NX";           // 预览凭证

    public final static String VIEW_DRAFTBILL = "4RCQEFU=CTU4";            // 查看草稿单

    public final static String LOOKUP_BOOK = "4RD1FWID4FTI";               // 查看支付单

    public final static String TRACE_BANK_PAYMENT_BILL = "4T+1FUQ6Y730";     // 查看银行付款单

    public final static String TRACE_BANK_PAYMENT_PAY_BILL = "4ULCY/R73Q0U"; // 查看银行付款单（付）

    public final static String MARK_UNCOMPLETE = "3FWRS3L87R36";              // 标记待补全

    public final static String BATCH_MARK_UNCOMPLETE = "44Z8=61ICX9=";        // 批量标记待补全

    public final static String MARK_COMPLETE = "3FWRQ6W3J9=V";                // 标记已补全

    public final static String BATCH_MARK_COMPLETE = "44Z88HM1ZITU";          // 批量标记已补全

    /**
     * EXPORT_EXCEL and EXPORT_UNCHECK repeat the IDs of BANKVCCHECK_EXPORTEXCEL and
     * BANKVCCHECK_EXPORTUNCHECK.
     */
    public final static String EXPORT_EXCEL = "4FT13VAN74HJ";                 // 导出excel
    public final static String EXPORT_UNCHECK = "4FT19/GI92BJ";               // 导出未勾兑
    /**
     * PUSH and IMPORT use the sixteen-character form of the first block rather than the
     * twelve-character form around them.
     */
    public final static String PUSH = "4730fc9f000002ae";               // 推送
    public final static String EXPORT_LIST = "5/BGZIM836ES";              // 导出列表
    public final static String IMPORT = "4730fc9f000003ae";              // 导入
}
