/*
 * Determines whether bank accounts in am_accountbank are linked to an internal account through
 * their inneracct field, and finds the settlement-center organization for each account. The
 * single-account checks all route to isIfmAccId, which loads one am_accountbank record per call.
 * The batch methods instead collect ids, run one "in" query, and join the results through maps.
 * The org lookup takes scorg first and falls back to the org of the linked ifm_inneracct record.
 * Every method is static and no state is kept between calls.
 */
package kd.fi.cas.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 收付款单跨实体要素辅助工具
 */
public class PayBillCrossHelper {

    /**
     * @Description 付款账户又为内部账户时返回true，否则为false
     * @param data 收付款单头实体数据
     * @return boolean 账号是否是内部账号
     */
    public static boolean isIfmAcc(DynamicObject data) {
        //判断付款账号是否在内部账户实体
        DynamicObject payerBankObj = (DynamicObject) data.get("payeracctbank");
        // A bill without a payer account counts as not internal, and no query is run.
        if (EmptyUtil.isEmpty(payerBankObj)) {
            return false;
        }
        return isIfmAccId(payerBankObj.getPkValue());
    }

    /**
     * @Description 批量判断单据的付款或收款银行账号是否为内部账户，按单据id返回结果
     */
    public static Map<Long, Boolean> batchIsIfmAcc(List<DynamicObject> data, String accStr) {
        // The result is keyed by bill id. Bills without an account are marked FALSE at once, and
        // the rest are resolved after one shared query.
        Map<Long, Boolean> returnData = new HashMap<>(2);
        Map<Long, Object> idToBankId = new HashMap<>(2);
        Map<Long, Boolean> bankIdToIsInnerAcc = new HashMap<>(2);
        Set<Object> bankIds = new HashSet<>(2);
        for (DynamicObject dynamicObject : data) {
            // accStr picks which account field to read. Any value other than the two field names
            // adds nothing, so the returned map stays empty.
            if ("payeracctbank".equals(accStr)) {
                //判断付款账号是否在内部账户实体
                DynamicObject payerBankObj = (DynamicObject) dynamicObject.get("payeracctbank");
                if (EmptyUtil.isEmpty(payerBankObj)) {
                    returnData.put(dynamicObject.getLong("id"), Boolean.FALSE);
                    continue;
                }
                // The payer field holds an account object, so its primary key is collected. The
                // payee field is read below directly as a long id.
                bankIds.add(payerBankObj.getPkValue());
                idToBankId.put(dynamicObject.getLong("id"),payerBankObj.getPkValue());
            } else {
                if ("payeeacctbank".equals(accStr)) {
                    Long payeeBankid = dynamicObject.getLong("payeeacctbank");
                    if (payeeBankid == 0L ) {
                        returnData.put(dynamicObject.getLong("id"), Boolean.FALSE);
                    }
                    bankIds.add(payeeBankid);
                    idToBankId.put(dynamicObject.getLong("id"), payeeBankid);
                }
            }
        }
        //查询银行账户
        QFilter qFilterId = new QFilter("id", "in", bankIds);
        // A single load covers every collected account id, so the cost does not grow with one
        // query per bill.
        DynamicObject[] accountBanks =  BusinessDataServiceHelper.load("am_accountbank", "id,inneracct", new QFilter[]{qFilterId});
        for(DynamicObject accountBank : accountBanks) {
            DynamicObject inneracct = accountBank.getDynamicObject("inneracct");
            if (!EmptyUtil.isEmpty(inneracct)) {
                bankIdToIsInnerAcc.put(accountBank.getLong("id"), Boolean.TRUE);
            } else {
                bankIdToIsInnerAcc.put(accountBank.getLong("id"), Boolean.FALSE);
            }
        }
        for (Map.Entry<Long, Object> entry : idToBankId.entrySet()) {
            // An account id missing from the loaded rows maps to FALSE, so each bill id collected
            // above receives a value.
            if (bankIdToIsInnerAcc.get(entry.getValue()) !=  null) {
                returnData.put(entry.getKey(), bankIdToIsInnerAcc.get(entry.getValue()));
            } else {
                returnData.put(entry.getKey(), Boolean.FALSE);
            }
        }
        return returnData;
    }

    /**
     * 判断是否是收付内部账户
     */
    public static boolean isInnerAcct(Object acctId) {
        // Each call runs its own query. For many accounts, batchIsIfmAcc avoids the repeated
        // loads.
        return isIfmAccId(acctId);
    }

    /**
     * 根据银行账户判断是否是收付内部账户
     */
    @SdkDeprecated
    public static boolean isIfmBankAcc(DynamicObject bankAcc) {
        // A null or empty account short-circuits to false before any database access.
        if (EmptyUtil.isEmpty(bankAcc)) {
            return false;
        }
        return isIfmAccId(bankAcc.getPkValue());
    }

    /**
     * @Description 根据银行账户id判断是否关联了内部账户
     */
    private static boolean isIfmAccId(Object acctId) {
        // The result is true only when the account record exists and its inneracct reference is
        // non-empty.
        QFilter filter = new QFilter("id", "=", acctId);
        QFilter[] filters = {filter};
        DynamicObject accts = BusinessDataServiceHelper.loadSingle("am_accountbank", "inneracct", filters);
        if (!EmptyUtil.isEmpty(accts)) {
            DynamicObject inneracct = accts.getDynamicObject("inneracct");
            if (!EmptyUtil.isEmpty(inneracct)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @Description 批量获取银行账号对应的归属结算中心
     * @param accountIds 银行账号ids
     * @return java.util.Map<java.lang.Long, java.lang.Long>
     */
    public static Map<Long, Long> batchGetSettleCenterOrgIdByBankAcct(Collection<Long> accountIds) {
        Map<Long, Long> accIdToOrgId = new HashMap<>(2);
        //查询银行账户
        QFilter[] filter = {new QFilter("id", "in", accountIds)};
        DynamicObject[] accts =
            BusinessDataServiceHelper.load("am_accountbank", "id,inneracct,scorg", filter);
        //查询账户所有内部银行账号的ids
        Map<Long, Object> idToInnerAccId = Arrays.stream(accts)
            .filter(o -> o.getDynamicObject("inneracct") != null)
            .collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getDynamicObject("inneracct").getPkValue()));
        //查询对应的内部账户
        QFilter qFilterInnerAccIds = new QFilter("id", "in", idToInnerAccId.values());
        // A second load fetches the org of every linked internal account. These are needed only
        // for accounts whose scorg is empty.
        DynamicObject[] innerAccs = BusinessDataServiceHelper.load("ifm_inneracct", "id,org", new QFilter[]{qFilterInnerAccIds});
        Map<Long, DynamicObject> innerIdToInnerAcct = Arrays.stream(innerAccs)
            .collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        for (DynamicObject acct : accts) {
            // A value of 0 means no organization has been found yet, and it stays 0 in the result
            // when neither source yields one.
            Long orgId = 0L;
            if (!EmptyUtil.isEmpty(acct)) {
                DynamicObject org = acct.getDynamicObject("scorg");
                if (!EmptyUtil.isEmpty(org)) {
                    orgId = org.getLong("id");
                }
                // The fallback applies only when scorg gave nothing. For example, scorg 100 gives
                // 100; an empty scorg with a linked internal account whose org is 200 gives 200;
                // neither gives 0.
                if (orgId.compareTo(0L) == 0) {
                    DynamicObject innerAcct = acct.getDynamicObject("inneracct");
                    if (innerAcct != null) {
                        DynamicObject innerDt = innerIdToInnerAcct.get(idToInnerAccId.get(acct.getLong("id")));
                        DynamicObject orgDt = (DynamicObject) innerDt.get("org");
                        orgId = (Long) orgDt.getPkValue();
                    }
                }
            }
            accIdToOrgId.put(acct.getLong("id"), orgId);
        }
        return accIdToOrgId;
    }

    /**
     * @Description 返回内部账户id
     */
    @SdkDeprecated
    public static Set<Long> getIfmAccIds(Set<Long> accIds) {
        // An empty or null input returns an empty set without querying.
        if (EmptyUtil.isEmpty(accIds)) {
            return new HashSet<>(0);
        }
        // An account qualifies only if it is in the given set and its inneracct is both non-null
        // and has a non-zero id.
        QFilter[] filters = {new QFilter("id", "in", accIds), new QFilter("inneracct", "is not null", null),
                new QFilter("inneracct.id", "!=", 0L)};
        Set<Long> ids = new HashSet<>(accIds.size());
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryAM", "am_accountbank", "id", filters, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

}
