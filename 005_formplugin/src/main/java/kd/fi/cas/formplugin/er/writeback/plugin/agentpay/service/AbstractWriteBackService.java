/*
 * Writes amounts from agent pay bill entries back into the source bill entries and headers, and
 * checks that the generated amounts do not exceed the source. The opType field picks the branch in
 * sumBuildAmount and writeBackEntryAmount, so it must be non-null before either is called.
 * writeBackEntryAmount adjusts an entry's accumulated paid amount and recomputes the amounts
 * derived from it. writeBackBillAmount then rolls the entry statuses up to the header. validator
 * adds the amounts from linked agent pay bills to the current target entry and hands the total to
 * the subclass's validatorBuildAmount.
 */
package kd.fi.cas.formplugin.er.writeback.plugin.agentpay.service;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public abstract class AbstractWriteBackService {

	/**
	 * Field name of the amount on an agent pay bill entry. It is read both from the target entry
	 * and from reloaded bills.
	 */
	protected static final String E_AMOUNT = "e_amount";
	
	/**
	 * Field on a target entry holding the source entry's key. It is compared as a string against
	 * the source primary key.
	 */
	protected static final String SOURCE_BILL_ID = "sourceentryid";

	/**
	 * Values compared in this class are "Save", "Draft", "Audit" and "UnAudit". Any other value
	 * skips those branches.
	 */
	protected String opType;

	private static final Log logger = LogFactory.getLog(AbstractWriteBackService.class);

	/**
	 * Appends the source fields that the write-back methods read or set. The list must be mutable,
	 * and duplicates are not removed.
	 */
	public void addKeys(List<String> keys) {
		keys.add("buildedamount"); // 已生单代发明细金额
		keys.add("orireceiveamount");// 收款单据明细金额
		keys.add("accexchangerate");// 本位币汇率
		//满足单据
		keys.add("billstatusfield");//分录满足状态
		keys.add("oriaccbalamount");// 分录原币累计核销金额
		keys.add("accbalamount");// 累计核销金额
		keys.add("oriaccpayedamount");// 分录原币累计实收金额
		keys.add("accpayedamount");// 分录本位币累计实收金额
		keys.add("oriaccnotpayamount");// 分录原币累计未收金额
		keys.add("accnotpayamount");// 分录本位币累计未收金额
		keys.add("billstatus");
	}

	/**
	 * @Description 保存或暂存时将源单据头状态置为F
	 */
	public void sumBuildAmount(DynamicObject sourceBill, DynamicObject targetBill) {
		// On Save or Draft, the source header status becomes F whatever the target bill holds.
		if (opType.equals("Save") || opType.equals("Draft")) {
			DynamicObject parentBill = (DynamicObject) sourceBill.getParent();
			parentBill.set("billstatus", "F");
		} else if (opType.equals("Delete")) {
		}
	}

	public void writeBackEntryAmount(DynamicObject sourceBill, DynamicObject targetBill) {
		if(targetBill==null) {return;}
		// On Audit, the target amount is added to the accumulated original-currency paid amount.
		// For example, 100 + 30 = 130.
		if (opType.equals("Audit")) {
		    BigDecimal unPayAmount =null ;
			String msg = targetBill.getParent() == null ? "" : ((DynamicObject) targetBill.getParent()).getString("billstatus");
			unPayAmount = sourceBill.getBigDecimal("oriaccpayedamount").add(targetBill.getBigDecimal("e_amount"));
			sourceBill.set("oriaccpayedamount", unPayAmount);
		//反审核
		} else if (opType.equals("UnAudit")) {
			DynamicObject parentTarObject = (DynamicObject) targetBill.getParent();//代发单
			//如果代发单状态为C则不反写
			if(parentTarObject.getString("billstatus").equals("C")) {
				return;
			}
			// The bill is reloaded from storage and passed through the remote
			// "decodeAmountForWriteBack" helper before its entry amount is read.
			DynamicObject agentPayBill = BusinessDataServiceHelper.loadSingle(parentTarObject.getPkValue(), "cas_agentpaybill");
			DispatchServiceHelper.invokeBizService("fi", "cas", "AgentPayBillHelper", "decodeAmountForWriteBack",
					new Object[] { agentPayBill });
			// If no entry matches the source key, zero is subtracted.
			BigDecimal writeBackAmount = getWriteBackAmount(agentPayBill, sourceBill.getPkValue());
			sourceBill.set("oriaccpayedamount", sourceBill.getBigDecimal("oriaccpayedamount").subtract(writeBackAmount));
		}
		// The derived fields are recomputed for every opType that reaches here. For example, with
		// paid 130, rate 2 and receive amount 200: accpayedamount is 260, oriaccnotpayamount is
		// 70, accnotpayamount is 140, and the status becomes F because 130 ≠ 200.
		BigDecimal payedAmount = sourceBill.getBigDecimal("oriaccpayedamount")
				.multiply(sourceBill.getBigDecimal("accexchangerate"));
		sourceBill.set("accpayedamount", payedAmount);
		// 原币累计核销金额
		sourceBill.set("oriaccbalamount", sourceBill.getBigDecimal("oriaccpayedamount"));
		sourceBill.set("accbalamount", sourceBill.getBigDecimal("accpayedamount"));
		// 原币累计未收金额 = 收款单据明细金额-原币累计实收金额
		sourceBill.set("oriaccnotpayamount",
				sourceBill.getBigDecimal("orireceiveamount").subtract(sourceBill.getBigDecimal("oriaccpayedamount")));
		BigDecimal notPayAmount = sourceBill.getBigDecimal("oriaccnotpayamount")
				.multiply(sourceBill.getBigDecimal("accexchangerate"));
		sourceBill.set("accnotpayamount", notPayAmount);
		// 是否已生单字段
		if (sourceBill.getBigDecimal("oriaccpayedamount").compareTo(sourceBill.getBigDecimal("orireceiveamount")) == 0) {
			sourceBill.set("billstatusfield", "G");
		} else {
			sourceBill.set("billstatusfield", "F");
		}
	}

	/**
	 * 取代发单中对应源分录的金额
	 * @param agentPayBill
	 * @param pkValue
	 * @return
	 */
	private BigDecimal getWriteBackAmount(DynamicObject agentPayBill, Object pkValue) {
		// Returns the E_AMOUNT of the first entry whose source entry id matches pkValue as a
		// string. Later matches are ignored.
		DynamicObjectCollection collection = agentPayBill.getDynamicObjectCollection("entry");
		BigDecimal writeBackAmount = BigDecimal.ZERO;
		for (DynamicObject entry : collection) {
			if (entry.getString("sourceentryid").equals(pkValue.toString())) {
				writeBackAmount = entry.getBigDecimal(E_AMOUNT);
				break;
			}
		}
		return writeBackAmount;
	}
	
	/**
	 * @Description ,代发工作台生单反写单据头的状态
	 * @param sourceBill
	 */
	public void writeBackBillAmount(DynamicObject sourceBill) {
		//----------------- 代发订单处理 --------------
		int payedCount = 0;
		// The header becomes G only when every "accountentry" row is G. Otherwise it becomes F. An
		// empty collection gives 0 == 0, so the header becomes G.
		DynamicObject sourceParentBill = (DynamicObject) sourceBill.getParent();
		DynamicObjectCollection coll = ((DynamicObject) sourceBill.getParent()).getDynamicObjectCollection("accountentry");
		try {
			for (DynamicObject dyObject : coll) {
				//判断源单分录是否生成收款单，如果已生收款单则字段变为G
				if ("G".equals(dyObject.get("billstatusfield"))) {
					++payedCount;
				}
			}
			if(payedCount==coll.size()) {
				sourceParentBill.set("billstatus", "G");
			}else {
				sourceParentBill.set("billstatus","F");
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	public void validator(DynamicObject sourceBill, DynamicObject targetBill, AfterExcessCheckEventArgs e) {
		// 源分录对应的父单据（来源报销单或其他类型代发单据）
		DynamicObject parentSourceBill = (DynamicObject) sourceBill.getParent();
		String entityNumber = parentSourceBill.getDataEntityType().getName();
		// The BOTP tracker returns the ids of downstream bills, keyed by entity number, for the
		// source header.
		Map<String, HashSet<Long>> result = BFTrackerServiceHelper.findTargetBills(entityNumber,
				new Long[] { Long.valueOf(parentSourceBill.getPkValue().toString()) });
		// 目标分录对应的父单据（代发单）
		DynamicObject targetParentBill = (DynamicObject) targetBill.getParent();
		String targetEntityNumber = targetParentBill.getDataEntityType().getName();
		Set<Long> ids = new HashSet<>();
		// Only the ids for the target's entity number are kept. If there are none, an empty set is
		// loaded and the total is just the current amount.
		for (Map.Entry<String, HashSet<Long>> entry : result.entrySet()) {
			if (entry.getKey().equals(targetEntityNumber)) {
				ids = entry.getValue();
				break;
			}
		}
		// The ids are loaded as agent pay bills, whatever entity name the target header has.
		DynamicObjectType type = EntityMetadataCache.getDataEntityType("cas_agentpaybill");
		DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(), type);//查询目标单据，代发单
		BigDecimal totalBuildAmount = BigDecimal.ZERO;
		// The bill that owns the current target entry is skipped, because its amount is added from
		// the in-memory target entry further down.
		for (int i = 0; i < bills.length; i++) {
			//判断当前目标单据是否与目标分录对应代发单为同一个单据
			if (!bills[i].getPkValue().toString().equals(targetParentBill.getPkValue().toString())) {
				DispatchServiceHelper.invokeBizService("fi", "cas", "AgentPayBillHelper", "decodeAmountForWriteBack",
						new Object[] { bills[i] });
				DynamicObjectCollection collection = bills[i].getDynamicObjectCollection("entry");
				for (DynamicObject entry : collection) {//查询源单据对应目标单据金额
					String targetBillStatus = bills[i].getString("billstatus");
					// An entry counts only if it points at this source entry and its bill status
					// is one of the letters A to E.
					if (entry.getString(SOURCE_BILL_ID).equals(sourceBill.getPkValue().toString())
							&& "ABCDE".contains(targetBillStatus)) {
						totalBuildAmount = totalBuildAmount.add(entry.getBigDecimal(E_AMOUNT));
					}
				}
			}
		}
		// Example: other bills contribute 40 and 20, and the current entry is 30, so the total
		// passed to the subclass is 90.
		totalBuildAmount = totalBuildAmount.add(targetBill.getBigDecimal(E_AMOUNT));
		// The check runs only while the target header is in status A or B. When the subclass
		// returns false, the excess is flagged with a message naming the entry's payee.
		if ("A".equals(targetParentBill.getString("billstatus")) || "B".equals(targetParentBill.getString("billstatus"))) {
			boolean reusltFlag = validatorBuildAmount(totalBuildAmount, sourceBill);
			if (!reusltFlag) {
				e.setExcess(true);
				String payerName = targetBill.getString("payeename");
				e.setMessage(String.format(ResManager.loadKDString("代发分录%s的本次收款金额累加后超出源报销单对应分录的收款金额，提交失败", "AbstractWriteBackService_0", "fi-cas-formplugin", new Object[0]), payerName));
			}
		}
	}

	/**
	 * @Description:获取比较结果是否可以生单，true可以生单，false不可以生单
	 * @param totalAmount
	 * @param sourceBill
	 * @return
	 */
	public abstract boolean validatorBuildAmount(BigDecimal totalAmount, DynamicObject sourceBill);

}
