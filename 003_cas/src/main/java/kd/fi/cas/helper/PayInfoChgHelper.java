/*
 * Creates payment-information change bills from a bill selected in a list view, sends a notice to
 * the user who must make the change, copies changed payee details back onto source bill rows, and
 * checks whether a change bill alters anything. saveChangeChg loads the first selected bill and
 * copies fields into a new "cas_paychgbill". For pay changes it copies header payment fields;
 * otherwise it copies the chosen detail rows. It then saves the bill and, on success, passes the
 * new id and the change reason to sendNoticeMessage. reWriteAgtEntryInfo and payInfoChanged read a
 * change bill's "entrys" rows: the first copies non-empty after-values back to source rows matched
 * through sourceentryid, and the second reports whether the relevant after-values are set.
 */
package kd.fi.cas.helper;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.param.ClaimNoticeMesParam;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Stateless static helpers; no fields are shared between calls.
 */
public class PayInfoChgHelper {

	/**
	 * Requires at least one selected row in the "billlistap" list, since get(0) is called
	 * unconditionally; only that first row's bill is used. The data map supplies the reason, bill
	 * name and number, both candidate users, the action, and an optional JSON array of entry ids.
	 */
	public static void saveChangeChg(IFormView view, String btnGroup, Map<String, Object> data) {
		String sourcetype = view.getFormShowParameter().getFormId();
		// In a list view the form id is the list's own id, so the bill entity id is taken from the
		// list parameter instead.
		if (view.getFormShowParameter() instanceof ListShowParameter) {
			ListShowParameter lp = (ListShowParameter) view.getFormShowParameter();
			sourcetype = lp.getBillFormId();
		}
		Object userField = data.get("userField");
		String changeCause = (String) data.get("changeCause");
		Object billNo = data.get("billNo");
		Object billName = data.get("billName");
		Object creator = data.get("creator");
		String sourceAction = (String) data.get("sourceAction");

		BillList billList = (BillList) view.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Long sourceId = (Long) selectedRows.get(0).getPrimaryKeyValue();
		DynamicObject bizBill = BusinessDataServiceHelper.loadSingle(sourceId, sourcetype);
		DynamicObjectCollection entry = bizBill.getDynamicObjectCollection("entry");
		// An absent or empty selection leaves the list empty, and an empty list lets every entry
		// row through the filter below.
		Object selectEntryRowStr = data.get("selectEntryRows");
		List<Object> selectEntryRows = new ArrayList<>(10);
		if (!EmptyUtil.isEmpty(selectEntryRowStr)) {
			selectEntryRows = JSONArray.parseArray(selectEntryRowStr.toString(), Object.class);
		}
		List<DynamicObject> selectAgtEntryDo = new ArrayList<>();
		for (DynamicObject rowDO : entry) {
			// Rows are kept only when their pk is in the parsed list; for example, a selection of
			// [101, 102] keeps just those two rows.
			if (selectEntryRows.size() >= 1 && !selectEntryRows.contains(rowDO.getPkValue())) {
				continue;
			}
			selectAgtEntryDo.add(rowDO);
		}

		DynamicObject payChgBillObj = BusinessDataServiceHelper.newDynamicObject("cas_paychgbill");
		payChgBillObj.set("billstatus", "A");
		payChgBillObj.set("sourcebillno", bizBill.get("billno"));
		// The match ignores case, so "payAction" or "PAYACTION" gives paychg, and any other value,
		// null included, gives recchg; payInfoChanged branches on these two values.
		if ("payAction".equalsIgnoreCase(sourceAction)) {
			payChgBillObj.set("chgtype", "paychg");
		} else {
			payChgBillObj.set("chgtype", "recchg");
		}
		payChgBillObj.set("sourcetype", sourcetype);
		payChgBillObj.set("sourcebilltype", sourcetype);
		payChgBillObj.set("sourcebillid", sourceId);
		payChgBillObj.set("org", bizBill.getDynamicObject("org") == null ? null : bizBill.getDynamicObject("org"));
		// The source bill must have a currency, because getLong is called on it without a null
		// check.
		payChgBillObj.set("sourcecurrency", bizBill.getDynamicObject("currency").getLong("id"));
		payChgBillObj.set("applyuser", Long.valueOf(RequestContext.get().getUserId()));
		payChgBillObj.set("remark", changeCause);
		// 变更类型：B 由经办人进行变更；其他由指定人员进行变更
		Object alterationUser = "B".equals(btnGroup) ? creator : userField;
		// The same object is later sent to sendNoticeMessage, which casts it to DynamicObject, so
		// creator or userField must hold a DynamicObject.
		payChgBillObj.set("alterationuser", alterationUser);
		payChgBillObj.set("billname", billName);
		payChgBillObj.set("billscode", billNo);
		payChgBillObj.set("chgdate", DateUtils.getCurrentDate());

		// 是否需要加密可见
		boolean needEncrypVisable = isNeedEncrypVisable(bizBill);
		// A pay change gets a single row built from the header fields; a receipt change gets one
		// row per selected detail row.
		DynamicObjectCollection entryObjCol = payChgBillObj.getDynamicObjectCollection("entrys");
		if ("payAction".equalsIgnoreCase(sourceAction)) {
			DynamicObject entryObj = entryObjCol.addNew();
			entryObj.set("Seq", 0);
			entryObj.set("paychannel", bizBill.get("paymentchannel"));
			DynamicObject settletypeObj = bizBill.getDynamicObject("settletype");
			Long settletype = null;
			// An empty settlement type leaves the row's settletype as null.
			if (!EmptyUtil.isEmpty(settletypeObj)) {
				settletype = (Long) settletypeObj.getPkValue();
			}
			entryObj.set("settletype", settletype);
			entryObj.set("settletnumber", bizBill.getString("settletnumber"));
			// Only one payer account is filled: the cash account for a cash settlement type,
			// otherwise the bank account.
			if (BaseDataHelper.isSettleTypeCash(settletypeObj)) {
				DynamicObject payeracctcashObj = bizBill.getDynamicObject("accountcash");
				Long payeracctcash = null;
				if (!EmptyUtil.isEmpty(payeracctcashObj)) {
					payeracctcash = (Long) payeracctcashObj.getPkValue();
				}
				entryObj.set("payeracctcash", payeracctcash);
			} else {
				DynamicObject payeracctbankObj = bizBill.getDynamicObject("payeracctbank");
				Long payeracctbank = null;
				if (!EmptyUtil.isEmpty(payeracctbankObj)) {
					payeracctbank = (Long) payeracctbankObj.getPkValue();
				}
				entryObj.set("payeracctbank", payeracctbank);
			}
			DynamicObject payerbankObj = bizBill.getDynamicObject("payerbank");
			Long payerbank = null;
			if (!EmptyUtil.isEmpty(payerbankObj)) {
				payerbank = (Long) payerbankObj.getPkValue();
			}
			entryObj.set("payerbank", payerbank);
			entryObj.set("actpayamt", bizBill.get("payamount"));
			entryObj.set("bizdate", bizBill.get("bizdate"));
			String businessType = bizBill.getString("businesstype");
			entryObj.set("businesstype", businessType);
			// Institution code and name are copied only for the WALLETUP business type.
			if (PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)) {
				entryObj.set("institutioncode", bizBill.get("institutioncode"));
				entryObj.set("institutionname", bizBill.get("institutionname"));
			}

			// Before and after combine flags start with the same value, so payInfoChanged sees a
			// difference only once the after flag is edited.
			if ("cas_agentpaybill".equals(sourcetype)) {
				entryObj.set("iscombinerecord", bizBill.get("isagencypersonpay"));
				entryObj.set("isaftercombinerecord", bizBill.get("isagencypersonpay"));
			}
		} else {
			// Rows follow the source entry order, numbered from 0.
			int seq = 0;
			for (DynamicObject selectAgtEntry : selectAgtEntryDo) {
				DynamicObject entryObj = entryObjCol.addNew();
				// For a bill marked as encrypted, the amount is written as 0 instead of the row
				// amount.
				entryObj.set("actpayamt", needEncrypVisable ? new BigDecimal("0") : selectAgtEntry.getBigDecimal("e_amount"));
				// Without a payee, recer becomes an empty string and recerid below becomes null.
				entryObj.set("recer", EmptyUtil.isEmpty(selectAgtEntry.get("payee")) ? "" : selectAgtEntry.getDynamicObject("payee").getString("name"));
				entryObj.set("recername", selectAgtEntry.get("payeename"));
				entryObj.set("recacctbank", selectAgtEntry.get("payeeacctbank"));
				entryObj.set("payeebankname", selectAgtEntry.get("payeebankname"));
				entryObj.set("usage", selectAgtEntry.get("e_remark"));
				entryObj.set("payeetype", selectAgtEntry.get("importpayeetype"));
				// This id links the change row to its source row; reWriteAgtEntryInfo matches on
				// it.
				entryObj.set("sourceentryid", selectAgtEntry.getPkValue());
				entryObj.set("recerid", selectAgtEntry.getDynamicObject("payee") == null ? null : selectAgtEntry.getDynamicObject("payee").getPkValue());
				entryObj.set("recprovince", selectAgtEntry.get("recprovince"));
				entryObj.set("reccity", selectAgtEntry.get("reccity"));
				entryObj.set("recbanknumber", selectAgtEntry.get("payeebanknumber"));
				entryObj.set("Seq", seq++);

			}
		}
		// If the save fails, nothing further happens and no notice is sent.
		OperationResult operationResult = SaveServiceHelper.saveOperate("save", "cas_paychgbill", new DynamicObject[] {payChgBillObj},
				OperateOption.create());
		if (operationResult.isSuccess()) {
			Map<String, Object> payChgMap = new HashMap<>();
			// Only one object was saved, so the first success pk is the new change bill's id.
			payChgMap.put("id", operationResult.getSuccessPkIds().get(0));
			payChgMap.put("btnGroup", btnGroup);
			payChgMap.put("changeCause", changeCause);
			payChgMap.put("alterationUser", alterationUser);
			payChgMap.put("billName", billName);
			payChgMap.put("billNo", billNo);
			Long messageId = sendNoticeMessage(payChgMap);
			// The success message appears only when the notice call returns an id.
			if (null != messageId) {
				view.showSuccessNotification(
						ResManager.loadKDString("通知成功，可在支付信息变更列表查看变更进度", "PayInfoChgHelper_0", "fi-cas-common", new Object[0]),
						4000);
			}
		}
	}

	/**
	 * Builds a "payInfoChg" notice for the single user in alterationUser, which must be a non-null
	 * DynamicObject. btnGroup "B" puts bill name, number and reason into the content, and "C" puts
	 * only the reason; any other value leaves the content unset. The result is whatever
	 * RecClaimHelper.sendNoticeMessage returns.
	 */
	@SdkDeprecated
	public static Long sendNoticeMessage(Map<String, Object> payChgMap) {
		ClaimNoticeMesParam param = new ClaimNoticeMesParam();
		param.setTag(ResManager.loadKDString("收款变更", "PayInfoChgHelper_1", "fi-cas-common", new Object[0]));
		param.setTitle(ResManager.loadKDString("1笔业务支付失败，需要重新确认收款方信息并完成变更，请尽快处理", "PayInfoChgHelper_2", "fi-cas-common", new Object[0]));
		if ("B".equals(payChgMap.get("btnGroup"))) {
			param.setContent(String.format(ResManager.loadKDString("【%1$s】【%2$s】由于【%3$s】，导致付款失败，请重新确认后填写到变更后信息中", "PayInfoChgHelper_3", "fi-cas-common", new Object[0]),
					payChgMap.get("billName"), payChgMap.get("billNo"), payChgMap.get("changeCause")));
		} else if ("C".equals(payChgMap.get("btnGroup"))) {
			param.setContent(String.format(ResManager.loadKDString("由于【%s】，导致付款失败，请重新确认后填写到变更后信息中", "PayInfoChgHelper_4", "fi-cas-common", new Object[0]),
					payChgMap.get("changeCause")));
		}
		param.setNoticeType("payInfoChg");
		DynamicObject alterationUserObj = (DynamicObject)payChgMap.get("alterationUser");
		Long userIds = (Long) alterationUserObj.getPkValue();
		param.setUserIds(Collections.singleton(userIds));
		// Links the notice to the change bill saved by the caller.
		param.setPkId((Long)payChgMap.get("id"));
		return RecClaimHelper.sendNoticeMessage(param);
	}

	/**
	 * Reads the bill's isencryption flag; saveChangeChg uses it to blank row amounts.
	 */
	public static boolean isNeedEncrypVisable(DynamicObject agentBill) {
		return agentBill.getBoolean("isencryption");
	}

	/**
	 * Updates only the in-memory source rows and does not save them. Each change row is compared
	 * with every source row, pairing them when the source pk equals the change row's
	 * sourceentryid.
	 */
	public static void reWriteAgtEntryInfo(DynamicObject sourceBizBill, DynamicObjectCollection chgBillEntrys) {

		DynamicObjectCollection entry = sourceBizBill.getDynamicObjectCollection("entry");
		for (DynamicObject chgRowData : chgBillEntrys) {

			for (DynamicObject agtEntryRow : entry) {
				if (agtEntryRow.getPkValue().equals(chgRowData.getLong("sourceentryid"))) {
					Object afterrecername = chgRowData.get("afterrecername");
					Object afterusage = chgRowData.get("afterusage");
					// Only non-empty after-values overwrite a source field, so a blank field keeps
					// the original value.
					if (!CasHelper.isEmpty(afterrecername)) {
						agtEntryRow.set("payeename", afterrecername);
					}
					if (!CasHelper.isEmpty(afterusage)) {
						agtEntryRow.set("e_remark", afterusage);
					}

					// The new account number is read from changerecacctbank, not from an "after"
					// field.
					String afterrecacctbank = chgRowData.getString("changerecacctbank");
					if (!CasHelper.isEmpty(afterrecacctbank)) {
						agtEntryRow.set("payeeacctbank", afterrecacctbank);
					}

					DynamicObject afterrecerbank = chgRowData.getDynamicObject("afterrecerbank");
					// When a new bank is given, its bd_bebank record is loaded from cache, and the
					// bank id, name, union number, region and international codes are copied from
					// it.
					if (!CasHelper.isEmpty(afterrecerbank)) {
						DynamicObject bebank = BusinessDataServiceHelper.loadSingleFromCache(afterrecerbank.getPkValue(),
								"bd_bebank");
						if (CasHelper.isNotEmpty(bebank)) {
							agtEntryRow.set("payeebank", bebank.getPkValue());
							agtEntryRow.set("payeebankname", bebank.getLocaleString("name").getLocaleValue());
							agtEntryRow.set("payeebanknumber", bebank.getString("union_number"));

							agtEntryRow.set("reccountry", bebank.getDynamicObject("country") == null ? null : bebank.getDynamicObject("country").getPkValue());
							agtEntryRow.set("recprovince", bebank.getDynamicObject("province") == null ? "" : bebank.getDynamicObject("province").getString("name"));
							agtEntryRow.set("reccity", bebank.getDynamicObject("city") == null ? "" : bebank.getDynamicObject("city").getString("name"));
							agtEntryRow.set("recswiftcode", bebank.getString("swift_code"));
							agtEntryRow.set("recroutingnum", bebank.getString("routingnum"));
							agtEntryRow.set("recothercode", bebank.getString("other_code"));
							agtEntryRow.set("recbankaddress", bebank.getString("address_eng"));
						}
						// Whenever a new bank is given, these three fields take the change row's
						// values, replacing those just copied from the bank record, even when the
						// change row's values are empty.
						agtEntryRow.set("recprovince", chgRowData.getString("afterrecprovince"));
						agtEntryRow.set("reccity", chgRowData.getString("afterreccity"));
						agtEntryRow.set("payeebanknumber", chgRowData.getString("afterrecbanknumber"));
					}
				}

			}
		}

	}

	/**
	 * Returns true at once for source types other than pay and agent pay bills. For paychg, true
	 * if any row has a payment after-value set or changed combine flags. For recchg, true only if
	 * every row has at least one payee after-value, which an empty row list also satisfies. For
	 * example, two rows where only one sets afterrecername give false.
	 */
	public static boolean payInfoChanged(DynamicObject payChgBill) {
		String sourceType = payChgBill.getString("sourcetype");
		// 非付款单、代付单单据，则直接流转
		if (!"cas_agentpaybill".equals(sourceType) && !"cas_paybill".equals(sourceType)) {
			return true;
		}
		DynamicObjectCollection entryList = payChgBill.getDynamicObjectCollection("entrys");
		String chgType = payChgBill.getString("chgtype");
		if ("paychg".equals(chgType)) {
			// 只要支付信息中任一字段有改变，进入变更流程
			return entryList.stream().anyMatch(entry->{
				Object afterbizdate = entry.get("afterbizdate"); // 业务日期
				Object afterpaychannel = entry.get("afterpaychannel"); // 支付渠道
				Object afterpayeracctbank = entry.get("afterpayeracctbank"); // 付款方银行账户
				Object afterpayeracctcash = entry.get("afterpayeracctcash"); // 付款方现金账户
				Object aftersettletype = entry.get("aftersettletype"); // 结算方式
				Object aftersettletnumber = entry.get("aftersettletnumber"); // 结算号
				Object afterpayerbank = entry.get("afterpayerbank"); // 付款方开户行
				Object afterusage = entry.get("afterusage"); // 用途
				Object afterinstitutioncode = entry.get("afterinstitutioncode");//机构代码
				Object afterinstitutionname = entry.get("afterinstitutionname");//机构名称
				// These booleans are compared with each other rather than checked for emptiness,
				// since both always hold a value.
				boolean iscombinerecord =  entry.getBoolean("iscombinerecord");
				boolean isaftercombinerecord =  entry.getBoolean("isaftercombinerecord");
				return EmptyUtil.isNoEmpty(afterbizdate)
						|| EmptyUtil.isNoEmpty(afterpaychannel)
						|| EmptyUtil.isNoEmpty(afterpayeracctbank)
						|| EmptyUtil.isNoEmpty(afterpayeracctcash)
						|| EmptyUtil.isNoEmpty(aftersettletype)
						|| EmptyUtil.isNoEmpty(aftersettletnumber)
						|| EmptyUtil.isNoEmpty(afterpayerbank)
						|| iscombinerecord != isaftercombinerecord
						|| EmptyUtil.isNoEmpty(afterusage)
						||EmptyUtil.isNoEmpty(afterinstitutioncode)
						||EmptyUtil.isNoEmpty(afterinstitutionname);
			});
			// 收款方信息变更
		} else if("recchg".equals(chgType)){
			// 每一行收款方信息中都有任一字段改变，才认为修改了
			return entryList.stream().allMatch(entry->{
				Object afterRecerName = entry.get("afterrecername"); // 收款人
				Object changeRecacctBank = entry.get("changerecacctbank"); // 收款方银行账号
				// The new bank is checked by its name text here, while reWriteAgtEntryInfo reads
				// the afterrecerbank object.
				String afterRecerBank = entry.getString("afterrecerbankname"); // 收款方开户行
				Object afterUsage = entry.get("afterusage"); //用途
				Object afterinstitutioncode = entry.get("afterinstitutioncode");//机构代码
				Object afterinstitutionname = entry.get("afterinstitutionname");//机构名称
				return EmptyUtil.isNoEmpty(afterRecerName)
						|| EmptyUtil.isNoEmpty(changeRecacctBank)
						|| EmptyUtil.isNoEmpty(afterRecerBank)
						|| EmptyUtil.isNoEmpty(afterUsage)
						||EmptyUtil.isNoEmpty(afterinstitutioncode)
						||EmptyUtil.isNoEmpty(afterinstitutionname);
			});
		}
		// Reached for any other change type, including null, so such bills are treated as changed.
		return true;
	}
}
