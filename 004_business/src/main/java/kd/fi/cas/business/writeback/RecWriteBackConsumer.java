/*
 * Builds the argument list for write-back services from receipt bills (cas_recbill), with one map
 * per selected entry row. Each map holds the source links, a signed amount, core-bill fields and
 * header fields. getInvokeParams handles one task: it loads the bill by pk, or takes it from the
 * task's "info" parameter. getInvokeParamsList loads every task's bill in one query and builds the
 * same rows per task, skipping tasks that have no bill. Both return a one-element array holding
 * the row list, which WriteBackConfigInvoker passes to the configured service. Entry filtering
 * removes rows in place from the collection being read.
 */
package kd.fi.cas.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 收款单反写参数组装
 */
@SdkDeprecated
public class RecWriteBackConsumer extends WriteBackConfigInvoker {

	/**
	 * Single-task hook called by consumeTask. It yields one row map per entry left after
	 * filtering, so a bill with three entries of which two are listed in "entryPks" gives two
	 * maps.
	 */
	@Override
	protected Object[] getInvokeParams(WriteBackTask task) {
		List<Map<String,Object>> dispostData=new ArrayList<>();
		Object billPk = task.getBillPk();
		DynamicObjectCollection collection = task.getEntrys();
		// Both flags stay false unless a bill pk is set and the operation is not SUBMITVALIDATE.
		// In that case the task's own entries are used and false is sent for both.
		boolean bizType = false;
		boolean confirmlogo = false;
		Map<String, Object> customParams = task.getCustomParams();
		DynamicObject recBill;
		// With a pk, the full bill is reloaded, so every field read below is available. Without
		// one, the caller must supply the bill under the custom parameter key "info".
		if (EmptyUtil.isNoEmpty(billPk)){
			recBill = BusinessDataServiceHelper.loadSingle(billPk, "cas_recbill");
		}else{
			recBill = customParams != null ? (DynamicObject)customParams.get("info") : null;
		}
        if (CasHelper.isNotEmpty(billPk)) {
            // 非提交校验操作时从单据重新获取分录信息
            if (task.getOperation() != WriteBackOperateEnum.SUBMITVALIDATE) {
                collection = recBill.getDynamicObjectCollection("entry");
                DynamicObject recType = recBill.getDynamicObject("receivingtype");
				if ("101".equals(recType.getString("biztype"))) {
					bizType = true;
				}
				confirmlogo = recBill.getBoolean("confirmlogo");
			}
		}

		// 只保留指定的分录
		if (customParams != null) {
            // contains compares with equals, so the listed keys must be of the same boxed type
            // that getPkValue returns; a Long 5 does not match an Integer 5.
            List<Object> entryPks = (List<Object>)customParams.get("entryPks");
			if (entryPks != null) {
				// Removing through the iterator shrinks the collection itself, whether it is the
				// task's entries or the bill's entry collection.
				Iterator<DynamicObject> iterator = collection.iterator();
				while (iterator.hasNext()) {
					DynamicObject row = iterator.next();
					if (!entryPks.contains(row.getPkValue())) {
						iterator.remove();
					}
				}
			}
		}

		for (Iterator<DynamicObject> iterator = collection.iterator(); iterator.hasNext();) {
            DynamicObject entry = iterator.next();
			Map<String,Object> disposeRowInfo=new HashMap<>(26);
			disposeRowInfo.put("sourcepk",entry.getLong("e_sourcebillid"));
			disposeRowInfo.put("sourceentrypk",entry.getLong("e_sourcebillentryid"));
			//金额
			BigDecimal paidamt = entry.getBigDecimal("e_actamt");
			if(task.getSourceEntityKey().equals("fr_glreim_bill") ||
					task.getSourceEntityKey().equals("ar_finarbill")){
				paidamt = entry.getBigDecimal("e_receivableamt");
			}
			// For example, an e_actamt of 100.00 is sent as -100.00 for CANCELRECEIVE or UNSUBMIT,
			// and as 100.00 for any other operation.
			if (WriteBackOperateEnum.CANCELRECEIVE == task.getOperation()
					|| WriteBackOperateEnum.UNSUBMIT == task.getOperation()) {
				disposeRowInfo.put("amount", paidamt.negate());// 撤销时反写金额取反
			} else {
				disposeRowInfo.put("amount", paidamt);
			}
			disposeRowInfo.put("corebilltype",entry.getString("e_corebilltype"));
			disposeRowInfo.put("corebillno",entry.getString("e_corebillno"));
			disposeRowInfo.put("corebillid",entry.getLong("e_corebillid"));
			disposeRowInfo.put("biztype", bizType);
			disposeRowInfo.put("operation", task.getOperation().getValue());
			disposeRowInfo.put("confirmlogo", confirmlogo);
			disposeRowInfo.put("targetentrypk",entry.getPkValue());
			// targetpk is the task's pk as given, so rows built from an "info" bill carry whatever
			// empty value the task held.
			disposeRowInfo.put("targetpk",billPk);
			disposeRowInfo.put("targetbilltype",task.getEntityKey());
			disposeRowInfo.put("targetbillno",recBill.get("billno"));
			// Only the payee date varies by source bill type; all other header fields are copied
			// the same way for every row.
			if ("cfm_loanbill".equals(recBill.getString("sourcebilltype"))){
				// 源单为cfm_loanbill时收款日期取业务日期
				disposeRowInfo.put("payeedate",recBill.get("bizdate"));
			}else{
				disposeRowInfo.put("payeedate",recBill.get("payeedate"));
			}

			disposeRowInfo.put("sourcebillid",recBill.get("sourcebillid"));
			disposeRowInfo.put("txt_description",recBill.get("txt_description"));//摘要
			disposeRowInfo.put("fee",recBill.get("fee"));//手续费
			disposeRowInfo.put("bizdate",recBill.get("bizdate"));//日期
			// The bill must have a currency set, because getPkValue is called on it directly.
			disposeRowInfo.put("currencypk",recBill.getDynamicObject("currency").getPkValue());//币别Pk
			disposeRowInfo.put("isfromwriteoff",recBill.get("isfromwriteoff"));//核销标识
			disposeRowInfo.put("matchflag",recBill.get("matchflag"));//是否已匹配标识
			dispostData.add(disposeRowInfo);
		}

		// The list is wrapped as the single element of the array, because the consistency path
		// forwards only params[0].
		return new Object[]{dispostData};
	}
	/**
	 * Batch hook called by consumeTaskList. It builds the same row maps as getInvokeParams, but
	 * for all tasks into one flat list in task order.
	 */
	@Override
	protected Object[] getInvokeParamsList(List<WriteBackTask> task) {
		// Null pks are collected too. Only the fields named in the load call are fetched, so any
		// new field read in the loop must be added there as well.
		List<Object> billPks = task.stream().map(writeBackTask -> writeBackTask.getBillPk()).collect(Collectors.toList());

		//一次性查出所有反写单据

		DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill",
				"id,billno,sourcebilltype,bizdate,sourcebillid,receivingtype,confirmlogo,payeedate," +
						"txt_description,fee,bizdate,currency,isfromwriteoff,matchflag,entry,entry.e_sourcebillid," +
						"entry.e_sourcebillentryid,entry.e_actamt,entry.e_receivableamt,entry.e_corebilltype,entry.e_corebillno," +
						"entry.e_corebillid",
				new QFilter[]{new QFilter("id", "in", billPks)});
		// The map is keyed by each loaded bill's pk. The lookup below converts the task's pk to
		// Long, so a pk passed as a String still finds its bill.
		Map<Object, DynamicObject> recBillMap = Arrays.stream(recBills).collect(Collectors.toMap(recBill -> recBill.getPkValue(), Function.identity()));
		List<Map<String,Object>> listAll= new ArrayList<>();
		for (WriteBackTask writeBackTask : task) {
			Object billPk = writeBackTask.getBillPk();
			DynamicObjectCollection collection = writeBackTask.getEntrys();
			boolean bizType = false;
			boolean confirmlogo = false;
			// The lookup uses the task's own key as a Long. Without a bill pk, recBill comes from
			// customParams "info"; a task whose receipt is neither loaded nor given is skipped.
			DynamicObject recBill = EmptyUtil.isNoEmpty(billPk) ? recBillMap.get(Long.valueOf(String.valueOf(billPk))) : null;
			if (!EmptyUtil.isNoEmpty(billPk) && writeBackTask.getCustomParams() != null) {
				recBill = (DynamicObject) writeBackTask.getCustomParams().get("info");
			}
			if (recBill == null) {
				continue;
			}
			if (CasHelper.isNotEmpty(billPk)) {
				// 非提交校验操作时从单据重新获取分录信息
				if (writeBackTask.getOperation() != WriteBackOperateEnum.SUBMITVALIDATE) {
					collection = recBill.getDynamicObjectCollection("entry");
					DynamicObject recType = recBill.getDynamicObject("receivingtype");
					if ("101".equals(recType.getString("biztype"))) {
						bizType = true;
					}
					confirmlogo = recBill.getBoolean("confirmlogo");
				}
			}

			// 只保留指定的分录
			Map<String, Object> customParams = writeBackTask.getCustomParams();
			if (customParams != null) {
				List<Object> entryPks = (List<Object>)customParams.get("entryPks");
				if (entryPks != null) {
					Iterator<DynamicObject> iterator = collection.iterator();
					while (iterator.hasNext()) {
						DynamicObject row = iterator.next();
						if (!entryPks.contains(row.getPkValue())) {
							iterator.remove();
						}
					}
				}
			}

			// Rows here also carry "operate", holding the same value as "operation", in addition
			// to every key the single-task path writes.
			for (Iterator<DynamicObject> iterator = collection.iterator(); iterator.hasNext(); ) {
				DynamicObject entry = iterator.next();
				Map<String,Object> disposeRowInfo=new HashMap<>(26);
				disposeRowInfo.put("operate", writeBackTask.getOperation().getValue());
				disposeRowInfo.put("sourcepk",entry.getLong("e_sourcebillid"));
				disposeRowInfo.put("sourceentrypk",entry.getLong("e_sourcebillentryid"));
				//金额
				BigDecimal paidamt = entry.getBigDecimal("e_actamt");
				if(writeBackTask.getSourceEntityKey().equals("fr_glreim_bill") ||
						writeBackTask.getSourceEntityKey().equals("ar_finarbill")){
					paidamt = entry.getBigDecimal("e_receivableamt");
				}
				if (WriteBackOperateEnum.CANCELRECEIVE == writeBackTask.getOperation()
						|| WriteBackOperateEnum.UNSUBMIT == writeBackTask.getOperation()) {
					disposeRowInfo.put("amount", paidamt.negate());// 撤销时反写金额取反
				} else {
					disposeRowInfo.put("amount", paidamt);
				}
				disposeRowInfo.put("corebilltype",entry.getString("e_corebilltype"));
				disposeRowInfo.put("corebillno",entry.getString("e_corebillno"));
				disposeRowInfo.put("corebillid",entry.getLong("e_corebillid"));
				disposeRowInfo.put("biztype", bizType);
				disposeRowInfo.put("operation", writeBackTask.getOperation().getValue());
				disposeRowInfo.put("confirmlogo", confirmlogo);
				disposeRowInfo.put("targetentrypk",entry.getPkValue());
				disposeRowInfo.put("targetpk",billPk);
				disposeRowInfo.put("targetbilltype",writeBackTask.getEntityKey());
				disposeRowInfo.put("targetbillno",recBill.get("billno"));
				if ("cfm_loanbill".equals(recBill.getString("sourcebilltype"))){
					// 源单为cfm_loanbill时收款日期取业务日期
					disposeRowInfo.put("payeedate",recBill.get("bizdate"));
				}else{
					disposeRowInfo.put("payeedate",recBill.get("payeedate"));
				}

				disposeRowInfo.put("sourcebillid",recBill.get("sourcebillid"));
				disposeRowInfo.put("txt_description",recBill.get("txt_description"));//摘要
				disposeRowInfo.put("fee",recBill.get("fee"));//手续费
				disposeRowInfo.put("bizdate",recBill.get("bizdate"));//日期
				disposeRowInfo.put("currencypk",recBill.getDynamicObject("currency").getPkValue());//币别Pk
				disposeRowInfo.put("isfromwriteoff",recBill.get("isfromwriteoff"));//核销标识
				disposeRowInfo.put("matchflag",recBill.get("matchflag"));//是否已匹配标识
				listAll.add(disposeRowInfo);
			}
		}
		// Rows from all tasks go out together as one argument, so the service receives a single
		// list for the whole batch.
		return new Object[]{listAll};
	}


}
