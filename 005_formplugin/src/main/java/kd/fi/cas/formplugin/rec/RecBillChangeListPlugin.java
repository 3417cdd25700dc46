/*
 * Runs the receipt bill list's change button. It requires exactly one selected row, rejects a bill
 * still locked in a distributed transaction, then loads the full bill. Organisation parameter
 * cs113 picks the path: 1 means hot-account change, any other value means business change. Each
 * path validates the bill first, then either invokes the recinfochg operation directly or shows a
 * Yes/No confirm. Both confirms use the callback id CONFIRM_RECBILLCHANGE_CALLBACK, which
 * confirmCallBack turns into the same recinfochg operation on Yes. The settled-or-matched test in
 * isMatchBoolean is shared by the business change prompt and the hot-account validation.
 */
package kd.fi.cas.formplugin.rec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.formplugin.common.AbstractCasBillListPlugin;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;

public class RecBillChangeListPlugin extends AbstractCasBillListPlugin {

	/**
	 * Resource project id for most localized messages here; the distributed-transaction message is
	 * loaded from the fi-cas-opplugin project instead.
	 */
	private static final String SYSTEMTYPE = "fi-cas-formplugin";

	/**
	 * The superclass handler always runs first; the rest reacts only to item key tblrecchg,
	 * compared case-insensitively.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// 变更
		if ("tblrecchg".equalsIgnoreCase(key)) {
			BillList list = this.getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = list.getSelectedRows();
			// Together with the size check below, only exactly one selected row gets through: two
			// or more keys are rejected here, and zero rows are rejected next.
			if (selectedRows.getPrimaryKeyValues().length > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择单条数据进行变更", "RecBillBtnListPlugin_0", SYSTEMTYPE, new Object[0]));
				return;
			}
			if (selectedRows.size() < 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择要执行的数据。", "RecBillBtnListPlugin_1", SYSTEMTYPE, new Object[0]));
				return;
			}
			List<String> ids = new ArrayList<String>(1);
			ids.add(String.valueOf(selectedRows.get(0).getPrimaryKeyValue()));
			// Only the single selected id is checked; any id returned means the bill is still
			// inside a distributed transaction, so nothing is loaded or changed.
			List<String> lockedIds = TxCheckUtil.getLocked(ids);
			if (lockedIds.size() > 0) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("还在分布式事务中，不能操作。",
								"PaymentCancelPayValidator_5", "fi-cas-opplugin", new Object[0]));
				return;
			}

			// The full bill is loaded because the checks below need its org, entry rows, status,
			// source type, hot account and receiving type.
			DynamicObject recBill = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(),
					EntityMetadataCache.getDataEntityType("cas_recbill"));
			// 获取变更类型 0：业务变更，1：热账户变更
			int changeType = SystemParameterHelper
					.getParameterInteger(recBill.getDynamicObject("org").getLong("id"), "cs113");

			// Example: cs113 = 1 takes this branch, while 0 or any other integer falls to the
			// business change branch.
			if (changeType == 1) {// 热账户变更
				// 非正常单据，不能做变更
				if (!infoChgHotVaild(recBill)) {
					return;
				}
				this.RecBillHotChange(recBill);
			} else {
				if (!infoChgvaild(recBill)) {
					return;
				}
				RecBillChange(recBill);
			}
		}
	}

	/**
	 * 收款单变更
	 */
	private void RecBillChange(DynamicObject recBill) {
		// 判断是否要提示
		String sourceBillType = (String) recBill.get("sourcebilltype");
		// 判断是否要走收到款认领工作台
		if ("cas_claimcenterbill".equals(sourceBillType)) {
			// Bills generated from the claim center always get the limited-fields confirm, even
			// when not settled or matched, and the match check below is skipped.
			this.getView()
					.showConfirm(
							ResManager.loadKDString(
									"本单通过收款认领生成，因此仅允许变更摘要、结算方式、（结算号）、资金用途、备注，如变更以上四个信息请点击是。如需修改其他信息，请前往收款认领处理进行变更。",
									"RecBillChangeListPlugin_01", SYSTEMTYPE, new Object[0]),
							MessageBoxOptions.YesNo, ConfirmTypes.Default,
							new ConfirmCallBackListener("CONFIRM_RECBILLCHANGE_CALLBACK", this));
			return;
		}

		// For other sources a settled or matched bill still needs user confirmation; an unmatched
		// bill runs recinfochg immediately with no prompt.
		boolean matchBoolean = isMatchBoolean(recBill);

		if (matchBoolean) {
			this.getView().showConfirm(
					ResManager.loadKDString(
							"本单已完成匹配或结算，因此仅允许变更摘要、结算方式、（结算号）、资金用途、备注，如变更以上四个信息请点击是。如需修改其他信息，请先前往应收模块反结算或者前往销售、合同模块取消匹配。",
							"RecBillChangeListPlugin_02", SYSTEMTYPE, new Object[0]),
					MessageBoxOptions.YesNo, ConfirmTypes.Default,
					new ConfirmCallBackListener("CONFIRM_RECBILLCHANGE_CALLBACK", this));
			return;
		} else {
			this.getView().invokeOperation("recinfochg");
		}

	}

	/**
	 * Scans entry rows and stops at the first one that is settled or matched; an empty entry
	 * collection yields false.
	 */
	private boolean isMatchBoolean(DynamicObject recBill) {
		DynamicObjectCollection recEntryCol = recBill.getDynamicObjectCollection("entry");
		boolean matchBoolean = false;
		for (DynamicObject recEntry : recEntryCol) {
			BigDecimal amt = recEntry.getBigDecimal("e_settledamt");

			// compareTo ignores scale, so 0.00 counts as zero. Example: rows with settled 0 and 50
			// return true at the second row, as does a zero-settled row whose e_matchselltag is
			// true.
			if (amt.compareTo(new BigDecimal("0")) != 0 || recEntry.getBoolean("e_matchselltag")) {
				matchBoolean = true;
				break;
			}
		}
		return matchBoolean;
	}

	/**
	 * 收款单热账户变更
	 */
	private void RecBillHotChange(DynamicObject recBill) {
		// Only the source type decides the prompt here, because infoChgHotVaild has already
		// rejected settled or matched bills.
		String sourceBillType = (String) recBill.get("sourcebilltype");
		// 判断是否要走收到款认领工作台
		if ("cas_claimcenterbill".equals(sourceBillType)) {
			this.getView()
					.showConfirm(
							ResManager.loadKDString(
									"本单通过收款认领生成，因此仅允许变更摘要、结算方式、（结算号）、资金用途、备注，如变更以上四个信息请点击是。如需修改其他信息，请前往收款认领处理进行变更。",
									"RecBillChangeListPlugin_01", SYSTEMTYPE, new Object[0]),
							MessageBoxOptions.YesNo, ConfirmTypes.Default,
							new ConfirmCallBackListener("CONFIRM_RECBILLCHANGE_CALLBACK", this));
			return;
		} else {
			this.getView().invokeOperation("recinfochg");
		}

	}

	// 业务变更前校验：红冲、结算中心收款、单据状态及源单类型
	private boolean infoChgvaild(DynamicObject recBill) {
		// Checks run in order (hot account, settlement-center biz type, then status and source),
		// and the first failure shows its tip and returns false.
		String sourcebilltype = recBill.getString("sourcebilltype");
		String billstatus = recBill.getString("billstatus");
		String hotAccount = recBill.getString("hotaccount");
		// A non-empty hot account other than "0" blocks business change; the tip stays for 6000.
		if (CasHelper.isNotEmpty(hotAccount) && !"0".equals(hotAccount)) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("%s：收款单已发生红冲业务，无法进行业务变更。",
							"RecBillBtnListPlugin_3", "fi-cas-formplugin", new Object[0]),
					recBill.getString("billno")), Integer.valueOf(6000));
			return false;
		}
		// Without a receiving type the biz-type check is skipped rather than failing.
		DynamicObject recType = recBill.getDynamicObject("receivingtype");
		if (recType != null) {
			String type = recType.getString("biztype");
			if (PayAndRecBizTypeEnum.FUNDS_DOWN.getValue().equals(type)
					|| PayAndRecBizTypeEnum.FUNDS_UP.getValue().equals(type)) {
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("%s：结算中心收款，不允许进行业务变更。",
								"RecBillBtnListPlugin_4", "fi-cas-formplugin", new Object[0]),
						recBill.getString("billno")), Integer.valueOf(6000));
				return false;
			}
		}

		// Passes only if status is D or C and the source is one of the four listed types or empty.
		// Example: status C with bei_intelrec passes, while status D from another source type
		// fails.
		if (!("D".equals(billstatus) || "C".equals(billstatus)) || !("bei_transdetail".equals(sourcebilltype)
				|| "cas_betransdetail".equals(sourcebilltype) || "bei_intelrec".equals(sourcebilltype)
				|| "cas_claimcenterbill".equals(sourcebilltype) || CasHelper.isEmpty(sourcebilltype))) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"单据状态为“已收款/已审核”，源单类型为“交易明细/认领通知单/空”的收款单可进行变更。",
					"RecBillBtnListPlugin_2", SYSTEMTYPE, new Object[0]), Integer.valueOf(10000));
			return false;
		}

		return true;
	}

	private boolean infoChgHotVaild(DynamicObject recBill) {
		String sourcebilltype = recBill.getString("sourcebilltype");
		String billstatus = recBill.getString("billstatus");

		// Stricter than the business check: status must be exactly D, with the same accepted
		// source types.
		if (!("D".equals(billstatus) && ("bei_transdetail".equals(sourcebilltype)
				|| "cas_betransdetail".equals(sourcebilltype) || "bei_intelrec".equals(sourcebilltype)
				|| "cas_claimcenterbill".equals(sourcebilltype) || CasHelper.isEmpty(sourcebilltype)))) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"所选单据不满足变更条件，只有单据状态为“已收款”且源单类型为“交易明细/收款入账中心/认领通知单/空”的收款单才允许变更。",
					"RecBillBtnListPlugin_2_1", SYSTEMTYPE, new Object[0]), Integer.valueOf(10000));
			return false;
		}

		// 已结算或已匹配的收款单不允许热账户变更
		if (isMatchBoolean(recBill)) {
			this.getView().showTipNotification(
					ResManager.loadKDString(
							"变更失败。收款单已结算/已匹配业务单据，请先前往应收模块反结算或者前往合同管理/销售管理取消匹配再发起变更。",
							"RecBillChangeEditPlugin_01", "fi-cas-formplugin", new Object[0]),
					Integer.valueOf(10000));
			return false;
		}

		return true;
	}

	/**
	 * Both change paths share this callback id. No, or any other callback id, leaves the bill
	 * unchanged.
	 */
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String id = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult res = messageBoxClosedEvent.getResult();
		if (StringUtils.equals(id, "CONFIRM_RECBILLCHANGE_CALLBACK")) {
			if (MessageBoxResult.Yes.equals(res)) {
				this.getView().invokeOperation("recinfochg");
			}
		}
	}

}
