/*
 * Submit operation for the payment info change bill. It registers the submit and settlement-type
 * validators. For each receipt-account change raised from a payment application, it loads the
 * source application, sets every entry referenced by a change entry's sourceentryid to CHGING, and
 * saves it. The audit operation later moves those entries to CHGED, and the delete operation
 * recomputes them.
 */
package kd.fi.cas.opplugin.changebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.PayApplyRecChgStatusEnum;
import kd.fi.cas.validator.PayInfoChgSubmitValidator;
import kd.fi.cas.validator.settletype.PayInfoChgSettleTypeValidator;

/**
 * @Desc 付款信息修改单 提交
 **/
public class PayApplyRecChgSubmitOp extends AbstractOperationServicePlugIn {
	private static final String RECCHG = "recchg";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("id");
		fieldKeys.add("chgtype");
		fieldKeys.add("sourcetype");
		fieldKeys.add("sourcebillid");
		fieldKeys.add("entrys");
		fieldKeys.add("entrys.sourceentryid");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.getValidators().add(new PayInfoChgSubmitValidator());
		e.addValidator(new PayInfoChgSettleTypeValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dynamicObject : dataEntities) {
			if (dynamicObject.getString("chgtype").equals(RECCHG) && dynamicObject.getString("sourcetype").equals("cas_payapplybill")) {
				// 将来源单分录的变更状态置为变更中
				DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entrys");
				Long sourcebillid = (Long) dynamicObject.get("sourcebillid");
				DynamicObject cas_payapplybill = BusinessDataServiceHelper.loadSingle(sourcebillid, "cas_payapplybill");
				DynamicObjectCollection applyentrys = cas_payapplybill.getDynamicObjectCollection("cas_payapplyentry");
				applyentrys.forEach(item -> {
					entrys.forEach(entry -> {
						// Application entries that no change entry references keep their current
						// change status.
						if (item.getPkValue().equals(entry.get("sourceentryid"))) {
							item.set("e_chgstatus", PayApplyRecChgStatusEnum.CHGING.getValue());
						}
					});
				});

				// Only the source application is saved here; this step makes no field updates to
				// the change bill itself.
				SaveServiceHelper.update(cas_payapplybill);
			}
		}
	}

}
