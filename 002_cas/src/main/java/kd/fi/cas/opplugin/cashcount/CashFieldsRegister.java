/*
 * Supplies the field keys that cash-count operation plugins append to the properties loaded for
 * each bill: a longer list for audit and a short list of identity, status and organisation.
 */
package kd.fi.cas.opplugin.cashcount;

import java.util.ArrayList;
import java.util.List;

/**
 * 统一放置现金盘点操作需要加载的字段
 */
public class CashFieldsRegister {

    /**
     * Builds a new list on each call, so callers that addAll it into event field keys share no
     * state.
     */
    public static List<String> getCashFieldsAudit() {
        List<String> fieldKeys = new ArrayList<>(16);
        fieldKeys.add("id");
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("checkresult");
        fieldKeys.add("inventorysurplus");
        fieldKeys.add("inventorydeficit");
        fieldKeys.add("cashier");
        fieldKeys.add("checkdate");
        fieldKeys.add("createtime");
        fieldKeys.add("cashaccount");
        fieldKeys.add("currency");
        return fieldKeys;
    }

    /**
     * The unaudit operation also uses this list.
     */
    public static List<String> getCashFieldsSave() {
        List<String> fieldKeys = new ArrayList<>(16);
        fieldKeys.add("id");
        fieldKeys.add("billstatus");
        fieldKeys.add("org");
        return fieldKeys;
    }

}
