/*
 * Works out the posting date for a payment bill produced by pay confirmation, and fills derived
 * fields on a payment bill. The date comes from the operation's "paydate" parameter, a
 * per-organization setting, or an IPaymentPayHelper replacement plugin. The confirmPayDate
 * overloads call the plugin helpers only for the "customize" setting, and those helpers fall back
 * to the current time. updateEntryDpAmt converts entry paid amounts into the payment currency,
 * letting the last entry absorb rounding. updateAuditParam fills a missing clearing parameter, and
 * the two deprecated methods map sets of payment statuses onto a payment application.
 */
package kd.fi.cas.payment;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.enums.PayApplyPayStatusEnum;
import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.cas.extpoint.paybill.IPaymentPayHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 付款单相关操作
 */
public class PaymentPayHelper {

	/**
	 * 替换实现 IPaymentPayHelper#getPaymentPayDate
	 * 如果没有实现类或实现类返回值为空，则返回当前日期
	 * @param payBill 付款单
	 * @return 付款单过账日期
	 */
	public static Date getPaymentPayDate(DynamicObject payBill) {
		PluginProxy<IPaymentPayHelper> pluginProxy = PluginProxy.create(IPaymentPayHelper.class, IPaymentPayHelper.class.getName());
		// Only the first element of the returned list is used; an empty list or a null first
		// element makes the method return the current time.
		List<Date> lists = pluginProxy.callReplace(helper -> helper.getPaymentPayDate(payBill));
		if (EmptyUtil.isNoEmpty(lists) && EmptyUtil.isNoEmpty(lists.get(0))) {
			return lists.get(0);
		} else {
			return new Date();
		}
	}

	/**
	 * 替换实现 IPaymentPayHelper#getAgentPayBillPayDate
	 * 如果没有实现类或实现类返回值为空，则返回当前日期
	 * @param agentPayBill 代理付款单
	 * @return 付款单过账日期
	 */
	public static Date getAgentPayBillPayDate(DynamicObject agentPayBill) {
		PluginProxy<IPaymentPayHelper> pluginProxy = PluginProxy.create(IPaymentPayHelper.class, IPaymentPayHelper.class.getName());
		// Same fallback as getPaymentPayDate, but the plugin receives the agent payment bill.
		List<Date> lists = pluginProxy.callReplace(helper -> helper.getAgentPayBillPayDate(agentPayBill));
		if (EmptyUtil.isNoEmpty(lists) && EmptyUtil.isNoEmpty(lists.get(0))) {
			return lists.get(0);
		} else {
			return new Date();
		}
	}

	/**
	 * 企业参数付款审核生成的付款单过账日期
	 * @param payBill 付款单
	 * @param casParam1046 参数cs1046的值
	 * @param params 操作参数
	 * @param paydateMap 组织id与过账日期设置的对应关系
	 * @return 付款单过账日期
	 */
	public static Date confirmPayDate(DynamicObject payBill, String casParam1046, Map<String, String> params, Map<String, Object> paydateMap) {
		// Delegates with useDefault true, so the operation's "paydate" parameter applies whenever
		// cs1046 contains the PAYDATE value.
		return confirmPayDate(payBill, casParam1046, params, paydateMap, true);
	}
	public static Date confirmPayDate(DynamicObject payBill, String casParam1046, Map<String, String> params, Map<String, Object> paydateMap, boolean useDefault) {
		Date payDate = null;
		// This is a substring test on casParam1046, not equality; with useDefault false the
		// per-organization setting is used even when PAYDATE is present.
		if (casParam1046.contains(SysParamCs1046Enum.PAYDATE.getValue()) && useDefault) {
			Object payDateObj = params.get("paydate");
			// A missing or blank "paydate" leaves payDate null, which the fallback below then
			// replaces.
			if (payDateObj != null && StringUtils.isNotBlank(payDateObj.toString())) {
				payDate = DateUtils.stringToDate(payDateObj.toString(), "yyyy-MM-dd HH:mm:ss");
			}
		} else {
			// The org's id string is the key into paydateMap; an org with no entry is treated as
			// "sysdate".
			String orgId = payBill.getDynamicObject("org").getString("id");
			Object value = (String) paydateMap.get(orgId);
			String paydateStr = value == null ? "sysdate" : value.toString();
			// Unrecognized setting values also yield the current time, and "customize" defers to
			// the plugin lookup; the bill-field cases can yield null when that field is empty.
			switch (paydateStr) {
				case "expectdate":
					payDate = payBill.getDate("expectdate");
					break;
				case "bizdate":
					payDate = payBill.getDate("bizdate");
					break;
				case "sysdate":
					payDate = new Date();
					break;
				case "auditdate":
					payDate = payBill.getDate("auditdate");
					break;
				case "customize":
					payDate = getPaymentPayDate(payBill);
					break;
				default:
					payDate = new Date();
					break;
			}
		}
		//兼容，如果上述过账日期为空，取期望付款日期；来源为fca_transupbill时再取付款日期
		if (payDate == null) {
			// E.g. setting "auditdate" on a bill with no auditdate gives null above, so expectdate
			// is used; if that is also empty and the source bill type is fca_transupbill (any
			// letter case), the bill's paydate is taken.
			payDate = payBill.getDate("expectdate");
			if (payDate == null && "fca_transupbill".equalsIgnoreCase(payBill.getString("sourcebilltype"))) {
				payDate = payBill.getDate("paydate");
			}
		}
		//传入了业务完成日期时以其为准
		if (params.containsKey("bizFinishDate") && CasHelper.isNotEmpty(params.get("bizFinishDate"))) {
			// Applied last, so a non-empty bizFinishDate overrides every earlier choice; it is
			// parsed with the date-only pattern yyyy-MM-dd.
			payDate = DateUtils.stringToDate(params.get("bizFinishDate"), "yyyy-MM-dd");
		}
		return payDate;
	}

	/**
	 * 代理付款单付款审核生成付款单的过账日期
	 * @param agentPayBill 代理付款单
	 * @param payDateStr 参数配置:设置付款单过账日期
	 * @return 付款单过账日期
	 */
	public static Date confirmPayDate(DynamicObject agentPayBill, String payDateStr) {
		Date payDate = null;
		// For agent payment bills "expectdate" reads the expectdealtime field; unlike the
		// payment-bill overload there is no null fallback, so an empty bizdate, auditdate or
		// expectdealtime is returned as null.
		switch (payDateStr) {
			case "expectdate":
				payDate = agentPayBill.getDate("expectdealtime");
				break;
			case "bizdate":
				payDate = agentPayBill.getDate("bizdate");
				break;
			case "auditdate":
				payDate = agentPayBill.getDate("auditdate");
				break;
			case "sysdate":
				payDate = new Date();
				break;
			case "customize":
				payDate = getAgentPayBillPayDate(agentPayBill);
				break;
			default:
				payDate = new Date();
				break;
		}
		return payDate;
	}



	/**
	 *是否部分付款
	 * 付款状态仅有“未付款”或仅有“成功”时，不为部分付款
	 * 有拒绝付款状态时，不为部分付款
	 * 其余情况取传入的是否部分付款
	 *
	 * @param payApplyData 付款申请单
	 * @param status  付款状态
	 * @param isPartPay 是否部分付款
	 * @param existReject 是否拒绝付款
	 * @deprecated 无用函数
	 */
	@SdkDeprecated
	public static void setPartPay(DynamicObject payApplyData, Set<String> status, boolean isPartPay, boolean existReject) {
		// Reassigning the parameter only changes the value written to "partpay" below. Example:
		// {NOTPAYING} alone, {SUCCESS} alone, or any rejection stores false; {SUCCESS, PAYING}
		// stores the passed flag.
		if(status.size() == 1 && status.contains(PayApplyPayStatusEnum.NOTPAYING.getValue())) {
			isPartPay = false;
		}
		if(status.size() == 1 && status.contains(PayApplyPayStatusEnum.SUCCESS.getValue())) {
			isPartPay = false;
		}
		if(existReject) {
			isPartPay = false;
		}
		payApplyData.set("partpay", isPartPay);
	}

	/**
	 * 设置付款申请单付款状态
	 * @param payApplyData 付款申请单
	 * @param paidStatus 付款状态
	 * @deprecated 无用函数
	 */
	@SdkDeprecated
	public static void setPaidStatus(DynamicObject payApplyData, Set<String> paidStatus) {
		// Single-status sets map directly; sets holding all three statuses become NOTPAYING,
		// SUCCESS plus PAYING without NOTPAYING becomes PAYING, and any other mix, e.g. {SUCCESS,
		// NOTPAYING} or an empty set, leaves paidstatus untouched.
		if (paidStatus.size() == 1 && paidStatus.contains(PayApplyPayStatusEnum.SUCCESS.getValue())) {
			payApplyData.set("paidstatus", PayApplyPayStatusEnum.SUCCESS.getValue());//全部付款
		} else if (paidStatus.size() == 1 && paidStatus.contains(PayApplyPayStatusEnum.NOTPAYING.getValue())) {
			payApplyData.set("paidstatus", PayApplyPayStatusEnum.NOTPAYING.getValue());//未付款
		} else if (paidStatus.size() == 1 && paidStatus.contains(PayApplyPayStatusEnum.PAYING.getValue())) {
			payApplyData.set("paidstatus", PayApplyPayStatusEnum.PAYING.getValue());//付款中
		} else if (paidStatus.contains(PayApplyPayStatusEnum.SUCCESS.getValue()) && paidStatus.contains(PayApplyPayStatusEnum.PAYING.getValue()) && paidStatus.contains(PayApplyPayStatusEnum.NOTPAYING.getValue())) {
			payApplyData.set("paidstatus", PayApplyPayStatusEnum.NOTPAYING.getValue());//未全部付款:默认设置未付款
		} else if (paidStatus.contains(PayApplyPayStatusEnum.SUCCESS.getValue()) && paidStatus.contains(PayApplyPayStatusEnum.PAYING.getValue()) && !paidStatus.contains(PayApplyPayStatusEnum.NOTPAYING.getValue())) {
			payApplyData.set("paidstatus", PayApplyPayStatusEnum.PAYING.getValue());//已部分付款:默认为付款中
		}
	}


	/**
	 * 异币别付款时，按约定汇率将分录实付金额折算为分录的付款币金额
	 * 当出现小数点算不尽的情况,由最后一行承载
	 * @param payBill 付款单
	 */
	public static void updateEntryDpAmt(DynamicObject payBill) {
		// Only bills flagged as different-currency get a per-entry payment-currency amount; others
		// are left as they are.
		if (!payBill.getBoolean("isdiffcur")) {
			return;
		}
		DynamicObjectCollection entryList = payBill.getDynamicObjectCollection("entry");
		if (CollectionUtils.isEmpty(entryList)) {
			return;
		}
		DynamicObject dpCurrency = payBill.getDynamicObject("dpcurrency");
		String agreedquotation = payBill.getString("agreedquotation");
		// Without a payment currency the default precision from QuotationHelper is used for
		// rounding.
		int round = QuotationHelper.DF_ROUND;
		if (dpCurrency != null) {
			round = dpCurrency.getInt("amtprecision");
		}
		BigDecimal dpAmtSum = BigDecimal.ZERO;
		// Every entry except the last is converted with the bill's agreed rate and quotation mode
		// and summed. Example: header dpamt 100.00 and three entries each converting to 33.33 give
		// a sum of 66.66, so the last entry gets 33.34.
		for (int i = 0; i < entryList.size() - 1; ++i) {
			DynamicObject entry = entryList.get(i);
			BigDecimal entryActAmt = entry.getBigDecimal("e_actamt");
			BigDecimal entryDpAmt = QuotationHelper.callToCurrency(entryActAmt, payBill.getBigDecimal("agreedrate"), agreedquotation, round);
			entry.set("e_dpamt", entryDpAmt);
			dpAmtSum = dpAmtSum.add(entryDpAmt);
		}
		BigDecimal headDpAmt = payBill.getBigDecimal("dpamt");
		// With a single entry the loop does nothing and that entry receives the whole header
		// dpamt; the last entry's own e_actamt is never converted.
		entryList.get(entryList.size() - 1).set("e_dpamt", headDpAmt.subtract(dpAmtSum));
	}

	/**
	 * 审核参数为空时，设置该单据的收款方清算参数
	 * @param payBill 付款单
	 */
	public static void updateAuditParam(DynamicObject payBill) {
		String auditParam = payBill.getString("auditparam");
		// An existing auditparam is kept; only an empty one is computed from the payee id,
		// cross-pay flag, org and payee bank number.
		if (EmptyUtil.isEmpty(auditParam)) {
			DynamicObject org = payBill.getDynamicObject("org");
			String payeeBankNum = payBill.getString("payeebanknum");
			boolean isCrossPay = payBill.getBoolean("iscrosspay");
			long payee = payBill.getLong("payee");
			String liquidationParam = BaseDataHelper.getSupplierLiquidationParam(payee, isCrossPay, org, payeeBankNum);
			payBill.set("auditparam", liquidationParam);
		}
	}

}
