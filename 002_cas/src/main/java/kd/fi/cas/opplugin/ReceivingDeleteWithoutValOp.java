/*
 * When receipt bills are deleted, this releases the drafts locked by bills whose settlement type
 * is a draft or a check. Bills sourced from cdm_drafttradebill are skipped, as are bills whose
 * description is the localized "票据池内背书" text. For each remaining bill, one DraftLockInfo is built
 * with one sub-entry per selected draft, and all of them are sent to releaseOrLockDraft in one
 * call at transaction end. rollbackOperation calls rollback on that same helper instance, which is
 * why the helper is kept as a field.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.util.EmptyUtil;

public class ReceivingDeleteWithoutValOp extends AbstractOperationServicePlugIn {


	private static Log logger = LogFactory.getLog(ReceivingDeleteWithoutValOp.class);
	//在多个操作中使用，声明为成员变量
	private DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Both the cas_draftinfo entry and its transamount, draftbilllogid and draftbillinfo
		// subfields are listed, because the release reads all three from each draft-info row.
		List<String> lst = e.getFieldKeys();
		lst.add("draftbill");
		lst.add("isunclaim");
		lst.add("hotaccount");
		lst.add("receivingtype");
		lst.add("sourcebillid");
		lst.add("sourcebilltype");
		lst.add("settletype");
		lst.add("sourcebilltype");
		lst.add("txt_description");
        lst.add("txt_description_tag");
		lst.add("billno");
        lst.add("cas_draftinfo");//票据信息分录
		lst.add("cas_draftinfo.transamount");
		lst.add("cas_draftinfo.draftbilllogid");
		lst.add("cas_draftinfo.draftbillinfo");
		lst.add("draftbillinfo");
		lst.add("draftbilllogid");
		lst.add("transamount");
		lst.add("refunddetailid");
		//单据状态
		lst.add("billstatus");
		lst.add("sourcetype");
		lst.add("actrecamt");
		lst.add("isvoucher");
		lst.add("org");
		//分录字段
		lst.add("e_receivableamt");
		lst.add("e_actAmt");
		lst.add("e_sourcebillid");
		lst.add("e_sourcebillentryid");
		lst.add("matchflag");
		lst.add("transbillid");
	}


	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		List<DraftLockInfo> lockInfoList = new ArrayList<>(10);
		DynamicObject[] recBills = e.getDataEntities();
		// lockInfoList gathers the release requests for every bill, so only one release call is
		// made for the whole batch.
		for (DynamicObject recBill : recBills) {
			DynamicObject settleType = recBill.getDynamicObject("settletype");
			String sourcebilltype = recBill.getString("sourcebilltype");
			boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
			boolean isFromclaim = "cas_claimcenterbill".equals(sourcebilltype);
			//结算方式为票据
			boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
			//结算方式为支票
			boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
			//备注为【票据池内背书】的收款单不释放票据
			String txt_description = recBill.getString("txt_description");
			// The description is compared with the text loaded for the current language. A bill
			// whose description is stored in another language, or has extra text, does not match
			// and will have its drafts released.
			boolean isAlloc = ResManager.loadKDString("票据池内背书", "ReceivRecOp_1",
                    "fi-cas-opplugin", new Object[0]).equals(txt_description);
			if ((typeDraft || checkDraft) && !isFromcdm && !isAlloc) {
				DynamicObjectCollection draftbillColl = recBill.getDynamicObjectCollection("draftbill");
				DynamicObjectCollection draftInfoEntrys = recBill.getDynamicObjectCollection("cas_draftinfo");
				if (draftbillColl.size() > 0) {
					// The draft ids come from the multi-select draftbill field, which drives the
					// release. The cas_draftinfo rows only supply amounts and log ids, matched to
					// drafts by their id.
					List<Long> draftBillIds = draftbillColl.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());

					//交易金额为空时取票据的可用金额
					DynamicObject[] draftBills =
							BusinessDataServiceHelper.load(
									"cdm_draftbillf7",
									"amount,availableamount",
									new QFilter[]{new QFilter("id", "in", draftBillIds)});
					// If the same draft appears in several draft-info rows, the first row's amount
					// and log id are kept and the later rows are ignored.
					HashMap<Long, BigDecimal> draftIdTranAmountAmountMap = draftInfoEntrys.stream()
							.collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));

					HashMap<Long, BigDecimal> draftIdAvailableAmountMap = Arrays.stream(draftBills)
							.collect(Collectors.toMap(v -> v.getLong("id"), o -> o.getBigDecimal("availableamount"), (o1, o2) -> o1, HashMap::new));
					Map<Long,Long> draftIdLogIdMap=draftInfoEntrys.stream()
							.collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
					DraftLockInfo draftLockInfo = new DraftLockInfo();
					draftLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
					draftLockInfo.setSourceBillType(recBill.getDataEntityType().getName());
					draftLockInfo.setBizBillNo(recBill.getString("billno"));
					draftLockInfo.setSourceBillId(recBill.getLong("id"));
					List<DraftAmountLockSubInfo> subInfoList = new ArrayList<>(8);
					//还原
					for (Long lockDraftId:draftBillIds) {
						DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
						draftAmountLockInfo.setBillId(lockDraftId);
						//获取金额
						BigDecimal availableAmount = draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(lockDraftId);
						BigDecimal transAmount = draftIdTranAmountAmountMap.get(lockDraftId) == null ? availableAmount : draftIdTranAmountAmountMap.get(lockDraftId);
						draftAmountLockInfo.setDealAmount(transAmount);
						//获取日志id
						Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0 : draftIdLogIdMap.get(lockDraftId);
						//来自认领中心且无日志id时，不还原该票据
						if (EmptyUtil.isEmpty(draftLogId) && isFromclaim) {
							continue;
						}
						draftAmountLockInfo.setBillLogId(draftLogId);
						draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
						draftAmountLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
						subInfoList.add(draftAmountLockInfo);
					}
					//将 subInfoList 添加到 draftLockInfo中
					if (EmptyUtil.isNoEmpty(subInfoList) && subInfoList.size()>0) {
						draftLockInfo.setLockSubInfoList(subInfoList);
						lockInfoList.add(draftLockInfo);
					}

				}
			}
		}
		//批量释放票据
		if (!CollectionUtils.isEmpty(lockInfoList)) {
			// Called only when at least one bill produced a request. Its lock changes are later
			// undone by rollbackOperation on this same helper instance.
			draftLockServiceHelper.releaseOrLockDraft(lockInfoList);
		}
	}

	@Override
	public void rollbackOperation(RollbackOperationArgs e) {
		super.rollbackOperation(e);
		// If the delete transaction rolls back, this undoes the draft release made in
		// endOperationTransaction.
		draftLockServiceHelper.rollback();
	}

}
