/*
 * Holds payee and bank details for a payment. The static factory fills the account and bank fields
 * from an account-bank object plus a bank record read through the cache; all fields can also be
 * set one by one.
 */
package kd.fi.cas.business.opservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <h3>付款单收款人信息类</h3>
 *
 */
@SdkDeprecated
public class PaymentPayeeInfo {

    /**
     * The factory never sets payee or accountBank; they are filled only through their setters.
     */
    private DynamicObject payee; //供应商对象
    private String payeeName; // 供应商开户
    private String payeeRecName; // 收款人户名
    private DynamicObject accountBank; // 银行账号对象
    private String accountNumber; // 账号
    private String bankName; //开户行名称
    private String payeeBankName;//银行名称
    private String bankNumber; // 支付行号
    private Long countryId; // 国家
    private String province; // 省
    private String city; // 市
    /**
     * Primary key of the bank's linked bebank; set only when that link exists.
     */
    private Long bebankId;

    /**
     * Reads the account number, the opening organisation's name and the account name from
     * accountBank, then reads its bank's name, union number, region and bebank from bd_finorginfo.
     */
    public static PaymentPayeeInfo createByAccountBank(DynamicObject accountBank) {
        PaymentPayeeInfo payeeInfo = new PaymentPayeeInfo();
        payeeInfo.accountNumber = accountBank.getString("bankaccountnumber");
        // bankNumber starts as the account number and is replaced by the bank's union_number when
        // the bank record loads.
        payeeInfo.bankNumber = accountBank.getString("bankaccountnumber");
        payeeInfo.payeeName = accountBank.getString("openorg.name");
        payeeInfo.payeeRecName = accountBank.getString("acctname");
        // When no bank record is found, bankName, payeeBankName and the region fields stay null
        // and bankNumber keeps the account number.
        DynamicObject bank = BusinessDataServiceHelper.loadSingleFromCache(accountBank.getLong("bank.id"), "bd_finorginfo", "name,union_number,country.id,province.name,city.name,bebank.id,bebank.name");
        if (bank != null) {
            payeeInfo.bankName = bank.getString("name");
            payeeInfo.bankNumber = bank.getString("union_number");
            DynamicObject beBank = bank.getDynamicObject("bebank");
            // With a linked bebank, region data is taken from the bank and the display bank name from the bebank; without
            // one the display name falls back to the bank's own name and the region fields stay
            // null.
            if (beBank != null) {
                payeeInfo.countryId = bank.getLong("country.id");
                payeeInfo.province = bank.getString("province.name");
                payeeInfo.city = bank.getString("city.name");
                payeeInfo.bebankId = bank.getLong("bebank.id");
                payeeInfo.payeeBankName = beBank.getString("name");
            }else {
                // Without a bebank the display bank name equals bankName.
                payeeInfo.payeeBankName = bank.getString("name");
            }
        }
        return payeeInfo;
    }

    public DynamicObject getPayee() {
        return payee;
    }

    public void setPayee(DynamicObject payee) {
        this.payee = payee;
    }

    public String getPayeeName() {
        return payeeName;
    }

    public void setPayeeName(String payeeName) {
        this.payeeName = payeeName;
    }

    public String getPayeeRecName() {
        return payeeRecName;
    }

    public void setPayeeRecName(String payeeRecName) {
        this.payeeRecName = payeeRecName;
    }

    public DynamicObject getAccountBank() {
        return accountBank;
    }

    public void setAccountBank(DynamicObject accountBank) {
        this.accountBank = accountBank;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getBankName() {
        return bankName;
    }

    public String getPayeeBankName() {
        return payeeBankName;
    }

    public void setPayeeBankName(String payeeBankName) {
        this.payeeBankName = payeeBankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankNumber() {
        return bankNumber;
    }

    public void setBankNumber(String bankNumber) {
        this.bankNumber = bankNumber;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Long getBebankId() {
        return bebankId;
    }

    public void setBebankId(Long bebankId) {
        this.bebankId = bebankId;
    }


}
