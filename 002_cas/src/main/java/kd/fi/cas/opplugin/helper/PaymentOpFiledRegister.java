/*
 * Builds fixed lists of field keys, one list per method. Each call returns a new ArrayList, so a
 * caller can change its copy freely. The methods share no state and need no call order. Keys come
 * in three forms: plain field names, names starting with e_, and dotted paths that join a field
 * name and a property name into one string. getBeforeSubmit is by far the longest list and
 * getBitBack the shortest.
 */
package kd.fi.cas.opplugin.helper;

import java.util.ArrayList;
import java.util.List;

public class PaymentOpFiledRegister {

    /**
     * Adds 71 entries. They cover bill status and amounts, the payer account and bank, payee and
     * receiving location, and the bank submission fields bankpayingid, iscommitbe, bankpaystatus
     * and commitbetime. They also cover the dp-prefixed fields, fee fields, and keys such as
     * iscrosspay, contractno and the rec-prefixed contact and code fields.
     */
    public static List<String> getCommitBE() {
        // 16 is only the starting capacity; the ArrayList grows as needed to hold every entry
        // added below. The same holds for each method in this class.
        List<String> fieldKeys = new ArrayList<>(16);
        fieldKeys.add("billstatus");
        fieldKeys.add("actpayamt");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("payeracctbank");
        fieldKeys.add("payerbank");
        fieldKeys.add("currency");
        // A dotted key, the account field and a property name joined into one path string. It is
        // requested in addition to the plain payeracctbank key.
        fieldKeys.add("payeracctbank.issetbankinterface");
        fieldKeys.add("settletype");
        fieldKeys.add("ispaythroughbe");
        fieldKeys.add("isonlyread");
        fieldKeys.add("actpayamt");
        fieldKeys.add("payeename");
        fieldKeys.add("recaccbankname");
        fieldKeys.add("usage");
        fieldKeys.add("payeebanknum");
        fieldKeys.add("recprovince");
        fieldKeys.add("reccity");
        fieldKeys.add("reccountry");
        fieldKeys.add("org");
        fieldKeys.add("payeracctbank");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("bankpayingid");
        fieldKeys.add("iscommitbe");
        fieldKeys.add("bankpaystatus");
        fieldKeys.add("commitbetime");
        fieldKeys.add("entrustorg");
        fieldKeys.add("applyorg");
        fieldKeys.add("paymentchannel");
        fieldKeys.add("payeetype");
        fieldKeys.add("payee");
        fieldKeys.add("creator");
        fieldKeys.add("auditor");
        fieldKeys.add("isdiffcur");
        fieldKeys.add("dpcurrency");
        fieldKeys.add("dpexratetable");
        fieldKeys.add("dpexratedate");
        fieldKeys.add("dpamt");
        fieldKeys.add("dplocalamt");
        fieldKeys.add("dpexchangerate");
        fieldKeys.add("agreedrate");
        fieldKeys.add("lossamt");
        fieldKeys.add("feepayer");
        fieldKeys.add("feeactbank");
        fieldKeys.add("feecurrency");
        fieldKeys.add("fee");
        fieldKeys.add("iscrosspay");
        fieldKeys.add("crosstrantype");
        fieldKeys.add("contractno");
        fieldKeys.add("recemail");
        fieldKeys.add("recbankaddress");
        fieldKeys.add("recswiftcode");
        fieldKeys.add("recroutingnum");
        fieldKeys.add("recothercode");
        fieldKeys.add("instructmsg");
        fieldKeys.add("auditparam");
        fieldKeys.add("transtype");
        fieldKeys.add("paymethod");
        fieldKeys.add("serlevel");
        fieldKeys.add("payproxybank");
        fieldKeys.add("checktype");
        fieldKeys.add("sendway");
        fieldKeys.add("checkuse");
        fieldKeys.add("paycountry");
        fieldKeys.add("openorg");
        // entry is listed together with e_actamt, which is the only e_ key in this list.
        fieldKeys.add("entry");
        fieldKeys.add("e_actamt");
        fieldKeys.add("recaddress");
        fieldKeys.add("description");
        fieldKeys.add("urgentflag");
        fieldKeys.add("isrepulsed");
        fieldKeys.add("repulsedreason");
        return fieldKeys;
    }

    /**
     * Adds 26 entries. Unlike getCommitBE, it lists issetbankinterface as a plain key rather than
     * as a payeracctbank path. It also adds paydate, which getCommitBE does not request.
     */
    public static List<String> getBitBack() {
        List<String> fieldKeys = new ArrayList<>(16);
        fieldKeys.add("billstatus");
        fieldKeys.add("actpayamt");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("payeracctbank");
        fieldKeys.add("issetbankinterface");
        fieldKeys.add("settletype");
        fieldKeys.add("ispaythroughbe");
        fieldKeys.add("isonlyread");
        fieldKeys.add("actpayamt");
        fieldKeys.add("payeename");
        fieldKeys.add("payeebanknum");
        fieldKeys.add("recprovince");
        fieldKeys.add("reccity");
        fieldKeys.add("usage");
        fieldKeys.add("reccountry");
        fieldKeys.add("org");
        fieldKeys.add("payeracctbank");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("bankpayingid");
        fieldKeys.add("iscommitbe");
        fieldKeys.add("bankpaystatus");
        fieldKeys.add("commitbetime");
        fieldKeys.add("paydate");
        fieldKeys.add("isrepulsed");
        fieldKeys.add("repulsedreason");
        fieldKeys.add("creator");
        return fieldKeys;
    }

    /**
     * Adds 70 entries, beginning with id and billno, and is the only list in this class that
     * requests id. Beyond the status and bank submission keys, it includes localamt, exchangerate,
     * cashier, paydate, bankcheckflag and entrance.
     */
    public static List<String> getBackWrite() {
        List<String> fieldKeys = new ArrayList<>(16);
        fieldKeys.add("id");
        fieldKeys.add("billno");
        fieldKeys.add("bilfieldKeysatus");
        fieldKeys.add("bizdate");
        fieldKeys.add("billtype");
        fieldKeys.add("paymenttype");
        fieldKeys.add("payeetype");
        fieldKeys.add("description");
        fieldKeys.add("issingle");
        fieldKeys.add("org");
        fieldKeys.add("payeracctbank");
        fieldKeys.add("payeracctcash");
        fieldKeys.add("payerbank");
        fieldKeys.add("payee");
        fieldKeys.add("payeeformid");
        fieldKeys.add("payeename");
        fieldKeys.add("payeeaccformid");
        fieldKeys.add("payeeacctbank");
        fieldKeys.add("payeebanknum");
        fieldKeys.add("payeebank");
        fieldKeys.add("payeebankname");
        fieldKeys.add("actpayamt");
        fieldKeys.add("currency");
        fieldKeys.add("exchangerate");
        fieldKeys.add("localamt");
        fieldKeys.add("settletype");
        fieldKeys.add("settletnumber");
        fieldKeys.add("fundflowitem");
        fieldKeys.add("usage");
        fieldKeys.add("expectdate");
        fieldKeys.add("reccountry");
        fieldKeys.add("recprovince");
        fieldKeys.add("reccity");
        fieldKeys.add("recaccbankname");
        fieldKeys.add("recbanknumber");
        fieldKeys.add("sourcetype");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("billstatus");
        fieldKeys.add("issetbankinterface");
        fieldKeys.add("ispaythroughbe");
        fieldKeys.add("isonlyread");
        fieldKeys.add("bankpayingid");
        fieldKeys.add("iscommitbe");
        fieldKeys.add("bankpaystatus");
        fieldKeys.add("commitbetime");
        fieldKeys.add("cashier");
        fieldKeys.add("paydate");
        fieldKeys.add("applyorg");
        fieldKeys.add("bankcheckflag");
        fieldKeys.add("entrance");
        // The e_ keys here carry entry amounts, settled and unsettled amounts, the source entry
        // id, material, expense item and core bill number and sequence.
        fieldKeys.add("e_actamt");
        fieldKeys.add("e_localamt");
        fieldKeys.add("e_fundflowitem");
        fieldKeys.add("e_remark");
        fieldKeys.add("e_payableAmt");
        fieldKeys.add("e_sourcebillentryid");
        fieldKeys.add("e_unsettledamt");
        fieldKeys.add("e_settledamt");
        fieldKeys.add("e_material");
        fieldKeys.add("e_expenseitem");
        fieldKeys.add("e_corebillno");
        fieldKeys.add("e_corebillentryseq");
        fieldKeys.add("isdiffcur");
        fieldKeys.add("dpcurrency");
        fieldKeys.add("dpexchangerate");
        fieldKeys.add("dpamt");
        fieldKeys.add("dplocalamt");
        fieldKeys.add("agreedrate");
        fieldKeys.add("fee");
        return fieldKeys;
    }

    /**
     * Adds 131 entries, the widest list. It covers the header, payer and payee, receiving bank
     * location, source link keys, the entry with many e_ amount, lock and settle keys, the
     * dp-prefixed amounts, fee fields, quotation and exchange rate keys, and a tail of keys such
     * as singlestream, paymentterm and mobile.
     */
    public static List<String> getBeforeSubmit() {
        List<String> fieldKeys = new ArrayList<>(16);
        fieldKeys.add("bilfieldKeysatus");
        fieldKeys.add("bizdate");
        fieldKeys.add("paymenttype");
        fieldKeys.add("payeetype");
        fieldKeys.add("description");
        fieldKeys.add("issingle");
        fieldKeys.add("org");
        fieldKeys.add("payeracctcash");
        fieldKeys.add("payeracctbank");
        fieldKeys.add("payerbank");
        fieldKeys.add("payee");
        fieldKeys.add("payeeformid");
        fieldKeys.add("payeename");
        fieldKeys.add("payeeaccformid");
        fieldKeys.add("payeeacctbank");
        fieldKeys.add("payeebanknum");
        fieldKeys.add("payeebank");
        fieldKeys.add("payeebankname");
        fieldKeys.add("entrustorg");
        fieldKeys.add("billno");
        fieldKeys.add("inneraccount");
        fieldKeys.add("actpayamt");
        fieldKeys.add("currency");
        fieldKeys.add("exchangerate");
        fieldKeys.add("localamt");
        fieldKeys.add("settletype");
        fieldKeys.add("settletnumber");
        fieldKeys.add("fundflowitem");
        fieldKeys.add("usage");
        fieldKeys.add("expectdate");
        fieldKeys.add("reccountry");
        fieldKeys.add("recprovince");
        fieldKeys.add("reccity");
        fieldKeys.add("recaccbankname");
        fieldKeys.add("recbanknumber");
        fieldKeys.add("sourcetype");
        fieldKeys.add("entrance");
        fieldKeys.add("sourcebilltype");
        // sourcebillnumber, and further down isheadpush and sourceentry, appear only in this list
        // among the four.
        fieldKeys.add("sourcebillnumber");
        fieldKeys.add("draftbill");
        fieldKeys.add("ispersonpay");
        fieldKeys.add("e_actamt");
        fieldKeys.add("e_localamt");
        fieldKeys.add("e_fundflowitem");
        fieldKeys.add("e_remark");
        fieldKeys.add("e_payableAmt");
        fieldKeys.add("e_lockAmt");
        fieldKeys.add("e_unlockAmt");
        fieldKeys.add("e_sourcebillid");
        fieldKeys.add("e_sourcebillentryid");
        // settleorg and, further down, e_settleorg and e_scheid are requested only here.
        fieldKeys.add("settleorg");
        fieldKeys.add("payeetype");
        fieldKeys.add("payee");
        fieldKeys.add("modifier");
        fieldKeys.add("paymentchannel");
        fieldKeys.add("payee");
        fieldKeys.add("payeename");
        fieldKeys.add("itempayee");
        fieldKeys.add("itempayeetype");
        fieldKeys.add("e_payableamt");
        fieldKeys.add("payeebanknum");
        fieldKeys.add("payeeacctbank");
        fieldKeys.add("isdiffcur");
        fieldKeys.add("dpcurrency");
        fieldKeys.add("dpamt");
        fieldKeys.add("dpexchangerate");
        fieldKeys.add("dplocalamt");
        fieldKeys.add("lossamt");
        fieldKeys.add("iscrosspay");
        fieldKeys.add("contractno");
        fieldKeys.add("recswiftcode");
        fieldKeys.add("recbanknumber");
        fieldKeys.add("crosstrantype");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("payeeacctbank");
        fieldKeys.add("creator");
        fieldKeys.add("billno");
        fieldKeys.add("isheadpush");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("sourceentry");
        fieldKeys.add("entry");
        fieldKeys.add("e_unsettledamt");
        fieldKeys.add("feepayer");
        fieldKeys.add("feeactbank");
        fieldKeys.add("feecurrency");
        fieldKeys.add("fee");
        fieldKeys.add("totalpayamt");
        fieldKeys.add("e_unsettledlocalamt");
        fieldKeys.add("e_payableamt");
        fieldKeys.add("e_payablelocamt");
        fieldKeys.add("e_material");
        fieldKeys.add("e_discountamt");
        fieldKeys.add("e_discountlocamt");
        fieldKeys.add("e_actamt");
        fieldKeys.add("e_localamt");
        fieldKeys.add("e_lockamt");
        fieldKeys.add("e_unlockamt");
        fieldKeys.add("e_settledamt");
        fieldKeys.add("e_unsettledamt");
        fieldKeys.add("e_expenseitem");
        fieldKeys.add("e_fundflowitem");
        fieldKeys.add("e_corebilltype");
        fieldKeys.add("e_scheid");
        fieldKeys.add("e_corebillno");
        fieldKeys.add("e_remark");
        fieldKeys.add("entrustorg");
        fieldKeys.add("e_settleorg");
        // payquotation, exratedate, exratetable, dppayquotation, agreedquotation and basecurrency
        // appear only in this list. getCommitBE asks for the dp-prefixed rate table and date
        // instead.
        fieldKeys.add("payquotation");
        fieldKeys.add("exratedate");
        fieldKeys.add("exratetable");
        fieldKeys.add("exchangerate");
        fieldKeys.add("dppayquotation");
        fieldKeys.add("agreedquotation");
        fieldKeys.add("basecurrency");
        fieldKeys.add("settletype");
        // String.join produces the single key "settletype.settlementtype", a dotted path added
        // next to the plain settletype key.
        fieldKeys.add(String.join(".", "settletype", "settlementtype"));
        fieldKeys.add("settletnumber");
        fieldKeys.add("billtype");
        // From singlestream to the end are keys that none of the other three lists request.
        fieldKeys.add("singlestream");
        fieldKeys.add("paymentterm");
        fieldKeys.add("payernumber");
        fieldKeys.add("paymentidentify");
        fieldKeys.add("inforpayment");
        fieldKeys.add("recemail");
        fieldKeys.add("informrecemail");
        fieldKeys.add("paymentterm");
        fieldKeys.add("paymentfps");
        fieldKeys.add("paymentareacode");
        fieldKeys.add("mobile");
        fieldKeys.add("recemail");
        return fieldKeys;
    }
}
