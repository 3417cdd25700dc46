/*
 * Checks that the bills in a confirm-payment operation could be posted to the cash journal,
 * running the journal booking in validation mode only. Each bill is first given the current user
 * as cashier and a pay date and book date, so the trial booking sees the updated dates. The bills
 * are then filtered by entrustment org, the draftbillno and cdmbook option variables, payment
 * channel, settlement type and the batch need-book flags. Only the bills that pass every filter go
 * to the adapter supplied at construction. Errors come back keyed by bill id and become error
 * messages on the matching entities.
 */
package kd.fi.cas.opplugin.overdraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.PaymentBillBookJournalBuilder;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.InitCashHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.payment.PaymentPayHelper;

/**
 * <p>付款单确认付款-日记账-校验器</p>
 */
public class PaymentPayJournalServiceValidator extends AbstractValidator {
	
	/** 日记账服务适配器。 */
	private JournalServiceAdapter journalServiceAdapter = null;
	
	/**
	 * <p>构造器，初始化日记账服务适配器。</P>
	 * 
	 * @param journalServiceAdapter 日记账服务适配器。
	 * 
	 */
	public PaymentPayJournalServiceValidator(JournalServiceAdapter journalServiceAdapter) {
		// Kept for validate, which calls it only when at least one bill needs booking.
		this.journalServiceAdapter = journalServiceAdapter;
	}
	
	/**
	 * <p>重写校验方法。</P>
	 */
	public void validate() {
		// Collects only the bills that pass every booking filter; only these are sent to
		// validateBooks.
		List<DynamicObject> bizBills = new ArrayList<>(10);
		// The mere presence of these option keys counts, not their values: draftbillno sets
		// isFromCdm, and cdmbook turns booking back on in that case.
		boolean isFromCdm = getOption().getVariables().containsKey("draftbillno");
		boolean cdmBook = getOption().getVariables().containsKey("cdmbook");
		long currUserId = RequestContext.get().getCurrUserId();
		// Booking flags keyed by bill id; a bill whose id is missing here is treated as not
		// needing a booking.
		Map<Long, Boolean> isNeedBooks = PayBillHepler.isNeedBookJournal(getDynamicObjs());
		//系统参数【同步更新分录会计日期】
		Set<Long> orgIds = Arrays.stream(this.getDataEntities()).filter(o -> o.getDataEntity() != null)
				.filter(d -> (CasHelper.isNotEmpty(d.getDataEntity().getDynamicObject("org")) 
						&& CasHelper.isNotEmpty(d.getDataEntity().getDynamicObject("org").getLong("id"))))
				.map(d -> {
					return d.getDataEntity().getDynamicObject("org").getLong("id");
				}).collect(Collectors.toSet());
		// Org ids are deduplicated in a set, so each system parameter is fetched once for all
		// bills.
		Map<String, Object> syncBookDate = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<Long>(orgIds), "cs1052");
		//资金期初
		Map<Long, DynamicObject> initCashes = InitCashHelper.getCashInitByOrgs(orgIds);
		//系统参数【付款日期】
		Map<String, Object> paydateMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<Long>(orgIds), "selectpaydate");
		// 是选择日期还是获取当前日期
		Map<String, String> params = getOption().getVariables();
		// A missing cs1046 variable becomes an empty string before it is passed to confirmPayDate.
		String cs1046 = params.get("cs1046") != null ? params.get("cs1046") : "";
		// 系统参数【未过期单据付款时，会计日期默认取单据日期】
		Map<String, Object> orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<Long>(orgIds), "cs105");
		// Every bill gets its cashier and dates set here, including bills that are later filtered
		// out of the booking check.
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bizBill = dataEntity.getDataEntity();
			bizBill.set("cashier", currUserId);
			setBookPayDate(syncBookDate, initCashes, paydateMap, params, cs1046, bizBill, orgParamMap);
			// Booking needs an empty entrustorg and, when draftbillno is present, cdmbook as well;
			// for example, isFromCdm true with cdmBook false gives false.
			boolean isNeedBook = CasHelper.isEmpty(bizBill.get("entrustorg")) && (!isFromCdm || cdmBook);
			if (!("bei".equals(bizBill.getString("paymentchannel")) && PaymentBillPluginHelper.paymentIdentify(bizBill))) {
				DynamicObject  settleType = bizBill.getDynamicObject("settletype");
				// A null settletype counts as not promissory.
				boolean isPromissory = settleType != null ? 
						SettleMentTypeEnum.PROMISSORY.getValue().equals(settleType.getString("settlementtype")) : false;
				// Promissory bills are included only when isFromCdm is true; all others also need
				// the batch flag for their id.
				if ((isFromCdm || !isPromissory) && isNeedBook && isNeedBook(isNeedBooks, bizBill.getLong("id"))) {
					bizBills.add(bizBill);
				}
			}
		}
		// The adapter is not called when no bill qualifies.
		if (bizBills.size() > 0) {
			Map<Long, Exception> errorResult = new HashMap<Long, Exception>();
			PaymentBillBookJournalBuilder builder = new PaymentBillBookJournalBuilder();
			// Validation mode plus the operation's own options, so the trial booking reads the
			// same variables as this operation.
			builder.setIsValidata(Boolean.TRUE);
			builder.setOption(this.getOption());
			//校验日记账登记，错误按单据内码收集到 errorResult
			journalServiceAdapter.validateBooks(builder, bizBills, errorResult);
			// Scans every entity; bills that were never submitted have no entry, so get returns
			// null and no message is added.
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject info = dataEntity.getDataEntity();
				Exception bookException = errorResult.get(info.getLong("id"));
				if (null != bookException) {
					addMessage(dataEntity, bookException.getMessage(), ErrorLevel.Error);
				}
			}
		}
	}
	
	/**
	 * <p>根据付款日期设置会计日期。</p>
	 * 
	 * @param syncBookDate 系统参数【同步更新分录会计日期】
	 * @param initCashes 资金期初集合
	 * @param paydateMap 系统参数【付款日期】
	 * @param params 操作参数
	 * @param cs1046 操作参数 cs1046 的值
	 * @param bizBill 业务单据数据包
	 * @param orgParamMap 系统参数【未过期单据付款时，会计日期默认取单据日期】
	 */
	private void setBookPayDate(Map<String, Object> syncBookDate, Map<Long, DynamicObject> initCashes,
			Map<String, Object> paydateMap, Map<String, String> params, String cs1046, DynamicObject bizBill,
			Map<String, Object> orgParamMap) {
		// Bills from bei_intelpay and cas_claimcenterbill use the overload with an extra false
		// argument; all others use the four-argument form.
		String sourceBillType = bizBill.getString("sourcebilltype");
		Date payDate;
		if ("bei_intelpay".equals(sourceBillType)
				|| "cas_claimcenterbill".equals(sourceBillType)) {
			payDate = PaymentPayHelper.confirmPayDate(bizBill, cs1046, params, paydateMap, false);
		}else {
			payDate = PaymentPayHelper.confirmPayDate(bizBill, cs1046, params, paydateMap);
		}
		// Passes the resolved payDate, with the org parameters and opening balances, to the helper
		// that sets the bill's book date.
		BookDateHelper.payBookDate(syncBookDate, initCashes, bizBill, payDate, orgParamMap);
	}
	
	/**
	 * <p>给出业务单据的数据包列表。</p>
	 * 
	 * @return  业务单据的数据包列表
	 */
	private List<DynamicObject> getDynamicObjs() {
		// Gathers the data entities so isNeedBookJournal can take them in one batch call.
		List<DynamicObject> bizBills = new ArrayList<>(10);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			bizBills.add(dataEntity.getDataEntity());
		}
		return bizBills;
	}
	
	/**
	 * <p>判断单据是否需要登记日记账。</p>
	 * 
	 * @param isNeedBooks           单据内码与是否需要登记日记账的映射。
	 * @param billId                单据内码。
	 * 
	 * @return  true - 需要登记；false - 不需要登记。
	 */
	private boolean isNeedBook(Map<Long, Boolean> isNeedBooks, Long billId) {
		// Null-safe unboxing: an absent id or a null flag both give false.
		return (isNeedBooks.get(billId) != null && isNeedBooks.get(billId)) ? true : false;
	}

}
