/*
 * Holds constants for refund and re-submission handling: single keys, operation codes, field-key
 * sets, a key-to-key map and a set of bill type codes. Field paths into an entry are written as
 * parent.field. The sets and the map are plain HashSet and HashMap instances built by double-brace
 * initialisation, so their iteration order is not fixed, and any holder can change their contents
 * for every other caller.
 */
package kd.fi.cas.consts;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RefundConstants {
    
    public static final String RELE_BILL_TYPE = "relebilltype";
    public static final String REFUND = "refund";
    public static final String RENOTE = "renote";
    
    public static final String PAYBILL_AUTO_RENOTE = "paybillAutoRenote";
    public static final String AGENTBILL_AUTO_RENOTE ="agentbillAutoRenote";

    public static final String ENTRY_RELA_BILL_ID = "id";
    public static final String ENTRY_RELA_ENTRY_ID = "entryid";
    public static final String ENTRY_RELA_BILL_NO = "relebillno";
    
    public static final String OP_ADD_RELE_BILL = "addrelebill";
    public static final String OP_DELETE_ENTRY = "deleteentry";
    
    // 付款单关联单据生成退款单/重提申请单送出字段
    public static final Set<String> PAY_BILL_SELECT_FIELDS = new HashSet<String>() {
        {
            // String.join(".", "entry", "e_sourcebillentryid") yields entry.e_sourcebillentryid,
            // and the next two lines give entry.sourcebilltype and entry.entryid. The bare entry
            // key and the header keys id, sourcebilltype and sourcebillid sit beside them.
            this.add("id");
            this.add("sourcebilltype");
            this.add("sourcebillid");
            this.add("entry");
            this.add(String.join(".", "entry", "e_sourcebillentryid"));
            this.add(String.join(".", "entry", "sourcebilltype"));
            this.add(String.join(".", "entry", "entryid"));
        }
    };
    public static final Set<String> PAY_APPLY_BILL_SELECT_FIELDS = new HashSet<String>() {
        {
            // Same pattern on the cas_payinfo entry: seven dotted paths such as
            // cas_payinfo.entry_refund, plus the bare cas_payinfo key and the header keys id and
            // refundandrepay.
            this.add("id");
            this.add("refundandrepay");
            this.add("cas_payinfo");
            this.add(String.join(".", "cas_payinfo", "entry_remainrfamount"));
            this.add(String.join(".", "cas_payinfo", "entryid"));
            this.add(String.join(".", "cas_payinfo", "entry_backbill"));
            this.add(String.join(".", "cas_payinfo", "entry_refund"));
            this.add(String.join(".", "cas_payinfo", "entry_relarecbillid"));
            this.add(String.join(".", "cas_payinfo", "entry_relaentryid"));
            //退票专用字段
            this.add(String.join(".", "cas_payinfo", "entry_paystatus"));
        }
    };
    
    // 退款确认页面付款单字段
    public static final Set<String> REFUND_PAGE_PAY_BILL_FIELDS = new HashSet<String>() {
        {
            // Paths here are written as dotted literals, e.g. entry.e_remainrefundamt, instead of
            // being built with String.join; the resulting key text is the same.
            this.add("id");
            this.add("billno");
            this.add("settletype");
            this.add("payeracctbank.bankaccountnumber");
            this.add("currency");
            this.add("actpayamt");
            this.add("dpcurrency");
            this.add("dpamt");
            this.add("isdiffcur");
            this.add("description");
            this.add("usage");
            this.add("payeetype");
            this.add("payeename");
            this.add("payeebanknum");
            this.add("totalremainrefundamt");
            this.add("paymenttype");
            this.add("entry.id");
            this.add("entry.e_payableamt");
            this.add("entry.e_discountamt");
            this.add("entry.e_actamt");
            this.add("entry.e_remainrefundamt");
            this.add("entry.e_paymenttype");
        }
    };
    
    // 退款确认页面代发单字段
    public static final Set<String> REFUND_PAGE_AGENT_BILL_FIELDS = new HashSet<String>() {
        {
            // Compared with the pay-bill page set, the amounts here are payamount and
            // entry.e_encryptamount, and payeename and payeeacctbank are entry paths rather than
            // header keys.
            this.add("id");
            this.add("billno");
            this.add("settletype");
            this.add("payeracctbank.bankaccountnumber");
            this.add("currency");
            this.add("payamount");
            this.add("description");
            this.add("payeetype");
            this.add("isencryption");
            this.add("paymenttype");
            this.add("entry.id");
            this.add("entry.e_remark");
            this.add("entry.payeename");
            this.add("entry.payeeacctbank");
            this.add("entry.e_encryptamount");
            this.add("entry.e_remainrefundamt");
        }
    };
    // 退款重提申请列表页面单据字段
    public static final Map<String, String> IFM_BILL_FIELD_MAPPING = new HashMap<String, String>() {
        {
            // 重提申请单字段 -> 退款确认页字段  
            this.put("id", "id");
            // Every value in this map is a member of REFUND_PAGE_PAY_BILL_FIELDS; all eleven
            // values, from id through payeebanknum, are listed there. So get("payamt") returns
            // actpayamt, a page field, while page fields such as dpcurrency and dpamt are the
            // target of no key. get returns null for a key not put here.
            this.put("relebillno", "billno");
            this.put("relesettletype", "settletype");
            this.put("payeracctnum", "payeracctbank.bankaccountnumber");
            this.put("relecurrency", "currency");
            this.put("payamt", "actpayamt");
            this.put("description", "description");
            this.put("postscript", "usage");
            this.put("itempayeetype", "payeetype");
            this.put("payeename", "payeename");
            this.put("revaccountnum", "payeebanknum");
        }
    };
    
    /**
     * Built once from nineteen codes with Collectors.toSet(), which promises neither a particular
     * Set type nor mutability. contains("tm_rateswap") is true, and any code not in the list gives
     * false.
     */
    public static final Set<String> TRADE_BILL_TYPE = Stream
        .of("fl_rentpaybill", "lc_arrival", "lc_buyerint", "cim_finsubscribe", "cim_deposit",
            "cim_noticedeposit", "cim_invest_loanbill", "cfm_repaymentbill",
            "cfm_interestbill", "gm_letterofguarantee", "fbd_suretybill", "fbd_suretyreleasebill",
            "fbd_surety_append", "scf_fincreditbill", "scf_finrepaybill", "tm_businessbill",
            "tm_structdeposit", "tm_rateswap", "tm_forex_options")
        .collect(Collectors.toSet());
}
