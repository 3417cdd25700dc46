/*
 * Static helpers for cash-management form and list plugins. They read custom parameters from a
 * form's show parameter. They open related forms or lookup lists, filtered by ids gathered from
 * loaded records. They also decide whether a batch of payment or receipt bills can go through
 * draft selection together. Most methods take an IFormView and either show a tip notification or
 * build a show parameter and hand it to view.showForm. The settlement-check and view-settle
 * methods only forward to ArApCasPluginHelper with a fixed pair of entity names.
 */
package kd.fi.cas.helper;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.arap.ArApCasPluginHelper;
import kd.fi.cas.enums.ChgTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

public class CasPluginHelper {
	/**
	 * 获取单据关联流程查询表头的的条件
	 * @param listShowParameter
	 * @param args
	 */
	@SdkDeprecated
	public static void getCasQFilter(ListShowParameter listShowParameter, FilterContainerInitArgs args) {
		// The custom parameter must hold a JSON array of org ids. Each element is turned into a
		// Long through its string form, so [100, "200"] yields {100L, 200L}.
		JSONArray orgIdrange = (JSONArray) listShowParameter.getCustomParam("orgIdrange");
		// 获取默认业务组织
		Set<Object> casPayOrgIdSet = new HashSet<>(8);
		orgIdrange.forEach(ob -> casPayOrgIdSet.add(Long.parseLong(ob.toString())));
		// With null args the ids are still parsed but no filter column is touched. Only three
		// columns get defaults: org takes every parsed id as a multi-value default, business date
		// is cleared, and bill status is set to D.
		if (null != args) {
			for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
				if ("org.id".equals(filterColumn.getFieldName())) {
					filterColumn.setDefaultValues(casPayOrgIdSet.toArray());
				}
				if ("bizdate".equals(filterColumn.getFieldName())) {
					filterColumn.setDefaultValue("");
				}
				if ("billstatus".equals(filterColumn.getFieldName())) {
					filterColumn.setDefaultValue("D");
				}
			}
		}
	}

	/**
	 * 判断界面参数isTrack是否为true
	 * @param formShowParameter
	 * @return
	 */
	@SdkDeprecated
	public static boolean isTrack(FormShowParameter formShowParameter) {
		Object isTrack = formShowParameter.getCustomParam("isTrack");
		// True only when the parameter is present, non-empty per EmptyUtil, and holds Boolean
		// true; a missing parameter gives false.
		return !EmptyUtil.isEmpty(isTrack) && ((Boolean) isTrack);
	}

	/**
	 * 单据关联的票据
	 * @param billList
	 * @param view
	 * @param entity
	 */
	@SdkDeprecated
	public static void viewDrafBill(BillList billList, IFormView view, String entity) {
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Object[] selectedRowPks = selectedRows.getPrimaryKeyValues();
		// Exactly one selected row is needed. Zero rows and several rows each show their own tip
		// and open nothing.
		if (selectedRowPks.length == 0) {
			view.showTipNotification(
					ResManager.loadKDString("请选择要执行的数据。", "CasPluginHelper_3", "fi-cas-common", new Object[0]));
		} else if (selectedRowPks.length > 1) {
			view.showTipNotification(
					ResManager.loadKDString("请选择单条数据联查。", "CasPluginHelper_4", "fi-cas-common", new Object[0]));
		} else {
			Object primaryKey = selectedRowPks[0];
			// Only id and draftbill are loaded, since nothing else is read from the bill.
			DynamicObject paybill = BusinessDataServiceHelper.loadSingle(primaryKey, entity, "id,draftbill");
			DynamicObjectCollection draftBills = paybill.getDynamicObjectCollection("draftbill");
			if (draftBills == null || draftBills.size() <= 0) {
				view.showTipNotification(ResManager.loadKDString("暂无关联的票据记录。", "CasPluginHelper_5", "fi-cas-common", new Object[0]));
				return;
			}
			// The set drops repeated draft ids; each entry's fbasedataid points to the draft
			// record whose id is collected.
			Set<Long> idSet = new HashSet<>();
			for (DynamicObject draftBill : draftBills) {
				idSet.add(((DynamicObject) draftBill.get("fbasedataid")).getLong("id"));
			}
			// The drafts open as a lookup list in a new main tab, limited to exactly the collected
			// ids.
			ListShowParameter parameter = new ListShowParameter();
			parameter.setBillFormId("cdm_payandrecdraft_f7");
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			parameter.setLookUp(true);
			QFilter qFilter = new QFilter("id", "in", idSet);
			parameter.getListFilterParameter().getQFilters().add(qFilter);

			view.showForm(parameter);
		}
	}

	@SdkDeprecated
	public static Map<Long, Long> getInternalCompanyMap(String formId, Set<Long> ids) {
		//查询关联法人
		QFilter filter = new QFilter("id", "in", ids);
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(formId,
				"id,internal_company", filter.toArray());
		// Loaded records with no internal company are left out, as are ids that load no record, so
		// the map can be smaller than ids. An empty map means none were linked.
		Map<Long, Long> idMap = new HashMap<>(2);
		if (dynamicObjects != null && dynamicObjects.length > 0) {
			for (DynamicObject item : dynamicObjects) {
				DynamicObject orgDo = item.getDynamicObject("internal_company");
				if(orgDo != null) {
					idMap.put(item.getLong("id"), orgDo.getLong("id"));
				}
			}
		}
		return idMap;
	}

	@Deprecated
	@SdkDeprecated
	public static Boolean cancelCheckSettleForPay(IFormPlugin formPlugin, IFormView view, List<Long> ids,
			DynamicObjectCollection objs) {
		// Pay variants pass ap_settlerecord with cas_paybill, receipt variants pass
		// ar_settlerecord with cas_recbill; the checking itself lives in ArApCasPluginHelper.
		return ArApCasPluginHelper.cancelCheckSettle(formPlugin, view, ids, objs, "ap_settlerecord", "cas_paybill");
	}

	@Deprecated
	@SdkDeprecated
	public static Boolean cancelCheckSettleForRec(IFormPlugin formPlugin, IFormView view, List<Long> ids,
			DynamicObjectCollection objs) {
		return ArApCasPluginHelper.cancelCheckSettle(formPlugin, view, ids, objs, "ar_settlerecord", "cas_recbill");
	}

	/**
	 * Single-bill overload of the same delegation, passing one bill instead of ids and a
	 * collection.
	 */
	@Deprecated
	public static Boolean cancelCheckSettleForPay(IFormPlugin formPlugin, IFormView view, DynamicObject bill) {
		return ArApCasPluginHelper.cancelCheckSettle(formPlugin, view, bill, "ap_settlerecord", "cas_paybill");
	}

	@Deprecated
	public static Boolean cancelCheckSettleForRec(IFormPlugin formPlugin, IFormView view, DynamicObject bill) {
		return ArApCasPluginHelper.cancelCheckSettle(formPlugin, view, bill, "ar_settlerecord", "cas_recbill");
	}

	@Deprecated
	public static void viewSettleForPay(BillList billList, IFormView view) {
		// Uses the same entity pairing as the settlement checks: ap_settlerecord with cas_paybill
		// here, ar_settlerecord with cas_recbill in viewSettleForRec.
		ArApCasPluginHelper.viewSettle(billList, view, "ap_settlerecord", "cas_paybill");
	}

	@SdkDeprecated
	@Deprecated
	public static void viewSettleForRec(BillList billList, IFormView view) {
		ArApCasPluginHelper.viewSettle(billList, view, "ar_settlerecord", "cas_recbill");
	}

	/**
	 * 联查变更单
	 * @param view
	 */
	public static void trackdownChgBill(IFormView view) {
		// 获取列表参数
		BillList list = (BillList) view.getControl("billlistap");
		// The view must contain a BillList control keyed billlistap. The selection comes from it,
		// and anything other than one row stops here.
		ListSelectedRowCollection selectedRows = list.getSelectedRows();
		Object[] selectedIds = selectedRows.getPrimaryKeyValues();
		if (selectedIds.length != 1) {
			view.showTipNotification(
					ResManager.loadKDString("请选择单条数据进行操作。", "CasPluginHelper_9", "fi-cas-common", new Object[0]));
			return;
		}
		// 判断当前所选的付款单是否存在关联的变更单
		DynamicObject[] paychgbill = BusinessDataServiceHelper.load("cas_paychgbill", "id,chgtype", new QFilter[]{new QFilter("sourcebillid", "=", selectedIds[0])});
		if (EmptyUtil.isEmpty(paychgbill) || (paychgbill != null && paychgbill.length == 0)) {
			view.showTipNotification(
					ResManager.loadKDString("此单无变更单。", "CasPluginHelper_10", "fi-cas-common", new Object[0]));
		} else {
			// One change bill opens directly in a non-modal bill form; two or more open as a
			// read-only list in a new tab.
			switch (paychgbill.length) {
				// 单条数据直接打开详情页面
				case 1:
					String formId = "";
					// A change type equal to RECCHG picks the recchg form; any other value,
					// including an empty one, picks the paychg form.
					if (ChgTypeEnum.RECCHG.getValue().equals(paychgbill[0].getString("chgtype"))) {
						formId = "cas_paychgbill_recchg";
					} else {
						formId = "cas_paychgbill_paychg";
					}
					BillShowParameter showParameter = new BillShowParameter();
					showParameter.setFormId(formId);
					showParameter.setPkId(paychgbill[0].getPkValue());
					showParameter.getOpenStyle().setShowType(ShowType.NonModal);
					view.showForm(showParameter);
					break;
				// 多条数据跳转到列表
				default:
					ListShowParameter listShowParameter = new ListShowParameter();
					// Rights are checked, but org isolation is off, so only the id filter below
					// narrows the list to the found change bills. The filter panels are hidden and
					// two custom params are passed to the list.
					listShowParameter.setHasRight(true);
					listShowParameter.setIsolationOrg(false);
					listShowParameter.setBillFormId("cas_paychgbill");
					// 设置过滤条件
					List<QFilter> qFilters = new ArrayList<>();
					Set<Object> pks = new HashSet<>(paychgbill.length);
					for(DynamicObject targetBill : paychgbill){
						pks.add(targetBill.get("id"));
					}
					qFilters.add(new QFilter("id", "in", pks));
					listShowParameter.getListFilterParameter().setQFilters(qFilters);
					listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					listShowParameter.setStatus(OperationStatus.VIEW);
					listShowParameter.setShowFilter(false);
					listShowParameter.setShowQuickFilter(false);
					listShowParameter.setCustomParam("isshowtoolbarap", "no");
					listShowParameter.setCustomParam("istmctracebillop", "yes");
					view.showForm(listShowParameter);
					break;
			}
		}
	}

	/**
	 * Opens formId modally with the map's entries as custom params. When it closes, the callback
	 * reaches plugin tagged with actionId, so the plugin can tell callers apart by that id; plugin
	 * must already have a view.
	 */
	public static void createShowDynForm(String formId, Map<String, Object> map,
			AbstractFormPlugin plugin, String actionId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId(formId);
		parameter.getCustomParams().putAll(map);
		parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
		plugin.getView().showForm(parameter);
	}

	/**
	 * 是否为控制中心
	 * @param view
	 * @return
	 */
	public static boolean isFromControlCenter(IFormView view) {
		FormShowParameter formShowParameter = view.getFormShowParameter();
		Object isUnTreated = formShowParameter.getCustomParam("isUnTreated");
		// Same rule as isTrack, applied to the isUnTreated parameter.
		return !EmptyUtil.isEmpty(isUnTreated) && ((Boolean)isUnTreated);
	}

	public static void viewBatchInput(IFormView view, String formId, String title) {
		FormShowParameter showPage = new FormShowParameter();
		showPage.setFormId(formId);
		// 应用Id
		showPage.setAppId("cas");
		// 设置界面状态为编辑
		showPage.setStatus(OperationStatus.EDIT);
		// 设置成模态窗口
		showPage.getOpenStyle().setShowType(ShowType.Modal);
		// A null or empty title keeps the form's own caption; the two-argument overload always
		// takes that path.
		if(EmptyUtil.isNoEmpty(title)){
			showPage.setCaption(title);
		}
		view.showForm(showPage);
	}

	@SdkDeprecated
	public static void viewBatchInput(IFormView view, String formId) {
		viewBatchInput(view, formId, null);
	}

	/**
	 * 调用打开退款界面
	 * @param formPlugin
	 * @param view
	 * @param billid
	 * @param closeCallBackFlag
	 */
	@SdkDeprecated
	public static void chargeBack(IFormPlugin formPlugin, IFormView view, Object billid, String closeCallBackFlag) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("cas_chargeback");
		// billid reaches the refund form as a custom param, and closing that form calls back
		// formPlugin with closeCallBackFlag.
		showParameter.setCustomParam("billid", billid);
		showParameter.getOpenStyle().setShowType(ShowType.NonModal);
		showParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackFlag));
		view.showForm(showParameter);
	}

	public static boolean isExistOnlineNetBank(DynamicObject acctBank) {
		if (null != acctBank) {
			DynamicObjectCollection onlineBankAccts = acctBank.getDynamicObjectCollection("netbank");
			// True only for a non-null bank with at least one netbank entry.
			return null != onlineBankAccts && onlineBankAccts.size() != 0;
		}
		return false;
	}

	public static void filterNetBankAcct(BasedataEdit onlineBankAcct, DynamicObject acctBank) {
		// The bank object is captured when the listener is registered; each F7 open re-reads its
		// netbank entries at that moment to build the id list.
		onlineBankAcct.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter =
					(ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			List<Long> ids = new ArrayList<>();
			if (null != acctBank) {
				DynamicObjectCollection onlineBankAccts = acctBank.getDynamicObjectCollection("netbank");
				if (null != onlineBankAccts && onlineBankAccts.size() > 0) {
					for(DynamicObject bankAcct : onlineBankAccts){
						// Each entry's fbasedataid key is cast to Long.
						ids.add((Long) bankAcct.getDynamicObject("fbasedataid").getPkValue());
					}
				}
			}
			if (ids.size() == 0) {
				// The in-list is never left empty: with no net banks it holds only 0, so the
				// lookup is still limited by id.
				ids.add(0L);
			}
			QFilter qFilter = new QFilter("id", "in", ids);
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
		});
	}
	
	
	/**
	 * 判断收付款单能否批量走选票流程，可批量的单据id放入recSelectDraftProcessDySet
	 * 
	 * @param recSelectDraftProcessDySet
	 * @param dbDatas
	 * @return 不能批量处理时返回true
	 */
	@SdkDeprecated
	public static boolean batchDealRec(Set<Long> recSelectDraftProcessDySet, DynamicObject[] dbDatas) {
		// Returns true at the first bill that blocks batch draft selection. dbDatas needs at least
		// one element, because the first bill's entity name picks the pay or receipt field names
		// for every bill. The five sets keep the first value seen among bills without drafts, and
		// any later differing value blocks the batch.
		Set<String> currNumSet = new HashSet<>(16);// 币别只能选一个
		Set<Long> orgIdSet = new HashSet<>(16);// 组织只能选一个
		Set<Long> settleTypeSet = new HashSet<>(16);// 结算方式只能选一个
		Set<String> peyerTypeSet = new HashSet<>(16);// 收款类型只能选一个
		Set<String> payerNameSet = new HashSet<>(16);// 收款对象名称相同
		Set<DynamicObject> hasDraftRecBillSet = new HashSet<>(16);// 已关联票据的收款单
		Set<DynamicObject> noDraftRecBillSet = new HashSet<>(16);// 未关联票据的收款单
		String payOrRec = dbDatas[0].getDataEntityType().getName();
		for (DynamicObject casRecBill : dbDatas) {
			DynamicObject currency = casRecBill.getDynamicObject("currency");
			DynamicObject settletype = casRecBill.getDynamicObject("settletype");
			String payername = "", payertype = "", paramKey = "";
			String billstatus = casRecBill.getString("billstatus");
			// 单据状态不为C的不处理
			if (!"C".equals(billstatus)) {
				// Only bills in status C can pass.
				return true;
			}
			// 结算方式为空
			if (!EmptyUtil.isNoEmpty(settletype)) {
				return true;
			}
			// Pay bills read the payee fields and parameter cs122; receipt bills read the payer
			// fields and cs123.
			if ("cas_paybill".equals(payOrRec)) {
				payername = casRecBill.getString("payeename");
				payertype = casRecBill.getString("payeetype");
				paramKey = "cs122";
			} else if ("cas_recbill".equals(payOrRec)) {
				payername = casRecBill.getString("payername");
				payertype = casRecBill.getString("payertype");
				paramKey = "cs123";
			}
			String settleTypeBizType = settletype.getString("settlementtype");
			long settleTypeId = settletype.getLong("id");
			// 结算方式不为业务、银行转账、支票的收款单不处理
			if (!(SettleMentTypeEnum.BUSINESS.getValue().equals(settleTypeBizType)
					|| SettleMentTypeEnum.BANK.getValue().equals(settleTypeBizType)
					|| SettleMentTypeEnum.CHECK.getValue().equals(settleTypeBizType))) {
				return true;
			}
			DynamicObject orgData = casRecBill.getDynamicObject("org");
			long pkValue = orgData.getLong("id");
			// Both the bill-level draft check and the org's system parameter must be on.
			boolean isOpenUseDraftParams = PaymentBillPluginHelper.needSelectedDraft(casRecBill);
			boolean selectDraftFlag = SystemParameterHelper.getParameterBoolean(pkValue, paramKey);
			if (!isOpenUseDraftParams || !selectDraftFlag) {
				return true;
			}
			DynamicObjectCollection draftColl = casRecBill.getDynamicObjectCollection("draftbill");
			// 有票据
			if (EmptyUtil.isNoEmpty(draftColl) && draftColl.size() > 0) {
				// This compares against the same "cas_paybill" name checked above.
				if ("cas_paybill".equals(payOrRec)) {
					boolean isAllPayDrafBill = DraftHelper.isAllPayDrafBill(draftColl);
					if (!isAllPayDrafBill) {// 有非本阶段的付款票据
						return true;
					}
				}
				hasDraftRecBillSet.add(casRecBill);
			} else {
				noDraftRecBillSet.add(casRecBill);
			}
			// 存在即使用票据又没使用票据的
			if (hasDraftRecBillSet.size() > 0 && noDraftRecBillSet.size() > 0) {
				return true;
			}
			// 都不使用票据的可以批量
			if (hasDraftRecBillSet.size() == 0 && noDraftRecBillSet.size() > 0) {
				String number = currency.getString("number");
				// 币别只能选一个
				if (EmptyUtil.isEmpty(currNumSet) || currNumSet.size() == 0) {
					currNumSet.add(number);
				} else if (!currNumSet.contains(number)) {
					return true;
				}
				// 组织只能选一个
				if (EmptyUtil.isEmpty(orgIdSet) || orgIdSet.size() == 0) {
					orgIdSet.add(pkValue);
				} else if (!orgIdSet.contains(pkValue)) {
					return true;
				}
				// 结算方式只能选一个
				if (EmptyUtil.isEmpty(settleTypeSet) || settleTypeSet.size() == 0) {
					settleTypeSet.add(settleTypeId);
				} else if (!settleTypeSet.contains(settleTypeId)) {
					return true;
				}
				// 收款类型只能选一个
				if (EmptyUtil.isEmpty(peyerTypeSet) || peyerTypeSet.size() == 0) {
					peyerTypeSet.add(payertype);
				} else if (!peyerTypeSet.contains(payertype)) {
					return true;
				}
				// 收款对象名称相同
				if (EmptyUtil.isEmpty(payerNameSet) || payerNameSet.size() == 0) {
					payerNameSet.add(payername);
				} else if (!payerNameSet.contains(payername)) {
					return true;
				}
				recSelectDraftProcessDySet.add(casRecBill.getLong("id"));
			}
		}
		// Reached only when no bill blocked the batch.
		return false;
	}

}
