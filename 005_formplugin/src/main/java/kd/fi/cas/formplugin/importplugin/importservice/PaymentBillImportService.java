/*
 * Completes and checks the fields of one imported payment bill row, held in the inherited data
 * map, for the cas_paybill entity. setPayeeInfo turns an imported payee number or name into an id.
 * It caches the id, name and number under a key built from org and payee type. setPayeeBankInfo
 * reads the payee id that setPayeeInfo writes into data, plus the imported account number, to fill
 * in the payee bank. The remaining methods derive entry amounts, round local amounts to the base
 * currency's precision, and run the zero-payment check for two bill types.
 */
package kd.fi.cas.formplugin.importplugin.importservice;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.TmcAppCache;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

public class PaymentBillImportService extends BaseImportService {

    /**
     * Bill type number for which calcEntryAmt derives e_actamt and isZeroPayment runs its check.
     */
    private static final String PUR_PAY = "cas_paybill_pur_BT_S";

    private static final String OTHER_SETTLE_PAY = "cas_paybill_other&settle_BT_S";

    public PaymentBillImportService(Map<String, Object> data, Map<String, Object> option) {
        super("cas_paybill", data, option);
    }

    /**
     * Missing amounts count as zero. For example, payable 100 and discount 5 give e_actamt 95, but
     * only for the two bill types below. e_unlockamt and e_unsettledamt are set to the payable
     * amount for every bill type.
     */
    @SdkDeprecated
    public void calcEntryAmt(JSONObject row, String billtypeNum) {
        BigDecimal payableamt = row.getBigDecimal("e_payableamt");
        BigDecimal discountamt = row.getBigDecimal("e_discountamt");
        if (payableamt == null) {
            payableamt = BigDecimal.ZERO;
        }
        if (discountamt == null) {
            discountamt = BigDecimal.ZERO;
        }
        if (PUR_PAY.equals(billtypeNum) || OTHER_SETTLE_PAY.equals(billtypeNum)) {
            row.put("e_actamt", payableamt.subtract(discountamt));
        }
        row.put("e_unlockamt", payableamt);
        row.put("e_unsettledamt", payableamt);
    }

    /**
     * Holds payee lookups as JSON arrays of id, name and number. setPayeeInfo fills and reads it.
     */
    private IAppCache iAppCache = TmcAppCache.get("cas", "paybill", "imp");

    /**
     * 收款人信息补全
     */
    public void setPayeeInfo() {
        // 收款方银行
        DynamicObject payeebank = importHelper.loadBasedata("payeebank");
        if (payeebank != null) {
            // Re-reads the bank by id to get its country number and its province and city text.
            // Each of the fields below is filled only when the row left it null, so imported
            // values take precedence.
            payeebank = QueryServiceHelper.queryOne(payeebank.getDataEntityType().getName(),
                    "id,name,number,country.name,country.id,country.number,provincetxt,citytxt"
                    , new QFilter[] {new QFilter("id", "=", payeebank.getPkValue())});
            if (payeebank != null) {
                if (data.get("payeebankname") == null) {
                    data.put("payeebankname", payeebank.getString("name"));
                }
                if (data.get("recbanknumber") == null) {
                    data.put("recbanknumber", payeebank.getString("number"));
                }
                // The country is put in as a JSON object holding only the country number, and only
                // when the bank actually has a country.
                if (data.get("reccountry") == null && payeebank.getString("country.number") != null) {
                    Map<String, Object> countryM = new HashMap<>();
                    countryM.put("number", payeebank.getString("country.number"));
                    data.put("reccountry", new JSONObject(countryM));
                }
                if (data.get("recprovince") == null) {
                    data.put("recprovince", payeebank.getString("provincetxt"));
                }
                if (data.get("reccity") == null) {
                    data.put("reccity", payeebank.getString("citytxt"));
                }
            }
        }
        // 收款方
        String payeeType = (String) data.get("payeetype");
        // Payee type "other" gets no basedata lookup, so the imported payee fields stay as they
        // are.
        if ("other".equals(payeeType)) {
            return;
        }
        String number = (String) data.get("payeenumber");
        String name = (String) data.get("payeename");
        StringBuilder cacheKey = new StringBuilder();
        cacheKey.append(orgId).append("-").append(payeeType).append("-");
        QFilter nameOrNoFilter = null;
        // The number wins over the name when both are given. If both are blank, nothing is
        // resolved and the method returns.
        if (StringUtils.isNotBlank(number)) {
            // 非空去空格
            number = number.trim();
            nameOrNoFilter = new QFilter("number", QCP.equals, number);
            cacheKey.append(number);
        } else if (StringUtils.isNotBlank(name)) {
            // 非空去空格
            name = name.trim();
            nameOrNoFilter = new QFilter("name", QCP.equals, name);
            cacheKey.append(name);
        } else {
            return;
        }

        // The key is organization and payee type plus the trimmed number, or the name when no number
        // is given, so a lookup by number and one by name are cached apart even for the same payee.
        String cache_key = cacheKey.toString();
        // A cache hit restores id, name and number in the same order they are stored after a
        // query, so there is no database call.
        String payeeInfoStr = iAppCache.get(cache_key, String.class);
        if (StringUtils.isNotBlank(payeeInfoStr)) {
            Object[] payeeInfos = SerializationUtils.fromJsonString(payeeInfoStr, Object[].class);
            data.put("payee", payeeInfos[0]);
            data.put("payeename", payeeInfos[1]);
            data.put("payeenumber", payeeInfos[2]);
            data.put("payeeformid", payeeType);
        } else if (EmptyUtil.isNoEmpty(payeeType)) {
            // Looks the payee up in the payee-type entity, scoped to orgId, and keeps only enabled
            // records (enable = "1").
            DynamicObjectCollection payee = BaseDataServiceHelper.queryBaseData(payeeType, orgId,
                    nameOrNoFilter.and(new QFilter("enable", QCP.equals, "1")),
                    "id,name,number");
            // An empty result fails the row. The message shows the number if one was given,
            // otherwise the name.
            if (payee != null && payee.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("导入失败，收款人类型“%1$s”和编码/名称“%2$s”不匹配。", "PaymentBillImportService_0", "fi-cas-formplugin", new Object[0]), payeeType, StringUtils.isNotBlank(number)?number:name));
            }
            // Ambiguity also fails the row. For example, name "A" matching two enabled records
            // throws here rather than picking one.
            if (payee != null && payee.size() > 1) {
                throw new KDBizException(String.format(ResManager.loadKDString("导入失败，收款人类型“%1$s”和编码/名称“%2$s”匹配到多条数据。", "PaymentBillImportService_1", "fi-cas-formplugin", new Object[0]), payeeType, StringUtils.isNotBlank(number)?number:name));
            }
            // Exactly one match remains. Its stored name and number overwrite the imported text,
            // so the row carries the canonical values.
            if (payee != null) {
                data.put("payee", payee.get(0).get("id"));
                data.put("payeename", payee.get(0).getString("name"));
                data.put("payeenumber", payee.get(0).getString("number"));
                Object[] payeeInfos = new Object[]{payee.get(0).get("id"),
                payee.get(0).getString("name"),
                payee.get(0).getString("number")};
                // Caches the lookup with a timeout of 600, so repeated rows for the same payee
                // skip the query.
                iAppCache.put(cache_key, SerializationUtils.toJsonString(payeeInfos), 600);
                data.put("payeeformid", payeeType);
            }
        }

    }

    /**
     * 设置收款信息
     */
    public void setPayeeBankInfo() {
        String payeetype = (String) data.get("payeetype");
        Object payee = data.get("payee");
        String acctBankNum = (String) data.get("payeebanknum");
        DynamicObject payeeBank = importHelper.loadBasedata("payeebank");
        String payeeBankName = (String) data.get("payeebankname");
        // When bank basedata was imported, the bank text must be blank, in which case it is filled
        // from the basedata, or match the basedata name exactly.
        if (payeeBank != null) {
            // 收款银行（文本）字段没有导入值,则以收款银行（基础数据）的名称为准
            if (StringUtils.isBlank(payeeBankName)) {
                data.put("payeebankname", payeeBank.getString("name"));

            } else if (!payeeBankName.equals(payeeBank.getString("name"))) {
                throw new KDBizException(ResManager.loadKDString("收款银行（基础资料）与收款银行（文本）导入值不一致，不允许导入。", "PaymentBillImportService_5", "fi-cas-formplugin", new Object[0]));
            }

        } else if (StringUtils.isBlank(payeeBankName) && acctBankNum != null && EmptyUtil.isNoEmpty(payee)) {
            // 当导入的“收款人银行”值为空、但是文本有“收款人银行账号”时，自动带入
            if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeetype) || AsstActTypeEnum.CUSTOMER.getValue().equals(payeetype)) {
                // Loads the full supplier or customer record so its internal org link and bank
                // entries can be read.
                DynamicObject payeeDY = BusinessDataServiceHelper.loadSingle(Long.parseLong(payee.toString()), payeetype);
                DynamicObject org = importHelper.loadBasedata("org");
                // If the payee maps to an internal org, the bank is resolved from that org's
                // accounts instead of the payee's own bank entries.
                DynamicObject internalOrg = BaseDataHelper.getInternalOrg(org, payeeDY);
                // 供应商为内部客商
                if (internalOrg != null) {
                    setBeBankByAcct((Long) internalOrg.getPkValue(), acctBankNum);
                } else {
                    // 供应商的银行账户
                    DynamicObjectCollection entrys = payeeDY.getDynamicObjectCollection("entry_bank");
                    // Every entry with a matching account number overwrites the previous one, so
                    // the last match wins.
                    for (DynamicObject entry : entrys) {
                        if (acctBankNum.equals(entry.getString("bankaccount"))) {
                            data.put("payeebank", entry.getDynamicObject("bank"));
                            data.put("payeebankname", entry.getDynamicObject("bank").getString("name"));
                        }
                    }
                }
            } else if (AsstActTypeEnum.EMPLOYEE.getValue().equals(payeetype)) {
                // Searches employee payee records in status "C" for this payer with the same
                // account number. The bank is used only if exactly one such record exists.
                QFilter filter = new QFilter("payer",QCP.equals, Long.parseLong(payee.toString()));
                filter = filter.and("status", QCP.equals, "C");
                filter = filter.and("payeraccount", QCP.equals, acctBankNum);
                DynamicObject[] payeers = BusinessDataServiceHelper.load("er_payeer", "id,payerbank", new QFilter[] {filter});
                if (payeers.length == 1) {
                    DynamicObject bebank = payeers[0].getDynamicObject("payerbank");
                    data.put("payeebank", bebank);
                    data.put("payeebankname", bebank.getString("name"));
                }
            } else if (AsstActTypeEnum.COMPANY.getValue().equals(payeetype)) {
                DynamicObject billType = importHelper.loadBasedata("billtype");
                String businesstype = (String) data.get("businesstype");
                // A cash bill with the cash-out business type returns here without deriving any
                // bank.
                if (BillTypeConstants.PAYBILL_CASH.equals(billType.getPkValue()) && businesstype != null &&
                        PayBusinessTypeEnum.CASHOUT.getValue().equals(businesstype)) {
                    return;
                }
                /** 结算对象为内部单位，从内部单位对应企业的“基本信息”页签上的账号带出 */
                setBeBankByAcct(Long.parseLong(payee.toString()), acctBankNum);
            }

        }
    }

    /**
     * Applies only to the two bill types. It maps the actual-payment label to the payable and
     * discount labels and passes the bill-level actpayamt, parsed from a String, to isZero.
     */
    public void isZeroPayment(String billtypeNum) throws Exception {
        if (PUR_PAY.equals(billtypeNum) || OTHER_SETTLE_PAY.equals(billtypeNum)) {
            HashMap<String, String[]> entryAmts = new HashMap<>(2);
            String[] keyname = {ResManager.loadKDString("应付金额", "PaymentBillImportService_2", "fi-cas-formplugin", new Object[0]), ResManager.loadKDString("现金折扣", "PaymentBillImportService_3", "fi-cas-formplugin", new Object[0])};
            entryAmts.put(ResManager.loadKDString("实付金额", "PaymentBillImportService_4", "fi-cas-formplugin", new Object[0]), keyname);
            HashMap<String, BigDecimal> billAmts = new HashMap<>(1);
            BigDecimal actpayamt = data.get("actpayamt") == null ? null : new BigDecimal((String) data.get("actpayamt"));
            billAmts.put(ResManager.loadKDString("实付金额", "PaymentBillImportService_4", "fi-cas-formplugin", new Object[0]), actpayamt);
            super.isZero(entryAmts, billAmts);
        }
    }

    @Override
    @SdkDeprecated
    public void toLocalAmt(String amtKey, String amtLocKey, JSONObject row) {
        // The base conversion runs first, then the stored local amount is read back from the row,
        // or from data when no row is given.
        super.toLocalAmt(amtKey, amtLocKey, row);
        BigDecimal amt =  BigDecimal.ZERO;
        //默认未取到原币的情况下用的本币
        if (row != null) {
            amt = row.getBigDecimal(amtLocKey);
        } else {
            amt = (BigDecimal) this.data.get(amtLocKey);
        }
        // Null or zero amounts skip rounding. Otherwise the base currency's precision is applied.
        // For example, precision 2 turns 12.345 into 12.35 (HALF_UP). A precision of 0 or less
        // leaves the scale as it is.
        if (null != amt && amt.compareTo(BigDecimal.ZERO) != 0) {
            Object value = this.data.get("basecurrency");
            if (value != null) {
                Map<?, ?> basecurrency = ((JSONObject)value).toJavaObject(Map.class);
                String number = (String)basecurrency.get("number");
                DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency", "amtprecision", new QFilter[]{new QFilter("number", QCP.equals, number)});
                if (null != currency) {
                    int amtprecision = currency.getInt("amtprecision");
                    if (amtprecision > 0) {
                        amt = amt.setScale(amtprecision, RoundingMode.HALF_UP);
                    }
                }
            }
        }

        // The possibly rounded amount is written back to the same place it was read from.
        if (row != null) {
            row.put(amtLocKey, amt);
        } else {
            this.data.put(amtLocKey, amt);
        }

    }

    /**
     * Finds the payee org's usable bank accounts with the given account number. Only the first
     * result supplies the bank name and the bank record.
     */
    private void setBeBankByAcct(Long payee, String acctBankNumber) {
        List<QFilter> filters = new ArrayList<>();
        QFilter[] accountFilter = AccountBankHelper.getUsableAccountFilter(payee);
        filters.addAll(Arrays.asList(accountFilter));
        filters.add(new QFilter("bankaccountnumber", QCP.equals, acctBankNumber));
        DynamicObject[] accountbanks = BusinessDataServiceHelper.load("bd_accountbanks", "id,bank.id,bank.name", filters.toArray(new QFilter[0]));
        if (accountbanks != null && accountbanks.length > 0) {
            // 设置收款银行名称
            data.put("payeebankname", accountbanks[0].getString("bank.name"));
            // 基本信息
            DynamicObject bebank = getBeBankById(accountbanks[0].getLong("bank.id"));
            if (bebank != null) {
                data.put("payeebank", bebank);
                // Receiving bank number, province, city and country are filled from the bank
                // record only when they are still blank or empty.
                if (StringUtils.isBlank(data.get("recbanknumber"))) {
                    data.put("recbanknumber", bebank.getString("union_number"));
                }
                if (StringUtils.isBlank(data.get("recprovince"))) {
                    data.put("recprovince", bebank.getString("provincetxt"));
                }
                if (StringUtils.isBlank(data.get("reccity"))) {
                    data.put("reccity", bebank.getString("citytxt"));
                }
                if(CasHelper.isEmpty(data.get("reccountry"))){
                    data.put("reccountry", bebank.get("country"));
                }
            }
        }
    }

}
