/*
 * Turns a refunded payment bill or agent payment bill into a refund receipt bill and drives that
 * receipt through its whole lifecycle. The main autoRenote method pushes the source bill to a
 * receipt and fills the receipt from the original transaction detail. It then runs each step in
 * REV_OPERATES in its own new transaction, auto-matches the transaction detail after the save step
 * and waits for any distributed-transaction lock on the receipt. Only after that does it run the
 * backstage refund operation and write the transaction detail id back to the source bill. Each
 * outcome, success or failure, is recorded through RefundLogExecutor, and the OperationResult is
 * returned to the caller.
 */
package kd.fi.cas.business.refund;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.business.helper.CasFlowConfirmLogHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.ConvertRuleIdEnum;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.log.RefundLogExecutor;
import kd.fi.cas.param.AutoMatchInfoParam;
import kd.fi.cas.util.EmptyUtil;

public class RefundService {

	private static final Log logger = LogFactory.getLog(RefundService.class);

	/**
	 * Receipt operations in the order autoRenote runs them. Each step runs in its own new
	 * transaction, and the first failing step stops the sequence, so later steps never run on a
	 * receipt an earlier step rejected.
	 */
	public static final String[] REV_OPERATES = {"save", "submit", "audit", "receivingrec"};

	/**
	 * Writes a placeholder log entry whose result is unsuccessful with the message "running", with
	 * no receipts attached, and returns the first generated log id. Callers can later finish that
	 * entry with updateLogResult.
	 */
	public Long insertMarkLog(DynamicObject transDetailBill, String operate) {
		RefundLogExecutor logExecutor = new RefundLogExecutor(transDetailBill.getDataEntityType().getName(), operate);

		OperationResult result = new OperationResult();
		result.setSuccess(false);
		result.setMessage("running");
		// Only the first id is returned, so callers get the log entry for this single transaction
		// detail.
		Long[] logIds = logExecutor.saveAutoRenoteLog(result, null, transDetailBill);
		return logIds[0];
	}

	public void updateLogResult(Long logId, OperationResult result) {
		RefundLogExecutor logExecutor = new RefundLogExecutor();
		logExecutor.updateLogResult(logId, result);
	}

	/**
	 * 根据交易明细查是否有对应的付款单/委托付款单
	 */
	public boolean checkHaveRefundBills(DynamicObject transDetailBill) {
		// 先查付款单
		QFilter payBillFilter = RefundHelper.buildPayBillFilterByTransBill(transDetailBill);
		// An existing payment bill is enough to answer true, and agent bills are then not queried.
		boolean payBillExists = QueryServiceHelper.exists("cas_paybill", payBillFilter.toArray());
		if (payBillExists) {
			return true;
		}
		// 付款单查不到则查委托付款单
		QFilter agentBillFilter = RefundHelper.buildAgentBillFilterByTransBill(transDetailBill);
		DynamicObjectCollection agentList = QueryServiceHelper.query("cas_agentpaybill",
			"id,isencryption,entry.e_amount,entry.e_encryptamount", agentBillFilter.toArray());
		if (CollectionUtils.isEmpty(agentList)) {
			return false;
		}
		// 过滤掉付款金额不一致的委托单
		List<DynamicObject> filterAgentList = RefundHelper.filterAgentAmtByTransDetail(agentList, transDetailBill);
		// True only if at least one agent bill survives the amount filter.
		return !filterAgentList.isEmpty();
	}

	/**
	 * 退票重推自动（生成付款单及收款类型为退款的收款单并审核）
	 */
	public OperationResult autoRenote(Long billId, String billType) {
		return autoRenote(billId, billType, null, null);
	}

	/**
	 * 退票重推自动（生成付款单及收款类型为退款的收款单并审核）
	 *
	 * @param agentRefundEntryIds 生成对应委托付款单分录id
	 */
	public OperationResult autoRenote(Long billId, String billType, Collection<Long> agentRefundEntryIds) {
		return autoRenote(billId, billType, agentRefundEntryIds, null);
	}

	/**
	 * 退票重推自动（生成付款单及收款类型为退款的收款单并审核）
	 *
	 * @param transDetailId       流水明细Id
	 */
	public OperationResult autoRenote(Long billId, String billType, Long transDetailId) {
		return autoRenote(billId, billType, null, transDetailId);
	}

	/**
	 * 退票重推自动（生成付款单及收款类型为退款的收款单并审核）
	 *
	 * @param agentRefundEntryIds 生成付款单，对应委托付款单分录id
	 * @param transDetailId       流水明细Id
	 */
	public OperationResult autoRenote(Long billId, String billType, Collection<Long> agentRefundEntryIds, Long transDetailId) {
		// Any bill type other than cas_paybill is treated as an agent payment bill, both here and
		// in the push branch below.
		String operate = "cas_paybill".equals(billType) ? "paybillAutoRenote" : "agentbillAutoRenote";

		// 保存日志
		RefundLogExecutor logExecutor = new RefundLogExecutor(billType, operate);

		// 付款单/委托付款单
		DynamicObject payOrAgentBill = BusinessDataServiceHelper.loadSingle(billId, billType,
			"id,currency,org,refunddetailid,billno,entry.id");

		// 校验-不允许业务单没分录
		if (payOrAgentBill.getDynamicObjectCollection("entry").isEmpty()) {
			// Exits before any push happens, so no receipt is created and the log carries no
			// receipts.
			return saveErrLog(payOrAgentBill, new KDBizException("business bill no entry"), logExecutor, null);
		}

		// 下推生成收款单（校验-不允许下推失败）
		DynamicObject[] revBills;
		try {
			if ("cas_paybill".equals(billType)) {
				revBills = CasBotpHelper.push(payOrAgentBill, "cas_recbill", ConvertRuleIdEnum.AUTO_RENOTE_PAY_REV.getRuleId());
			} else {
				// 如果是重推的全部分录，此处分录会为空
				if (CollectionUtils.isEmpty(agentRefundEntryIds)) {
					// This replaces a null or empty argument with every entry id of the bill. From
					// here on the collection is non-empty, so the refund option entryIds and the
					// entry write-back both cover all entries.
					agentRefundEntryIds = payOrAgentBill.getDynamicObjectCollection("entry").stream().map(en -> en.getLong("id")).collect(Collectors.toSet());
				}
				revBills = CasBotpHelper.push(payOrAgentBill, "entry", agentRefundEntryIds, "cas_recbill", ConvertRuleIdEnum.AUTO_RENOTE_AGENT_REV.getRuleId());
			}

		} catch (Exception e) {
			logger.error("auto refund push error", e);
			// Push failures are logged with a null receipt array, because no receipt exists yet.
			return saveErrLog(payOrAgentBill, e, logExecutor, null);
		}

		// 原交易流水信息
		DynamicObject transDetail = null;
		if (transDetailId != null) {
			QFilter filter = new QFilter("id", "=", transDetailId);
			// Stays null when no transDetailId is given. In that case updateRevBill and
			// autoMatchTransDetail both do nothing, and the write-back stores a null id.
			transDetail = QueryServiceHelper.queryOne("bei_transdetail_cas", "id,billno,bizdate,debitamount,creditamount,bankcheckflag", filter.toArray());
		}

		Long[] revIds = Arrays.stream(revBills).map(r -> r.getLong("id")).toArray(Long[]::new);
		logger.info("auto renote push rev success,size:" + Arrays.toString(revIds));

		// Every pushed receipt id is logged above, but only the first receipt is carried through
		// the operations, matching and refund below.
		revBills = new DynamicObject[]{revBills[0]};

		// 填充收款单信息
		updateRevBill(transDetail, revBills);

		// 收款单执行暂存,提交,审核,确认
		for (String operateKey : REV_OPERATES) {
			OperationResult operationResult;
			// A fresh transaction per operation lets one step roll back without undoing the steps
			// already committed. Closing the handle on an early return finalizes the rollback
			// marked below.
			try (TXHandle tx = TX.requiresNew()) {
				try {
					OperateOption option = OperateOption.create();
					option.setVariableValue("WF", "true");
					option.setVariableValue("AUTO_RENOTE", "true");
					option.setVariableValue("ignoreValidation", "true");
					logger.info("auto refund executing " + operateKey);
					if ("save".equals(operateKey)) {
						// 暂存的id为0
						operationResult = OperateServiceHelper.execOperateWithoutThrow(operateKey, "cas_recbill", revBills, option);
					} else {
						Object[] ids = Arrays.stream(revBills).map(r -> r.get("id")).toArray();
						operationResult = OperateServiceHelper.execOperateWithoutThrow(operateKey, "cas_recbill", ids, option);
					}
					logger.info("auto refund execute end " + operateKey);
				} catch (Exception e) {
					tx.markRollback();
					logger.error("auto refund do" + operateKey + " error: ", e);
					// Exceptions are turned into a failed result carrying the exception message.
					// Failed results from the operation itself are logged as they are, on the
					// lines below.
					return saveErrLog(payOrAgentBill, e, logExecutor, revBills);
				}
				boolean success = operationResult.isSuccess();
				if (!success) {
					tx.markRollback();
					String failResultMsg = CasHelper.getFailResultMsg(operationResult);
					logger.error("auto refund do" + operateKey + " error: " + failResultMsg);
					logExecutor.saveAutoRenoteLog(operationResult, revBills, payOrAgentBill);
					return operationResult;
				}
			}
			// 自动匹配流水（保存完后）
			if ("save".equals(operateKey) && operationResult.isSuccess()) {
				// Matching runs only once, right after a successful save, outside the save
				// transaction. Its errors are swallowed inside autoMatchTransDetail, so submit and
				// audit still proceed.
				autoMatchTransDetail(transDetail, revBills[0]);
			}

		}

		// The refund operation must not start while the receipt is still held by a distributed
		// transaction. The wait is bounded by checkTx.
		if (!checkTx(revBills[0])) {
			String msg = ResManager.loadKDString("收款单正在分布式事务中,请稍后手动操作退票。", "RefundService_1", "fi-cas-business");
			return saveErrLog(payOrAgentBill, new KDBizException(msg), logExecutor, revBills);
		}

		// 生成退款
		OperateOption option = OperateOption.create();
		option.setVariableValue("operateKey", "renote");
		option.setVariableValue("billType", billType);
		option.setVariableValue("billId", String.valueOf(payOrAgentBill.getPkValue()));
		// For payment bills called with no entry ids this stays unset, and the refund operation
		// gets only billType and billId.
		if (CollectionUtils.isNotEmpty(agentRefundEntryIds)) {
			option.setVariableValue("entryIds", JSONObject.toJSONString(agentRefundEntryIds));
		}

		OperationResult result;
		try {
			result = OperateServiceHelper.execOperateWithoutThrow("refund_backstage", "cas_recbill", revBills, option);
		} catch (Exception e) {
			logger.error("auto refund doRefund error: ", e);
			return saveErrLog(payOrAgentBill, e, logExecutor, revBills);
		}
		if (result.isSuccess()) {
			// The write-back happens only after a successful refund. A failed refund is still
			// logged and returned, but the source bill keeps its old refunddetailid.
			updateRefundDetailId(billType, (Long) payOrAgentBill.getPkValue(), transDetailId, agentRefundEntryIds);
		} else {
			String failResultMsg = CasHelper.getFailResultMsg(result);
			logger.error("auto refund doRefund fail: " + failResultMsg);
		}

		logExecutor.saveAutoRenoteLog(result, revBills, payOrAgentBill);
		return result;
	}

	/**
	 * Returns true as soon as the receipt id is absent from the locked list. Otherwise it polls up
	 * to 200 more times, 50 ms apart, roughly 10 seconds, and returns false if the id is still
	 * locked.
	 */
	private boolean checkTx(DynamicObject revBill) {
		String revId = String.valueOf(revBill.getLong("id"));
		List<String> revIds = Collections.singletonList(revId);
		List<String> lockedIds = TxCheckUtil.getLocked(revIds);
		if (!lockedIds.contains(revId)) {
			return true;
		}
		for (int i = 0; i < 200; i++) {
			logger.info("checkTx retry num:" + i + ", revId=" + revId);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt is only logged, and polling continues with the next attempt.
				logger.info("checkTx error", e);
			}
			List<String> locks = TxCheckUtil.getLocked(revIds);
			if (!locks.contains(revId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 填充收款单信息
	 */
	private void updateRevBill(DynamicObject transDetail, DynamicObject[] revBills) {
		// With no transaction detail the receipts keep the values set by the push.
		if (transDetail != null) {
			for (DynamicObject revBill : revBills) {
				// 流水id
				revBill.set("refunddetailid", transDetail.get("id"));
				// 收款单业务日期=流水日期
				revBill.set("bizdate", transDetail.get("bizdate"));
				// 收款单收款日期=流水日期
				revBill.set("payeedate", transDetail.get("bizdate"));
			}
		}
	}

	/**
	 * 回写退票流水id
	 *
	 * @param billType      原单类型
	 * @param payOrAgentId  付款单/委托付款单Id
	 * @param transDetailId 流水明细Id
	 */
	public static void updateRefundDetailId(String billType, Long payOrAgentId, Long transDetailId, Collection<Long> agentEntryIds) {
		// The payment bill stores refunddetailid on its header. The agent bill stores it per
		// entry, through direct SQL on the entry table.
		if ("cas_paybill".equals(billType)) {
			// 付款单 单头有id
			DynamicObject updatePayBill = new DynamicObject(EntityMetadataCache.getDataEntityType(billType), payOrAgentId);
			updatePayBill.set("refunddetailid", transDetailId);
			SaveServiceHelper.update(updatePayBill);
		} else {
			// 委托付款单 退款金额在分录上，需要修改分录
			if (CollectionUtils.isNotEmpty(agentEntryIds)) {
				// One parameter row per entry id, for example entries 11 and 12 give the rows
				// [detailId, 11] and [detailId, 12]. An empty or null collection writes nothing.
				List<Object[]> paramsList = agentEntryIds.stream()
					.map(agentEntryId -> new Object[]{transDetailId, agentEntryId})
					.collect(Collectors.toList());
				String sql = "update T_CAS_AgentPayBillEntry set frefunddetailid = ? where fentryid = ?";
				DB.executeBatch(DBRouteConst.cas, sql, paramsList);
			}
		}
	}

	/**
	 * Wraps an exception as an unsuccessful result whose message is the exception message. It
	 * saves that result in the auto-renote log with any receipts created so far, which may be
	 * null.
	 */
	private static OperationResult saveErrLog(DynamicObject bill, Exception e, RefundLogExecutor logExecutor, DynamicObject[] revBills) {
		OperationResult opResult = new OperationResult();
		opResult.setSuccess(false);
		opResult.setMessage(e.getMessage());
		logExecutor.saveAutoRenoteLog(opResult, revBills, bill);
		return opResult;
	}

	/**
	 * 自动匹配流水
	 *
	 * @param transDetail 原流水
	 * @param revBill     新收款单
	 */
	private void autoMatchTransDetail(DynamicObject transDetail, DynamicObject revBill) {
		if (transDetail != null) {
			try {
				BigDecimal debitAmount = transDetail.getBigDecimal("debitamount");
				BigDecimal creditAmount = transDetail.getBigDecimal("creditamount");
				boolean debitEmpty = EmptyUtil.isEmpty(debitAmount);
				boolean creditEmpty = EmptyUtil.isEmpty(creditAmount);
				// Matching needs exactly one side of the detail filled in. A detail with both
				// sides empty, or both sides filled, is skipped.
				if ((debitEmpty && creditEmpty) || (!debitEmpty && !creditEmpty)) {
					return;
				}
				String direction;
				String sourceEntity;
				ReceredWayEnum receredWayEnum;
				if (!debitEmpty) {
					// 有借，表示付款流水
					direction = debitAmount.compareTo(BigDecimal.ZERO) > 0 ? "pay" : "rec";
					sourceEntity = "bei_intelpay";
					receredWayEnum = ReceredWayEnum.REVERSEMATCH;
				} else {
					// 有贷，表示收款流水
					direction = creditAmount.compareTo(BigDecimal.ZERO) > 0 ? "rec" : "pay";
					sourceEntity = "bei_intelrec";
					receredWayEnum = ReceredWayEnum.AUTOMATCH;
				}

				BigDecimal amt;
				// Only receipts flagged relateotherflow use the pay-side unmatched amount, and
				// only when the direction is pay. All other cases use the receipt-side unmatched
				// amount.
				if (revBill.getBoolean("relateotherflow")) {
					amt = "pay".equals(direction) ? revBill.getBigDecimal("unmatchamountpay") : revBill.getBigDecimal("unmatchamountrec");
				} else {
					amt = revBill.getBigDecimal("unmatchamountrec");
				}

				// 组装自动匹配入参
				List<AutoMatchInfoParam> autoMatchInfoList = new ArrayList<>(1);
				AutoMatchInfoParam autoMatchInfoParam = new AutoMatchInfoParam(sourceEntity,
					transDetail.getString("billno"),
					transDetail.getLong("id"),
					"cas_recbill",
					revBill.getString("billno"),
					revBill.getLong("id"),
					0L,
					DynamicObjectHelper.getPk(revBill, "currency"),
					"",
					amt,
					transDetail.getString("bankcheckflag"),
					transDetail.getDate("bizdate"),
					String.valueOf(DB.genGlobalLongId()),
					direction);

				autoMatchInfoList.add(autoMatchInfoParam);
				logger.info("start autoMatchTransDetail");
				//自动匹配
				DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute",
					new Object[]{autoMatchInfoList, receredWayEnum.getValue(), null, true, null});
				// The matching service may lock the receipt, so this waits for the lock before the
				// match log is saved and the submit step runs.
				checkTx(revBill);
				//记录匹配流水日志
				CasFlowConfirmLogHelper.saveMatchLog(autoMatchInfoList, receredWayEnum.getValue());
			} catch (Exception e) {
				// Every matching error ends here and is only logged, so autoRenote carries on
				// without a match.
				logger.error("auto renote autoMatchTransDetail error: ", e);
			}
		}
	}

}
