/*
 * Unsubmit operation for receipt bills. It loads source and entry fields, checks the write-back
 * for unsubmit, reverses the source-bill write-back inside the transaction, and runs over-amount
 * handling after it. Bills are grouped by source bill type so that each type gets one batch
 * write-back call. Bills without a source type skip the write-back but still go through
 * over-amount handling.
 */
package kd.fi.cas.opplugin.recbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.RecWriteBackConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.rec.RecBillWriteBackValidator;

/**
 * @描述 收款单反提交操作插件
 */
public class ReceivingBillUnSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> lst = e.getFieldKeys();
		lst.add("confirmlogo");
		lst.add("sourcebilltype");
		// All cas_recbill entry properties are loaded so the write-back and over-amount steps can
		// read entry data.
		lst.addAll(EntityPropertyHelper.getEntryPropertys(
				"cas_recbill", "entry"));
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
	    e.addValidator(new RecBillWriteBackValidator(WriteBackOperateEnum.UNSUBMITVALIDATE));
    }

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		//按源单类型分组反写源单
		Map<String, List<DynamicObject>> grpByType = Arrays.stream(e.getDataEntities())
				.filter(b -> EmptyUtil.isNoEmpty(b.getString("sourcebilltype")))
				.collect(Collectors.groupingBy(b -> b.getString("sourcebilltype")));

		if (!grpByType.isEmpty()){
			for (Map.Entry<String, List<DynamicObject>> mapEntry : grpByType.entrySet()) {
				String sourceBillType = mapEntry.getKey();
				List<DynamicObject> recBills = mapEntry.getValue();
				WriteBackServiceImpl.getInstance().batchWriteBack(recBills, WriteBackOperateEnum.UNSUBMIT, RecWriteBackConsumer.class, sourceBillType);
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		//超额处理
		for (DynamicObject info : e.getDataEntities()) {
			// Runs for each bill after the transaction, including bills that had no source type.
			RecBillOverAmountHelper.writeBackOp(info, WriteBackOperateEnum.UNSUBMIT,false);
		}
	}

}
