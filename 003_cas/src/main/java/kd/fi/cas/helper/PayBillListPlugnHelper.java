/*
 * Static helpers for the payment bill list: they build list filters from the form id and app id,
 * turn the data returned by closed child forms into operations on the list view, and open modal
 * dialogs that are pre-filled from a payment bill. The close-callback action id picks the branch,
 * and each branch reads its own keys from the returned map. The payment-info change branch either
 * opens the change form for the first selected row or builds and saves a change bill from it, then
 * sends a notice. The class keeps no shared state apart from a logger.
 */
package kd.fi.cas.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.basedata.query.BillTypeQueryHelper;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

public class PayBillListPlugnHelper {
	/**
	 * Used only by getFcaFilter, to record the status it is given.
	 */
	private final static Log logger = LogFactory.getLog(PayBillListPlugnHelper.class);

	/**
	 * Action id of the payment-info change dialog; changeChg handles it, and closeCallBack calls
	 * changeChg for every action id.
	 */
	private static final String KEY_CHANGECHG_CALLBACK = "KEY_CHANGECHG_CALLBACK";

	/**
	 * Action id whose returned map holds billid, reason and operateKey, and which leads to a
	 * chargeback or schedule-back write operation.
	 */
	private static final String KEY_CALLBACK_CHARGEBACK = "CALLBACK_CHARGEBACK";

	/**
	 * Action id of the difference-payment dialog; returned data causes pay to run again, while no
	 * data only refreshes the list.
	 */
	private static final String KEY_DIFFPAY_CALLBACK = "KEY_DIFFPAY_CALLBACK";

	/**
	 * Action id whose returned map holds paybillid and draftBillIdList, and which re-runs pay with
	 * the selected drafts.
	 */
	private final static String KEY_CLOSECALLBACK_CHARGEBACK = "CALLBACK_SELECTDRAFT";//选择汇票回调

	/**
	 * The status argument is only logged and does not change the filter: sourcetype = FCA and
	 * billtype in the span and synonym types.
	 */
	public static QFilter getFcaFilter(String status) {
		QFilter qFilter = new QFilter("sourcetype", "=", "FCA");
		logger.info("付款单-调度中心 status ：{}", status);
		// 限定 fca 跨币种及同名付款单类型
		qFilter.and(new QFilter("billtype", "in", Arrays.asList(BillTypeConstants.PAYBILL_SPAN, BillTypeConstants.PAYBILL_SYN)));
		return qFilter;
	}
	/**
	 * 附加列表过滤条件
	 * @param billFormId
	 * @param appId
	 * @return
	 */
	public static QFilter getListFilter(String billFormId , String appId){
		// Under the fca app the span and synonym forms get only the FCA filter, so the iswaitsche
		// condition below does not apply to them.
		if( Objects.equals(appId,"fca")  && ("cas_paybill_spanmainpart".equals(billFormId)
				|| "cas_paybill_synonym".equals(billFormId) )){
			QFilter fcaFilter = new QFilter("billtype", "in", Arrays.asList(BillTypeConstants.PAYBILL_SPAN, BillTypeConstants.PAYBILL_SYN));
			fcaFilter.and(new QFilter("sourcetype", "=", "FCA"));
			return fcaFilter;
		}
		// 仅查询非待排程的单据
		QFilter qFilter = new QFilter("iswaitsche", "=", "0");

		// Stays empty for an unknown form id, and then no billtype condition is added.
		Set<Long> billTypeIds = new HashSet<>(16);
		if ("cas_paybill".equals(billFormId)){
			// 获取付款单单据类型id（排除同名、现金及数字人民币类型）
			Set<Long> billTypes = getBillType();
			// getBillType returns null when no bill types are found; the set then stays empty.
			if(billTypes!=null && billTypes.size()>0)
			billTypeIds.addAll(billTypes);
		}else if ("cas_paybill_synonym".equals(billFormId)){
			// fca 付款单  单据类型id
			billTypeIds.add(BillTypeConstants.PAYBILL_SYN);
		}else if( "cas_paybill_cash".equals(billFormId)){
			//现金付款单
			billTypeIds.add(BillTypeConstants.PAYBILL_CASH);
		}else if( "cas_paybill_spanmainpart".equals(billFormId)){
			// fca 跨币种付款单  单据类型id
			billTypeIds.add(BillTypeConstants.PAYBILL_SPAN);
			// The span form lists both the span and the synonym types, so under fca-less apps its
			// filter uses "in".
			billTypeIds.add(BillTypeConstants.PAYBILL_SYN);
		}else if ("cas_paybill_dcep".equals(billFormId)){
			//付款单(数字人民币)
			billTypeIds.add(BillTypeConstants.PAYBILL_DCEP);
		}
		// Runs after the per-form selection, so cas_paybill_spanmainpart opened under app cas
		// keeps only the synonym type and ends up with an "=" condition.
		if( Objects.equals(appId , "cas") ){
			// cas 下去除 fca 跨币种付款单
			billTypeIds.remove(BillTypeConstants.PAYBILL_SPAN);
		}
		// One id gives billtype = id, two or more give billtype in ids, and none leaves only
		// iswaitsche = 0.
		if (billTypeIds.size() == 1){
			qFilter.and(new QFilter("billtype", "=", billTypeIds.toArray(new Long[0])[0]));
		}else if (billTypeIds.size() >1){
			qFilter.and(new QFilter("billtype", "in", billTypeIds));
		}
		return qFilter;
	}

	/**
	 * 处理小窗口返回动作
	 * @param actionId
	 * @param view
	 * @param returnData
	 */
	public static void closeCallBack(String actionId, IFormView view,
			Object returnData) {
		// 刷新列表
		if ("listoperation".equals(actionId)) {
			if (view != null)
				view.invokeOperation("refresh");
		}
		// Called for every action id before the chain below; it acts only on
		// KEY_CHANGECHG_CALLBACK, so it does not overlap with the later branches.
		changeChg(actionId, view, returnData);
		if ("beforesubmit".equals(actionId)) {
			// The beforesubmit dialog is expected to return a String; only "ok" continues with
			// submit.
			String confirm = (String) returnData;
			if (confirm != null
					&& confirm.equals("ok")) {
				// 继续提交
				if (view != null)
					view.invokeOperation("submit");
			}
		} else if (StringUtils.equals(actionId, KEY_CALLBACK_CHARGEBACK)) {
			Map<String , Object> data = (Map) returnData;
			// 数据为空，则什么也不用做
			if( null ==  data ){
				// A dialog closed without data triggers no operation.
				return ;
			}

			OperateOption option = OperateOption.create();
			// String.valueOf turns a missing key into the text "null", so the operation always
			// receives a value.
			option.setVariableValue("billIdList", String.valueOf(data.get("billid")));
			option.setVariableValue("reason", String.valueOf(data.get("reason")));
			option.setVariableValue("entityname", "cas_paybill");
			// String.valueOf never returns null; any value other than payschback, including a
			// missing key, leads to chargebackwrite.
			String operateKey = String.valueOf(data.get("operateKey"));
			if( operateKey != null && operateKey.equals("payschback")){
				if (view != null) {
					view.invokeOperation("payschbackwrite", option);
				}
			}else{
				if (view != null) {
					view.invokeOperation("chargebackwrite", option);
				}
			}

		}else if (StringUtils.equals(actionId, KEY_DIFFPAY_CALLBACK)) {
			// With no view, neither pay nor refresh runs.
			if (view != null) {
				Map<String, Object> data = (Map<String, Object>) returnData;
				OperateOption option = OperateOption.create();
				// A null map means the dialog was closed without input, so the list is only
				// refreshed.
				if (data!=null) {//已填写返回数据
					for (Map.Entry<String, Object> entry : data.entrySet()) {
						if (entry.getValue()!=null) {
							// Each non-null returned value becomes an option variable as text, and
							// null entries are skipped.
							option.setVariableValue(entry.getKey(), entry.getValue().toString());
						}
					}
					// Set after the copied entries, so this value is the one pay receives even if
					// the dialog returned its own payConfirm.
					option.setVariableValue("payConfirm", "1");
					//再次支付
					view.invokeOperation("pay", option);
				}else {
					view.invokeOperation("refresh", option);
				}
			}
		}else if (StringUtils.equals(actionId, KEY_CLOSECALLBACK_CHARGEBACK)) {
			// A null return means nothing was chosen, and pay is not re-run.
			if (returnData != null) {
				OperateOption option = OperateOption.create();
				Set<Long> payBillSet = new HashSet<>(16);
				Map<String, Object> data = (Map<String, Object>) returnData;
				Object payBillId = data.get("paybillid");
				Object draftBillIdList = data.get("draftBillIdList");
				// paybillid arrives as a JSON array for several bills or as a single value; each
				// one is parsed with Long.parseLong.
				if (payBillId instanceof JSONArray) {
					JSONArray payBillIdJsonArr = (JSONArray) payBillId;
					if (null != payBillIdJsonArr) {
						for (Object ob : payBillIdJsonArr) {
							payBillSet.add(Long.parseLong(ob.toString()));
						}
					}
				} else {
					payBillSet.add(Long.parseLong(payBillId.toString()));
				}
				// The set removes duplicate ids, so batchselect is only sent when at least two
				// distinct bills remain; for example [5,5] counts as one.
				if (payBillSet.size() > 1) {
					option.setVariableValue("batchselect", JSONArray.toJSONString(payBillSet));//批量
				}
				option.setVariableValue("selectdraft", "true");
				// The draft id list is passed on as JSON text, exactly as the dialog returned it.
				option.setVariableValue("draftids", JSON.toJSONString(draftBillIdList));
				//再次支付
				if (view != null) {
					view.invokeOperation("pay", option);
				}
			}
		}
	}

	/**
	 * 变更付款信息处理
	 *
	 * @param actionId
	 * @param view
	 * @param returnData
	 */
	private static void changeChg(String actionId, IFormView view, Object returnData) {
		if (KEY_CHANGECHG_CALLBACK.equals(actionId)) {
			// A null map comes from the cancel button, and nothing happens then.
			Map<String, Object> data = (Map<String, Object>) returnData;
			//如果点击取消按钮，returnData值会为null
			if(null != data) {
				String btnGroup = (String) data.get("btnGroup");
				String changeCause = (String) data.get("changeCause");
				String sourceType = (String) data.get("sourceType");
				String sourceAction = (String) data.get("sourceAction");
				String openView = (String) data.get("openView");

				// Group A opens the change form for manual input, and groups B and C save a change
				// bill right away; other values do nothing.
				switch (btnGroup) {
					case "A":
						payInfoChg(sourceType,sourceAction,openView,changeCause,view);
						break;
					case "B":
					case "C":
						saveChangeChg(btnGroup,data,view);
						break;
					default:
				}
			}
		}
	}

	/**
	 * 以新增状态打开付款信息变更界面，并传入列表所选单据
	 *
	 * @param sourceType
	 * @param sourceAction
	 * @param openView
	 * @param changeCause
	 * @param view
	 */
	@SdkDeprecated
	public static void payInfoChg(String sourceType,String sourceAction,String openView,String changeCause,IFormView view){
		// Opens openView in a new main tab in add-new status and passes the source id, type,
		// action and cause as custom parameters.
		BillShowParameter showParameter = new BillShowParameter();
		BillList billList = (BillList) view.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Stays 0 when no row is selected, and the opened form receives 0 as sourceId.
		Long sourceId = 0l;
		if (selectedRows != null && selectedRows.size() > 0) {
			ListSelectedRow rowData = selectedRows.get(0);
			// Only the first selected row is used, even when several are selected.
			sourceId = (Long) rowData.getPrimaryKeyValue();
		}
		showParameter.setCustomParam("sourceId", sourceId);
		showParameter.setCustomParam("sourceType", sourceType);
		showParameter.setCustomParam("sourceAction", sourceAction);
		showParameter.setCustomParam("changeCause", changeCause);
		showParameter.setFormId(openView);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.ADDNEW);
		view.showForm(showParameter);
	}

	/**
	 * 保存变更申请单
	 *
	 * @param btnGroup
	 * @param data
	 * @param view
	 */
	private static void saveChangeChg(String btnGroup,Map<String, Object> data,IFormView view){
		// The alteration user comes from userField for group C and from creator for group B; see
		// below.
		Object userField = data.get("userField");
		String changeCause = (String) data.get("changeCause");
		Object billNo = data.get("billNo");
		Object billName = data.get("billName");
		Object creator = data.get("creator");
		String sourceType = (String) data.get("sourceType");
		String sourceAction = (String) data.get("sourceAction");

		BillList billList = (BillList) view.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// 0 means no row is selected; a new empty object of sourceType is then used, so the copied
		// fields are empty and sourcebillid is 0.
		Long sourceId = 0l;
		if (selectedRows != null && selectedRows.size() > 0) {
			ListSelectedRow rowData = selectedRows.get(0);
			sourceId = (Long) rowData.getPrimaryKeyValue();
		}
		DynamicObject payBill;
		if(sourceId != 0l) {
			payBill = BusinessDataServiceHelper.loadSingle(sourceId, sourceType);
		}else{
			payBill = BusinessDataServiceHelper.newDynamicObject(sourceType);
		}

		// Builds a cas_paychgbill in status A with exactly one entry row that holds the current
		// payer or payee values of the source bill.
		DynamicObject payChgBillObj = BusinessDataServiceHelper.newDynamicObject("cas_paychgbill");
		payChgBillObj.set("billstatus", "A");
		payChgBillObj.set("sourcebillno", payBill.get("billno"));
		payChgBillObj.set("sourcetype", sourceType);
		payChgBillObj.set("sourcebilltype", sourceType);
		payChgBillObj.set("sourcebillid", sourceId);
		// Both branches of this condition give the same org object, or null.
		payChgBillObj.set("org", payBill.getDynamicObject("org")==null ? null : payBill.getDynamicObject("org"));
		payChgBillObj.set("sourcecurrency", payBill.getDynamicObject("currency")==null ? null : payBill.getDynamicObject("currency").getLong("id"));
		DynamicObjectCollection entryObjCol = payChgBillObj.getDynamicObjectCollection("entrys");
		DynamicObject entryObj = entryObjCol.addNew();
		//付款
		if ("payAction".equalsIgnoreCase(sourceAction)) {
			payChgBillObj.set("chgtype", "paychg");
			entryObj.set("paychannel", payBill.get("paymentchannel"));
			DynamicObject settletypeObj = payBill.getDynamicObject("settletype");
			Long settletype = null;
			// Reference fields are stored by primary key, and an empty reference stores null.
			if(!EmptyUtil.isEmpty(settletypeObj)){
				settletype = (Long) settletypeObj.getPkValue();
			}
			entryObj.set("settletype", settletype);
			entryObj.set("settletnumber", payBill.getString("settletnumber"));
			//判断是否是现金
			if(BaseDataHelper.isSettleTypeCash(settletypeObj)){
				DynamicObject payeracctcashObj = payBill.getDynamicObject("payeracctcash");
				Long payeracctcash = null;
				if(!EmptyUtil.isEmpty(payeracctcashObj)){
					payeracctcash = (Long) payeracctcashObj.getPkValue();
				}
				entryObj.set("payeracctcash", payeracctcash);
			}else{
				DynamicObject payeracctbankObj = payBill.getDynamicObject("payeracctbank");
				Long payeracctbank = null;
				if(!EmptyUtil.isEmpty(payeracctbankObj)){
					payeracctbank = (Long) payeracctbankObj.getPkValue();
				}
				entryObj.set("payeracctbank", payeracctbank);
			}
			DynamicObject payerbankObj = payBill.getDynamicObject("payerbank");
			Long payerbank = null;
			if(!EmptyUtil.isEmpty(payerbankObj)){
				payerbank = (Long) payerbankObj.getPkValue();
			}
			entryObj.set("payerbank", payerbank);
			entryObj.set("usage", payBill.getString("usage"));
			entryObj.set("actpayamt", payBill.get("actpayamt"));
			entryObj.set("bizdate", payBill.get("bizdate"));
			//业务类型
			String businessType = payBill.getString("businesstype");
			entryObj.set("businesstype",businessType);
			// Institution code and name are copied only for the WALLETUP business type.
			if (PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)){
				//支付机构编码及名称
				entryObj.set("institutioncode",payBill.get("institutioncode"));
				entryObj.set("institutionname",payBill.get("institutionname"));
			}
		} else {
			//收款方
			payChgBillObj.set("chgtype", "recchg");
			entryObj.set("actpayamt", payBill.get("actpayamt"));
			entryObj.set("recer", payBill.get("payeename"));
			entryObj.set("recername", payBill.get("recaccbankname"));
			entryObj.set("recacctbank", payBill.get("payeebanknum"));
			//收款银行
			entryObj.set("recerbank", payBill.get("payeebank"));
			//开户银行
			entryObj.set("payeebankname", payBill.get("payeebankname"));
			//用途
			entryObj.set("usage", payBill.get("usage"));
			//收款方类型
			entryObj.set("payeetype", payBill.get("payeetype"));
			//收款方ID
			entryObj.set("recerid", payBill.get("payee"));
			//收款省份
			entryObj.set("recprovince", payBill.get("recprovince"));
			//所在市
			entryObj.set("reccity", payBill.get("reccity"));
			//联行号
			entryObj.set("recbanknumber", payBill.get("recbanknumber"));
		}
		// The single entry row gets sequence 0.
		entryObj.set("Seq",0);
		payChgBillObj.set("entrys" , entryObjCol);
		// The applicant is always the current user, whatever user the dialog chose.
		payChgBillObj.set("applyuser", Long.valueOf(RequestContext.get().getUserId()));
		payChgBillObj.set("remark", changeCause);
		//B 取制单人，否则取所选用户
		Object alterationUser = "B".equals(btnGroup) ? creator : userField;
		payChgBillObj.set("alterationuser", alterationUser);
		payChgBillObj.set("billname",billName);
		payChgBillObj.set("billscode",billNo);
		payChgBillObj.set("chgdate",DateUtils.getCurrentDate());

		// Saved through the "save" operation with default options; when the save fails, no notice
		// is sent and no message is shown.
		OperationResult operationResult = SaveServiceHelper.saveOperate("save", "cas_paychgbill",
				new DynamicObject[]{payChgBillObj}, OperateOption.create());
		//发送消息
		if (operationResult.isSuccess()) {
			Map<String, Object> payChgMap = new HashMap<>();
			// The first successful primary key identifies the new change bill in the notice.
			payChgMap.put("id",operationResult.getSuccessPkIds().get(0));
			payChgMap.put("btnGroup",btnGroup);
			payChgMap.put("changeCause",changeCause);
			payChgMap.put("alterationUser",alterationUser);
			payChgMap.put("billName",billName);
			payChgMap.put("billNo",billNo);
			Long messageId = PayInfoChgHelper.sendNoticeMessage(payChgMap);
			// The success notification appears for 4000 ms and only when sendNoticeMessage returns
			// a message id.
			if (null != messageId){
				view.showSuccessNotification(ResManager.loadKDString("通知成功，可在支付信息变更列表查看变更进度","PaymentBillList_27","fi-cas-formplugin"), 4000);
			}
		}
	}

	/**
	 * 展示付款的差异处理界面
	 * @param closeCallBack
	 * @param view
	 * @param payBill
	 */
	public static void showDiffPayForm(CloseCallBack closeCallBack, IFormView view, DynamicObject payBill) {
		// Opens the cas_paybill_diffpay dialog as a modal window; its result comes back through
		// the given close callback.
		FormShowParameter para = new FormShowParameter();
		para.setFormId("cas_paybill_diffpay");
		para.setCloseCallBack(closeCallBack);
		para.getOpenStyle().setShowType(ShowType.Modal);
		//设置自定义参数
		DataEntityPropertyCollection payBillProps = payBill.getDataEntityType().getProperties();
		Set<String> payBillPropNames = new HashSet<>();
		payBillProps.forEach(payBillProp -> payBillPropNames.add(payBillProp.getName()));
		DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType("cas_paybill_diffpay").getProperties();
		Map<String, Object> customParams = new HashMap<>(properties.size());
		//只添加了差异单存在的字段
		for (IDataEntityProperty property : properties) {
			String propName = property.getName();
			if (payBillPropNames.contains(propName)) {
				Object value = payBill.get(propName);
				if (value instanceof DynamicObject){
					customParams.put(propName, ((DynamicObject) value).getPkValue());
				}else {
					customParams.put(propName, value);
				}
			}
		}
		para.setCustomParams(customParams);
		//放其他参数
		para.setCustomParam("payamount", payBill.getBigDecimal("actpayamt"));
		para.setCustomParam("payamt", payBill.getBigDecimal("dpamt"));
		para.setCustomParam("matchFlag", payBill.getString("matchflag"));
		para.setCustomParam("sourcebilltype", payBill.getString("sourcebilltype"));
		para.setCustomParam("payBillId", payBill.getString("id"));
		//传递选择的银企联信息
		String selectLcNo = (String)view.getFormShowParameter().getCustomParam("paySelectLcNo");
		para.setCustomParam("paySelectLcNo", selectLcNo);
		view.showForm(para);
	}

	/**
	 * Opens the payment date dialog with no parameters; the chosen value comes back only through
	 * closeCallBack.
	 */
	public static void showDiffPayDateForm(CloseCallBack closeCallBack, IFormView view) {
		FormShowParameter para = new FormShowParameter();
		para.setFormId("cas_paybill_paydate");
		para.setCloseCallBack(closeCallBack);
		para.getOpenStyle().setShowType(ShowType.Modal);
		view.showForm(para);
	}

	/**
	 * Copies the payment bill fields that the cas_paybill_exchangerate form also defines, in the
	 * same way as showDiffPayForm, but adds no extra parameters.
	 */
	public static void showDiffPayRateForm(CloseCallBack closeCallBack, IFormView view, DynamicObject payBill) {
		FormShowParameter para = new FormShowParameter();
		para.setFormId("cas_paybill_exchangerate");
		para.setCloseCallBack(closeCallBack);
		para.getOpenStyle().setShowType(ShowType.Modal);
		//设置自定义参数
		DataEntityPropertyCollection payBillProps = payBill.getDataEntityType().getProperties();
		Set<String> payBillPropNames = new HashSet<>();
		payBillProps.forEach(payBillProp -> payBillPropNames.add(payBillProp.getName()));
		DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType("cas_paybill_exchangerate").getProperties();
		Map<String, Object> customParams = new HashMap<>(properties.size());
		//只添加了汇率界面存在的字段
		for (IDataEntityProperty property : properties) {
			String propName = property.getName();
			if (payBillPropNames.contains(propName)) {
				Object value = payBill.get(propName);
				if (value instanceof DynamicObject){
					customParams.put(propName, ((DynamicObject) value).getPkValue());
				}else {
					customParams.put(propName, value);
				}
			}
		}
		para.setCustomParams(customParams);
		view.showForm(para);
	}

	/**
	 * 选择汇票
	 * @param closeCallBack
	 * @param view
	 * @param pkValue
	 */
	public static void showSelectDraftForm(CloseCallBack closeCallBack, IFormView view, Object pkValue) {
		// Opens the draft selection dialog under app cas with the payment bill id; its returned
		// paybillid and draftBillIdList match what the select-draft branch of closeCallBack reads.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setAppId("cas");
		showParameter.setFormId("cas_payment_selectdraft");
		showParameter.setCustomParam("payBillId", pkValue);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(closeCallBack);
		view.showForm(showParameter);
	}

	public static void showSelectCreditForm(CloseCallBack closeCallBack, IFormView view, Object pkValue) {
		// Same as showSelectDraftForm, but opens the credit selection form.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setAppId("cas");
		showParameter.setFormId("cas_payment_selectcredit");
		showParameter.setCustomParam("payBillId", pkValue);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(closeCallBack);
		view.showForm(showParameter);
	}

	private static Set<Long> getBillType(){
		// 根据单据类型编码查询所有的单据类型信息ID
		Long[] billTypeIds = BillTypeQueryHelper.queryAllBillTypeID("cas_paybill");
		if (billTypeIds != null && billTypeIds.length != 0){
			Set<Long> ids = new HashSet<>(billTypeIds.length);
			for (Long billTypeId : billTypeIds){
				if(!BillTypeConstants.PAYBILL_SYN.equals(billTypeId)
						&& !BillTypeConstants.PAYBILL_CASH.equals(billTypeId)
						&& !BillTypeConstants.PAYBILL_DCEP.equals(billTypeId)){
					ids.add(billTypeId);
				}
			}
			return ids;
		}
		// null, not an empty set, when the query finds no bill types.
		return null;
	}
	
	/**
	 * 把集合参数转化为逗号分割字符串，要求是数字
	 * @param params
	 * @return
	 */
	public static String setParamToString(Set<String> params) {
		// Skips empty and non-digit entries and joins the rest in numeric order; for example
		// {"12","3","a1"} gives "3,12", and a null or empty set gives "". A digit string outside
		// the long range makes Long.valueOf throw.
		if(params!=null && params.size() >0) {
			List<Long> paramList = new ArrayList<Long>(params.size());
			for (String param : params) {
				if(CasHelper.isNotEmpty(param) && isNumeric(param)) {
					paramList.add(Long.valueOf(param));
				}
			}
			Collections.sort(paramList);
			return StringUtils.join(paramList.toArray(new Long[0]) , ",");
		}else {
			return "";
		}
	}
	
	public static boolean isNumeric(String str) { 
		// Accepts only the digits 0-9, so a sign or decimal point makes the text non-numeric; the
		// pattern is compiled again on each call.
		Pattern pattern = Pattern.compile("[0-9]*"); 
		return pattern.matcher(str).matches();    
	}

}
