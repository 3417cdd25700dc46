/*
 * Gathers string keys for the bank-journal download form and its related entities: filter fields,
 * the download button and action, callback count keys, and entity codes for account banks, bank
 * journals and the journal report form, plus two numeric settings. The String and int constants
 * are compile-time constants, so callers inline them; SHOW_MESSAGE_TIME is a boxed Integer and is
 * read at run time.
 */
package kd.fi.cas.prop;

public class BankJournalDownload {

    public static final String ORG = "org";

    public static final String ACCOUNTBANK = "accountbank";

    public static final String BEGINDATE = "begindate";

    public static final String ENDDATE = "enddate";

    public static final String CUSTOMER_ORG = "customorg";
    
    public static final String BOS_ORG = "bos_org";

    public static final String BUTTON_DOWNLOAD = "download";

    public static final int DATA_NUMBER_THIRTY = 31;
    /**
     * 实体编码
     */
    public static final String CAS_DOWN_BANK_JOURNAL = "cas_downbankjournal";

    public static final String ACTION_BANK_JOURNAL_DOWNLOAD = "bank_journal_download";

    public static final String CALL_BACK_ACCOUNT_BANK_COUNT = "acctBankCount";

    public static final String CALL_BACK_SUCCESS_COUNT = "successCount";

    public static final String CALL_BACK_FAIL_COUNT = "failCount";

    public static final Integer SHOW_MESSAGE_TIME = 6000;

    public static final String ENTITY_ACCOUNTBANK = "bd_accountbanks";
    
    public static final String ENTITY_CAS_BANK_JOURNAL = "cas_bankjournal";

    public static final String ENTITY_CAS_BANK_JOURNAL_FORM= "cas_bankjournalformrpt";

    public static final String REFRESH= "refresh";

    public static final String BASE_DATA_ID= "fbasedataid_id";

    public static final String COMPANY= "company";

    /**
     * Private so that the class only holds constants and is never instantiated.
     */
    private BankJournalDownload() {
        // 不允许调用
    }

}
