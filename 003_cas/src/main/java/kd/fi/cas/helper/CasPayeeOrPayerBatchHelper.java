/*
 * Builds, for a batch of payee or payer requests, the bank, account name and default address
 * values that a pay bill or receive bill should take from each referenced supplier or customer.
 * Requests are grouped by type, then dealRequestParam turns each group into one id-based query per
 * entity and records, per payee id, the bill name and address property to use. getPayeeOrPayerInfo
 * runs those queries from cache, coaxResult turns each loaded object into a result map while
 * gathering address ids, and addAddressInfo fills email and address from default addresses in one
 * final load.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.helper.bean.BillAddress;
import kd.fi.cas.helper.bean.CasPayeeOrPayerParam;
import kd.fi.cas.helper.bean.CasPayeeOrPayerResult;
import kd.fi.cas.helper.bean.QuerySupplierCustomerField;
import kd.fi.cas.util.StringUtils;

/**
 * 付款对象批量帮助类
 *
 */
public class CasPayeeOrPayerBatchHelper {

    /**
     * 获取收款单位/委托付款单位信息
     */
    public static List<CasPayeeOrPayerResult> getPayeeOrPayerInfo(List<CasPayeeOrPayerParam> casPayeeOrPayerParams) {
        //最终拼装后的结果数据结构
        List<CasPayeeOrPayerResult> results = new ArrayList<>(10);

        //数据按照payeeType收款单位类型分组
        Map<String, List<CasPayeeOrPayerParam>> typCasPayeeOrPayerParams = casPayeeOrPayerParams.stream()
                .collect(Collectors.groupingBy(CasPayeeOrPayerParam::getPayeeType));

        //处理客商信息
        Map<String, QuerySupplierCustomerField> querySupplierCustomerMap = new HashMap<>(16);
        //处理单据收款账户信息
        Map<Object, BillAddress> billNameAddress = new HashMap<>(16);
        // Fills both maps: one query spec per entity name, and per payee id the bill name and
        // address property. A group whose type is neither supplier nor customer adds no query, so
        // if no group qualifies the empty list is returned.
        dealRequestParam(typCasPayeeOrPayerParams, querySupplierCustomerMap, billNameAddress);
        if (querySupplierCustomerMap.isEmpty()) {
            return results;
        }

        //查询客商信息
        Map<String, DynamicObject> dynamicObjectMap = new HashMap<>(16);
        for (Map.Entry<String, QuerySupplierCustomerField> querySupplierCustomerFieldEntry : querySupplierCustomerMap.entrySet()) {
            QuerySupplierCustomerField querySupplierCustomerField = querySupplierCustomerFieldEntry.getValue();

            String entityName = querySupplierCustomerField.getEntityNameTemp();
            String query = querySupplierCustomerField.getQueryFields();
            List<Object> ids = querySupplierCustomerField.getIds();
            QFilter qFilter = new QFilter("id", "in", ids);

            // One cached load per entity covers every requested id of that type, returning the
            // objects keyed by primary key.
            Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(entityName, query, new QFilter[]{qFilter});
            for (Map.Entry<Object, DynamicObject> data : dataMap.entrySet()) {
                Object id = data.getKey();
                DynamicObject value = data.getValue();
                // The key combines entity name and id, so a supplier and a customer that share an
                // id stay separate entries.
                String setKey = StringUtils.joinKeyString("-", entityName, id);
                dynamicObjectMap.put(setKey, value);
            }
        }
        //没有通过payee查询到客商
        if (dynamicObjectMap.isEmpty()) {
            // When none of the requested ids matched a record there is nothing to build, so the
            // empty list is returned before any address lookup.
            return results;
        }

        // Filled by coaxResult with the address ids of every loaded object so that all addresses
        // are fetched with a single load afterwards.
        Set<Object> searchAddressIds = new HashSet<>(16);
        List<CasPayeeOrPayerResult> result = coaxResult(billNameAddress, dynamicObjectMap, searchAddressIds);
        results.addAll(result);

        //添加地址信息
        addAddressInfo(results, searchAddressIds);
        // One result per loaded supplier or customer, in hash map order rather than request order;
        // a payee id repeated in the request yields only one result.
        return results;
    }

    /**
     * Loads the collected addresses once, keeps only those flagged default, and for each result
     * copies email and detail address from the first of its address ids that is a default one.
     * Address ids sit in hash sets, so when a result has several default addresses, set iteration
     * order decides which is used.
     */
    private static void addAddressInfo(List<CasPayeeOrPayerResult> results, Set<Object> searchAddressIds) {
        Map<Object, DynamicObject> addresses = new HashMap<>(10);
        if (searchAddressIds.isEmpty()) {
            return;
        }
        DynamicObject[] addressObject = BusinessDataServiceHelper.load("bd_address",
                "default,detailaddress,addemail", new QFilter[]{new QFilter("id", "in", searchAddressIds)});
        if (addressObject == null) {
            return;
        }
        //获取默认地址
        for (DynamicObject address : addressObject) {
            // Non-default addresses are dropped here, so a result whose addresses are all
            // non-default gets no email or address fields.
            if (address.getBoolean("default")) {
                Object addressId = address.getPkValue();
                addresses.put(addressId, address);
            }
        }

        //如果未查询到默认地址
        if (addresses.isEmpty()) {
            return;
        }

        for (CasPayeeOrPayerResult casPayeeOrPayerResult : results) {
            Set<Object> addressIds = casPayeeOrPayerResult.getAddressIds();
            Map<String, Object> data = casPayeeOrPayerResult.getData();

            // Objects that had no address rows carry an empty set and are left unchanged.
            if (addressIds.isEmpty()) {
                continue;
            }
            for (Object o : addressIds) {
                DynamicObject address = addresses.get(o);
                if (address != null) {
                    data.put("payeeemail", address.getString("addemail"));
                    data.put("payeeaddress", address.getString("detailaddress"));
                    // Stop at the first match so both fields come from the same default address.
                    break;
                }
            }
        }
    }

    /**
     * Turns each loaded supplier or customer into a result whose map keys depend on the bill name
     * recorded for its id: a pay bill gets payeebanknum and payeebank, a receive bill gets
     * payeracctbanknum and f7_payerbank. Address ids read from the object are stored on the result
     * and also added to searchAddressIds for the later load.
     */
    private static List<CasPayeeOrPayerResult> coaxResult(Map<Object, BillAddress> billNameAddress,
                                                          Map<String, DynamicObject> dynamicObjectMap,
                                                          Set<Object> searchAddressIds) {
        List<CasPayeeOrPayerResult> results = new ArrayList<>(16);
        // One set for the whole loop; only pay-bill banks are added to it, and this same set is
        // passed to every result.
        Set<Object> payeeBankIds = new HashSet<>(16);
        for (Map.Entry<String, DynamicObject> dynamicObjectEntry : dynamicObjectMap.entrySet()) {
            Object bankaccount = null;
            DynamicObject payeebank = null;
            Object accountname = null;
            //客商
            DynamicObject supplierCustDO = dynamicObjectEntry.getValue();
            Object id = supplierCustDO.getPkValue();
            //每次重新生成新的map
            Map<String, Object> resultMap = new HashMap<>();

            //单据Code-Address
            BillAddress billAddress = billNameAddress.get(id);
            // The bill name picks the field names used for the bank values; the address property
            // names the column read from the address rows below.
            String billName = billAddress.getBillName();
            String addressPropName = billAddress.getAddress();

            if (CasHelper.isEmpty(supplierCustDO)) {
                continue;
            }
            //获取自带的收款银行信息
            DynamicObjectCollection entry_banks = supplierCustDO.getDynamicObjectCollection("entry_bank");
            if (!CasHelper.isEmpty(entry_banks)) {
                // 获取银行信息
                for (int i = 0; i < entry_banks.size(); i++) {
                    // 默认银行信息优先，没有默认则取第一条
                    if (i == 0 || entry_banks.get(i).getBoolean("isdefault_bank")) {
                        // Row 0 is always taken and each later default row overwrites it, so the
                        // last default row wins; with rows A, B (default), C the values of B are
                        // used, and with no default row those of A.
                        DynamicObject entry_bank = entry_banks.get(i);
                        bankaccount = entry_bank.get("bankaccount");
                        payeebank = entry_bank.getDynamicObject("bank");
                        accountname = entry_bank.getLocaleString("accountname").getLocaleValue();
                    }
                }
            }

            if (!CasHelper.isEmpty(bankaccount)) {
                if (SourceBillTypeEnum.PAYBILL.getValue().equals(billName)) {
                    resultMap.put("payeebanknum", bankaccount);
                }
                if (SourceBillTypeEnum.RECBILL.getValue().equals(billName)) {
                    resultMap.put("payeracctbanknum", bankaccount);
                }
            }
            if (payeebank != null && !CasHelper.isEmpty(payeebank)) {
                if (SourceBillTypeEnum.PAYBILL.getValue().equals(billName)) {
                    resultMap.put("payeebank", payeebank);
                    payeeBankIds.add(payeebank.getPkValue());
                }
                if (SourceBillTypeEnum.RECBILL.getValue().equals(billName)) {
                    resultMap.put("f7_payerbank", payeebank);
                }
            }

            //银行账号姓名
            if (!CasHelper.isEmpty(accountname)) {
                // The bank row's account name is stored only for a pay or receive bill; an empty
                // one falls back to the object's name for any bill name.
                if (SourceBillTypeEnum.PAYBILL.getValue().equals(billName)) {
                    resultMap.put("accountname", accountname);
                }
                if (SourceBillTypeEnum.RECBILL.getValue().equals(billName)) {
                    resultMap.put("accountname", accountname);
                }
            } else {
                // Example: a supplier whose chosen bank row has a blank account name gets
                // accountname set to the supplier's own name.
                accountname = supplierCustDO.getLocaleString("name").getLocaleValue();
                resultMap.put("accountname", accountname);
            }

            //地址
            DynamicObjectCollection addressls = supplierCustDO.getDynamicObjectCollection("entry_address");
            Set<Object> addressIds = new HashSet<>();
            if (addressls != null && addressls.size() > 0) {
                for (DynamicObject a : addressls) {
                    // The column is the address property plus _id, e.g. supplieraddress_id when
                    // the type is supplier.
                    addressIds.add(a.get(addressPropName + "_id"));
                }
            }
            // Added even when empty, so addAddressInfo can fetch the addresses of all objects in
            // one query.
            searchAddressIds.addAll(addressIds);

            CasPayeeOrPayerResult casPayeeOrPayerResult = new CasPayeeOrPayerResult(id, resultMap, addressIds);

            casPayeeOrPayerResult.setPayeeBankIds(payeeBankIds);
            results.add(casPayeeOrPayerResult);
        }
        return results;
    }

    /**
     * For each type group, resolves the entity and address property, lists the payee ids and
     * stores them in a query spec keyed by entity name. It also records the bill name and address
     * property per payee id, so a repeated id keeps the record of the last request seen.
     */
    private static void dealRequestParam(Map<String, List<CasPayeeOrPayerParam>> typCasPayeeOrPayerParams,
                                         Map<String, QuerySupplierCustomerField> querySupplierCustomerMap,
                                         Map<Object, BillAddress> billNameAddress) {
        for (Map.Entry<String, List<CasPayeeOrPayerParam>> typCasPayeeOrPayerParam : typCasPayeeOrPayerParams.entrySet()) {
            String payeeOrPayerType = typCasPayeeOrPayerParam.getKey();
            List<CasPayeeOrPayerParam> casPayeeOrPayerParamList = typCasPayeeOrPayerParam.getValue();
            List<Object> ids = new ArrayList<>(casPayeeOrPayerParamList.size());
            String entityNameTemp = "";
            String addressPropName = "";
            // A type matching neither check leaves the entity name empty, which skips the query
            // below, though bill addresses are still recorded for its ids.
            if (isSupplier(payeeOrPayerType)) {
                entityNameTemp = AsstActTypeEnum.SUPPLIER.getValue();
                addressPropName = "supplieraddress";
            }
            if (isCustomer(payeeOrPayerType)) {
                entityNameTemp = AsstActTypeEnum.CUSTOMER.getValue();
                addressPropName = "customeraddress";
            }

            for (CasPayeeOrPayerParam casPayeeOrPayerParam : casPayeeOrPayerParamList) {
                Object id = casPayeeOrPayerParam.getPayee();
                ids.add(id);

                BillAddress billAddress = new BillAddress(casPayeeOrPayerParam.getBillName(), addressPropName);
                billNameAddress.put(id, billAddress);
            }

            if (!CasHelper.isEmpty(entityNameTemp) && ids.size() != 0) {
                // Loads the name, every bank row field that coaxResult reads, and the one address
                // column for this entity.
                String queryField = ("name,entry_bank.isdefault_bank,entry_bank.bankaccount,entry_bank.bank,entry_bank.accountname,entry_address." + addressPropName);
                String keyStr = entityNameTemp;
                QuerySupplierCustomerField querySupplierCustomerField = querySupplierCustomerMap.get(keyStr);
                if (querySupplierCustomerField != null) {
                    querySupplierCustomerField.getIds().addAll(ids);
                    continue;
                }

                querySupplierCustomerField = new QuerySupplierCustomerField(ids, entityNameTemp, queryField);
                querySupplierCustomerMap.put(keyStr, querySupplierCustomerField);
            }
        }
    }

    /**
     * 根付款单位类型判断是否供应商
     *
     * @param payeeType 付款单位or收款单位
     */
    private static boolean isSupplier(Object payeeType) {
        return isAimType(AsstActTypeEnum.SUPPLIER, payeeType);
    }

    /**
     * 根付款单位类型判断是否客户
     *
     * @param payeeType 付款单位or收款单位
     */
    private static boolean isCustomer(Object payeeType) {
        return isAimType(AsstActTypeEnum.CUSTOMER, payeeType);
    }

    /**
     * 根付款单位类型判断是否目标类型
     *
     * @param asstactType 目标类型
     * @param payeeType   付款单位or收款单位
     */
    private static boolean isAimType(AsstActTypeEnum asstactType, Object payeeType) {
        // Compares the enum's value with the given type using equals, so a null type never
        // matches.
        return asstactType.getValue().equals(payeeType);
    }

}
