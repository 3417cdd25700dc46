/*
 * Looks up a default address for a counterparty by its type. Each constant pairs an
 * AsstActTypeEnum with a function from business id to address text, and getAddressByAsstActType
 * picks the constant whose type value equals the given string, then applies its function: supplier
 * and customer query bd_address, employees query the user's contact entries, companies query the
 * org, and the other and unknown types return an empty string.
 */
package kd.fi.cas.enums;

import java.util.Arrays;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 *
 * 往来对象地址枚举
 */
public enum AsstActTypeAddressEnum {
    SUPPLIER(AsstActTypeEnum.SUPPLIER, (bizId) -> querySupOrCusAddress("supplierid",String.valueOf(bizId))),
    CUSTOMER(AsstActTypeEnum.CUSTOMER, (bizId) -> querySupOrCusAddress("customerid",String.valueOf(bizId))),
    EMPLOYEE(AsstActTypeEnum.EMPLOYEE, (bizId) -> queryUserAddress(bizId)),
    COMPANY(AsstActTypeEnum.COMPANY, (bizId) -> queryOrgAddress(bizId)),
    OTHERR(AsstActTypeEnum.OTHER, (bizId) -> ""),
    /**
     * UNKNOWN has a null type, so the lookup filter skips it; it serves only as the fallback.
     */
    UNKNOWN(null, (bizId) -> "");

    private AsstActTypeEnum asstActTypeEnum;

    private Function<Long,String> addressFunction;

    AsstActTypeAddressEnum(AsstActTypeEnum asstActTypeEnum, Function<Long,String> addressFunction) {
        this.asstActTypeEnum = asstActTypeEnum;
        this.addressFunction = addressFunction;
    }

    public AsstActTypeEnum getAsstActTypeEnum() {
        return asstActTypeEnum;
    }

    public Function<Long,String> getAddressFunction() {
        return addressFunction;
    }

    public static String getAddressByAsstActType(String asstActType, Long bizId) {
        // Declaration order decides ties; a type string that matches nothing, including null,
        // falls back to UNKNOWN and returns "". For example "bos_org" selects COMPANY and reads
        // bos_org.contactaddress for that id.
        return Arrays.stream(AsstActTypeAddressEnum.values()).filter(shouldShowFunction ->
                shouldShowFunction.asstActTypeEnum != null && shouldShowFunction.asstActTypeEnum.getValue().equals(asstActType)).findFirst().orElse(UNKNOWN).getAddressFunction().apply(bizId);
    }

    // 根据业务字段和业务id查询默认且未失效的地址
    private static String querySupOrCusAddress(String bizField, String bizId) {
        // Only a default, non-invalid address row is taken; the id is passed as text, so a null
        // bizId becomes "null".
        QFilter addressFilter = new QFilter("default","=","1").and("invalid","=","0").and(bizField,"=",bizId);
        DynamicObject address = QueryServiceHelper.queryOne("bd_address", "detailaddress", addressFilter.toArray());
        if (EmptyUtil.isNoEmpty(address) && EmptyUtil.isNoEmpty(address.getString("detailaddress"))) {
            return address.getString("detailaddress");
        }
        return "";
    }

    //加载人员默认的地址类联系方式
    private static String queryUserAddress(Long bizId) {
        // Only a contact entry whose contact type number is "address" and which is marked default
        // is selected.
        QFilter addressFilter = new QFilter("id","=",bizId).and("contactentity.contacttype.number","=","address").and("contactentity.isdefault","=","1");
        DynamicObject address = QueryServiceHelper.queryOne("bos_user", "contactentity.contact contact", addressFilter.toArray());
        if (EmptyUtil.isNoEmpty(address) && EmptyUtil.isNoEmpty(address.getString("contact"))) {
            return address.getString("contact");
        }
       return "";
    }

    //加载组织表的地址字段
    private static String queryOrgAddress(Long bizId) {
        QFilter addressFilter = new QFilter("id","=",bizId);
        DynamicObject address = QueryServiceHelper.queryOne("bos_org", "contactaddress", addressFilter.toArray());
        if (EmptyUtil.isNoEmpty(address) && EmptyUtil.isNoEmpty(address.getString("contactaddress"))) {
            return address.getString("contactaddress");
        }
       return "";
    }
}
