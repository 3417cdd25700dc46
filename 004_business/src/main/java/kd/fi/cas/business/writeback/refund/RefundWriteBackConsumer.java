/*
 * Builds refund write-back parameters for payment bills or agent-pay bills and passes them to the
 * configured write-back service. initInvokeParams wraps the caller's map in a WriteBackTask.
 * getInvokeParams then turns each bill and its relation rows into a RefundPayBillInfo holding one
 * RefundEntryInfo per refunded entry, and buildSourceInfos resolves each entry's source bills from
 * BOTP tracking rows. The built array is cached in invokeParams, so later calls on the same
 * instance return it unchanged. invoke converts the parameters to plain maps when the configured
 * service lies outside the fi cloud, then delegates to the parent.
 */
package kd.fi.cas.business.writeback.refund;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.Pair;
import kd.fi.cas.business.writeback.WriteBackConfigInvoker;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.cas.refund.RefundPayBillInfo;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.cas.refund.SourceBillInfo;

public class RefundWriteBackConsumer extends WriteBackConfigInvoker {

	/**
	 * 调用参数
	 */
	private Object[] invokeParams;

	/**
	 * 初始化调用参数
	 */
	public RefundRenoteOrCancelParam initInvokeParams(Map<String, Object> params, String entityKey,
													  String sourceEntityKey, WriteBackOperateEnum operation) {
		// The map must hold "bills" as a DynamicObject[] with Long primary keys, plus the
		// releWithInfo, releBillType, releBillList and revId entries that getInvokeParams reads.
		WriteBackTask task = new WriteBackTask();
		DynamicObject[] bills = (DynamicObject[])params.get("bills");
		task.setBillPks(Arrays.stream(bills).map(b -> (Long)b.getPkValue()).toArray(Long[]::new));
		task.setEntityKey(entityKey);
		task.setSourceEntityKey(sourceEntityKey);
		task.setOperation(operation);
		task.setConsumer(this.getClass());
		task.setCustomParams(params);
		// Element 0 is the RefundRenoteOrCancelParam; if this instance already built its
		// parameters, the cached one is returned and the arguments just given are ignored.
		return (RefundRenoteOrCancelParam)getInvokeParams(task)[0];
	}

	@Override
	protected Object[] getInvokeParams(WriteBackTask task) {
		// Reuse the cached result so repeated calls do not rebuild entries or reload tracking
		// rows.
		if (invokeParams != null) {
			return invokeParams;
		}
		Map<String, Object> customParams = task.getCustomParams();
		// Unboxing to boolean means the releWithInfo key must be present; a missing key throws
		// NullPointerException here.
		boolean releWithInfo = (Boolean)customParams.get("releWithInfo");
		String releBillType = (String)customParams.get("releBillType");
		List<DynamicObject> releBillList = (List<DynamicObject>)customParams.get("releBillList");
		Long revId = (Long)customParams.get("revId");
		DynamicObject[] bills = (DynamicObject[])customParams.get("bills");

		RefundRenoteOrCancelParam writeBackParam = new RefundRenoteOrCancelParam();
		writeBackParam.setOperate(task.getOperation().getValue());
		writeBackParam.setRecId(revId);
		List<RefundPayBillInfo> refundPayInfos = new ArrayList<>(releBillList.size());
		writeBackParam.setRefundPayInfos(refundPayInfos);
		// Groups relation rows by the bill id in their "id" field, so one bill can carry several
		// rows, one per entry being refunded.
		Map<Long, List<DynamicObject>> releInfoByBillId = releBillList.stream()
				.collect(Collectors.groupingBy(r -> r.getLong("id")));
		Function<DynamicObject, String> settletNumberFun = getSettletNumberFun(releBillType);
		Function<DynamicObject, List<RefundEntryInfo>> buildFun;
		Function<DynamicObject, BigDecimal> amtFun;
		// Any release bill type other than cas_paybill is treated as an agent-pay bill, whose
		// entry amounts are stored encrypted and must be decoded before summing.
		if ("cas_paybill".equals(releBillType)) {
			buildFun = (payBill) -> buildPayBillRefundEntryList(payBill, releInfoByBillId, releWithInfo);
			amtFun = (payBillEntry) -> payBillEntry.getBigDecimal("e_payableamt");
		} else {
			buildFun = (agentBill) -> buildAgentBillRefundEntryList(agentBill, releInfoByBillId);
			amtFun = (agentBillEntry) -> AgentPayBillHelper.decodeAmount(agentBillEntry.getString("e_encryptamount"));
		}
		for (DynamicObject bill : bills) {
			long billId = bill.getLong("id");
			RefundPayBillInfo refundPayInfo = new RefundPayBillInfo();
			//组装退票单分录信息
			List<RefundEntryInfo> infos = buildFun.apply(bill);
			refundPayInfo.setEntryInfos(infos);
			// Every bill in "bills" needs at least one row in releBillList, because the stream
			// below runs on this list without a null check.
			List<DynamicObject> reles = releInfoByBillId.get(billId);
			//本次退票总金额
			BigDecimal currentRefundAmtSum = reles.stream()
					.map(r -> r.getBigDecimal("currentrefundamt"))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
			DynamicObjectCollection entryList = bill.getDynamicObjectCollection("entry");
			//付款单总金额
			BigDecimal amtSum = entryList.stream().map(amtFun)
					.reduce(BigDecimal.ZERO, BigDecimal::add);
			//已退票总金额
			BigDecimal eRefundAmtSum = entryList.stream()
					.map(ent -> ent.getBigDecimal("e_refundamt"))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
			refundPayInfo.setTargetPk(billId);
			// The target type comes from the task's entityKey, not from releBillType.
			refundPayInfo.setTargetBillType(task.getEntityKey());
			// Example: entry amounts 100 and 50 give amtSum 150; existing e_refundamt 20 and 0
			// give 20; current rows of 30 give 50 refunded in total and 100 remaining.
			BigDecimal totalHadRefundAmt = currentRefundAmtSum.add(eRefundAmtSum);
			refundPayInfo.setTotalRefundedAmt(totalHadRefundAmt);
			refundPayInfo.setTotalRemainRefundAmt(amtSum.subtract(totalHadRefundAmt));
			refundPayInfo.setSettletnumber(settletNumberFun.apply(bill));
			//是否跨币种业务
			refundPayInfo.setDifferPay(bill.getBoolean("isdiffcur"));
			refundPayInfos.add(refundPayInfo);
		}
		invokeParams = new Object[] { writeBackParam };
		return invokeParams;
	}

	/**
	 * 构建平台层付款单分录数据
	 * @param paybill 付款单
	 * @param releInfoByBillId 按单据ID分组的关联信息
	 * @param releWithInfo 是否按关联信息确定退票分录
	 */
	private List<RefundEntryInfo> buildPayBillRefundEntryList(DynamicObject paybill,
															  Map<Long, List<DynamicObject>> releInfoByBillId,
															  boolean releWithInfo) {
		// Relation rows for this bill; RefundHelper decides from them and releWithInfo which
		// entries to refund, returning those entries as the key and an entry-id-to-amount map as
		// the value.
		List<DynamicObject> reles = releInfoByBillId.get(paybill.getPkValue());
		Pair<List<DynamicObject>, Map<Long, BigDecimal>> refundEntryAndAmt
				= RefundHelper.getRefundEntryAndAmt(paybill, reles, releWithInfo);
		List<DynamicObject> refundEntryList = refundEntryAndAmt.getKey();
		Map<Long, BigDecimal> entryIdWithRefundAmt = refundEntryAndAmt.getValue();
		// Loads source tracking rows for all selected entries in one call, so buildSourceInfos can
		// filter them in memory per entry instead of querying each time.
		List<BFRow> sourceBotpList = BFTrackerServiceHelper.loadSourceRowIds("cas_paybill", "entry",
				new Long[]{(Long) paybill.getPkValue()},
				refundEntryList.stream().map(r -> (Long)r.getPkValue()).toArray(Long[]::new), null);
		return refundEntryList.stream().map(entry -> bulidRefundEntryInfo(paybill, entry, sourceBotpList, entryIdWithRefundAmt))
				.collect(Collectors.toList());
	}

	/**
	 * 构建代付面板付款单分录数据
	 * @param agentBill 代付单
	 * @param releInfoByBillId 按单据ID分组的关联信息
	 */
	private List<RefundEntryInfo> buildAgentBillRefundEntryList(DynamicObject agentBill, Map<Long, List<DynamicObject>> releInfoByBillId) {
		DynamicObjectCollection entryList = agentBill.getDynamicObjectCollection("entry");
		List<DynamicObject> reles = releInfoByBillId.get(agentBill.getLong("id"));
		// Rows with a zero current refund are dropped, so their entries produce no
		// RefundEntryInfo; two rows with the same entryid make toMap throw IllegalStateException.
		Map<Long, BigDecimal> entryIdWithRefundAmt = reles.stream()
				.filter(r -> BigDecimal.ZERO.compareTo(r.getBigDecimal("currentrefundamt")) != 0)
				.collect(Collectors.toMap(r -> r.getLong("entryid"), r -> r.getBigDecimal("currentrefundamt")));
		// Only entries that have a non-zero refund amount in this request are kept.
		List<DynamicObject> refundEntryList = entryList.stream()
				.filter(e -> entryIdWithRefundAmt.containsKey(e.getLong("id")))
				.collect(Collectors.toList());
		List<BFRow> sourceBotpList = BFTrackerServiceHelper.loadSourceRowIds("cas_agentpaybill", "entry",
						new Long[]{(Long) agentBill.getPkValue()},
						refundEntryList.stream().map(r -> (Long)r.getPkValue()).toArray(Long[]::new), null);
		return refundEntryList.stream().map(entry -> bulidRefundEntryInfo(agentBill, entry, sourceBotpList, entryIdWithRefundAmt))
				.collect(Collectors.toList());
	}
	
	
	/**
	 * Refund case: delegates with cancelRefund false, so amounts are added to the entry's existing
	 * refunded total.
	 */
	public RefundEntryInfo bulidRefundEntryInfo(DynamicObject bill, DynamicObject entry, 
			List<BFRow> sourceBotpList, Map<Long, BigDecimal> entryIdWithRefundAmt) {
		return bulidRefundEntryInfo(bill, entry, sourceBotpList, entryIdWithRefundAmt, false);
	}
	
	/**
	 * 构建平台层、代付面板付款单分录信息
	 * @param bill 付款单据
	 * @param entry 付款单分录
	 * @param cancelRefund 是否是取消退票
	 */
	public RefundEntryInfo bulidRefundEntryInfo(DynamicObject bill, DynamicObject entry, 
			List<BFRow> sourceBotpList, Map<Long, BigDecimal> entryIdWithRefundAmt, boolean cancelRefund) {
		// Header fields are copied from the bill; each base-data reference that is null becomes 0,
		// while payer account bank and its number are only set when present.
		RefundEntryInfo info = new RefundEntryInfo();
		//源单据信息begin
		info.setDpAmt(bill.getBigDecimal("dpamt"));
		DynamicObject feeCurrency = bill.getDynamicObject("feecurrency");
		info.setFeeCurrency(feeCurrency != null ? (Long) feeCurrency.getPkValue() : 0);
		info.setDiffCur(bill.getBoolean("isdiffcur"));
		info.setFee(bill.getBigDecimal("fee"));
		info.setCurrencyPk(bill.getLong("currency.id"));
		info.setAgreedRate(bill.getBigDecimal("agreedrate"));
		info.setDpLocalAmt(bill.getBigDecimal("dplocalamt"));
		info.setExchangeRate(bill.getBigDecimal("exchangerate"));
		DynamicObject settleType = bill.getDynamicObject("settletype");
		info.setSettleType(settleType != null ? (Long)settleType.getPkValue() : 0);
		DynamicObject dpCurrency = bill.getDynamicObject("dpcurrency");
		info.setDpCurrency(dpCurrency != null ? (Long)dpCurrency.getPkValue() : 0);
		DynamicObject payerBank = bill.getDynamicObject("payerbank");
		info.setPayerBank(payerBank != null ? (Long)payerBank.getPkValue() : 0);
		info.setLossAmt(bill.getBigDecimal("lossamt"));
		DynamicObject payeracctbank = bill.getDynamicObject("payeracctbank");
		if (payeracctbank != null) {
			info.setPayerAcctBank((Long)payeracctbank.getPkValue());
			info.setPayerAcctBankNo(payeracctbank.getString("bankaccountnumber"));
		}
		info.setDpExchangeRate(bill.getBigDecimal("dpexchangerate"));
		info.setTargetEntryPk((Long)entry.getPkValue());
		DynamicObject org = bill.getDynamicObject("org");
		info.setOrg(org != null ? (Long) org.getPkValue() : 0);
		DynamicObject openorg = bill.getDynamicObject("openorg");
		info.setOpenOrg(openorg != null ? (Long) openorg.getPkValue() : 0);
		info.setTargetBillNo(bill.getString("billno"));
		info.setBizdate(bill.getDate("bizdate"));
		info.setReason(entry.getString("e_refunddes"));
		//源单据信息end
		
		List<SourceBillInfo> sourceInfoList = buildSourceInfos(bill, (Long) entry.getPkValue(), bill.getString("sourcebilltype"), sourceBotpList);
		//源单据列表信息
		info.setSourceInfos(sourceInfoList);
		BigDecimal entryAmt;
		// Branches on the bill's entity name. Payment bills take success from billstatus equal to
		// the PAY status and the original amount from the header actpayamt. Agent-pay bills take
		// it from the entry.
		if ("cas_paybill".equals(bill.getDataEntityType().getName())) {
			info.setSuccess(BillStatusEnum.PAY.getValue().equals(bill.getString("billstatus")));
			entryAmt = entry.getBigDecimal("e_payableamt");
			info.setCoreBillId(entry.getLong("e_corebillid"));
			info.setCoreBillEntryId(entry.getLong("e_corebillentryid"));
			info.setCoreBillType(entry.getString("e_corebilltype"));
			//原币金额
			info.setAmount(bill.getBigDecimal("actpayamt"));
			//本币金额
			info.setLocalAmt(entry.getBigDecimal("e_localamt"));
			//委托人
			DynamicObject entrustOrg = bill.getDynamicObject("entrustorg");
			info.setEntrustOrg(entrustOrg != null ? (Long) entrustOrg.getPkValue() : 0);
			//实际付款日期
			info.setPaydate(bill.getDate("paydate"));
			DynamicObject paymentType = entry.getDynamicObject("e_paymenttype");
			info.setPaymentBizType(paymentType != null ? paymentType.getString("biztype") : "");
			info.setEntrySeq(entry.getInt("seq"));
			info.setEntryPayableLocAmt(entry.getBigDecimal("e_payablelocamt"));
			info.setIsFromWriteOff(bill.getBoolean("isfromwriteoff"));
			info.setMatchFlag(bill.getString("matchflag"));
		} else {
			// A cancellation always marks agent-pay entries unsuccessful; otherwise the entry's
			// own e_issuccess flag is used.
			if (cancelRefund) {
				info.setSuccess(Boolean.FALSE);
			} else {
				info.setSuccess(entry.getBoolean("e_issuccess"));
			}
			info.setRefund(Boolean.TRUE);
			//代付面板原币加密金额
			entryAmt = AgentPayBillHelper.decodeAmount(entry.getString("e_encryptamount"));
			//原币金额
			info.setAmount(entry.getBigDecimal("e_dpamt"));
			//本币金额
			info.setLocalAmt(entry.getBigDecimal("e_dplocalamt"));
			//委托人
			DynamicObject entrustOrg = bill.getDynamicObject("delegorg");
			info.setEntrustOrg(entrustOrg != null ? (Long) entrustOrg.getPkValue() : 0);
			info.setPaydate(bill.getDate("paytime"));
			DynamicObject paymentType = bill.getDynamicObject("paymenttype");
			info.setPaymentBizType(paymentType != null ? paymentType.getString("biztype") : "");
		}
		// The map must contain this entry's id, which the builders ensure by passing only entries
		// found in it; a missing id would fail on the arithmetic below.
		BigDecimal curRefundAmt = entryIdWithRefundAmt.get(entry.getLong("id"));
		BigDecimal hadRefundAmt;
		// Example for cancel: e_refundamt 50, amount 30, entry amount 100 gives refundAmt -30,
		// refunded 20, remaining 80. As a refund with e_refundamt 20 it gives 30, 50 and 50.
		if (cancelRefund) {
			info.setRefundAmt(curRefundAmt.negate());
			hadRefundAmt = entry.getBigDecimal("e_refundamt").subtract(curRefundAmt);
		} else {
			info.setRefundAmt(curRefundAmt);
			hadRefundAmt = entry.getBigDecimal("e_refundamt").add(curRefundAmt);
		}

		info.setEntryRemainRefundAmt(entryAmt.subtract(hadRefundAmt));
		info.setEntryRefundedAmt(hadRefundAmt);
		return info;
	}

	/**
	 * 构建源单据对应分录信息
	 * @param bill 付款单
	 * @param targetEntryId 付款单分录ID
	 * @param sourceEntityType 来源单据类型
	 * @param sourceBotpList 源单据与付款单对应关系
	 * @return List<SourceBillInfo>
	 */
	private List<SourceBillInfo> buildSourceInfos(DynamicObject bill, Long targetEntryId, String sourceEntityType, List<BFRow> sourceBotpList) {
		Long targetBillId = (Long) bill.getPkValue();
		// Keeps only tracking rows whose target is this bill and this entry.
		List<BFRow> botpList = sourceBotpList.stream().filter(row -> {
			BFRowId targetRow = row.getId();
			return targetRow.getBillId().equals(targetBillId)
					&& targetRow.getEntryId().equals(targetEntryId);
		}).collect(Collectors.toList());
		String billType = bill.getDataEntityType().getName();
		// Without row-level tracking, falls back to bill-level source lookup; each source bill is
		// reported with an empty entry set, and a null result yields an empty list.
		if (CollectionUtils.isEmpty(botpList)) {
			Set<Long> sourceIds = CasBotpHelper.getSrcBillByDestBill(targetBillId, billType, sourceEntityType);
			if (sourceIds != null) {
				List<SourceBillInfo> infoList = new ArrayList<>(sourceIds.size());
				for (Long sourceId : sourceIds) {
					SourceBillInfo sourceBillInfo = new SourceBillInfo();
					sourceBillInfo.setSourceEntity(sourceEntityType);
					sourceBillInfo.setSourcePk(sourceId);
					sourceBillInfo.setSourceEntryPks(Collections.emptySet());
					infoList.add(sourceBillInfo);
				}
				return infoList;
			}
			return Collections.emptyList();
		} else if ("cas_agentpaybill".equals(billType) && bill.getBoolean("isrepay")) {
			BFRow bfRow = botpList.get(0);
			BFRowId sourceBfRow = bfRow.getSId();
			List<BFRow> newBotpList = BFTrackerServiceHelper.loadSourceRowIds(
					"cas_agentpaybill", "entry",
					new Long[]{sourceBfRow.getBillId()},
					new Long[]{sourceBfRow.getEntryId()}, null);
			// Only id and isrepay are loaded, which is all the recursive call reads from the bill
			// besides its entity type.
			DynamicObject sourceAgentBill = BusinessDataServiceHelper.loadSingle(sourceBfRow.getBillId(),
					"cas_agentpaybill", "id,isrepay");
			return buildSourceInfos(sourceAgentBill, sourceBfRow.getEntryId(), sourceEntityType, newBotpList);
		}
		// Groups rows by source bill id so each source bill yields one SourceBillInfo carrying the
		// set of its linked source entry ids.
		Map<Long, List<BFRow>> sourceMap = botpList.stream()
				.collect(Collectors.groupingBy(b -> b.getSId().getBillId()));
		List<SourceBillInfo> infoList = new ArrayList<>(sourceMap.size());
		for (Map.Entry<Long, List<BFRow>> sourceEntry : sourceMap.entrySet()) {
			Long sourceBillId = sourceEntry.getKey();
			Set<Long> sourceEntryIds = sourceEntry.getValue().stream()
					.map(r -> r.getSId().getEntryId())
					.collect(Collectors.toSet());
			SourceBillInfo sourceBillInfo = new SourceBillInfo();
			sourceBillInfo.setSourceEntity(sourceEntityType);
			sourceBillInfo.setSourcePk(sourceBillId);
			sourceBillInfo.setSourceEntryPks(sourceEntryIds);
			infoList.add(sourceBillInfo);
		}
		return infoList;
	}

	@Override
	public <T> T invoke(DynamicObject config, Object[] params) {
		// The configured service name is split on dots and its first segment is taken as the
		// target cloud.
		String[] serviceInfos = config.getString("entry.service").split("[.]");
		String cloud = serviceInfos[0];
		// For clouds other than fi, each parameter is serialized with fastjson and parsed back
		// into a Map. The remote service then receives plain maps instead of the
		// RefundRenoteOrCancelParam type.
		if (!"fi".equalsIgnoreCase(cloud)) {
			//跨云时，将参数类型转换为map，去掉类型与实际类型不匹配
			Object[] mapParams = new Object[params.length];
			TypeReference<Map<String, Object>> typeReference = new TypeReference<Map<String, Object>>() {};
			for (int i = 0; i < params.length; i++) {
				String jsonStr = JSONObject.toJSONString(params[i]);
				Map<String, Object> mapParam = JSONObject.parseObject(jsonStr, typeReference);
				mapParams[i] = mapParam;
			}
			params = mapParams;
		}
		return super.invoke(config, params);
	}

	/**
	 * Returns a function that yields a bill's settlement number; only cas_paybill has one, so
	 * every other type maps to null.
	 */
	public Function<DynamicObject, String> getSettletNumberFun(String entityType) {
		Function<DynamicObject, String> settletNumberFun;
		if ("cas_paybill".equals(entityType)) {
			settletNumberFun = (payBill) -> {
				// For a payment bill, the settlement number is the draftbillno values of its
				// distinct linked draft bills, joined by commas. Their order follows set
				// iteration, and the function returns null when no draft bills are attached.
				DynamicObjectCollection draftBillColl = payBill.getDynamicObjectCollection("draftbill");
				if (CollectionUtils.isNotEmpty(draftBillColl)) {
					// Rows without a linked draft bill in fbasedataid are skipped, so their
					// numbers cannot appear in the joined string.
					Set<DynamicObject> draftBills = draftBillColl.stream().filter(o -> o.getDynamicObject("fbasedataid") != null).map(o -> o.getDynamicObject("fbasedataid")).collect(Collectors.toSet());
					return draftBills.stream().map(draft -> draft.getString("draftbillno")).collect(Collectors.joining(","));
				}
				return null;
			};
		} else {
			settletNumberFun = (payBill) -> null;
		}
		return settletNumberFun;
	}
}
