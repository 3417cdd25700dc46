package kd.fi.cas.formplugin.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * Builds the rows of the unchecked-records export of bank reconciliation: one row for each bank
 * statement ("bankcheck") or bank journal ("bankdaily") record not yet checked, in the column
 * order of getExportUnCheckHeadTitle.
 */
public class UnCheckExportHelper {

	/** Fields loaded for the unchecked bank statements. */
	public static final String[] BANK_STATEMENT_SELECT_FIELDS = {"id", "billno", "org", "accountbank", "currency",
			"bizdate", "debitamount", "creditamount", "oppunit", "description"};

	/** Fields loaded for the unchecked bank journals. */
	public static final String[] BANK_DAILY_SELECT_FIELDS = {"id", "billno", "org", "accountbank", "currency",
			"bookdate", "debitamount", "creditamount", "oppunit", "description"};

	private static final UnCheckExportHelper INSTANCE = new UnCheckExportHelper();

	public static UnCheckExportHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * Column titles of the unchecked-records sheet, one for each key that doExprotUnCheckBatch puts
	 * into a row and in the same order.
	 */
	public static String[] getExportUnCheckHeadTitle() {
		// Eleven titles, in the order of the first eleven keys of each row; amtprecision has no
		// column.
		return new String[] {
				ResManager.loadKDString("组织编码", "CheckResultPlugin_ExportExcelH_0", "fi-cas-formplugin", new Object[0]),
				ResManager.loadKDString("组织名称", "CheckResultPlugin_ExportExcelH_1", "fi-cas-formplugin", new Object[0]),
				ResManager.loadKDString("银行账号", "CheckResultPlugin_ExportExcelH_4", "fi-cas-formplugin", new Object[0]),
				ResManager.loadKDString("币种", "CheckResultPlugin_ExportExcelH_5", "fi-cas-formplugin", new Object[0]),
				ResManager.loadKDString("业务对象", "CheckResultPlugin_ExportExcelH_9", "fi-cas-formplugin", new Object[0]),
				ResManager.loadKDString("日期", "CheckResultPlugin_ExportExcelH_10", "fi-cas-formplugin", new Object[0]),
				ResManager.loadKDString("借方金额", "CheckResultPlugin_ExportExcelH_11", "fi-cas-formplugin", new Object[0]),
				ResManager.loadKDString("贷方金额", "CheckResultPlugin_ExportExcelH_12", "fi-cas-formplugin", new Object[0]),
				ResManager.loadKDString("对方户名", "CheckResultPlugin_ExportExcelH_13", "fi-cas-formplugin", new Object[0]),
				ResManager.loadKDString("摘要", "CheckResultPlugin_ExportExcelH_14", "fi-cas-formplugin", new Object[0]),
				ResManager.loadKDString("单据号", "CheckResultPlugin_ExportExcelH_25", "fi-cas-formplugin", new Object[0])};
	}

	/**
	 * Adds one row to the sheet for each record. type "bankcheck" marks bank statements, any other
	 * type bank journals; null records add nothing. Each row also carries the currency's amount
	 * precision under "amtprecision", which the Excel writer takes out again.
	 */
	public void doExprotUnCheckBatch(List<Map<String, Object>> exportEntitySheet, String type, DynamicObject[] records) {
		// Null adds nothing; an empty array adds nothing as well.
		if (records == null) {
			return;
		}
		// Any other type, null included, is treated as bank journals.
		boolean isStatement = "bankcheck".equals(type);
		// The business object label is the same for every row of the call, so it is looked up
		// once.
		String bizObject = isStatement
				? ResManager.loadKDString("银行对账单", "CheckResultPlugin_21", "fi-cas-formplugin", new Object[0])
				: ResManager.loadKDString("银行日记账", "CheckResultPlugin_22", "fi-cas-formplugin", new Object[0]);
		for (DynamicObject record : records) {
			if (record == null) {
				continue;
			}
			DynamicObject org = record.getDynamicObject("org");
			DynamicObject accountBank = record.getDynamicObject("accountbank");
			DynamicObject currency = record.getDynamicObject("currency");
			// LinkedHashMap keeps insertion order, which is the column order of the titles.
			Map<String, Object> row = new LinkedHashMap<>(16);
			// Missing org, account or currency give empty cells; the row is still added.
			row.put("org.number", org == null ? null : org.getString("number"));
			row.put("org.name", org == null ? null : org.getString("name"));
			row.put("accountbank.bankaccountnumber", accountBank == null ? null : accountBank.getString("bankaccountnumber"));
			row.put("currency.name", currency == null ? null : currency.getString("name"));
			row.put("bizobject", bizObject);
			// Statements are dated by bizdate and journals by bookdate, but both go under the
			// "bizdate" key.
			row.put("bizdate", record.getDate(isStatement ? "bizdate" : "bookdate"));
			row.put("debitamount", record.getBigDecimal("debitamount"));
			row.put("creditamount", record.getBigDecimal("creditamount"));
			row.put("oppunit", record.getString("oppunit"));
			row.put("description", record.getString("description"));
			row.put("billno", record.getString("billno"));
			// Without a currency the precision is 0.
			row.put("amtprecision", currency == null ? 0 : currency.getInt("amtprecision"));
			exportEntitySheet.add(row);
		}
	}
}
