/*
 * Static lookups over finance base data for cash-management code: exchange rates, the default
 * settlement type, a counterparty's internal company, supplier liquidation parameters, bank
 * account and administrative division details, settlement-type codes and image URLs. Most lookups
 * reload records through BusinessDataServiceHelper's cache, using the primary key and entity name
 * of a passed DynamicObject, so only the needed fields are read. Several internal-company lookups
 * depend on isInternalOrg, which reads the org's internalaccsource system parameter.
 * getSupplierLiquidationParam uses the same check to decide whether to read bank entry parameters.
 * No state is kept between calls.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.botp.enums.AsstActTypeEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.enums.SysParamCs126Enum;
import kd.fi.cas.info.AdminDivision;
import kd.fi.cas.info.SCAccountInfo;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * The SETTLECATE constants hold the settlementtype codes that isSettleTypeDraft, isSettleTypeCheck
 * and isSettleTypeProm compare against as literals.
 */
public class BaseDataHelper {
    /**
     * 商业承兑汇票
     */
    public static final String SETTLECATE_COMMERCE = "5";
    /**
     * 银行承兑汇票
     */
    public static final String SETTLECATE_BANK = "6";
    /**
     * 本票
     */
    public static final String SETTLECATE_PROM = "1";
    /**
     * 支票
     */
    public static final String SETTLECATE_CHECK = "2";

    /**
     * Returns the rate from the source currency to the target on the given date, read from the
     * exchange-rate table configured for orgId. A null date means the current time. A null or zero
     * currency id on either side, or equal ids, return 1 without any lookup. orgId must be
     * non-null once a lookup is needed, because it is unboxed.
     */
    public static BigDecimal getExchangeRate(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Date date) {
        BigDecimal exchangeRate = BigDecimal.ONE;
        if (date == null) {
            date = new Date();
        }
        if ((sourceCurrencyId == null) || (sourceCurrencyId == 0L) || (targetCurrencyId == null) || (targetCurrencyId == 0L)) {
            return exchangeRate;
        }
        if (sourceCurrencyId.equals(targetCurrencyId)) {
            return exchangeRate;
        }
        if (sourceCurrencyId.longValue() == targetCurrencyId.longValue()) {
            return exchangeRate;
        }
        Long exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId.longValue()).getLong("id");
        exchangeRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, sourceCurrencyId, targetCurrencyId, date);
        return exchangeRate;
    }

    /**
     * Uses the same short-circuits as getExchangeRate, but the caller may pass the table. A null,
     * zero or CasHelper-empty table id falls back to the org's configured table. exratedate is
     * passed on unchanged, with no default for null.
     */
    @SdkDeprecated
    public static BigDecimal getExchangeRateByTable(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Date exratedate, Long exchangeRateTableId) {
        BigDecimal exchangeRate = BigDecimal.ONE;
        if ((sourceCurrencyId == null) || (sourceCurrencyId == 0L) || (targetCurrencyId == null) || (targetCurrencyId == 0L)) {
            return exchangeRate;
        }
        if (sourceCurrencyId.equals(targetCurrencyId)) {
            return exchangeRate;
        }
        if (sourceCurrencyId.longValue() == targetCurrencyId.longValue()) {
            return exchangeRate;
        }
        if ((exchangeRateTableId == null) || (exchangeRateTableId == 0L) || (CasHelper.isEmpty(exchangeRateTableId))) {
            exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId.longValue()).getLong("id");
        }
        exchangeRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, sourceCurrencyId, targetCurrencyId, exratedate);
        return exchangeRate;
    }

    /**
     * Loads, through the cache, the settlement type flagged both default and enabled, with the
     * fields needed for payment routing.
     */
    public static DynamicObject getDefaultSettleType() {
        QFilter[] filters = new QFilter[]{new QFilter("isdefault", "=", "1"), new QFilter("enable", "=", "1")};
        return BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", "id, name, number, ispaythroughbe, settlementtype, paymentchannel, defaultpaymentchannel", filters);
    }

    /**
     * Reloads the record by its pk and entity type, reading only internal_company, and returns
     * that reference. A null input or a record that can no longer be found gives null.
     */
    public static DynamicObject getInternalOrg(DynamicObject basedata) {
        if (basedata == null) {
            return null;
        }

        String entity = basedata.getDataEntityType().getName();
        basedata = BusinessDataServiceHelper.loadSingleFromCache(basedata.getPkValue(), entity, "internal_company");
        if (basedata == null) {
            return null;
        }

        return basedata.getDynamicObject("internal_company");
    }

    /**
     * Works like getInternalOrg(DynamicObject), but returns the internal company only when
     * isInternalOrg(org) is true, that is, when the org's internalaccsource differs from
     * SysParamCs126Enum.INTERNAL. Otherwise it returns null.
     */
    @SdkDeprecated
    public static DynamicObject getInternalOrg(DynamicObject org, DynamicObject basedata) {
        if (basedata == null) {
            return null;
        }

        String entity = basedata.getDataEntityType().getName();
        basedata = BusinessDataServiceHelper.loadSingleFromCache(basedata.getPkValue(), entity, "internal_company");
        if (basedata == null) {
            return null;
        }

        // 按CS126参数判断
        if (isInternalOrg(org)) {
            return basedata.getDynamicObject("internal_company");
        } else {
            return null;
        }
    }

    /**
     * Returns false only when org is non-null and its internalaccsource parameter equals
     * SysParamCs126Enum.INTERNAL's value. A null org, a missing parameter or any other value gives
     * true.
     */
    public static boolean isInternalOrg(DynamicObject org) {
        if (org != null) {
            String internalAccSource = SystemParameterHelper.getBaseDataParameterStringValue(org.getLong("id"), "internalaccsource");
            if (StringUtils.equals(internalAccSource, SysParamCs126Enum.INTERNAL.getValue())) {
                return false;
            }
        }
        return true;
    }
    /**
     * Maps an empty or single-space parameter to 2; any other value is parsed as an int, so a
     * non-numeric value throws NumberFormatException. org must not be null.
     */
    public static int getCS126Param(DynamicObject org) {
        String internalAccSource = SystemParameterHelper.getBaseDataParameterStringValue(
                org.getLong("id"), "internalaccsource");
        if (!EmptyUtil.isNoEmpty(internalAccSource)) {
            return 2;
        }
        if (StringUtils.equals(internalAccSource, " ")) {
            return 2;
        }
        return Integer.parseInt(internalAccSource);
    }

    /**
     * Finds the liquidation parameter on supplier payeeId's bank entry whose account matches
     * payeeBankNum. It returns "" when payeeId is empty, the supplier is not found or no entry
     * matches. For a supplier linked to an internal company, the lookup runs only when
     * isInternalOrg(org) is false; for other suppliers it always runs. Example: an internal
     * supplier under an org whose parameter is not INTERNAL yields "".
     */
    public static String getSupplierLiquidationParam(Long payeeId, boolean isCrossPay, DynamicObject org, String payeeBankNum) {
        String liquidationParam = "";
        if (!CasHelper.isEmpty(payeeId)) {
            //查询供应商
            DynamicObject supplierDO = BusinessDataServiceHelper.loadSingleFromCache(payeeId, "bd_supplier",
                    "internal_company.id,entry_bank.bankaccount,entry_bank.settlment,entry_bank.liquidationparam,entry_bank.isdefault_bank");
            if (!CasHelper.isEmpty(supplierDO)) {
                //取供应商分录
                DynamicObjectCollection entry_banks = supplierDO.getDynamicObjectCollection("entry_bank");
                //取供应商上内部公司
                DynamicObject internalCompany = supplierDO.getDynamicObject("internal_company");
                if (CasHelper.isNotEmpty(internalCompany)) {
                    boolean flag = isInternalOrg(org);
                    // 内部账户来源为内部时才取清算参数
                    if (!flag) {
                        liquidationParam = getLiquidationParam(payeeBankNum, liquidationParam, entry_banks);
                    }
                } else {
                    liquidationParam = getLiquidationParam(payeeBankNum, liquidationParam, entry_banks);
                }

            }
        }
        return liquidationParam;
    }

    /**
     * Scans entries in order and returns the liquidationparam of the first entry whose bankaccount
     * equals payeeBankNum, ignoring case. With no entries or no match, the passed-in value comes
     * back. payeeBankNum must be non-null whenever entries exist.
     */
    private static String getLiquidationParam(String payeeBankNum, String liquidationParam,
                                              DynamicObjectCollection entry_banks) {
        if (CasHelper.isEmpty(entry_banks)) {
            return liquidationParam;
        }
        for (int i = 0; i < entry_banks.size(); i++) {
            DynamicObject entry_bank = entry_banks.get(i);
            //取分录上银行账号当前银行账号相等的
            String bankAccount = entry_bank.getString("bankaccount");
            if (payeeBankNum.equalsIgnoreCase(bankAccount)) {
                liquidationParam = entry_bank.getString("liquidationparam");
                break;
            }
        }
        return liquidationParam;
    }

    /**
     * Reloads the whole record and builds an SCAccountInfo from one entry_bank row. That row is
     * the last one marked isdefault_bank, or the first row when none is marked. Example: rows A,
     * B(default), C(default) pick C; rows A, B pick A; no rows return null.
     */
    @SdkDeprecated
    public static SCAccountInfo getDefaultBankInfo(DynamicObject basedata) {
        if (basedata == null) {
            return null;
        }

        String entity = basedata.getDataEntityType().getName();
        basedata = BusinessDataServiceHelper.loadSingleFromCache(basedata.getPkValue(), entity);
        DynamicObjectCollection bankColls = basedata.getDynamicObjectCollection("entry_bank");
        DynamicObject defaultBankAccountInfo = null;
        for (int i = 0; i < bankColls.size(); i++) {
            // Row 0 is always taken as a fallback, and any later default row overwrites it.
            if ((i == 0) || (bankColls.get(i).getBoolean("isdefault_bank"))) {
                defaultBankAccountInfo = bankColls.get(i);
            }
        }
        if (defaultBankAccountInfo != null) {
            SCAccountInfo scAccountInfo = new SCAccountInfo();

            scAccountInfo.setAccount(defaultBankAccountInfo.getString("bankaccount"));
            scAccountInfo.setAccountName(defaultBankAccountInfo.getLocaleString("accountname").getLocaleValue());
            scAccountInfo.setCurrency(defaultBankAccountInfo.getDynamicObject("currency"));
            scAccountInfo.setDefault(defaultBankAccountInfo.getBoolean("isdefault_bank"));
            scAccountInfo.setBeBank(defaultBankAccountInfo.getDynamicObject("bank"));
            // The entry's pk is turned into a Long through its string form to give the supplier
            // bank id.
            scAccountInfo.setSupplierBankId(Long.valueOf(defaultBankAccountInfo.getPkValue().toString()));

            return scAccountInfo;
        }
        return null;
    }

    /**
     * asstactType is the entity name to load, and the query finds the record that owns entry
     * entryPk. If no record matches, or the record loads but no row matches, an SCAccountInfo with
     * nothing set is returned.
     */
    @SdkDeprecated
    public static SCAccountInfo loadBankInfo(String asstactType, Long entryPk) {
        SCAccountInfo scAccountInfo = new SCAccountInfo();
        DynamicObject customerOrSupplier = BusinessDataServiceHelper.loadSingle(asstactType, "bankaccount,accountname,bank,currency,isdefault_bank", new QFilter[]{new QFilter("entry_bank.id", "=", entryPk)});

        if (customerOrSupplier == null) {
            return scAccountInfo;
        }

        DynamicObjectCollection entryBanks = customerOrSupplier.getDynamicObjectCollection("entry_bank");
        for (DynamicObject row : entryBanks) {
            // equals matches only when the row key is a Long with the same value as entryPk.
            if (row.getPkValue().equals(entryPk)) {
                scAccountInfo.setAccount(row.getString("bankaccount"));
                scAccountInfo.setAccountName(row.getString("accountname"));
                scAccountInfo.setCurrency(row.getDynamicObject("currency"));
                scAccountInfo.setDefault(row.getBoolean("isdefault_bank"));
                scAccountInfo.setBeBank(row.getDynamicObject("bank"));
                scAccountInfo.setSupplierBankId(entryPk);
                break;
            }
        }
        return scAccountInfo;
    }

    /**
     * Looks up the bank by its number, loading name, city and basedatafield1, then passes it to
     * the DynamicObject overload. An unknown number makes that overload return null.
     */
    public static AdminDivision getAdminDivision(String beBankNumber) {
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", beBankNumber)};
        DynamicObject beBank = BusinessDataServiceHelper.loadSingle("bd_bebank", "name,city,basedatafield1", filters);
        return getAdminDivision(beBank);
    }

    /**
     * Reloads the bank and resolves its administrative division into country, province and city
     * names. The field is picked by which property exists on the entity type, not by which holds a
     * value. So an empty city gives null even if basedatafield1 is set, and an entity with neither
     * property throws.
     */
    @SdkDeprecated
    public static AdminDivision getAdminDivision(DynamicObject beBank) {
        if (beBank == null) {
            return null;
        }

        beBank = BusinessDataServiceHelper.loadSingleFromCache(beBank.getPkValue(), beBank.getDataEntityType().getName());

        String provinceName = null;
        String cityName = null;
        DynamicObject adminDivision = null;
        // 城市优先取city字段，没有则取basedatafield1
        IDataEntityProperty cityProp = beBank.getDataEntityType().getProperties().get("city");
        if (cityProp == null) {
            cityProp = beBank.getDataEntityType().getProperties().get("basedatafield1");
            if (cityProp == null) {
                throw new RuntimeException(ResManager.loadKDString("既没有city,也没有basedatafield1,你到底要闹哪样儿！！！", "BaseDataHelper_0", "fi-cas-common", new Object[0]));
            }
            adminDivision = beBank.getDynamicObject("basedatafield1");
        } else {
            adminDivision = beBank.getDynamicObject("city");
        }
        if (adminDivision == null) {
            return null;
        }

        adminDivision = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(adminDivision.getLong("id")), "bd_admindivision");

        DynamicObject country = adminDivision.getDynamicObject("country");
        // Level 1 is a province, and the city stays null. Level 2 is a city whose parent is the
        // province. Level 3 is below a city, so its parent is loaded to read the city and the
        // grandparent province. Example: a level-3 division under city Y in province Z gives
        // province Z, city Y. Any other level leaves both names null but still sets the country.
        int level = adminDivision.getInt("level");
        if (level == 1) {
            provinceName = adminDivision.getString("name");
        } else if (level == 2) {
            provinceName = adminDivision.getString("parent.name");
            cityName = adminDivision.getString("name");
        } else if (level == 3) {
            DynamicObject city = BusinessDataServiceHelper.loadSingle(Long.valueOf(adminDivision.getLong("parent.id")), "bd_admindivision", "id, name, level, iscity, basedatafield.id, basedatafield.name, parent.id, parent.name,country");

            provinceName = city.getString("parent.name");
            cityName = city.getString("name");
        }

        AdminDivision division = new AdminDivision();
        division.setCountry(country);
        division.setProvince(provinceName);
        division.setCity(cityName);

        return division;
    }

    /**
     * Like the other isSettleType methods, this returns false for a null settlement type and
     * compares the settlementtype code as a string; it accepts "0".
     */
    @SdkDeprecated
    public static boolean isSettleTypeCash(DynamicObject settleType) {
        if (settleType == null) {
            return false;
        }
        return "0".equals(settleType.getString("settlementtype"));
    }

    /**
     * Compares against SettleMentTypeEnum.DCEP's value instead of a literal code.
     */
    public static boolean isSettleTypeDcep(DynamicObject settleType) {
        if (settleType == null) {
            return false;
        }
        return SettleMentTypeEnum.DCEP.getValue().equals(settleType.getString("settlementtype"));
    }

    /**
     * Accepts codes "5" and "6", the values of SETTLECATE_COMMERCE and SETTLECATE_BANK.
     */
    public static boolean isSettleTypeDraft(DynamicObject settleType) {
        if (settleType == null) {
            return false;
        }
        return ("5".equals(settleType.getString("settlementtype"))) || ("6".equals(settleType.getString("settlementtype")));
    }

    /**
     * "2" is the value of SETTLECATE_CHECK.
     */
    public static boolean isSettleTypeCheck(DynamicObject settleType) {
        if (settleType == null) {
            return false;
        }
        return "2".equals(settleType.getString("settlementtype"));
    }

    /**
     * "1" is the value of SETTLECATE_PROM.
     */
    public static boolean isSettleTypeProm(DynamicObject settleType) {
        if (settleType == null) {
            return false;
        }
        return "1".equals(settleType.getString("settlementtype"));
    }

    @SdkDeprecated
    public static boolean isSettleTypeVirtual(DynamicObject settleType) {
        if (settleType == null) {
            return false;
        }
        return "14".equals(settleType.getString("settlementtype"));
    }

    /**
     * 判断结算类别是否属于现金、虚拟、票据、支票、本票或16类
     */
    public static boolean isSettleTypeMatch(DynamicObject settleType) {
        if (settleType == null) {
            return false;
        }
        String settlementType = settleType.getString("settlementtype");
        // True for any of the codes 0, 14, 6, 5, 2, 1 or 16. A null settlementtype matches none of
        // them, since StringUtils.equalsAny returns false for a null input when no candidate is
        // null.
        return StringUtils.equalsAny(settlementType, new CharSequence[]{"0", "14", "6", "5"}) || StringUtils.equalsAny(settlementType, new CharSequence[]{"2", "1", "16"});
    }


    /**
     * Supplier and customer images come from the record's picturefield, expanded by
     * getImageFullPath, and users get their avatar path. An empty id, any other type, a missing
     * record or an empty picture field give null.
     */
    public static String getPictureUrl(Long basedataId, String basedataType) {
        if (CasHelper.isEmpty(basedataId)) {
            return null;
        } else if ("bd_supplier".equals(basedataType) || "bd_customer".equals(basedataType)) {
            DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(basedataId, basedataType, "picturefield");
            if (baseData == null || CasHelper.isEmpty(baseData.get("picturefield"))) {
                return null;
            }
            //拼接图片访问路径
            return getImageFullPath((String) baseData.get("picturefield"));
        } else if ("bos_user".equals(basedataType)) {
            return getUserImageFullPath(basedataId);
        }
        return null;
    }

    /**
     * Returns the internal_company of the supplier or customer payee, loading payeeType as the
     * entity name. A null or zero payee, a payeeType other than the two AsstActTypeEnum values, or
     * a missing record give null. No org parameter is checked here.
     */
    public static DynamicObject getInternalOrg(Long payee, String payeeType) {
        if (payee != null && payee.intValue() != 0
                && (AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType)
                || AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType))) {
            DynamicObject customerOrSupplier = BusinessDataServiceHelper.loadSingleFromCache(payee, payeeType, "internal_company");
            if (customerOrSupplier == null) {
                return null;
            }
            return customerOrSupplier.getDynamicObject("internal_company");
        } else {
            return null;
        }
    }

    /**
     * Same as getInternalOrg(Long, String), but the internal company is returned only when
     * isInternalOrg(org) is true.
     */
    public static DynamicObject getInternalOrg(DynamicObject org, Long payee, String payeeType) {
        if (payee != null && payee.intValue() != 0
                && (AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType)
                || AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType))) {
            DynamicObject customerOrSupplier = BusinessDataServiceHelper.loadSingleFromCache(payee, payeeType, "internal_company");
            if (customerOrSupplier == null) {
                return null;
            }
            if (isInternalOrg(org)) {
                return customerOrSupplier.getDynamicObject("internal_company");
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 获取用户头像URL
     */
    public static String getUserImageFullPath(Long userId) {
        // Requests the avatar path for a single user id. An empty map gives null, and so does a
        // map without this id.
        List<Long> userIds = new ArrayList<>(1);
        userIds.add(userId);
        Map<Long, String> userAvatarPath = UserServiceHelper.getUserAvatarPath(userIds, true);
        return userAvatarPath.size() > 0 ? userAvatarPath.get(userId) : null;
    }


    /**
     * 拼接图片访问路径
     */
    public static String getImageFullPath(String pictureUrl) {
        // Values that already start with http in any case are returned unchanged, which also
        // covers https. Other values go to UrlService to build a full image URL. The ENGLISH
        // locale makes the lower-casing independent of the server locale. pictureUrl must be
        // non-null. Example: a value starting "HTTPS" stays as it is, while "img/a.png" is
        // expanded.
        if (!pictureUrl.toLowerCase(Locale.ENGLISH).startsWith("http")) {
            pictureUrl = UrlService.getImageFullUrl(pictureUrl);
        }
        return pictureUrl;
    }
}
