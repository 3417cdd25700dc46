/*
 * Builds fixed lists of field keys, one list per method. Each call creates and returns a new
 * ArrayList, so a caller may add or remove keys without changing what later calls return. The
 * methods share no state and can be called in any order. The four lists overlap heavily, and each
 * differs from the others only by added or dropped keys, not by any rule.
 */
package kd.fi.cas.opplugin.helper;

import java.util.ArrayList;
import java.util.List;

public class ExchangeOpFiledRegister {

    /**
     * The first 22 keys, billno through exratedate, are the same and in the same order as in
     * getSubmit. This list then ends with sourcebilltype and bookdate, 24 keys in all.
     */
    public static List<String> getSave() {
        // The 30 is only the starting capacity of the ArrayList, not a limit on or a count of the
        // keys.
        List<String> list = new ArrayList<>(30);
        list.add("billno");
        list.add("billstatus");
        list.add("bizdate");
        list.add("sellinglocalamount");
        list.add("buyinglocalamount");
        list.add("exchangegainorloss");
        list.add("commissionlocalamount");
        list.add("paycommissionaccount");
        list.add("sellingaccount");
        list.add("org");
        list.add("buyingcurrency");
        list.add("sellingcurrency");
        list.add("commissioncurrency");
        list.add("basecurrency");
        list.add("buyingexchangerate");
        list.add("sellingexchangerate");
        list.add("commissionexchangerate");
        list.add("quotation");
        list.add("salequotation");
        list.add("otherquotation");
        list.add("exratetable");
        list.add("exratedate");
        list.add("sourcebilltype");
        list.add("bookdate");

        return list;
    }

    /**
     * Lists 32 keys: the header, the buy, sell and commission account and amount fields, the three
     * bank check flags, exchangedate, acttradedate, createtime, sourcebilltype and bookdate. The
     * list grows past its starting capacity of 22 as keys are added.
     */
    public static List<String> getChange() {
        List<String> list = new ArrayList<>(22);
        list.add("billno");
        list.add("biztype");
        list.add("billstatus");
        list.add("bizdate");
        list.add("org");
        list.add("remark");
        list.add("accounttype");
        list.add("buyingcurrency");
        list.add("buyingaccount");
        list.add("buyamount");
        list.add("commission");
        list.add("actualrecamount");
        list.add("buyingexchangerate");
        list.add("buyinglocalamount");
        list.add("sellingcurrency");
        list.add("sellingaccount");
        list.add("sellamount");
        list.add("sellingexchangerate");
        list.add("sellinglocalamount");
        list.add("commissioncurrency");
        list.add("paycommissionaccount");
        list.add("commissionamount");
        list.add("commissionexchangerate");
        list.add("commissionlocalamount");
        list.add("exchangedate");
        list.add("buybankcheckflag");
        list.add("sellingbankcheckflag");
        list.add("feebankcheckflag");
        list.add("acttradedate");
        list.add("createtime");
        list.add("sourcebilltype");
        list.add("bookdate");
        return list;
    }

    /**
     * 获取删除操作字段列表
     */
    public static List<String> getDelete() {
        // Keeps the keys and order of getChange but drops commission, actualrecamount,
        // exchangedate, the three check flags, acttradedate, createtime and bookdate, leaving 23
        // keys. It is the only one of the four lists without bookdate.
        List<String> list = new ArrayList<>(22);
        list.add("billno");
        list.add("biztype");
        list.add("billstatus");
        list.add("bizdate");
        list.add("org");
        list.add("remark");
        list.add("accounttype");
        list.add("buyingcurrency");
        list.add("buyingaccount");
        list.add("buyamount");
        list.add("buyingexchangerate");
        list.add("buyinglocalamount");
        list.add("sellingcurrency");
        list.add("sellingaccount");
        list.add("sellamount");
        list.add("sellingexchangerate");
        list.add("sellinglocalamount");
        list.add("commissioncurrency");
        list.add("paycommissionaccount");
        list.add("commissionamount");
        list.add("commissionexchangerate");
        list.add("commissionlocalamount");
        list.add("sourcebilltype");
        return list;
    }

    public static List<String> getSubmit() {
        List<String> list = new ArrayList<>(30);
        list.add("billno");
        list.add("billstatus");
        list.add("bizdate");
        list.add("sellinglocalamount");
        list.add("buyinglocalamount");
        list.add("exchangegainorloss");
        list.add("commissionlocalamount");
        list.add("paycommissionaccount");
        list.add("sellingaccount");
        list.add("org");
        list.add("buyingcurrency");
        list.add("sellingcurrency");
        list.add("commissioncurrency");
        list.add("basecurrency");
        list.add("buyingexchangerate");
        list.add("sellingexchangerate");
        list.add("commissionexchangerate");
        list.add("quotation");
        list.add("salequotation");
        list.add("otherquotation");
        list.add("exratetable");
        list.add("exratedate");
        // The matched amount, unmatched amount and match message for the buy, sell and fee sides
        // appear only in this list. They are followed by commissionamount, sourcebilltype and
        // bookdate, giving 34 keys.
        list.add("buymatchamount");
        list.add("buyunmatchamount");
        list.add("buymatchflagmsg");
        list.add("sellmatchamount");
        list.add("sellunmatchamount");
        list.add("sellmatchflagmsg");
        list.add("feematchamount");
        list.add("feeunmatchamount");
        list.add("feematchflagmsg");
        list.add("commissionamount");
        list.add("sourcebilltype");
        list.add("bookdate");

        return list;
    }
}
