/*
 * Writes the payment state of payment bills back onto the matching transfer application entries
 * and then works out the application's header pay status from all of its entries. synPayInfo takes
 * either a list of maps, of which it uses only the first, or a refund/renote parameter that it
 * turns into one map per entry. Save and submit only mark entries as paying and record the pay
 * bill number. Every other operation checks for a repeated call, backs up the entry fields and
 * updates the entry. Then, under a distributed lock per application, it merges the entry's status
 * into a sessionless cache, recomputes the header and saves in a separate transaction. A commit
 * listener restores the backup and drops the cache entry if the outer transaction rolls back.
 */
package kd.fi.cas.business.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.PayApplyPayStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.cas.refund.RefundPayBillInfo;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.cas.refund.SourceBillInfo;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.FiCacheHelper;

/**
 * 支付单据同步-调拨申请同步服务.<br>
 * 将调拨申请单生成的付款单的支付状态同步回调拨申请单. <br>
 *
 */
public class PaySynTransferApplyService {

	/** The Constant logger. */
	private static final Log logger = LogFactory.getLog(PaySynTransferApplyService.class);

	/**
	 * One string serves both as the distributed lock name and as the cache key that holds the
	 * per-entry status JSON of an application.
	 */
	private static final String LOCKKEY_PREFIX = "PaySynTransferApplyService/cacheEntryPayStatus/";

	/**
	 * Cache lifetime in seconds for the entry status record.
	 */
	private static final int LOCKTIMEOUT = 180;

	/**
	 * For application id 100 this yields the prefix followed by "100"; cacheEntryPayStatus builds
	 * the same key from the string form of the primary key.
	 */
	private String getLockkey(Long applyBillId) {
		return LOCKKEY_PREFIX + String.valueOf(applyBillId);
	}

	/**
	 * syn pay info.
	 *
	 * @param params the params
	 */
	public void synPayInfo(Object params) {
		// Only the first map of the list is read and any further elements are ignored; the map
		// needs a non-null "operate" value, or toString throws.
		if (params instanceof List) {
			Map<String, Object> applyMap = ((List<Map<String, Object>>)params).get(0);
			String operate = applyMap.get("operate").toString();
			//校验
			if (isValidate(operate)) {
				// Validate operations from the list path never reach the write-back.
				doValidate(applyMap);
			} else {
				//反写
				synPayInfoSingle(applyMap);
			}
		} else if(params instanceof RefundRenoteOrCancelParam){
			String operate = ((RefundRenoteOrCancelParam)params).getOperate();
			// Refund and cancel-renote, and their validate forms, are rejected before any
			// conversion or write-back happens.
			throwIfNoSupport(operate);
			// Conversion runs before the validate check on purpose, so a renote validate still
			// fails here when an entry is only partly refunded.
			List<Map<String, Object>> synPayInfos = convert2Map((RefundRenoteOrCancelParam)params);
			if (isValidate(operate)) {
				// Validate operations stop after the partial-refund check and write nothing.
				return;
			}
			// Each converted map is written back on its own, and each call opens or joins a
			// transaction through TX.required.
			for (Map<String, Object> synPayInfo : synPayInfos) {
				synPayInfoSingle(synPayInfo);
			}
		}
	}

	private void throwNoSupport(String opName) {
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cas_transferapply");
		// The message is filled with the display name of the transfer application entity and the
		// name of the rejected operation.
		throw new KDBizException(String.format(ResManager.loadKDString("%1$s单据生成的付款单，不支持%2$s。", "PaySynTransferApplyService_3",
				"fi-cas-business", new Object[]{}), entityType.getDisplayName().getLocaleValue(), opName));
	}

	private void throwIfNoSupport(String op){
		if (WriteBackOperateEnum.REFUND.getValue().equals(op) || WriteBackOperateEnum.REFUNDVALIDATE.getValue().equals(op)) {
			throwNoSupport(WriteBackOperateEnum.getName(WriteBackOperateEnum.REFUND.getValue()));
		}
		if (WriteBackOperateEnum.CANCELRENOTEVALIDATE.getValue().equals(op) || WriteBackOperateEnum.CANCELRENOTE.getValue().equals(op)) {
			throwNoSupport(ResManager.loadKDString("取消退票", "PaySynTransferApplyService_1", "fi-cas-business", new Object[]{}));
		}
	}

	/**
	 * 是否为校验操作.
	 *
	 * @param op the operate
	 * @return true, if is validate
	 */
	private boolean isValidate(String op) {
		// The match is a case-sensitive suffix test, so any operate value that ends in "Validate"
		// counts; null gives false.
		return (op != null) && op.endsWith("Validate");
	}

	/**
	 * 是否为保存/提交的校验.
	 *
	 * @param op the operate
	 * @return true, if is save or submit validate
	 */
	private boolean isSaveOrSubmitValidate(String op) {
		return WriteBackOperateEnum.SAVEVALIDATE.getValue().equals(op)
				|| WriteBackOperateEnum.SUBMITVALIDATE.getValue().equals(op);
	}

	/**
	 * 执行校验操作.
	 *
	 * @param applyMap the apply map
	 */
	private void doValidate(Map<String, Object> applyMap) {
		String operate = applyMap.get("operate").toString();
		// Save and submit validations return here, and other validate operations also end without
		// further action.
		if (isSaveOrSubmitValidate(operate)) {
			return;
		}
	}

	/**
	 * 对支付单反写/回滚操作.
	 *
	 * @param applyMap the apply map
	 */
	private void synPayInfoSingle(Map<String, Object> applyMap) {
		String operate = applyMap.get("operate").toString();
		// TX.required joins the caller's transaction if there is one; the commit listener added
		// below is tied to that outer transaction.
		try (TXHandle h = TX.required()){
			//保存/提交
			if (WriteBackOperateEnum.SAVE.getValue().equals(operate)
				|| WriteBackOperateEnum.SUBMIT.getValue().equals(operate)) {
				// Save and submit skip the success flag, the repeat check, the lock, the cache and
				// the rollback listener entirely.
				saveOrSubmitSyn(applyMap);
				return;
			}
			// Unboxing makes "issuccess" mandatory for all other operations: a missing value
			// throws instead of counting as false.
			boolean isSuccess = (boolean)applyMap.get("issuccess");
			//支付标志
			boolean isPay = StringUtils.equals(WriteBackOperateEnum.PAY.getValue(), operate);

			Long sourcePk = (Long)applyMap.get("sourcepk");
			Long sourceEntryPk = (Long)applyMap.get("sourceentrypk");
			Long targetPk = (Long)applyMap.get("targetpk");
			String pkInfoStr = "sourcepk:"+sourcePk + "sourceentrypk:"+sourceEntryPk + "targetpk:"+targetPk + "operate:"+operate;
			// The joined key string is used only for logging and for the lock-timeout message.
			logger.info("调拨申请单同步付款单信息，{}",pkInfoStr);

			//不成功的操作不允许反写状态
			if (isPay && !isSuccess) {
				// Only a failed pay stops here; other operations carry on even when issuccess is
				// false.
				logger.info("已支付但支付未成功，{}",pkInfoStr);
				return;
			}
			//获取调拨申请数据
			DynamicObject transferApplyData = BusinessDataServiceHelper.loadSingle(sourcePk, MetadataServiceHelper.getDataEntityType("cas_transferapply"));
			if (transferApplyData != null) {
				//分录获取以及判断
				DynamicObjectCollection transferInfoEntry = transferApplyData.getDynamicObjectCollection("cas_transferapply_entry");
				// equals compares the boxed entry id with the Long source entry key, so a null key
				// or a key of a different boxed type matches no row and the method logs and
				// returns.
				Optional<DynamicObject> currPayInfoOptional = transferInfoEntry.stream().filter(row -> row.get("id").equals(sourceEntryPk)).findFirst();
				if(!currPayInfoOptional.isPresent()){
					logger.info("调拨申请明细分录不存在，{}",pkInfoStr);
					return;
				}
				DynamicObject currPayInfo = currPayInfoOptional.get();
				//重复性验证
				if (!idemPotencyValidate(operate, currPayInfo)) {
					logger.info("调拨申请单同步付款单重复执行，{}",pkInfoStr);
					return;
				}
				// 对重要字段备份，以防回滚的时候无法重置
				Map<String, Object> backPayInfoMap = backupEntryStatus(currPayInfo);
				//设置分录状态（并不更新表头状态）
				setEntryStatus(applyMap, operate, currPayInfo);

				// The lock is per application, so write-backs for different entries of the same
				// application take turns on the cache merge and the save.
				String lockKey = getLockkey(sourcePk);
				DLock dLock = DLock.createReentrant(lockKey);
				// The cache update and save below run only once the lock is acquired.
				boolean isLock = dLock.tryLock(30000);
				// tryLock waits up to 30000 milliseconds; a false result raises a retry error, and
				// the entry change made above is never saved.
				logger.info("entryId:{},isLock:{}", sourceEntryPk, isLock);
				if (!isLock) {
					throw new KDBizException(String.format(ResManager.loadKDString("调拨申请单反写获取锁超时，请稍后重试，%s", "PaySynTransferApplyService_6", "fi-cas-business", new Object[0]), pkInfoStr));
				}
				try {
					// The returned JSON holds this entry's new status together with statuses that
					// other write-backs cached for sibling entries. setHeadStatus prefers these
					// cached values over the loaded field values, so the header reflects changes
					// whose outer transactions have not yet committed.
					JSONObject entryPayStatus = cacheEntryPayStatus(transferApplyData.getPkValue().toString(), currPayInfo.getPkValue().toString(), currPayInfo.getString("e_paystatus"));
					//根据分录状态设置表头状态
					setHeadStatus(transferApplyData, entryPayStatus);

					//保存至数据库
					try (TXHandle tx = TX.requiresNew()){
						// requiresNew commits the save on its own, whatever becomes of the outer
						// transaction; this is why an explicit undo is registered below.
						SaveServiceHelper.save(new DynamicObject[] {transferApplyData});
					}
				} finally {
					// Unlocking in finally frees the lock even when the cache update or the save
					// throws.
					dLock.unlock();
				}
				//监听最终提交结果，回滚成功之前的状态
				TX.addCommitListener(new CommitListener() {
					public void onEnded(final boolean arg0) {
					}

					@Override
					public void onCommitted() {
					}

					@Override
					public void onRollbacked() {
						rolllback(sourcePk,sourceEntryPk,backPayInfoMap);
					}
				});
				logger.info("反写调拨申请单结束，{}",pkInfoStr);
			} else {
				logger.info("调拨申请单不存在，{}",pkInfoStr);
			}
		}
	}

	/**
	 * Undoes one entry's write-back after the outer transaction rolls back, under the same
	 * per-application lock used by the forward path.
	 */
	private void rolllback(Long sourcePk, Long entryPk, Map<String, Object> backPayInfoMap) {
		logger.error("onRollbacked, pkId:{}", sourcePk);
		String entryPkId = String.valueOf(entryPk);
		String applyId = String.valueOf(sourcePk);
		String lockKey = getLockkey(sourcePk);
		DLock dLock = DLock.createReentrant(lockKey);
		dLock.tryLock(30000);
		try {
			// 1.更新缓存数据
			String successStatusCache = (String)FiCacheHelper.getSessionlessCacheInstance().get(lockKey);
			if (EmptyUtil.isNoEmpty(successStatusCache)) {
				JSONObject jsonObject = JSONObject.parseObject(successStatusCache);
				jsonObject.remove(entryPkId);
				if (jsonObject.isEmpty()) {
					FiCacheHelper.getSessionlessCacheInstance().remove(lockKey);
				} else {
					// Writing the reduced JSON back renews the 180-second expiry.
					FiCacheHelper.getSessionlessCacheInstance().put(lockKey, jsonObject.toString(), LOCKTIMEOUT);
				}
			}
			// 2.更新分录数据
			try (TXHandle tx = TX.requiresNew()){
				//获取调拨申请数据
				DynamicObject transferApplyData = BusinessDataServiceHelper.loadSingle(applyId, MetadataServiceHelper.getDataEntityType("cas_transferapply"));
				if (transferApplyData != null) {
					//分录获取以及判断
					DynamicObjectCollection transferInfoEntry = transferApplyData.getDynamicObjectCollection("cas_transferapply_entry");
					// Here the match is on the string form of the id, unlike the Long equality
					// used on the forward path.
					Optional<DynamicObject> currPayInfoOptional = transferInfoEntry.stream().filter(row -> row.getString("id").equals(entryPkId)).findFirst();
					if (currPayInfoOptional.isPresent()) {
						DynamicObject payInfo = currPayInfoOptional.get();
						// All six backed-up fields are written back, including those the operation
						// did not change. The header is then recomputed from stored values only,
						// with an empty cache JSON, and saved.
						for(Map.Entry<String, Object> entry : backPayInfoMap.entrySet()){
							payInfo.set(entry.getKey(),entry.getValue());
						}
						// 根据分录状态更新表头状态
						setHeadStatus(transferApplyData, new JSONObject());
						//保存至数据库
						SaveServiceHelper.save(new DynamicObject[] {transferApplyData});
					}
				}
			}
		} finally {
			dLock.unlock();
		}
	}

	/**
	 * Captures every entry field that setEntryStatus may change; for example, pay changes status,
	 * date, explanation and settlement number.
	 */
	private Map<String, Object> backupEntryStatus(DynamicObject currPayInfo) {
		Map<String, Object> backPayInfoMap = new HashMap<>(16);
		backPayInfoMap.put("e_paystatus", currPayInfo.get("e_paystatus"));
		backPayInfoMap.put("e_paybillno", currPayInfo.get("e_paybillno"));
		backPayInfoMap.put("e_statusexplain", currPayInfo.get("e_statusexplain"));
		backPayInfoMap.put("e_backbill", currPayInfo.get("e_backbill"));
		backPayInfoMap.put("e_paydate", currPayInfo.get("e_paydate"));
		backPayInfoMap.put("e_settletnumber", currPayInfo.get("e_settletnumber"));
		return backPayInfoMap;
	}

	/**
	 * 设置分录状态.
	 *
	 * @param applyMap the apply map
	 * @param operate the operate
	 * @param currPayInfo the pay info
	 */
	private void setEntryStatus(Map<String, Object> applyMap, String operate, DynamicObject currPayInfo) {
		// The explanation is cleared first, so any operation that does not set it again leaves it
		// empty.
		currPayInfo.set("e_statusexplain", "");
		//修改单据状态
		if (StringUtils.equals(WriteBackOperateEnum.REFUND.getValue(), operate)
				|| StringUtils.equals(WriteBackOperateEnum.RENOTE.getValue(),operate)) {
			// Refund and renote are tested in a separate if; they match none of the branches
			// below, so only the flag and the explanation change.
			currPayInfo.set("e_backbill", "1");
			currPayInfo.set("e_statusexplain",applyMap.get("refunddes"));
		}
		if (StringUtils.equals(WriteBackOperateEnum.CANCELREFUND.getValue(), operate)
				|| StringUtils.equals(WriteBackOperateEnum.CANCELRENOTE.getValue(), operate)) {
			currPayInfo.set("e_backbill", "0");
		}
		else if (StringUtils.equals(WriteBackOperateEnum.PAY.getValue(), operate)) {
			// Pay sets success together with the pay date and settlement number taken from the
			// map.
			currPayInfo.set("e_paystatus", PayStatusEnum.PAYMENTSUCCESS.getValue());
			currPayInfo.set("e_paydate", applyMap.get("paydate"));
			//银行交易信息
			boolean isCommitBe = (boolean) applyMap.get("iscommitbe");
			if (isCommitBe) {
				currPayInfo.set("e_statusexplain", applyMap.get("bankreturnmsg"));
			}
			currPayInfo.set("e_settletnumber", applyMap.get("settletnumber"));
		} else if (StringUtils.equals(WriteBackOperateEnum.CANCELPAY.getValue(), operate)) {
			// 取消支付后状态回到支付中，而非未支付
			currPayInfo.set("e_paystatus", PayStatusEnum.PAYING.getValue());
			// Cancel pay returns the entry to paying and clears the pay date, but keeps the pay
			// bill number.
			currPayInfo.set("e_paydate", null);
		} else if (StringUtils.equals(WriteBackOperateEnum.CHARGEBACK.getValue(), operate)) {
			currPayInfo.set("e_statusexplain", applyMap.get("reason"));
			// Chargeback sets the entry status to CLANCEL, which setHeadStatus treats as the
			// returned-bill state.
			currPayInfo.set("e_paystatus", PayStatusEnum.CLANCEL.getValue());
			currPayInfo.set("e_paydate", null);
		} else if (StringUtils.equals(WriteBackOperateEnum.DELETE.getValue(), operate)) {
			// Delete sets the entry back to not paying; with the bill number also cleared, this
			// undoes what save or submit set.
			currPayInfo.set("e_paystatus", PayStatusEnum.NOTPAYING.getValue());
			// 付款单撤销后，付款单号清空
			currPayInfo.set("e_paybillno", null);
		} else if (StringUtils.equals(WriteBackOperateEnum.SYNCSTATUS.getValue(), operate)) {
			// Sync status changes only the explanation; the pay status stays as it was.
			boolean isCommitBe = (boolean)applyMap.get("iscommitbe");
			logger.info("银行返回信息：{}，isCommitBe：{}", applyMap.get("bankreturnmsg"), isCommitBe);
			if(isCommitBe) {
				currPayInfo.set("e_statusexplain", applyMap.get("bankreturnmsg"));
			}
		}
	}

	/**
	 * 业务合作入参转换为付款单入参格式.
	 *
	 * @param param the param
	 * @return the map
	 */
	private List<Map<String, Object>> convert2Map(RefundRenoteOrCancelParam param){
		// Produces one write-back map per entry info across all pay bill infos, all sharing the
		// request's operate value.
		final String operate = param.getOperate();
		List<RefundPayBillInfo> refundPayInfos = param.getRefundPayInfos();
		List<Map<String, Object>> params = new ArrayList<>(refundPayInfos.size());
		List<Long> paybillIds = refundPayInfos.stream().map(v -> v.getTargetPk()).collect(Collectors.toList());
		// A single query maps each target pay bill id to its source entry id; a pay bill the query
		// does not return leaves a null entry key, and the later write-back then finds no matching
		// entry.
		DynamicObjectCollection ids = QueryServiceHelper.query("cas_paybill", String.join(",", "id", "sourceentryid"), new QFilter[] {new QFilter("id", "in", paybillIds)});
		Map<Long, Long> paybllid2entryid = new HashMap<>(10);
		for (DynamicObject idDO : ids) {
			paybllid2entryid.put(idDO.getLong("id"), idDO.getLong("sourceentryid"));
		}
		for (RefundPayBillInfo refundPayInfo : refundPayInfos) {
			List<RefundEntryInfo> entryInfos = refundPayInfo.getEntryInfos();
			for (RefundEntryInfo entryInfo : entryInfos) {
				if (WriteBackOperateEnum.RENOTEVALIDATE.getValue().equals(operate) || WriteBackOperateEnum.RENOTE.getValue().equals(operate)) {
					// For renote, any remaining refundable amount above zero rejects the whole
					// request: a remainder of 0 passes, while 0.01 throws with the target bill
					// number.
					if (entryInfo.getEntryRemainRefundAmt().compareTo(BigDecimal.ZERO) > 0) {
						throw new KDBizException(ResManager.loadKDString("%1$s不允许部分退票。", "PaySynTransferApplyService_0",
								"fi-cas-business", new Object[] {entryInfo.getTargetBillNo()}));
					}
				}
				// The source entry key comes from the pay bill row, not from the entry info, so
				// every entry info of one pay bill shares it.
				Long sourceentrypk = paybllid2entryid.get(refundPayInfo.getTargetPk());
				Map<String, Object> map = new HashMap<>(10);
				map.put("operate", operate);
				List<SourceBillInfo> sourceInfos = entryInfo.getSourceInfos();
				// Only the first source info is used; an empty list makes get(0) throw.
				SourceBillInfo sourceBillInfo = sourceInfos.get(0);
				map.put("sourcepk",sourceBillInfo.getSourcePk());
				map.put("sourceentrypk",sourceentrypk);
				map.put("targetpk",refundPayInfo.getTargetPk());
				map.put("targetbillno",entryInfo.getTargetBillNo());
				map.put("sourceentity",sourceBillInfo.getSourceEntity());
				map.put("amount",entryInfo.getAmount());
				map.put("bizdate",entryInfo.getBizdate());
				map.put("currencypk",entryInfo.getCurrencyPk());
				map.put("isdiffcur",entryInfo.getDiffCur());
				map.put("dpamt",entryInfo.getDpAmt());
				map.put("dpcurrency",entryInfo.getDpCurrency());
				map.put("refundamt",entryInfo.getRefundAmt());
				map.put("refunddes",entryInfo.getReason());
				map.put("settletnumber",null);
				map.put("paydate",entryInfo.getPaydate());
				map.put("description", null);
				//请求来的都是true
				map.put("issuccess",true);
				// "issuccess" is set to true for every map built here, so the pay failure check
				// never stops these maps.
				params.add(map);
			}
		}
		return params;
	}

	/**
	 * 设置表头状态.
	 *
	 * @param payApplyData the pay apply data
	 * @param entryPayStatusCache the entry pay status cache
	 */
	private void setHeadStatus(DynamicObject payApplyData, JSONObject entryPayStatusCache){
		// The header status follows a priority order: any not-paying entry gives NOTPAYING,
		// otherwise any paying entry gives PAYING, otherwise any success gives SUCCESS. If none of
		// these apply, paidstatus is left as it was.
		DynamicObjectCollection transferApplyEntry = payApplyData
				.getDynamicObjectCollection("cas_transferapply_entry");
		Set<String> statusSet = new HashSet<>(transferApplyEntry.size());
		for (DynamicObject entry : transferApplyEntry) {
			// A cached status keyed by the entry's primary key string overrides the entry's own
			// field value.
			if (entryPayStatusCache.getString(entry.getPkValue().toString()) != null) {
				statusSet.add(entryPayStatusCache.getString(entry.getPkValue().toString()));
			} else {
				statusSet.add(entry.getString("e_paystatus"));
			}
		}
		if (statusSet.contains(PayStatusEnum.NOTPAYING.getValue())){
			payApplyData.set("paidstatus", PayApplyPayStatusEnum.NOTPAYING.getValue());
		} else {
			if (statusSet.contains(PayStatusEnum.PAYING.getValue())){
				payApplyData.set("paidstatus", PayApplyPayStatusEnum.PAYING.getValue());
			} else {
				if (statusSet.contains(PayStatusEnum.PAYMENTSUCCESS.getValue())){
					payApplyData.set("paidstatus", PayApplyPayStatusEnum.SUCCESS.getValue());
				}
			}
		}

		if (statusSet.contains(PayStatusEnum.CLANCEL.getValue())){
			payApplyData.set("backbillflag", '1');
			// A set of size one means every entry is cancelled; for example, two cancelled entries
			// reset paidstatus to NOTPAYING even though no entry is unpaid.
			if (statusSet.size() == 1) {
				payApplyData.set("paidstatus", PayApplyPayStatusEnum.NOTPAYING.getValue());
			}
		}

		boolean containsPaySucceed = statusSet.contains(PayStatusEnum.PAYMENTSUCCESS.getValue());
		// After removal, only statuses other than success and cancel remain. For example,
		// {success, cancel} leaves an empty set and gives partpay '0', while {success, paying}
		// leaves {paying} and gives '1'.
		statusSet.removeIf(status -> status.equals(PayStatusEnum.PAYMENTSUCCESS.getValue()) || status.equals(PayStatusEnum.CLANCEL.getValue()));
		if (containsPaySucceed && !statusSet.isEmpty()){
			payApplyData.set("partpay", '1');
		} else {
			payApplyData.set("partpay", '0');
		}
	}

	/**
	 * 保存或提交后反写支付单号、状态.
	 *
	 * @param applyMap the apply map
	 */
	private void saveOrSubmitSyn(Map<String, Object> applyMap) {
		// The map's "info" entry must hold the pay bill object, whose rows name the source
		// application and entry ids.
		DynamicObject payBillData = (DynamicObject)applyMap.get("info");
		DynamicObjectCollection entry = payBillData.getDynamicObjectCollection("entry");
		Set<Long> sourceBillIdSet = entry.stream().map(e -> e.getLong("e_sourcebillid")).collect(Collectors.toSet());
		if (!sourceBillIdSet.isEmpty()) {
			String fields = "id, paidstatus,partpay, backbillflag, cas_transferapply_entry.e_sourcebillentryid," +
					"cas_transferapply_entry.e_paystatus, " +
					"cas_transferapply_entry.e_paybillno," +
					"cas_transferapply_entry.e_paystatus";
			// Only the listed header and entry fields are loaded, which is enough to set the entry
			// status and bill number and to recompute the header.
			DynamicObject[] transferApplyDatas = BusinessDataServiceHelper.load("cas_transferapply", fields, new QFilter[] {
					new QFilter("id", "in", sourceBillIdSet)});
			//调拨申请单
			Map<Long, DynamicObject> transferApplyBillMap = Arrays.stream(transferApplyDatas).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
			List<DynamicObject> needSaveList = new ArrayList<>(1);
			for (DynamicObject row : entry) {
				DynamicObject transferApplyData = transferApplyBillMap.get(row.getLong("e_sourcebillid"));
				if (transferApplyData != null) {
					long sourceEntryPk = row.getLong("e_sourcebillentryid");
					DynamicObjectCollection transferInfoEntry = transferApplyData.getDynamicObjectCollection("cas_transferapply_entry");
					// The primitive entry key is boxed to Long for the equals test against each
					// entry id.
					Optional<DynamicObject> currPayInfoOptional = transferInfoEntry.stream().filter(e -> e.get("id").equals(sourceEntryPk)).findFirst();
					if(currPayInfoOptional.isPresent()){
						DynamicObject currPayInfo = currPayInfoOptional.get();
						currPayInfo.set("e_paystatus",PayStatusEnum.PAYING.getValue());
						// The pay bill number is copied to the entry, and the entry is marked
						// paying.
						currPayInfo.set("e_paybillno",payBillData.get("billno"));
						//根据分录状态设置表头状态
						setHeadStatus(transferApplyData, new JSONObject());
						needSaveList.add(transferApplyData);
					}
				}
			}
			if (!needSaveList.isEmpty()) {
				// All touched applications are saved in one call inside the caller's transaction,
				// without the lock or the cache.
				SaveServiceHelper.save(needSaveList.toArray(new DynamicObject[0]));
			}
		}
	}

	/**
	 * 幂等性校验，重复执行时返回false.
	 * @param operate the operate
	 * @param payInfoEntry the pay info entry
	 * @return true, if the write back should be executed
	 */
	private boolean idemPotencyValidate(String operate, DynamicObject payInfoEntry){
		// Returns false when the entry already shows the target state of the operation, so a
		// repeated call makes no change.
		Boolean result = Boolean.TRUE;
		String payStatus = payInfoEntry.getString("e_paystatus");
		if (StringUtils.equals(WriteBackOperateEnum.REFUND.getValue(), operate)
				|| StringUtils.equals(WriteBackOperateEnum.RENOTE.getValue(),operate)) {
			// Refund and renote are repeats once the returned-bill flag is set; they then fall
			// through the chain below without matching any branch.
			if (payInfoEntry.getBoolean("e_backbill")) {
				result = Boolean.FALSE;
			}
		}
		if (StringUtils.equals(WriteBackOperateEnum.CANCELREFUND.getValue(), operate)
				|| StringUtils.equals(WriteBackOperateEnum.CANCELRENOTE.getValue(), operate)) {
			if (!payInfoEntry.getBoolean("e_backbill")) {
				result = Boolean.FALSE;
			}
		} else if (StringUtils.equals(WriteBackOperateEnum.PAY.getValue(), operate)
				&& PayStatusEnum.PAYMENTSUCCESS.getValue().equals(payStatus)
		) {
			// A pay on an entry that already shows success is a repeat.
			result = Boolean.FALSE;
		} else if (StringUtils.equals(WriteBackOperateEnum.CANCELPAY.getValue(), operate)
				&& PayStatusEnum.PAYING.getValue().equals(payStatus)
		) {
			// 支付中状态下取消支付仍需反写，不视为重复执行
		} else if (StringUtils.equals(WriteBackOperateEnum.CHARGEBACK.getValue(), operate)
				&& PayStatusEnum.CLANCEL.getValue().equals(payStatus)
		) {
			// A chargeback on an entry that is already cancelled is a repeat.
			result = Boolean.FALSE;
		} else if (StringUtils.equals(WriteBackOperateEnum.DELETE.getValue(), operate)
				&& PayStatusEnum.NOTPAYING.getValue().equals(payStatus)
		) {
			// A delete on an entry that is already not paying is a repeat.
			result = Boolean.FALSE;
		}
		return result;
	}

	/**
	 * 缓存分录的最新状态，以便于重置表头状态
	 * @param pkId 主表单据主健
	 * @param entryPkId 需要缓存最新状态的分录主键
	 * @param status 分录状态
	 */
	private JSONObject cacheEntryPayStatus(final String pkId, final String entryPkId, final String status){
		// Builds the same key as getLockkey; the caller holds that lock, so the read-modify-write
		// below is not interleaved with another write-back for this application.
		String lockKey = LOCKKEY_PREFIX + pkId;
		String successStatusCache = (String)FiCacheHelper.getSessionlessCacheInstance().get(lockKey);
		JSONObject jsonObject;
		// A missing or empty cache value starts a new JSON object.
		if (EmptyUtil.isEmpty(successStatusCache)) {
			jsonObject = new JSONObject();
		} else {
			jsonObject = JSONObject.parseObject(successStatusCache);
		}
		// A second write for the same entry replaces its earlier status; for example, {"11": A}
		// with entry 12 and status B becomes {"11": A, "12": B}.
		jsonObject.put(entryPkId, status);
		// Each put restarts the 180-second expiry for the whole application's JSON.
		FiCacheHelper.getSessionlessCacheInstance().put(lockKey, jsonObject.toString(), LOCKTIMEOUT);
		return jsonObject;
	}
}
