/*
 * Drives the agent pay bill form's screen behaviour. It shows toolbar buttons by bill status and
 * locks fields on bills pushed from a source bill. It decides, from the encryption flag, the
 * source, the view state and a permission check cached in the page cache, whether amounts are
 * masked. It writes masked and encoded amount columns, and can clear the plain amounts so they are
 * only read back through getEntryAmount. The matched and unmatched amounts are stashed in the page
 * cache under a key built from the bill id and zeroed on the entity. restoreHiddenEncodeField puts
 * them back, so it only has an effect after setHiddenEncodeField has run on the same page.
 */
package kd.fi.cas.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.ViewUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 中间表单插件操作设置菜单可见
 */
public class AgentPayBillPluginHelper {
	/**
	 * 设置菜单可见
	 *
	 * @param model
	 * @param view
	 */
	public static void setMenuVisibility(AbstractFormPlugin plugin, IDataModel model, IFormView view) {
		// Defaults to the save status, so a new bill gets the save and submit buttons. Only a bill
		// loaded from the database rereads its status from cache. If that lookup finds nothing,
		// the method returns without changing buttons or fields.
		String billStatus = BillStatusEnum.SAVE.getValue();
		if (model.getDataEntity().getDataEntityState().getFromDatabase()) {
			DynamicObject agentBill = BusinessDataServiceHelper.loadSingleFromCache(model.getDataEntity().getPkValue(),
					"cas_agentpaybill", "billstatus");
			if (CasHelper.isEmpty(agentBill)) {
				return;
			}
			billStatus = agentBill.getString("billstatus");
		}

		// 保存
		if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
			// showButtons hides every other key from getAllButtonKeys, so each branch leaves
			// exactly its own keys visible. A status that matches no branch leaves the toolbar as
			// it was.
			showButtons(view, SAVE, SUBMIT, SUBMITANDNEW);
			// 提交
		} else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
			showButtons(view, UNSUBMIT, AUDIT);
			// 审核
		} else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
			// Example: an audited bill shows these 5 keys and hides the other 7 of the 12 known
			// toolbar keys.
			showButtons(view, UNAUDIT, PAY, COMMITBE, "genvoucher", "deletevoucher");
			// 支付
		} else if (billStatus.equals(BillStatusEnum.PAY.getValue())) {
			showButtons(view, CANCELPAY, TRACKDOWN, "genvoucher", "deletevoucher");
			// 在途
		} else if (billStatus.equals(BillStatusEnum.BEING.getValue())) {
			showButtons(view, TRACKDOWN, "genvoucher", "deletevoucher");
		}
        // applyorg is hidden by default. It is shown again only for bills pushed from a "repay"
        // source; on those, delegorg is cleared and hidden, and org and applyorg are locked.
        view.setVisible(Boolean.FALSE, new String[]{"applyorg"});
		if(isDelegPush(model)) {
			model.setValue("delegorg", null);
			view.setVisible(Boolean.FALSE, new String[]{"delegorg"});
			view.setVisible(Boolean.TRUE, new String[]{"applyorg"});
            view.setEnable(Boolean.FALSE, new String[]{"org", "applyorg"});
        }
		//设置通过引单生成的数据有些字段不能编辑
		setIsBotpFieldControl(plugin, model);
	}

	/**
	 * 
	 * 根据收款人类型判断是否对私付款
	 *
	 * @param sourceBill
	 * @return
	 */
	@SdkDeprecated
	public static boolean isPersonPay(DynamicObject sourceBill) {
		// Resolution order: an empty type or "bos_user" gives true. A supplier or customer gives
		// false on the agent pay bill form itself or when no payee id is set; otherwise it gives
		// true only if the loaded payee's type is "4". "bos_org" gives false, and "other" gives
		// true only on the agent pay bill form.
		String payeeType = sourceBill.getString("payeetype");
		if (StringUtils.isEmpty(payeeType)) {
			return true;
		}
		// 收款人类型为员工则进行个人支付
		if ("bos_user".equals(payeeType)) {
			return true;
		}

		if ("bd_supplier".equals(payeeType) || "bd_customer".equals(payeeType)) {
			String formId = sourceBill.getDynamicObjectType().getName();
			if ("cas_agentpaybill".equals(formId)) {
				return false;
			}
			if (sourceBill.getLong("payee") == 0) {
				return false;
			}
			DynamicObject payee = BusinessDataServiceHelper.loadSingleFromCache(sourceBill.getLong("payee"),
					payeeType);
			// If the supplier or customer cannot be loaded, control falls through past the later
			// checks to the final return true.
			if (payee != null) {
				// 对个人支付
				String type = payee.getString("type");
				return "4".equals(type);
			}
		}
		
		if ("bos_org".equals(payeeType)) {
			return false;
		}

		if ("other".equals(payeeType)) {
			String formId = sourceBill.getDynamicObjectType().getName();
			return "cas_agentpaybill".equals(formId);
		}
		return true;
	}


	/**
	 * 设置字段是否可以修改
	 *
	 * @param model
	 */
	private static void setIsBotpFieldControl(AbstractFormPlugin plugin, IDataModel model) {
		// Applies only to bills with a sourcebilltype, meaning bills created by pushing. The payee
		// type list is always locked. Payee fields, row import and row add are locked unless the
		// push was a head push. A "repay" source also locks row delete and the amount.
		if (isBotpCreate(model)) {
			ViewUtils.setEnable(plugin, Boolean.FALSE, "payeetypelist");
			String sourceBillType = (String) model.getValue("sourcebilltype");
			Boolean isHeadPush = (Boolean) model.getValue("isheadpush");
			if (!isHeadPush || "repay".equals(sourceBillType)) {
				ViewUtils.setEnable(plugin, Boolean.FALSE, "m_entryimport", "m_addrow", "payee", "payeename", "payeeacctbank", "encryptpayeeacctbank",
						"payeebank");
			}
			if ("repay".equals(sourceBillType)) {
				ViewUtils.setEnable(plugin, Boolean.FALSE, "m_deleterow", "e_amount");
			}
		}
	}


	/**
	 * 显示指定按钮，并隐藏不可用的按钮
	 * 
	 * @param view
	 * @param showKeys
	 */
	private static void showButtons(IFormView view, String... showKeys) {
		// getAllButtonKeys builds a new list on every call, so removing the shown keys here never
		// changes later calls.
		List<String> hiddenKeys = getAllButtonKeys();
		for (String key : showKeys) {
			hiddenKeys.remove(key);
		}
		if (!hiddenKeys.isEmpty()) {
			view.setVisible(Boolean.FALSE, hiddenKeys.toArray(new String[0]));
		}

		if (showKeys.length > 0) {
			view.setVisible(Boolean.TRUE, showKeys);
		}

	}

	/**
	 * 获取所有按钮的标识
	 * 
	 * @return
	 */
	private static List<String> getAllButtonKeys() {
		List<String> allButtonKeys = new ArrayList<>();
		allButtonKeys.add(SAVE);
		allButtonKeys.add(SUBMIT);
		allButtonKeys.add(SUBMITANDNEW);
		allButtonKeys.add(UNSUBMIT);
		allButtonKeys.add(AUDIT);
		allButtonKeys.add(UNAUDIT);
		allButtonKeys.add(PAY);
		allButtonKeys.add(CANCELPAY);
		allButtonKeys.add(COMMITBE);
		allButtonKeys.add(TRACKDOWN);
		allButtonKeys.add("genvoucher");
		allButtonKeys.add("deletevoucher");
		return allButtonKeys;
	}

	private static boolean isBotpCreate(IDataModel model) {
		String sourceBillType = (String) model.getValue("sourcebilltype");
		return !CasHelper.isEmpty(sourceBillType);
	}


	/**
	 * 判断是否为委托收款业务引单过来的数据
	 * 
	 * @return
	 */
	public static boolean isDelegPush(IDataModel model) {
		String sourceBillType = (String) model.getValue("sourcebilltype");
		// True only when sourcebilltype is exactly "repay".
		return !CasHelper.isEmpty(sourceBillType) && "repay".equals(sourceBillType);
	}

	/**
	 * 是否需要对页面上的关键字段进行脱敏，用于付款类单据根据权限进行金额脱敏,返回是否进行金额脱敏
	 * 
	 * @param model
	 * @param view
	 */
	public static boolean isEncodeAmount(IDataModel model, IFormView view) {
		// Masking happens only when isencryption is set. A BOTP source always masks, and so do
		// view mode or any billstatus other than "A". In all other cases the amounts are masked
		// exactly when the user lacks the permission checked below.
		boolean isEncode = false;
		if ((boolean)model.getValue("isencryption")) {
			String source = (String) model.getValue("source");
			if ("BOTP".equals(source)) {
				isEncode = true;
			} else if (view.getFormShowParameter().getStatus() == OperationStatus.VIEW
					|| !"A".equals((String) model.getValue("billstatus"))) {
				isEncode = true;
			} else {
				DynamicObject org = (DynamicObject) model.getValue("org");
				// A missing org is checked as id 0.
				long orgId = org == null ? 0 : (Long) org.getPkValue();
				IPageCache pageCache = view.getPageCache();
				// The permission result is stored as "true" or "false" under one page cache key.
				// The permission service is therefore called once per page, and later calls reuse
				// the first answer whatever org is set by then.
				String hasAddNewRightStr = pageCache.get(PAGE_CACHE_KEY_PERMISSION_ADD);
				boolean hasAddNewRight = false;
				if (StringUtils.isEmpty(hasAddNewRightStr)) {
					hasAddNewRight = PermissionHelper.checkCurrentUserPermission(
							view.getFormShowParameter().getAppId(), orgId, "cas_agentpaybill",
							"47156aff000000ac");
					pageCache.put(PAGE_CACHE_KEY_PERMISSION_ADD, String.valueOf(hasAddNewRight));
				} else {
					hasAddNewRight = Boolean.parseBoolean(hasAddNewRightStr);
				}
				isEncode = !hasAddNewRight;
			}
		}
		return isEncode;
	}

	/**
	 * 对e_amount e_localamt进行编码后填充到encryptamount encryptlocalamt中
	 * 
	 * @param model
	 */
	public static void setEncodeAmount(IDataModel model, Boolean isClear) {
		// Each entry row with a non-null amount gets an encoded string copy and a "****" display
		// value. When isClear is true, the plain amounts are nulled. From then on only the encoded
		// columns hold the values, and getEntryAmount decodes them.
		model.getEntryEntity("entry").forEach(action -> {
			BigDecimal amount = action.getBigDecimal("e_amount");
			if (amount != null) {
				String encrptyAmountStr = AgentPayBillHelper.encodeAmount(amount);
				action.set("e_encryptamount", encrptyAmountStr);
				action.set("e_amount2", "****");
			}

			BigDecimal loaclAmount = action.getBigDecimal("e_localamt");
			if (loaclAmount != null) {
				String encrptyLocalAmountStr = AgentPayBillHelper.encodeAmount(loaclAmount);
				action.set("e_encryptlocalamt", encrptyLocalAmountStr);
				action.set("e_localamt2", "****");
			}
			if (isClear) {
				action.set("e_amount", null);
				action.set("e_localamt", null);
			}
		});
	}

	/**
	 * 获取行金额（encryptamount与e_amount二选一）
	 * 
	 * @param model
	 * @param view
	 * @param rowInfo
	 * @return
	 */
	public static BigDecimal getEntryAmount(IDataModel model, IFormView view, DynamicObject rowInfo) {

		// Each call re-runs isEncodeAmount, which reads the cached permission after the first
		// check. That result picks between decoding e_encryptamount and returning e_amount
		// directly.
		if (isEncodeAmount(model, view)) {
			String encryptAmount = rowInfo.getString("e_encryptamount");
			return AgentPayBillHelper.decodeAmount(encryptAmount);
		} else {
			return rowInfo.getBigDecimal("e_amount");
		}
	}

	/**
	 * 用于获取行金额(encryptamount与e_amount二选一)
	 * 
	 * @param model
	 * @param view
	 * @param rowIdx
	 * @return
	 */
	public static BigDecimal getEntryAmount(IDataModel model, IFormView view, int rowIdx) {
		// Same choice as the row-object overload, but values are read from the model by row index.
		if (isEncodeAmount(model, view)) {
			String encryptAmount = (String) model.getValue("e_encryptamount", rowIdx);
			return AgentPayBillHelper.decodeAmount(encryptAmount);
		} else {
			return (BigDecimal) model.getValue("e_amount", rowIdx);
		}
	}


	/**
	 * 单据加载后 用明文列的内容 填充字符型编码列
	 * 
	 * @param model
	 * @param view
	 */
	public static void setEncodeField(IDataModel model, IFormView view) {
		// Each row's values are set between beginInit and endInit, then the masked display fields
		// are refreshed one by one with updateView. The bank account is shown through
		// AccountBankHelper's masked form.
		for (int i = 0; i < model.getEntryRowCount("entry"); i++) {
			model.beginInit();
			String value = (String) model.getValue("payeeacctbank", i);
			model.setValue("encryptpayeeacctbank", AccountBankHelper.getBankNumberEncryptDisplay(value), i);
			model.setValue("e_amount2", "**.**", i);
			model.setValue("e_localamt2", "**.**", i);
			model.setValue("encryptunmatchamount", "**.**", i);
			model.setValue("encryptmatchamount", "**.**", i);
			model.setValue("e_remainrefundamt_s", "**.**", i);
			model.endInit();
			view.updateView("encryptpayeeacctbank", i);
			view.updateView("e_amount2", i);
			view.updateView("e_localamt2", i);
			view.updateView("encryptunmatchamount", i);
			view.updateView("encryptmatchamount", i);
		}
		// After the display columns are masked, the matched and unmatched amounts are stashed and
		// zeroed.
		setHiddenEncodeField(model, view);
		
	}
	
	/**
	 * The cache key is the prefix plus the bill id, so every bill on a page has its own slot. The
	 * value is JSON mapping entry id to that row's entryunmatchamount and entrymatchamount. With
	 * no entries the method returns before writing the cache, so a later restore finds nothing.
	 */
	public static void setHiddenEncodeField(IDataModel model, IFormView view) {
		// 获取实体的对象
		DynamicObject data = model.getDataEntity(true);

		IPageCache pageCache = view.getPageCache();
		// 在单据的缓存里面增加对应的行数据值
		String cacheKey = PREFIX_ENTRY_ORIGINAL_DATA_KEY + data.getLong("id");

		// 字段包括：已核销金额、未核销金额
		Map<Long, Map<String, Object>> oriDataMap = new HashMap<>(16);

		DynamicObjectCollection entries = data.getDynamicObjectCollection("entry");
		if(EmptyUtil.isEmpty(entries)) {
			return;
		}
		for (DynamicObject entry : entries) {
			long entryId = entry.getLong("id");
			Map<String, Object> dataMap = new HashMap<>(8);
			dataMap.put("entryunmatchamount", entry.getBigDecimal("entryunmatchamount"));
			dataMap.put("entrymatchamount", entry.getBigDecimal("entrymatchamount"));
			oriDataMap.put(entryId, dataMap);
			// The amounts are zeroed only after their originals have been copied into dataMap. The
			// entity then holds zeros until restoreHiddenEncodeField runs.
			entry.set("entryunmatchamount", BigDecimal.ZERO);
			entry.set("entrymatchamount", BigDecimal.ZERO);
		}
		
		// 原始值存入页面缓存，实体上的金额已清零
		pageCache.put(cacheKey, JSON.toJSONString(oriDataMap));
		view.updateView("entry");
	}

	/**
	 * 恢复隐藏的编码字段
	 * 
	 * @param model
	 * @param view
	 */
	public static void restoreHiddenEncodeField(IDataModel model, IFormView view) {
		// 获取实体的对象
		DynamicObject data = model.getDataEntity(true);
		IPageCache pageCache = view.getPageCache();
		String cacheKey = PREFIX_ENTRY_ORIGINAL_DATA_KEY + data.getLong("id");

		String oriData = pageCache.get(cacheKey);

		// A missing cache entry gives an empty map, so nothing is restored and the view is not
		// refreshed.
		Map<Long, Map<String, Object>> oriDataMap = EmptyUtil.isNoEmpty(oriData)
				? JSON.parseObject(oriData, new TypeReference<Map<Long, Map<String, Object>>>() {})
				: new HashMap<Long, Map<String, Object>>(16);

		if (oriDataMap != null && oriDataMap.size() > 0) {
			DynamicObjectCollection entries = data.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entries) {
				long entryId = entry.getLong("id");
				// Rows whose id is not in the stashed map keep their current values, for example
				// rows added after the stash.
				if (oriDataMap.containsKey(entryId)) {
					Map<String, Object> dataMap = oriDataMap.get(entryId);
					if (dataMap == null || dataMap.size() == 0) {
						continue;
					}
					entry.set("entryunmatchamount", dataMap.get("entryunmatchamount"));
					entry.set("entrymatchamount", dataMap.get("entrymatchamount"));
				}
			}

			view.updateView("entry");
		}
	}

	/**
	 * 根据单据状态设置菜单可见及抬头和分录的锁定状态
	 *
	 * @param model
	 * @param view
	 */
	public static void setMenuVisibility(IDataModel model, IFormView view) {
		// Unlike the plugin overload, this one takes the status straight from the model without
		// reloading it, and does not lock fields for pushed bills. It also switches the whole form
		// between edit and view.
		String billStatus = model.getDataEntity().getString("billstatus");
		// 保存
		if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
			showButtons(view, SAVE, SUBMIT, SUBMITANDNEW);
			// 提交
		} else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
			showButtons(view, UNSUBMIT, AUDIT);
			// 审核
		} else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
			showButtons(view, UNAUDIT, PAY, COMMITBE, "genvoucher", "deletevoucher");
			// 支付
		} else if (billStatus.equals(BillStatusEnum.PAY.getValue())) {
			showButtons(view, CANCELPAY, TRACKDOWN, "genvoucher", "deletevoucher");
			// 在途
		} else if (billStatus.equals(BillStatusEnum.BEING.getValue())) {
			showButtons(view, TRACKDOWN, "genvoucher", "deletevoucher");
		}
		// Only the save status leaves the form and its content panel editable. Every other status,
		// including ones with no button branch above, makes it read-only.
		if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
			view.setStatus(OperationStatus.EDIT);
			view.setEnable(Boolean.TRUE, new String[]{"contentpanel"});
		} else {
			view.setStatus(OperationStatus.VIEW);
			view.setEnable(Boolean.FALSE, new String[]{"contentpanel"});
		}
		view.setVisible(Boolean.FALSE, new String[]{"applyorg"});
		if(isDelegPush(model)) {
            model.setValue("delegorg", null);
            view.setVisible(Boolean.FALSE, new String[]{"delegorg"});
            view.setVisible(Boolean.TRUE, new String[]{"applyorg"});
            view.setEnable(Boolean.FALSE, new String[]{"org", "applyorg"});
        }
	}

	/**
	 * 判断业务数据是否取自数据库
	 *
	 * @param info
	 * @return 是否取自数据库
	 */
	public static boolean isFromDb(DynamicObject info) {
		return info.getDataEntityState().getFromDatabase();
	}


	/**
	 * Toolbar item keys. getAllButtonKeys must list each one, or showButtons will never hide it.
	 */
	private static final String SAVE = "bar_save";
	private static final String SUBMIT = "bar_submit";
	private static final String SUBMITANDNEW = "bar_submitandnew";
	private static final String UNSUBMIT = "bar_unsubmit";
	private static final String AUDIT = "bar_audit";
	private static final String UNAUDIT = "bar_unaudit";
	private static final String PAY = "bar_pay";
	private static final String CANCELPAY = "bar_cancelpay";
	private static final String COMMITBE = "bar_commitbe";
	private static final String TRACKDOWN = "bar_trackdown";

	/**
	 * Page cache key for the stored permission result, and the prefix that is joined with the bill
	 * id to key the stashed entry amounts.
	 */
	public static final String PAGE_CACHE_KEY_PERMISSION_ADD = "page_cache_key_permission_add";
	public static final String PREFIX_ENTRY_ORIGINAL_DATA_KEY = "eOriginalData_";

}
