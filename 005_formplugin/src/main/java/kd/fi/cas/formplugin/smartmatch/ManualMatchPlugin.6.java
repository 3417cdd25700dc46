package kd.fi.cas.formplugin.smartmatch;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.CasFlowConfirmLogHelper;
import kd.fi.cas.business.helper.ManualMatchHelper;
import kd.fi.cas.dao.ManualMatchCheck;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.param.AutoMatchInfoParam;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class ManualMatchPlugin extends AbstractListPlugin implements TabSelectListener, ItemClickListener, SetFilterListener, BeforeF7SelectListener {

	/**
	 * Keyed by business-bill list control key. The first entry of the left list is read as that
	 * list's unmatched-amount field.
	 */
	public static final Map<String, Pair<List<String>, String>> matchFieldMap = new LinkedHashMap<>(16);

	/**
	 * Returns true when the match is refused and false when it went ahead or handed off to the
	 * difference-match form. It relies on selectValidate having already checked the selection.
	 */
	private boolean differMatch(AbstractOperate operate) {

		ManualMatchCheck selectCheck = selectValidate();
		if (selectCheck.isCheckFail()) {
			return true;
		}

		Map<String, Integer> bizBillIdMap = selectCheck.getBizBillIdMap();
		ListSelectedRowCollection detailSelectedRows = selectCheck.getDetailSelectedRows();
		List<Long> transDetailIdList = detailSelectedRows.stream().map(r -> (Long) r.getPrimaryKeyValue()).collect(Collectors.toList());
		DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail_cas",
				"id,billno,currency,creditamount,debitamount,bankcheckflag,bizdate",
				new QFilter[]{new QFilter("id", "in", transDetailIdList)});

		//交易明细收款、付款金额合计
		int creditNotNullCnt = 0;
		int debitNotNullCnt = 0;
		BigDecimal creditAmtSum = BigDecimal.ZERO;
		BigDecimal debitAmtSum = BigDecimal.ZERO;
		for (DynamicObject transDetail : transDetails) {
			BigDecimal creditAmount = transDetail.getBigDecimal("creditamount");
			BigDecimal debitAmount = transDetail.getBigDecimal("debitamount");
			if (EmptyUtil.isNoEmpty(creditAmount)) {
				creditAmtSum = creditAmtSum.add(creditAmount);
				creditNotNullCnt++;
			}
			if (EmptyUtil.isNoEmpty(debitAmount)) {
				debitAmtSum = debitAmtSum.add(debitAmount);
				debitNotNullCnt++;
			}
		}
		// A difference match needs opposite directions somewhere. Among the transaction details,
		// at least one must carry a credit amount and at least one a debit amount.
		boolean transDetailSameExsit = creditNotNullCnt > 0 && debitNotNullCnt > 0;

		//业务单据未匹配收款、付款金额合计
		int recUnMatchAmtCnt = 0;
		int payUnMatchAmtCnt = 0;
		BigDecimal recUnMatchAmtSum = BigDecimal.ZERO;
		BigDecimal payUnMatchAmtSum = BigDecimal.ZERO;
		boolean isExsitRecAndPayAmt = false;
		Map<String, DynamicObjectCollection> allSelectBills = new HashMap<>(bizBillIdMap.size());
		for (String bizBillListKey : bizBillIdMap.keySet()) {
			DynamicObjectCollection bizBills = getBizBillSelectedData(bizBillListKey, null);
			String unMatchAmtField = matchFieldMap.get(bizBillListKey).getLeft().get(0);
			BillList bizBillList = (BillList) this.getControl(bizBillListKey);
			ListSelectedRowCollection bizBillSelectedRows = bizBillList.getSelectedRows();
			Object[] entryPKValues = bizBillSelectedRows.getEntryPrimaryKeyValues();
			// Tells the helper whether entry rows rather than whole bills were selected, so
			// unmatched amounts are taken at that level.
			boolean entrySelected = entryPKValues[0] != null;
			Map<String, BigDecimal> recUnMatchAmtMap = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillListKey, true, unMatchAmtField, entrySelected);
			Map<String, BigDecimal> payUnMatchAmtMap = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillListKey, false, unMatchAmtField, entrySelected);

			int recUnMatchAmtSize = (int) recUnMatchAmtMap.values().stream().filter(EmptyUtil::isNoEmpty).count();
			recUnMatchAmtCnt += recUnMatchAmtSize;
			// The count includes only non-empty values, but the sum adds every value in the map.
			recUnMatchAmtSum = recUnMatchAmtSum.add(recUnMatchAmtMap.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
			int payUnMatchAmtSize = (int) payUnMatchAmtMap.values().stream().filter(EmptyUtil::isNoEmpty).count();
			payUnMatchAmtCnt += payUnMatchAmtSize;
			payUnMatchAmtSum = payUnMatchAmtSum.add(payUnMatchAmtMap.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO));

			//同一单据同时存在非零的未匹配收款金额和未匹配付款金额
			Map<String, BigDecimal> recFiltedData = recUnMatchAmtMap.entrySet().stream()
					.filter(entry -> entry.getValue().compareTo(BigDecimal.ZERO) != 0)
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			Map<String, BigDecimal> payFiltedData = payUnMatchAmtMap.entrySet().stream()
					.filter(entry -> entry.getValue().compareTo(BigDecimal.ZERO) != 0)
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			// Counts bill ids that have a non-zero unmatched amount in both directions.
			long exsitRecAndPayAmt = recFiltedData.keySet().stream().filter(v -> payFiltedData.containsKey(v)).count();
			// Once any list has such a bill the flag stays true, so the order of the lists does
			// not matter.
			if (!isExsitRecAndPayAmt) {
				isExsitRecAndPayAmt = exsitRecAndPayAmt > 0L;
			}
			allSelectBills.put(bizBillListKey, bizBills);
		}
		// Counts from all lists together, so receipts in one list and payments in another also
		// satisfy this.
		boolean bizBillSameExsit = recUnMatchAmtCnt > 0 && payUnMatchAmtCnt > 0;

		if (!transDetailSameExsit && !bizBillSameExsit) {
			this.getView().showTipNotification(ResManager.loadKDString("匹配失败。差额匹配时，请保证所选交易明细同时存在收款流水以及付款流水 或保证 业务单据中同时存在未匹配收款金额以及未匹配付款金额。", "ManualMatchPlugin_35", "fi-cas-formplugin", new Object[] {}));
			return true;
		}

		// When any single bill carries both directions, the net-balance check below is skipped.
		// Allocation is left to the modal, whose close is handled under "differMatchConfirm".
		if (isExsitRecAndPayAmt) { //弹出差额匹配页面
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("cas_differmatch");
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setCustomParam("transdetails", SerializationUtils.serializeToBase64(transDetails));
			fsp.setCustomParam("bizBills", SerializationUtils.serializeToBase64(allSelectBills));
			boolean autoConfirm = (Boolean) this.getModel().getValue("matchautoconfirm");
			fsp.setCustomParam("autoConfirm", autoConfirm);
			CloseCallBack callBack = new CloseCallBack(this, "differMatchConfirm");
			fsp.setCloseCallBack(callBack);
			this.getView().showForm(fsp);
			return false;
		}

		// The net amounts must agree. For example, credit 500 and debit 200 give 300, and
		// unmatched receipts 400 with payments 100 also give 300, so the match passes.
		if (creditAmtSum.subtract(debitAmtSum).compareTo(recUnMatchAmtSum.subtract(payUnMatchAmtSum)) != 0) {
			this.getView().showTipNotification(ResManager.loadKDString("匹配失败。所选数据不满足交易明细收款金额合计-付款金额合计=业务单据未匹配收款金额合计-未匹配付款金额合计。", "ManualMatchPlugin_36", "fi-cas-formplugin", new Object[] {}));
			return true;
		}

		differAmtConfirmToAcct(transDetails, allSelectBills, operate);
		return false;
	}

	/**
	 * Returns true on refusal. The transaction total and details are taken from the first check
	 * only, so every check must describe the same selected transaction details.
	 */
	private boolean routineMatch(AbstractOperate operate) {

		List<ManualMatchCheck> checkInfoList = matchValidate(operate.getOperateKey());
		if (checkInfoList.stream().anyMatch(ManualMatchCheck::isCheckFail)) {
			return true;
		}

		BigDecimal transDetailAmtSum = checkInfoList.get(0).getTransDetailAmtSum();  //交易流水金额合计
		List<Map<String, BigDecimal>> idToUnMatchAmtList = checkInfoList.stream().map(ManualMatchCheck::getIdToUnMatchAmtMap).collect(Collectors.toList());  //各业务单据未匹配金额map
		BigDecimal unMatchBizAmtSum = BigDecimal.ZERO;  //未匹配金额合计
		for (Map<String, BigDecimal> idToUnMatchAmtMap : idToUnMatchAmtList) {
			for (Map.Entry<String, BigDecimal> entry : idToUnMatchAmtMap.entrySet()) {
				unMatchBizAmtSum = unMatchBizAmtSum.add(entry.getValue());
			}
		}

		if ((transDetailAmtSum.compareTo(BigDecimal.ZERO) > 0 && unMatchBizAmtSum.compareTo(BigDecimal.ZERO) < 0) ||
			(transDetailAmtSum.compareTo(BigDecimal.ZERO) < 0 && unMatchBizAmtSum.compareTo(BigDecimal.ZERO) > 0)) { //常规匹配时，要保证所选单据未匹配金额合计与所选交易明细金额合计正负数方向一致
			this.getView().showErrorNotification(ResManager.loadKDString("匹配失败。常规匹配时，请保证所选单据未匹配金额合计与所选交易明细金额合计正负数方向一致。\r\n示例：如果选择收款流水金额合计为正数，那么所选业务单据未匹配收款金额合计也必须是正数。", "ManualMatchPlugin_39", "fi-cas-formplugin", new Object[] {}));
			return true;
		}
		// After the sign check above, only magnitudes are compared.
		double transDetailAmtSumAbs = Math.abs(transDetailAmtSum.doubleValue());
		double unMatchBizAmtSumAbs = Math.abs(unMatchBizAmtSum.doubleValue());

		// Across tabs only a full, exact match is accepted. On a single tab the bills may exceed
		// the transactions. For example, transactions of 100 against bills of 150 go to
		// allocation, while bills of 80 are refused.
		if (checkInfoList.size() > 1) { //若业务单据跨tab页
			if (unMatchBizAmtSumAbs != transDetailAmtSumAbs) {
				this.getView().showErrorNotification(ResManager.loadKDString("匹配失败。跨单据匹配时，请保证一次性全额匹配完毕，不支持部分匹配。", "ManualMatchPlugin_42", "fi-cas-formplugin", new Object[] {}));
				return true;
			}

		} else {
			if (unMatchBizAmtSumAbs < transDetailAmtSumAbs) { //常规匹配时，所选业务单据未匹配合计金额绝对值不能小于交易明细金额合计绝对值
				this.getView().showErrorNotification(ResManager.loadKDString("匹配失败。常规匹配时，所选业务单据未匹配合计金额绝对值不能小于交易明细金额合计绝对值。", "ManualMatchPlugin_11", "fi-cas-formplugin", new Object[] {}));
				return true;
			}
		}

		String bizBillListKey = checkInfoList.get(0).getBizBillListKey();
		boolean recFlag = checkInfoList.get(0).isRecFlag();
		DynamicObjectCollection transDetails = checkInfoList.get(0).getTransDetails();

		// Reachable only for a single tab, because the cross-tab branch has already required equal
		// totals.
		if (unMatchBizAmtSumAbs > transDetailAmtSumAbs) { //单据未匹配合计金额大于交易流水 弹出分摊金额页面
			FormShowParameter fsp = new FormShowParameter();	//分摊金额页面
			fsp.setFormId("cas_partamtallotconfirm");
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setCustomParam("transDetailType", recFlag);
			Set<Long> transDetailIdSet = transDetails.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
			fsp.setCustomParam("transDetailId", transDetailIdSet);
			Set<String> bizBillIdSet = checkInfoList.get(0).getIdToUnMatchAmtMap().keySet();
			fsp.setCustomParam("bizBillId", bizBillIdSet);
			fsp.setCustomParam("bizBillKey", bizBillListKey);
			CloseCallBack callBack = new CloseCallBack(this, "partAmtAllotConfirm");
			fsp.setCloseCallBack(callBack);
			this.getView().showForm(fsp);
			return false;
		}

		//单据未匹配合计金额等于交易流水金额合计-走等额匹配逻辑
		checkInfoList.forEach(v -> v.setReceredWay(ReceredWayEnum.HANDMATCH.getValue()));
		equalAmtMatch(checkInfoList, operate, ReceredWayEnum.HANDMATCH.getValue());

		return false;
	}

	/**
	 * Only the first check is examined. Signs are not compared, so transactions of 100 against
	 * bills of -100 pass as equal magnitudes.
	 */
	private boolean reverseMatch(AbstractOperate operate) {

		List<ManualMatchCheck> checkInfoList = matchValidate(operate.getOperateKey());
		if (checkInfoList.get(0).isCheckFail()) {
			return checkInfoList.get(0).isCheckFail();
		}

		BigDecimal transDetailAmtSum = checkInfoList.get(0).getTransDetailAmtSum();  //交易流水金额合计
		Map<String, BigDecimal> idToUnMatchAmtMap = checkInfoList.get(0).getIdToUnMatchAmtMap();  //各业务单据未匹配金额map
		BigDecimal unMatchBizAmtSum = idToUnMatchAmtMap.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);  //未匹配金额合计
		double transDetailAmtSumAbs = Math.abs(transDetailAmtSum.doubleValue());
		double unMatchBizAmtSumAbs = Math.abs(unMatchBizAmtSum.doubleValue());

		if (transDetailAmtSumAbs != unMatchBizAmtSumAbs) {
			this.getView().showTipNotification(ResManager.loadKDString("匹配失败。反向匹配时，请保证所选业务单据未匹配金额与所选交易明细金额绝对值相等。", "ManualMatchPlugin_25", "fi-cas-formplugin", new Object[] {}));
			return true;
		}

		checkInfoList.forEach(v -> v.setReceredWay(ReceredWayEnum.REVERSEMATCH.getValue()));
		equalAmtMatch(checkInfoList, operate, ReceredWayEnum.REVERSEMATCH.getValue());
		return false;
	}

	/**
	 * Bill rows are gathered from every check, but recFlag, transDetails and direction keep the
	 * values of the last check.
	 */
	private void equalAmtMatch(List<ManualMatchCheck> checkInfoList, AbstractOperate operate, String receredWay) {
		List<AutoMatchInfoParam> paramList = new ArrayList<>(10);

		List<Map<String, Object>> bizBills = new ArrayList<>(10);
		List<String> bizBillListKeys = new ArrayList<>(checkInfoList.size());
		boolean recFlag = false;
		DynamicObjectCollection transDetails = new DynamicObjectCollection();
		String direction = "pay";
		for (ManualMatchCheck checkInfo : checkInfoList) {

			DynamicObjectCollection bizBill = checkInfo.getBizBills();
			String bizBillListKey = checkInfo.getBizBillListKey();
			bizBillListKeys.add(bizBillListKey);
			Map<String, BigDecimal> idToUnMatchAmtMap = checkInfo.getIdToUnMatchAmtMap();
			recFlag = checkInfo.isRecFlag();
			boolean entrySelected = checkInfo.isEntrySelected();

			List<Map<String, Object>> dynObjList = bizBillToSameDynObj(bizBill, bizBillListKey, idToUnMatchAmtMap, recFlag, entrySelected);
			bizBills.addAll(dynObjList);
			transDetails = checkInfo.getTransDetails();
			direction = checkInfo.getDirection();
		}

		paramList = equalAmtConfirmToAcct(recFlag, transDetails.toArray(new DynamicObject[0]), bizBills, receredWay, direction);

		// Stays null when auto-confirm is off, and the service receives that null.
		Set<Object> autoRecPayBizBillIdSet = null;
		if ((boolean) this.getModel().getValue("matchautoconfirm")) {
			autoRecPayBizBillIdSet = bizBills.stream().map(b -> b.get("billid")).collect(Collectors.toSet());
		}

		//一次性匹配完毕，更新业务单据
		DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute",
				new Object[]{paramList, receredWay, null, true, autoRecPayBizBillIdSet});

		//保存日志
		CasFlowConfirmLogHelper.saveMatchLog(paramList, receredWay);

		// Passes back the list keys of every tab involved as a JSON array, so that all of them can
		// be refreshed.
		operate.getOption().setVariableValue("refreshBizList", JSON.toJSONString(bizBillListKeys));

	}
}
