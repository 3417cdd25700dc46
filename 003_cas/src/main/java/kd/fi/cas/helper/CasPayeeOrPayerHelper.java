/*
 * Looks up one supplier or customer and returns the bank, account name and default address values
 * a pay bill or receive bill should take from it, as a map of field name to value. The type
 * chooses the entity and address column, the bill name chooses which keys the bank values go
 * under, and the address rows are resolved by a separate load of bd_address. An unrecognised type,
 * empty id or missing record yields an empty map.
 */
package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 付款对象帮助类
 *
 */
public class CasPayeeOrPayerHelper {

    /**
     * 获取收款单位/委托付款单位信息
     *
     * @param payeeOrPayer     收款单位or委托付款单位
     * @param payeeOrPayerType 收款单位类型or委托付款单位类型
     */
    @SdkDeprecated
    public static Map<String, Object> getPayeeOrPayerInfo(Object payeeOrPayer, Object payeeOrPayerType, String billName) {

        Map<String, Object> resultMap = new HashMap<>();
        //查询客商信息所用参数
        String entityNameTemp = "";
        String addressPropName = "";
        if (isSupplier(payeeOrPayerType)) {
            entityNameTemp = AsstActTypeEnum.SUPPLIER.getValue();
            addressPropName = "supplieraddress";
        }
        if (isCustomer(payeeOrPayerType)) {
            entityNameTemp = AsstActTypeEnum.CUSTOMER.getValue();
            addressPropName = "customeraddress";
        }

        Object bankaccount = null;
        DynamicObject payeebank = null;
        Object accountname = null;
        // An empty entity name means the type was neither supplier nor customer, so no lookup is
        // made.
        if (CasHelper.isEmpty(entityNameTemp) || CasHelper.isEmpty(payeeOrPayer)) {
            return resultMap;
        }

        // 因为二者的收款账号属性不一样，统一处理要从单据类型出发
        //查询出客商对象
        DynamicObject supplierCustDO = BusinessDataServiceHelper.loadSingleFromCache(payeeOrPayer, entityNameTemp,
                "name,entry_bank.isdefault_bank,entry_bank.bankaccount,entry_bank.bank,entry_bank.accountname,entry_address."
                        + addressPropName);
        if (CasHelper.isEmpty(supplierCustDO)) {
            return resultMap;
        }

        //获取自带的收款银行信息
        DynamicObjectCollection entry_banks = supplierCustDO.getDynamicObjectCollection("entry_bank");
        if (!CasHelper.isEmpty(entry_banks)) {
            // 获取银行信息
            for (int i = 0; i < entry_banks.size(); i++) {
                // 默认银行信息优先，没有默认则取第一条
                if (i == 0 || entry_banks.get(i).getBoolean("isdefault_bank")) {
                    // Row 0 is taken first and every later row flagged default replaces it, so the
                    // last default row wins; without any default the first row's values remain.
                    DynamicObject entry_bank = entry_banks.get(i);
                    bankaccount = entry_bank.get("bankaccount");
                    payeebank = entry_bank.getDynamicObject("bank");
                    accountname = entry_bank.getLocaleString("accountname").getLocaleValue();
                }
            }
        }

        // Pay bills use payee field names and receive bills payer ones; any other bill name gets
        // no bank fields.
        if (!CasHelper.isEmpty(bankaccount)) {
            if (SourceBillTypeEnum.PAYBILL.getValue().equals(billName)) {
                resultMap.put("payeebanknum", bankaccount);
            }
            if (SourceBillTypeEnum.RECBILL.getValue().equals(billName)) {
                resultMap.put("payeracctbanknum", bankaccount);
            }
        }
        if (!CasHelper.isEmpty(payeebank)) {
            if (SourceBillTypeEnum.PAYBILL.getValue().equals(billName)) {
                resultMap.put("payeebank", payeebank);
            }
            if (SourceBillTypeEnum.RECBILL.getValue().equals(billName)) {
                resultMap.put("f7_payerbank", payeebank);
            }
        }
        //银行账号姓名
        if (!CasHelper.isEmpty(accountname)) {
            if (SourceBillTypeEnum.PAYBILL.getValue().equals(billName)) {
                resultMap.put("accountname", accountname);
            }
            if (SourceBillTypeEnum.RECBILL.getValue().equals(billName)) {
                resultMap.put("accountname", accountname);
            }
        } else {
            // With no account name on the chosen bank row, the object's name is used whatever the
            // bill name.
            accountname = supplierCustDO.getLocaleString("name").getLocaleValue();
            resultMap.put("accountname", accountname);
        }

        //地址
        DynamicObjectCollection addressls = supplierCustDO.getDynamicObjectCollection("entry_address");
        if (addressls != null && addressls.size() > 0) {
            Set<Object> addressIds = new HashSet<>();
            for (DynamicObject a : addressls) {
                // Reads the address property plus _id, e.g. customeraddress_id when the type is
                // customer.
                addressIds.add(a.get(addressPropName + "_id"));
            }
            DynamicObject[] addresses = BusinessDataServiceHelper.load("bd_address",
                    "default,detailaddress,addemail", new QFilter[] { new QFilter("id", "in", addressIds) });
            if (addresses != null) {
                //获取默认地址
                for (DynamicObject address : addresses) {
                    // Returns on the first default address in load order; if none is flagged
                    // default, no email or address key is added.
                    if (address.getBoolean("default")) {
                        resultMap.put("payeeemail", address.getString("addemail"));
                        resultMap.put("payeeaddress", address.getString("detailaddress"));
                        return resultMap;
                    }
                }
            }
        }

        return resultMap;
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
        // Uses equals on the enum value, so a null or non-matching type gives false.
        return asstactType.getValue().equals(payeeType);
    }
}
