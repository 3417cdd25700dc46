/*
 * Builds query filters and lookups for cas_accountcash records: loading one record by id,
 * collecting the enabled currencies of a set of accounts, and finding an org's default payee or
 * payer account. The filter builders return QFilter pieces that other methods combine;
 * getDefaultAccountcash joins the org filter, the closestatus filter and a default flag into one
 * cached single-record load.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class AccountCashHelper {

    public static DynamicObject getAccountCashById(long id){
        return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(id), "cas_accountcash");
    }

    @SdkDeprecated
    public static List<Long> getCurrencyListByCashAcct(long cashAcctId ) {
        return getCurrencys(Collections.singletonList(cashAcctId));
    }

    public static List<Long> getCurrencys(Collection<Long> accountCashIds){
        return new ArrayList<>(getCurrencySet(accountCashIds));
    }

    public static Set<Long> getCurrencySet(Collection<Long> accountCashIds){
        // currency is a multi-valued base data field, so the query returns one row per account and
        // enabled currency; e.g. account 1 with currencies 5 and 7 and account 2 with currency 7
        // give rows (1,5), (1,7), (2,7), and the set becomes {5,7}.
        DynamicObjectCollection queryAcctColl = QueryServiceHelper.query("cas_accountcash", "id,currency.fbasedataid.id",
                new QFilter[]{new QFilter("id", QCP.in, accountCashIds),
                        new QFilter("currency.fbasedataid.enable", QCP.equals, "1")}, null);
        Set<Long> currencys = new HashSet<>(queryAcctColl.size());
        for(DynamicObject acctObj : queryAcctColl){
            currencys.add(acctObj.getLong("currency.fbasedataid.id"));
        }
        return currencys;
    }

    /**
     * 获取可用账户过滤
     * @param orgId 默认组织
     * @return
     */
    @SdkDeprecated
    public static QFilter[] getUsableAccountFilter(Long orgId) {
        // Wraps the single id in a list and delegates to the collection form.
        return getUsableAccountFilter(Collections.singletonList(orgId));
    }

    /**
     * 获取可用账户过滤，包含可用授权组织过滤
     * @param orgIds 默认组织
     * @return
     */
    @SdkDeprecated
    public static QFilter[] getUsableAccountFilter(Collection<Long> orgIds) {
        return new QFilter[]{getOrgFilter(orgIds), getUsableFilter()};
    }

    /**
     * 获取账户过滤，包含可用和禁用的，授权组织过滤
     * @param orgIds
     * @return
     */
    public static QFilter[] getAccountFilter(Collection<Long> orgIds){
        return new QFilter[]{getOrgFilter(orgIds)};
    }

    /**
     * 获取可用过滤
     * @return
     */
    public static QFilter getUsableFilter() {
        // Only accounts whose closestatus is "0" pass; getAccountFilter leaves this out, so closed
        // accounts stay included there.
        return new QFilter("closestatus", QCP.equals, "0");
    }

    /**
     * 授权组织过滤
     * @param orgIds 默认组织
     * @return
     */
    private static QFilter getOrgFilter(Collection<Long> orgIds) {
        // Matches accounts whose org is any of the given ids.
        return new QFilter("org", QCP.in, orgIds);
    }

    /**
     * 取默认收款/付款账户
     * @param orgId
     * @param defaultType：payee, payer
     * @return
     */
    @SdkDeprecated
    public static Long getDefaultAccountcash(Long orgId, String defaultType){
        Long pk = null;
        List<QFilter> qFilters = new ArrayList<QFilter>();
        QFilter[] orgFilter = AccountCashHelper.getUsableAccountFilter(orgId);
        qFilters.addAll(Arrays.asList(orgFilter));
        // Any defaultType other than "payee", including null, selects the default payer flag.
        if("payee".equals(defaultType)){
            qFilters.add(new QFilter("isdefaultpayee", QCP.equals, "1"));
        }else{
            qFilters.add(new QFilter("isdefaultpayer", QCP.equals, "1"));
        }
        DynamicObject accountcash = BusinessDataServiceHelper.loadSingleFromCache("cas_accountcash", "id", qFilters.toArray(new QFilter[0]));
        // With no matching account, the method returns null.
        if(null != accountcash){
            pk = accountcash.getLong("id");
        }
        return pk;
    }


}
