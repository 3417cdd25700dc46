/*
 * Handles submission of a receipt change bill. It asks for the fields it needs and adds two
 * validators. Inside the transaction it fills payer and default values on each change bill, then
 * marks each bill's source receipt with status "E" and saves that receipt. After the transaction,
 * if the org's "cs113" parameter is 2 and the "source" option is "sm" or "claim", it saves a link
 * from the source receipt to the change bill. For "claim" it first deletes the ration record in
 * its own separate transaction.
 */
package kd.fi.cas.opplugin.recchg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.ChangeTypeEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.enums.SourceSysEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.validator.ReceivingBillSubmitValidator;
import kd.fi.cas.validator.recchg.ReceivingBillChgValidator;

public class RecbillchangeSubmitOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("id");
		fieldKeys.add("sourcebillid");
		fieldKeys.add("sourcebilltype");
		fieldKeys.add("billstatus");
		fieldKeys.add("bbillstatus");
		fieldKeys.add("chgreson");
		fieldKeys.add("payerformid");
		fieldKeys.add("isdelete");
		fieldKeys.add("actrecamt");
		fieldKeys.add("isdelete");
		fieldKeys.add("actrecamtsour");
		fieldKeys.add("fee");
		fieldKeys.add("settletype");
		fieldKeys.add("accountbank");
		fieldKeys.add("receivingtype");
		fieldKeys.add("payertype");
		fieldKeys.add("payername");
		fieldKeys.add("changetype");
		fieldKeys.add("sourcesys");
		fieldKeys.add("payertype");
		fieldKeys.add("itempayer");
		fieldKeys.add("itempayertype");
		fieldKeys.add("payer");
		fieldKeys.add("accountcash");
		fieldKeys.add("isagent");
		fieldKeys.add("multireceivingtype");
		fieldKeys.add("currency");
		fieldKeys.add("bookdate");
		fieldKeys.add("txt_description");
		fieldKeys.add("hotaccount");
		fieldKeys.add("redvirtual");
		fieldKeys.add("billno");
		// The entry properties of the change bill's "entry" collection are added as well, so the
		// validators and plugin code can read entry rows.
		fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_recbill_change", "entry"));
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		ReceivingBillSubmitValidator validator = new ReceivingBillSubmitValidator();
		ReceivingBillChgValidator validatorChg = new ReceivingBillChgValidator();
		e.addValidator(validator);
		e.addValidator(validatorChg);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String source = this.getOption().getVariableValue("source", null);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject data : dataEntities) {
			// The "cs113" parameter is read for each bill's org, so bills from different orgs in
			// one batch can take different paths. A value of 1 sets the hot account flag here; a
			// value of 2 is checked after the transaction.
			int changeType = SystemParameterHelper.getParameterInteger(data.getDynamicObject("org").getLong("id"), "cs113");
			if (changeType == 1) {
				data.set("hotaccount", HotAccountEnum.HOTBILL.getValue());
			}
			// The header payer type and payer are copied into the item payer fields. The same
			// payer value is written to both itempayer and itempayer_id.
			data.set("itempayertype", data.get("payertype"));
			data.set("itempayer", data.get("payer"));
			data.set("itempayer_id", data.get("payer"));
		}
		// Each bill's source receipt is loaded and updated.
		for (DynamicObject data : dataEntities) {
			// This loop runs after every bill in the batch has been filled by the loop above.
			markSourceBill(data, source);
		}
	}

	private void markSourceBill(DynamicObject data, String source) {
		// One receipt is loaded and saved per change bill, so a batch of n bills makes n loads and
		// n separate saves.
		DynamicObject recBill = BusinessDataServiceHelper.loadSingle(data.get("sourcebillid"), data.getString("sourcebilltype"));
		// The status is set whatever the source option is. Only the "claim" source also resets
		// isunclaim.
		recBill.set("billstatus", "E");
		if (StringUtils.equals("claim", source)) {
			recBill.set("isunclaim", false);
		}
		// The defaults for sourcesys and changetype apply to each bill.
		if (EmptyUtil.isEmpty(data.get("sourcesys"))) {
			data.set("sourcesys", SourceSysEnum.CAS.getValue());
		}
		if (EmptyUtil.isEmpty(data.get("changetype"))) {
			data.set("changetype", ChangeTypeEnum.HAND.getValue());
		}
		SaveServiceHelper.save(new DynamicObject[] {recBill});
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		for (DynamicObject data : e.getDataEntities()) {
			int changeType = SystemParameterHelper.getParameterInteger(data.getDynamicObject("org").getLong("id"), "cs113");
			// The source option is read again for each bill, but it is the same for the whole
			// operation.
			String source = this.getOption().getVariableValue("source", null);
			if (changeType == 2 && !EmptyUtil.isEmpty(source)) {
				if ("sm".equals(source) || "claim".equals(source)) {
					Long recBillChangeId = (Long) data.getPkValue();
					Long sourcebillid = (Long) data.get("sourcebillid");
					if (!EmptyUtil.isEmpty(source) && "claim".equals(source)) {
						TXHandle txHandle = null;
						Throwable primaryError = null;
						try {
							// TX.requiresNew starts a transaction apart from the operation's own.
							// Any exception from deleteRation is caught and dropped, so
							// saveRelation below still runs.
							txHandle = TX.requiresNew("updateRation");

							try {
								CasBotpHelper.deleteRation(sourcebillid, recBillChangeId);
							} catch (Exception ignored) {
							}
						} catch (Throwable error) {
							primaryError = error;
							throw error;
						} finally {
							if (txHandle != null) {
								// When the body has failed, an error from close is attached to the
								// first error as a suppressed exception, so the first error is the
								// one rethrown.
								if (primaryError != null) {
									try {
										txHandle.close();
									} catch (Throwable closeError) {
										primaryError.addSuppressed(closeError);
									}
								} else {
									txHandle.close();
								}
							}

						}
					}
					// This runs for both "sm" and "claim" and links the cas_recbill source to the
					// cas_recchgbill change bill.
					CasBotpHelper.saveRelation("cas_recbill", sourcebillid, "cas_recchgbill", recBillChangeId);
				}
			}
		}
	}
}
