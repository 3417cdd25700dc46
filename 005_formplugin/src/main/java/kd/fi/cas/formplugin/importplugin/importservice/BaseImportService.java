/*
 * Validates and normalizes one imported bill, held in data as a map from field key to parsed
 * value, before it is saved: each check reads a header field or an entry row, throws
 * KDBizException with a localized message when a rule fails, and otherwise may write defaults or
 * derived values back into the same map or row. checkOrg has to run before checkExchangeRate,
 * because it sets orgId and the base currency fields and writes "basecurrency" into data, and
 * checkExchangeRate reads all of these. toSumAmt and toLocalAmt put computed amounts straight into
 * data or the rows. checkBillStatusByKeyFields and queryCheck look up an existing bill by the
 * configured key fields and refuse to overwrite it in certain states.
 */
package kd.fi.cas.formplugin.importplugin.importservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.Pair;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.EntityMetadataUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 导入校验基础服务类，提供基础校验方法
 */
@SdkDeprecated
public class BaseImportService {

	/**
	 * The imported bill as key to value. Plain header fields hold Strings, reference fields hold
	 * JSONObjects whose "importprop" entry names the property they were given by, and entries hold
	 * JSONArrays of row objects. The checks below read and modify this map in place.
	 */
	protected Map<String, Object> data = null;

	/**
	 * Import mode taken from the option map. Only "override" and "overridenew" turn on the
	 * existing-bill check in checkBillStatusByKeyFields.
	 */
	protected String importtype = null;

	/**
	 * Form key of the bill being imported. Only the three-argument constructor sets it.
	 */
	private String entityKey;

	/**
	 * Cache of loaded reference data, keyed by field and then by value. This class only hands it
	 * out through getCachedF7.
	 */
	protected Map<String, Map<String, DynamicObject>> cachedF7 = new HashMap<>();

	/**
	 * Set by checkOrg from the imported organization, and stays 0 until then.
	 */
	protected long orgId = 0;
	/**
	 * Filled by checkOrg from the organization's standard currency; checkExchangeRate uses them as
	 * the target currency.
	 */
	protected long baseCurrencyId = 0;
	protected int baseCurrencyPrecision = 2;

	/**
	 * Filled by toSumAmt, keyed by the entry amount field.
	 */
	private Map<String, Map<String, BigDecimal>> sumMap = new HashMap<>();

	protected ImportHelper importHelper;

	/** 数据实体元数据 */
	private MainEntityType dt;

	/**
	 * Comma-separated field keys from the option "KeyFields". They identify the existing bill that
	 * an override import targets.
	 */
	private String keyFields;

	private static Log logger = LogFactory.getLog(BaseImportService.class);

	/**
	 * Leaves entityKey, importHelper and dt unset. Any method that uses them, such as checkOrg,
	 * checkExchangeRate, checkTextLength or queryCheck, needs the three-argument constructor.
	 */
	@Deprecated
	public BaseImportService(Map<String, Object> data, Map<String, Object> option) {
		this.data = data;
		this.importtype = (String) option.get("importtype");
		this.keyFields = (String) option.get("KeyFields");
	}

	/**
	 * Keeps the caller's data map itself, so defaults and derived values written by the checks can
	 * be seen through data afterwards. Resolves the entity metadata once for later property
	 * lookups.
	 */
	public BaseImportService(String entityKey, Map<String, Object> data, Map<String, Object> option) {
		this.data = data;
		this.importtype = (String) option.get("importtype");
		this.entityKey = entityKey;
		this.importHelper = new ImportHelper(entityKey, data);
		this.dt = MetadataServiceHelper.getDataEntityType(entityKey);
		this.keyFields = (String) option.get("KeyFields");
	}

	/**校验付款账号开户行是否是该付款账号的开户行，
	 * 校验收款账号开户行是否是该收款账号的开户行
	 *
	 * @Param  acctBankKey 导入数据键值
	 */
	public void checkBankAndAcctBank(String acctBankKey, String bankKey, boolean isPay) {
		// Both values are reference JSONObjects. The check runs only when both the account and the
		// bank were imported; otherwise it passes silently.
		JSONObject payerAcctBankJson = (JSONObject) data.get(acctBankKey);
		JSONObject payerBankJson = (JSONObject) data.get(bankKey);
		boolean throwErr = Boolean.FALSE;
		if (EmptyUtil.isNoEmpty(payerBankJson) && EmptyUtil.isNoEmpty(payerAcctBankJson)) {
			DynamicObject bankAccount = null;
			String queryField = "bank,bank.id,bank.number,bank.name";
			String importProp = payerAcctBankJson.getString("importprop");
			// The account is found by whichever property it was imported by. A number or id uses
			// queryOne, while a name must match exactly one account, or no comparison is made.
			if (StringUtils.equals("bankaccountnumber",importProp)) {
				String bankAccountNumber = payerAcctBankJson.getString(importProp);
				bankAccount = QueryServiceHelper.queryOne("bd_accountbanks", queryField,
						new QFilter[] { new QFilter("bankaccountnumber", "=", bankAccountNumber)});

			} else if (StringUtils.equals("name", payerAcctBankJson.getString("importprop"))) {
				//按账户名称处理
				String name = payerAcctBankJson.getString(importProp);
				DynamicObjectCollection accountBanks = QueryServiceHelper.query("bd_accountbanks", queryField,
						new QFilter[] { new QFilter("name", "=", name)});
				// 只处理能查到唯一一条数据的情况
				if (EmptyUtil.isNoEmpty(accountBanks) && accountBanks.size() == 1) {
					bankAccount = accountBanks.get(0);
				}
			}else if (StringUtils.equals("id",payerAcctBankJson.getString("importprop"))){
				//按账户id处理
				bankAccount=QueryServiceHelper.queryOne("bd_accountbanks", queryField ,
						new QFilter[] {new QFilter("id","=",payerAcctBankJson.getLong(importProp))});
			}
			// An account that cannot be found skips the comparison. Otherwise the bank is compared
			// on the property it was imported by, read through the account's "bank." path.
			// Example: bank imported by number "B01" and account's bank.number "B02" gives an
			// error.
			if (bankAccount != null) {
				String bankImportProp = payerBankJson.getString("importprop");
				if ((StringUtils.equals(bankImportProp,"number")
						|| StringUtils.equals(bankImportProp,"name")
						|| StringUtils.equals(bankImportProp,"id"))
						&& !StringUtils.equals(bankAccount.getString("bank."+ bankImportProp),
						payerBankJson.getString(bankImportProp))) {
					throwErr = true;
				}

			}
		}
		// isPay only chooses between the payer and payee message.
		if (throwErr) {
			if (isPay) {
				throw new KDBizException(String.format(ResManager.loadKDString("引入的付款银行不是付款账号的开户行，请修改。", "CAS-E-124481", "fi-cas-formplugin"), "org"));
			} else {
				throw new KDBizException(String.format(ResManager.loadKDString("引入的收款银行不是收款账号的开户行，请修改。", "CAS-E-755628", "fi-cas-formplugin"), "org"));
			}
		}
	}

	/** 校验引入的组织，以及组织是否进行了期初数据初始化操作 **/
	@SdkDeprecated
	public void checkOrg() throws Exception {
		// Loads the organization referenced by the "org" field. If it cannot be resolved, the
		// import is rejected as empty.
		DynamicObject org = importHelper.loadBasedata("org",0);
		if (org == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), "org"));
		}
		orgId = (long) org.getPkValue();
		// An organization without a start period has not been initialized, so nothing can be
		// imported for it.
		String startPeriodId = SystemStatusCtrolHelper.getStartPeriod(orgId).getString("id");
		if (startPeriodId == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("组织“%s”尚未进行初始设置，不能导入数据。", "BaseImportService_0", "fi-cas-formplugin"), org.getString("name")));
		}

		// Stores the base currency id and its amount precision for later steps. Its number is put
		// into data as a reference so checkExchangeRate can load it as "basecurrency".
		DynamicObject baseCurrency = SystemStatusCtrolHelper.getStandardCurrency(orgId);
		baseCurrencyId = Long.parseLong(baseCurrency.getString("id"));
		baseCurrencyPrecision = Integer.parseInt(baseCurrency.getString("amtprecision"));
		JSONObject jsonBaseCurrency = new JSONObject();
		jsonBaseCurrency.put("number", baseCurrency.getString("number"));
		data.put("basecurrency", jsonBaseCurrency);

		// Runs last, because checkOpenOrg queries by the orgId set above.
		checkOpenOrg(org);
	}

	/** 判断是否引入了为空的字段值 **/
	@SdkDeprecated
	public void checkNull(String key, String title) throws Exception {
		// Only a missing key or a null value fails; an empty string passes.
		Object value = data.get(key);
		if (value == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), title));
		}
	}

	/**
	 * 校验文本字段
	 * @param key key
	 * @param title title
	 * @param required required
	 * @param length length
	 * @param defaultValue defaultValue
	 */
	public void checkText(String key, String title, boolean required, int length, String defaultValue) throws Exception {
		// The same pattern as the other header checks: a required null fails, then the range or
		// length check runs, then a null is replaced by the default. A default is never itself
		// checked.
		String value = (String)data.get(key);

		if (required && value == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), title));
		}

		// Length counts UTF-16 chars. With length 10, "ABCDEFGHIJK" (11 chars) fails.
		if (value != null && value.length() > length) {
			throw new KDBizException(String.format(ResManager.loadKDString("%1$s超过最大长度%2$s。", "BaseImportService_2", "fi-cas-formplugin"), title, length));
		}

		if (value == null && defaultValue != null) {
			data.put(key, defaultValue);
		}
	}

	/**
	 * 校验日期
	 * @param key key
	 * @param title title
	 * @param required required
	 * @param min min
	 * @param max max
	 * @param defaultValue defaultValue
	 */
	public void checkDate(String key, String title, boolean required, Date min, Date max, Date defaultValue) throws Exception {

		// The value must be a "yyyy-MM-dd" string. A string that does not parse throws
		// ParseException instead of KDBizException.
		String strValue = (String)data.get(key);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date value = strValue == null ? null : df.parse(strValue);

		if (required && value == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), title));
		}
		
		// min is inclusive. A value equal to min passes.
		if (min != null && value != null && value.compareTo(min)<0) {
			throw new KDBizException(String.format(ResManager.loadKDString("%1$s不能早于当前日期%2$s。", "BaseImportService_3", "fi-cas-formplugin"), title, df.format(min)));
		}

		// max is exclusive here. A value equal to max is rejected, while checkEntryDate accepts a
		// date equal to max.
		if (max != null && value != null && value.compareTo(max)>=0) {
			throw new KDBizException(String.format(ResManager.loadKDString("%1$s不能晚于启用日期%2$s。", "BaseImportService_4", "fi-cas-formplugin"), title, df.format(max)));
		}
		
		// The default is stored as a Date object, not as a formatted string.
		if (value == null && defaultValue != null) {
			data.put(key, defaultValue);
		}
	}

	/**
	 * 校验枚举值
	 * @param key key
	 * @param title title
	 * @param required required
	 * @param enums enums
	 * @param defaultValue defaultValue
	 */
	@SdkDeprecated
	public void checkEnum(String key, String title, boolean required, String[] enums, String defaultValue) throws Exception {
		// The match is exact and case-sensitive against the allowed values.
		String value = (String)data.get(key);

		if (required && value == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), title));
		}

		if (value != null) {
			boolean hit = false;
			for (int i = 0; i < enums.length; i++) {
				if (value.equals(enums[i])) {
					hit = true;
					break;
				}
			}
			if (!hit) {
				throw new KDBizException(String.format(ResManager.loadKDString("%1$s输入值%2$s不存在。", "BaseImportService_5", "fi-cas-formplugin"), title, value));
			}
		}

		if (value == null && defaultValue != null) {
			data.put(key, defaultValue);
		}
	}

	/**
	 * 校验币别
	 * @param key key
	 * @param title title
	 * @param required required
	 * @param defaultValue defaultValue
	 */
	public void checkCurrency(String key, String title, boolean required, String defaultValue) throws Exception {
		// Only presence is checked. A default is wrapped as a reference by number, so it resolves
		// the same way as an imported number.
		JSONObject value = (JSONObject)data.get(key);

		if (required && value == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), title));
		}

		if (value == null && defaultValue != null) {
			value = new JSONObject();
			value.put("number", defaultValue);
			data.put(key, value);
		}
	}

	/**
	 * 校验F7字段
	 * @param key key
	 * @param title title
	 * @param required required
	 * @param defaultValue defaultValue
	 */
	@SdkDeprecated
	public void checkF7(String key, String title, boolean required, String defaultValue) throws Exception {
		// Same handling as checkCurrency, for any reference field.
		JSONObject value = (JSONObject)data.get(key);

		if (required && value == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), title));
		}

		if (value == null && defaultValue != null) {
			value = new JSONObject();
			value.put("number", defaultValue);
			data.put(key, value);
		}
	}

	/**
	 * 校验分录非空
	 */
	public void checkEntryNull(String key, String title, JSONObject entry, int seq) throws Exception {
		// seq is zero-based, and the message shows seq + 1, so the first row is reported as row 1.
		Object value = entry.get(key);
		if (value == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), seq + 1, String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), title)));
		}
	}

	/**
	 * 校验分录文本
	 */
	public void checkEntryText(String key, String title, JSONObject entry, int seq, boolean required, int length, String defaultValue) throws Exception {
		// Works like checkText but reads and writes the given entry row, and prefixes each message
		// with the row number.
		String value = (String)entry.get(key);

		if (required && value == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), seq + 1, String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), title)));
		}

		if (value != null && value.length() > length) {
			throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), seq + 1, String.format(ResManager.loadKDString("%1$s超过最大长度%2$s。", "BaseImportService_2", "fi-cas-formplugin"), title, length)));
		}

		if (value == null && defaultValue != null) {
			entry.put(key, defaultValue);
		}
	}

	/**
	 * 校验分录日期 
	 */
	public void checkEntryDate(String key, String title, JSONObject entry, int seq, boolean required, Date min, Date max, Date defaultValue) throws Exception {
		// Works like checkDate on a row, except that a date equal to max passes here.
		String strValue = (String)entry.get(key);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date value = strValue == null ? null : df.parse(strValue);
		
		if (required && value == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), seq + 1, String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), title)));
		}

		if (min != null && value != null && value.compareTo(min)<0) {
			throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), seq + 1, String.format(ResManager.loadKDString("%1$s不能早于日期%2$s。", "BaseImportService_10", "fi-cas-formplugin"), title, df.format(min))));
		}

		if (max != null && value != null && value.compareTo(max)>0) {
			throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), seq + 1, String.format(ResManager.loadKDString("“%1$s”不能晚于日期“%2$s”。", "BaseImportService_11", "fi-cas-formplugin"), title, df.format(max))));
		}
		
		if (value == null && defaultValue != null) {
			entry.put(key, defaultValue);
		}
	}

	/**
	 * 校验分录枚举
	 */
	@SdkDeprecated
	public void checkEntryEnum(String key, String title, JSONObject entry, int seq, boolean required, String[] enums, String defaultValue) throws Exception {
		// Works like checkEnum on a row, prefixing messages with seq + 1.
		String value = (String)entry.get(key);

		if (required && value == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), seq + 1, String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), title)));
		}

		if (value != null) {
			boolean hit = false;
			for (int i = 0; i < enums.length; i++) {
				if (value.equals(enums[i])) {
					hit = true;
					break;
				}
			}
			if (!hit) {
				throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), seq + 1, String.format(ResManager.loadKDString("%1$s输入值%2$s不存在。", "BaseImportService_5", "fi-cas-formplugin"), title, value)));
			}
		}

		if (value == null && defaultValue != null) {
			entry.put(key, defaultValue);
		}
	}

	/**
	 * 校验分录F7
	 */
	public void checkEntryF7(String key, String title, JSONObject entry, int seq, boolean required, String defaultValue) throws Exception {
		// The not-empty message here does not carry the row prefix that the other entry checks
		// add.
		JSONObject value = (JSONObject)entry.get(key);

		if (required && value == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), title));
		}

		if (value == null && defaultValue != null) {
			value = new JSONObject();
			value.put("number", defaultValue);
			entry.put(key, value);
		}
	}

	/**
	 * 将输入值转换为BigDecimal
	 */
	public BigDecimal parseBigDecimal(Object value) {
		// A missing value counts as zero. Other values go through their toString, so "12.50"
		// becomes 12.50, and text that is not numeric throws NumberFormatException.
		if (value == null) {
			return BigDecimal.ZERO;
		} else if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		} else {
			return new BigDecimal(value.toString());
		}
	}

	/**
	 * 校验汇率
	 * 		如果币别与本位币相同，则汇率为1。
	 * 		如果汇率为空，则按汇率表取汇率。
	 */
	public void checkExchangeRate() throws Exception{
		// When the bill currency equals the base currency, the rate is forced to "1", overriding
		// any imported value.
		DynamicObject currency = importHelper.loadBasedata("currency",0);
		DynamicObject baseCurrency = importHelper.loadBasedata("basecurrency",0);
		if (currency != null && baseCurrency != null && currency.getPkValue().equals(baseCurrency.getPkValue())) {
			data.put("exchangerate", "1");
			return;
		}
		// An imported rate is kept as given. Only a missing rate is looked up.
		BigDecimal value = importHelper.getBigDecimal("exchangerate");
		DynamicObject exratetable = importHelper.loadBasedata("exratetable");
		if (value == null) {
			// The lookup date is taken from exratedate first, then from bizdate, and falls back to
			// today; both fields are parsed as "yyyy-MM-dd".
			Date exratedate = DateUtils.getCurrentDate();
			Object exratedateobj = data.get("exratedate");
			Object bizDate = data.get("bizdate");
			if (exratedateobj != null) {
				exratedate = DateUtils.stringToDate(String.valueOf(exratedateobj), "yyyy-MM-dd");
			} else if (bizDate != null) {
				exratedate = DateUtils.stringToDate(String.valueOf(bizDate), "yyyy-MM-dd");
			}

			// When no rate table was imported, 0 is passed as the table id. The result is stored
			// as a plain string such as "6.5", with no exponent. Without a currency nothing is
			// written.
			if (currency != null) {
				BigDecimal exchangeRate = BaseDataHelper.getExchangeRateByTable(
						currency.getLong("id"), baseCurrencyId, orgId, exratedate,exratetable == null ? 0l: exratetable.getLong("id"));
				data.put("exchangerate", exchangeRate.toPlainString());
			}
		}
	}

	/**
	 * Returns true when value is too long. value must not be null.
	 */
	public boolean checkLength(String value, int length){
		return value.length() > length;
	}

	/**
	 * 计算合计金额，并放入data对象中，同时放入sumMap对象中
	 * @param sumRelation sumRelation
	 * @param entryList entryList
	 */
	@SdkDeprecated
	public void toSumAmt(Map<String, String> sumRelation, JSONArray entryList){
		// One map is shared by every key in this call. Each amount key in sumMap therefore points
		// to the same map, which holds all totals computed so far, keyed by header field.
		Map<String, BigDecimal> sums = new HashMap<>();
		if(sumRelation.size() == 0){
			return;
		}
		for(Entry<String, String> amtEntry : sumRelation.entrySet()){
			String amtKey = amtEntry.getKey();
			String value = amtEntry.getValue();
			// With no entry rows nothing is summed and data is left unchanged.
			if(entryList == null || entryList.size() == 0){
				return;
			}else{
				BigDecimal sumAmt = BigDecimal.ZERO;
				// Rows without the amount are skipped. Example: rows with 100, missing and 50.5
				// give 150.5, stored under the header key.
				for(int i = 0;i < entryList.size();i++){
					JSONObject row = (JSONObject)entryList.get(i);
					BigDecimal rowAmt = row.getBigDecimal(amtKey);
					if(rowAmt != null){
						sumAmt = sumAmt.add(rowAmt);
					}
				}
				sums.put(value, sumAmt);
				sumMap.put(amtKey, sums);
				data.put(value, sumAmt);
			}
		}
	}

	/** 判断合计金额是否为零
	 * @param entryAmts 明细金额字段名
	 * @param billAmts 合计金额
	 * @throws Exception Exception
	 */
	public void isZero(HashMap<String,String[]> entryAmts,HashMap<String, BigDecimal> billAmts) throws Exception{
		// A missing total is skipped. For a zero total, the message lists the entry fields joined
		// with '、' and then names the header field. Example: ["a","b"] for "total" gives
		// "a、b合计即total为零，无效导入。".
		for(Entry<String, BigDecimal> billAmtEntry:billAmts.entrySet()){
			String billAmtkey = billAmtEntry.getKey();
			BigDecimal billAmt = billAmtEntry.getValue();
			if (billAmt != null) {
				String[] entryAmtKeys = entryAmts.get(billAmtkey);
				// compareTo treats 0.00 as zero too, which equals would not.
				if(BigDecimal.ZERO.compareTo(billAmt) == 0){
					StringBuilder exceptionMessage = new StringBuilder();
					for(int i=0;i<entryAmtKeys.length;i++){
						if(i == entryAmtKeys.length-1){
							exceptionMessage.append(entryAmtKeys[i])
									.append(ResManager.loadKDString("合计即", "BaseImportService_12", "fi-cas-formplugin"))
									.append(billAmtkey)
									.append(ResManager.loadKDString("为零，无效导入。", "BaseImportService_13", "fi-cas-formplugin"));
						}else{
							exceptionMessage.append(entryAmtKeys[i]).append('、');
						}
					}
					throw new KDBizException(exceptionMessage.toString());
				}
			}
		}
	}

	/**
	 * 折本位币
	 * @param amtKey AmtKey
	 * @param amtLocKey AmtLocKey
	 * @param row row
	 */
	public void toLocalAmt(String amtKey,String amtLocKey,JSONObject row){
		// The rate is read from data, so it must already be set, for example by checkExchangeRate.
		// The product is not rounded to the base currency precision.
		BigDecimal exchangeRate = importHelper.getBigDecimal("exchangerate");
		// With a row, the row's amount is converted. With a null row, the header amount is used,
		// and it must already be a BigDecimal.
		if(row != null){
			BigDecimal amt = row.getBigDecimal(amtKey);
			if(amt != null){
				row.put(amtLocKey, exchangeRate.multiply(amt));
			}
		}else{
			BigDecimal amt = (BigDecimal) data.get(amtKey);
			if(amt != null){
				data.put(amtLocKey, exchangeRate.multiply(amt));
			}
		}
	}

	/**
	 * 校验文本字段超长
	 */
	@SdkDeprecated
	public void checkTextLength() throws Exception {
		// Walks every imported header key and uses the entity metadata to find text fields,
		// checking their maximum length and whether they are required.
		for(Entry<String,Object> dataEntry : data.entrySet()){
			String key = dataEntry.getKey();
			Object value = dataEntry.getValue();
			DynamicProperty property = null;
			// These keys are skipped before any metadata lookup is made.
			if("rowNum".equals(key) || "attachmentpanel".equals(key)){
				continue;
			}
			property = EntityMetadataUtils.getProperty(dt, key);
			if(property instanceof TextProp){
				TextProp textProp = (TextProp) property;
				// billno is length-checked but never treated as required.
				if("billno".equals(key)){
					checkText(key,textProp.getDisplayName().getLocaleValue(),false,textProp.getMaxLenth(),null);
				}else{
					checkText(key,textProp.getDisplayName().getLocaleValue(),textProp.isMustInput(),textProp.getMaxLenth(),null);
				}
			}else if(property instanceof EntryProp){
				JSONArray entryData = (JSONArray) value;
				for(int i = 0;i < entryData.size(); i++){
					JSONObject row = entryData.getJSONObject(i);
					Set<String> entryKeySet = row.keySet();
					for(String entryKey:entryKeySet){
						DynamicProperty entryFieldProperty = null;
						try {
							if("rowNum".equals(entryKey)){
								continue;
							}
							entryFieldProperty = EntityMetadataUtils.getProperty(entityKey, entryKey);
						}catch(Exception e){
							logger.error(e);
						}
						if(entryFieldProperty instanceof TextProp){
							TextProp entryTextProp = (TextProp) entryFieldProperty;
							// i is the zero-based row index, so messages show i + 1.
							checkEntryText(entryKey,entryTextProp.getDisplayName().getLocaleValue(),row,i,entryTextProp.isMustInput(),entryTextProp.getMaxLenth(),null);
						}
					}
				}
			}
		}
	}

	/**
	 * 校验单据状态(只能是暂存状态)
	 */
	public void checkBillStatus(){
		// Looks the bill up by its number alone. A bill with a billstatus other than "A" cannot be
		// modified; when no bill exists, the check passes.
		String billNo = (String)data.get("billno");
		QFilter qFilter = new QFilter("billno", "=", billNo);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityKey, "billno,billstatus", new QFilter[]{qFilter});
		if (EmptyUtil.isNoEmpty(dynamicObject)){
			String billstatus = dynamicObject.getString("billstatus");
			if (!"A".equals(billstatus)){
				throw new KDBizException(ResManager.loadKDString("单据处于非暂存状态时，不可修改。","BaseImportService_14",
						"fi-cas-formplugin"));
			}
		}
	}

	/**
	 * 按引入的唯一字段检查单据状态
	 */
	public void checkBillStatusByKeyFields(){
		// Applies only to override imports. The filter is the AND of equality tests on each
		// non-blank key field with a non-null value, each converted to the field's stored type.
		if("override".equals(importtype) || "overridenew".equals(importtype)){
			QFilter qFilter = null;
			for (String field : keyFields.split(",")) {
				if (!StringUtils.isBlank(field)) {
					Object val = data.get(field);
					if (val != null) {
						Class<?> propertyType = EntityMetadataUtils.getProperty(dt, field).getPropertyType();
						Pair<String, Object> fieldVal = ImportHelper.getUniFieldRealTypeVal(field, propertyType, val);
						if (qFilter == null) {
							qFilter = new QFilter(fieldVal.getKey(), QCP.equals, fieldVal.getValue());
						} else {
							qFilter.and(fieldVal.getKey(), QCP.equals, fieldVal.getValue());
						}
					}
				}
			}
			//加载单据
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityKey, "billno,billstatus", new QFilter[]{qFilter});
			// Zero matches means a new bill, and nothing is checked. One match must have status
			// "A". More than one match is rejected, listing every matched billno.
			if (dynamicObjects.length == 1) {
				String billstatus = dynamicObjects[0].getString("billstatus");
				if (!"A".equals(billstatus)) {
					throw new KDBizException(ResManager.loadKDString("单据处于非暂存状态时，不可修改。", "BaseImportService_14",
							"fi-cas-formplugin"));
				}
			}else if (dynamicObjects.length > 1){
				String msg = ResManager.loadKDString("存在多条满足唯一主键覆盖条件的数据：%s，请修改后重新导入。", "BaseImportService_15",
						"fi-cas-formplugin", Arrays.stream(dynamicObjects).map(o -> o.getString("billno")).collect(Collectors.joining(",")));
				throw new KDBizException(msg);
			}
		}
	}

	/**
	 * 校验核算组织范围
	 * @param org 单据所属组织
	 */
	private void checkOpenOrg(DynamicObject org) {
		// Checks the imported "openorg" against the organizations open to the bill's org. A
		// mismatch does not throw; it clears the field and logs a warning.
		JSONObject openOrg = (JSONObject) data.get("openorg");
		if (openOrg == null || openOrg.isEmpty()) {
			return;
		}

		// The allowed ids are the org itself when it is flagged as accounting, plus every
		// "fromorg" related to it by getOrgRelation.
		Set<Long> setOrgIds = new HashSet<>(10);
		if (this.isOpenOrg(org)) {
			setOrgIds.add(org.getLong("id"));
		}

		DynamicObjectCollection dCollection = getOrgRelation(org);
		if (dCollection != null && !dCollection.isEmpty()) {
			for (DynamicObject obj : dCollection) {
				setOrgIds.add(obj.getLong("fromorg"));
			}
		}

		QFilter idFilter = new QFilter("id", "in", setOrgIds);
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter statusFilter = new QFilter("status", "=", "C");

		// Only enabled organizations with status "C" remain, and the base-data query is scoped to
		// orgId.
		DynamicObjectCollection openOrgs = BaseDataServiceHelper.queryBaseData("bos_org", orgId,
				idFilter.and(enableFilter).and(statusFilter), "id, name, number");

		// The value is matched by number first, then by name, then by id. A name match also fills
		// in the number, and an id match fills in number and name, so the value then resolves by
		// number. A value with none of these three keys is cleared.
		if (openOrg.containsKey("number")) {
			String number = (String) openOrg.get("number");
			Set<String> numberSet = openOrgs.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
			if (!numberSet.contains(number)) {
				data.put("openorg", null);
				logger.warn("核算组织{}范围校验不通过。", number);
			}
		} else if (openOrg.containsKey("name")) {
			String name = (String) openOrg.get("name");
			Set<String> nameSet = openOrgs.stream().map(o -> o.getString("name")).collect(Collectors.toSet());
			if (!nameSet.contains(name)) {
				data.put("openorg", null);
				logger.warn("核算组织{}范围校验不通过。", name);
			} else {
				openOrgs.forEach(o -> {
					if (name.equals(o.getString("name"))) {
						openOrg.put("number", o.getString("number"));
						data.put("openorg", openOrg);
					}
				});
			}
		} else if (openOrg.containsKey("id")) {
			String id = String.valueOf(openOrg.get("id"));
			Set<String> idSet = openOrgs.stream().map(o -> String.valueOf(o.getLong("id"))).collect(Collectors.toSet());
			if (!idSet.contains(id)) {
				data.put("openorg", null);
				logger.warn("核算组织{}范围校验不通过。", id);
			} else {
				openOrgs.forEach(o -> {
					if (id.equals(String.valueOf(o.getLong("id")))) {
						openOrg.put("number", o.getString("number"));
						openOrg.put("name", o.getString("name"));
						data.put("openorg", openOrg);
					}
				});
			}
		} else {
			data.put("openorg", null);
		}
	}

	public boolean isOpenOrg(DynamicObject org) {
		if (org == null)
			return false;
		// Reloads the org to read its accounting flag. Both a null input and an org that no longer
		// exists give false.
		QFilter[] qFilters = { new QFilter("id", "=", org.get("id")) };
		org = QueryServiceHelper.queryOne("bos_org", "id,fisaccounting",qFilters);
		if(org==null)
			return false;
		return org.getBoolean("fisaccounting");
	}

	public DynamicObjectCollection getOrgRelation(DynamicObject org) {
		if (org == null)
			return null;
		// Finds the type relation with fromtype "10" and totype "08", then returns the rows whose
		// toorg is this org. The result is null when either the org or that relation type is
		// missing.
		QFilter[] qFilters = { new QFilter("fromtype", "=", "10"),
				new QFilter("totype", "=", "08") };
		DynamicObject relation = QueryServiceHelper.queryOne(
				"bos_org_typerelation", "id", qFilters);
		DynamicObjectCollection relationCol = null;
		if (relation != null) {
			qFilters = new QFilter[] {
					new QFilter("typerelation", "=", relation.get("id")),
					new QFilter("toorg", "=", org.get("id")) };
			relationCol = QueryServiceHelper.query("bos_org_orgrelation",
					"fromorg", qFilters);
		}
		return relationCol;
	}

	public Map<String, Map<String, BigDecimal>> getSumMap() {
		return sumMap;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public String getImporttype() {
		return importtype;
	}

	public Map<String, Map<String, DynamicObject>> getCachedF7() {
		return cachedF7;
	}

	public long getOrgId() {
		return orgId;
	}

	public long getBaseCurrencyId() {
		return baseCurrencyId;
	}

	public int getBaseCurrencyPrecision() {
		return baseCurrencyPrecision;
	}

	/**
	 * Runs only when key fields are configured. Unlike checkBillStatusByKeyFields, it adds a
	 * filter for every key even when the value is null, and it runs whatever the import mode.
	 */
	public void queryCheck() {
		if(EmptyUtil.isEmpty(keyFields)){
			return;
		}
		String[] splits = keyFields.split(",");
		List<QFilter> qFilters = new ArrayList<>(splits.length);
		for (String key : splits) {
			if (EmptyUtil.isEmpty(key)){
				continue;
			}
			Object value = data.get(key);
			Class<?> propertyType = EntityMetadataUtils.getProperty(dt, key).getPropertyType();
			Pair<String, Object> fieldVal = ImportHelper.getUniFieldRealTypeVal(key, propertyType, value);
			QFilter qFilter = new QFilter(fieldVal.getKey(), QCP.equals, fieldVal.getValue());
			qFilters.add(qFilter);
		}
		// The first bill matching all key fields is checked. If it has a source bill type,
		// updating it through import is rejected.
		DynamicObject queryOne = QueryServiceHelper.queryOne(entityKey, "billno, sourcebilltype",qFilters.toArray(new QFilter[0]));
		if (EmptyUtil.isNoEmpty(queryOne)){
			String sourceBillType = queryOne.getString("sourcebilltype");
			if (EmptyUtil.isNoEmpty(sourceBillType)){
				throw new KDBizException(ResManager.loadKDString("待更新单据的“源单类型”值不为空，不允许引入更新。",
						"BaseImportService_16", "fi-cas-formplugin"));
			}
		}
	}

	/**
	 * Returns null unless the bank with this id is enabled and has status "C".
	 */
	public DynamicObject getBeBankById(Long id){
		QFilter filter = new QFilter("id", QCP.equals, id).and("enable", QCP.equals, "1").and("status",QCP.equals,"C");
		return BusinessDataServiceHelper.loadSingle("bd_bebank","id,name,number,union_number,country,provincetxt,citytxt",new QFilter[]{filter});
	}
}
