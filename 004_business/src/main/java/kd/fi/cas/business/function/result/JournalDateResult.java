/*
 * Answers keyed journal balance requests. query walks each parameter list in turn. init turns the
 * type, organization, currency and account number strings into ids and parses the date.
 * getRptListDataSet then asks AccountAmountService for the bank or cash balance of that
 * combination. Each answer is stored under the request key as a map with the balance under "v" and
 * "type" fixed to "2". Results build up in the instance field resultMap, so a reused instance also
 * returns keys from earlier calls.
 */
package kd.fi.cas.business.function.result;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cas.business.service.AccountAmountService;
import kd.sdk.annotation.SdkDeprecated;

public class JournalDateResult {
    private static Log logger = LogFactory.getLog(JournalDateResult.class);
    private Map<String, Object> resultMap = new HashMap<>();  //结果Map

    //  @deprecated
    @SdkDeprecated
    public Map<String, Object> query(Map<String, Object> paramListMap) throws ParseException {
        // Entries with a null value are skipped and get no result. Any other value must be a List
        // of at least five strings, in the order type, org number, currency number, account
        // number, yyyy-MM-dd date.
        for (Iterator iterator = paramListMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Object> map = (Map.Entry<String, Object>) iterator.next();
            List<String> params = (List<String>) map.getValue();
            if (params == null) {
                continue;
            }
            Map<String, Object> init = init(params);
            Map<String, Object> wrappedResult = new HashMap<>();
            wrappedResult.put("v", getRptListDataSet(init));
            wrappedResult.put("type", "2");
            resultMap.put(map.getKey(), wrappedResult);
        }
        return resultMap;
    }

    private Map<String, Object> init(List<String> params) throws ParseException {
        logger.info("取数函数日记账参数{}", SerializationUtils.toJsonString(params));
        Map<String, Object> map = new HashMap<>();
        //获取类型
        String accountType = params.get(0);
        // Only "cash" and "bank" map to an entity name; an empty or other type leaves
        // accountEntity null, and that null is what the account query below receives.
        String accountEntity = null;
        if (StringUtils.isNotEmpty(accountType)) {
            if ("cash".equals(accountType)) {
                accountEntity = "cas_accountcash";
            } else if ("bank".equals(accountType)) {
                accountEntity = "bd_accountbanks";
            }
        }
        Long org = null;
        Long currency = null;
        Long bankaccountnumber = null;
        // An empty org number leaves org null here so that the account's opening org can supply it
        // below.
        if (StringUtils.isNotEmpty(params.get(1))) {
            DynamicObject orgObject = QueryServiceHelper.queryOne("bos_org", "id",
                    getOrgQFilter(params.get(1)));
            org = (Long) orgObject.get("id");
        }
        if (StringUtils.isNotEmpty(params.get(2))) {
            DynamicObject curreryObject = QueryServiceHelper.queryOne("bd_currency", "id",
                    getCurrencyQFilter(params.get(2)));

            currency = (Long) curreryObject.get("id");
        }
        // The account query fetches its id plus its opening org and default currency. These two
        // are used only when the caller left org or currency empty, so explicit inputs take
        // precedence.
        DynamicObject accountObject = QueryServiceHelper.queryOne(accountEntity, "id,openorg.id,defaultcurrency.id",
                getAccountQFilter(params.get(3)));
        // When no account matches, bankaccountnumber stays null and org or currency keep whatever
        // was resolved from the inputs.
        if (accountObject != null) {
            bankaccountnumber = (Long) accountObject.get("id");
            currency = StringUtils.isEmpty(params.get(2)) ? (Long) accountObject.get("defaultcurrency.id") : currency;//当没输入币别时。要取账号自带的币别
            org = StringUtils.isEmpty(params.get(1)) ? (Long) accountObject.get("openorg.id") : org;//当没输入组织时，取账号属于的组织
        }
        // A string that does not parse as yyyy-MM-dd throws ParseException, which leaves query and
        // stops the remaining entries.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = sdf.parse(params.get(4));
        map.put("accountType", accountType);
        map.put("accountEntity", accountEntity);
        map.put("org", org);
        map.put("currency", currency);
        map.put("bankaccountnumber", bankaccountnumber);
        map.put("date", date);

        return map;
    }

    /**
     * Wraps the single request as a one-element list for AccountAmountService and picks the bank
     * or cash method by accountType. For any other type the map stays empty, so the result is
     * zero.
     */
    private BigDecimal getRptListDataSet(Map<String, Object> map) {
        List<Map<String, Object>> maps = new ArrayList<>();
        maps.add(addMap(map));
        Map<String, BigDecimal> account = new HashMap<>();
        if ("bank".equals(map.get("accountType"))) {
            account = new AccountAmountService().getBankAccountAmount(maps);
        }
        if ("cash".equals(map.get("accountType"))) {
            account = new AccountAmountService().getCashAccountAmount(maps);
        }
        // The service's result map is keyed by the org, account and currency ids joined with no
        // separator. For example, org 1, account 23 and currency 4 give "1234". A missing key
        // yields zero.
        return account.get(map.get("org") + "" + map.get("bankaccountnumber") + "" + map.get("currency")) == null ? new BigDecimal("0") : account.get(map.get("org") + "" + map.get("bankaccountnumber") + "" + map.get("currency"));
    }

    /**
     * Builds a one-element filter array matching records whose number equals the input;
     * getCurrencyQFilter and getAccountQFilter do the same for currency and account numbers.
     */
    private QFilter[] getOrgQFilter(String orgNumber) {
        List<QFilter> filters = new ArrayList<>(1);
        QFilter orgFilter = new QFilter("number", "=", orgNumber);
        filters.add(orgFilter);
        return filters.toArray(new QFilter[]{orgFilter});// 获取并返回用户输入条件。
    }

    private QFilter[] getCurrencyQFilter(String curreryNumber) {
        List<QFilter> filters = new ArrayList<>(1);
        QFilter orgFilter = new QFilter("number", "=", curreryNumber);
        filters.add(orgFilter);
        return filters.toArray(new QFilter[]{orgFilter});// 获取并返回用户输入条件。
    }

    private QFilter[] getAccountQFilter(String accountNumber) {
        List<QFilter> filters = new ArrayList<>(1);
        QFilter orgFilter = new QFilter("number", "=", accountNumber);
        filters.add(orgFilter);
        return filters.toArray(new QFilter[]{orgFilter});// 获取并返回用户输入条件。
    }

    /**
     * Renames the resolved values to the keys orgid, accountid, currencyid and bizdate that the
     * list passed to AccountAmountService carries.
     */
    private Map<String, Object> addMap(Map<String, Object> params) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("orgid", params.get("org"));
        map.put("accountid", params.get("bankaccountnumber"));
        map.put("currencyid", params.get("currency"));
        map.put("bizdate", params.get("date"));
        return map;


    }
}
