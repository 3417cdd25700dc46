/*
 * Collects payment scheduling details (settlement type, payer bank account, payment currency,
 * channel, exchange rate) for a batch of payment application bills whose primary keys the parent
 * view passes as "successPkIds". preOpenForm refuses to open without ids. afterCreateNewData loads
 * the bills, fills the summary labels and default values, and these defaults drive the channel
 * options, exchange rate and running balance. propertyChanged re-derives those values when the
 * account, currency or settlement type changes, and the F7 listeners filter choices by the current
 * model values. On either confirm operation, beforeDoOperation checks required fields, then
 * afterDoOperation returns the JSON from convertToJSONStr, with the id list kept in the page
 * cache, to the parent and closes the view.
 */
package kd.fi.cas.formplugin.payapply;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.LoggerPrintHelper;
import kd.fi.cas.helper.PaymentQueryHelper;
import kd.fi.cas.helper.SystemParameterFcsHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.helper.ViewInputHelper;
import kd.fi.cas.model.DoScheInfoModel;
import kd.fi.cas.pojo.BizBalanceModelBean;
import kd.fi.cas.util.EmptyUtil;

/**
 * 录入排款信息界面，用户确认排款信息时校验并将排款信息返回给父界面。
 */
public class DoScheInfoEdit extends AbstractFormPlugin {

	/** 日志对象 */
	private static Log logger = LogFactory.getLog(DoScheInfoEdit.class);
	/** 默认货币符号 */
	private static final String DEFAULT_CURRENCY_SIGN = "￥";

	/**
	 * The three F7 listeners added here build their filters each time a picker opens, so they use
	 * the model values current at that moment, not those at registration.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		initPaymentAcctF7();
		initSettlementTypeF7();
		setPayerCurrencyListener();
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// Opening is cancelled for a null or empty id list, which lets afterCreateNewData call
		// successPkIds.toArray without a null check.
		List<Object> successPkIds = (List<Object>) e.getFormShowParameter().getCustomParam("successPkIds");
		if (null == successPkIds || 0 == successPkIds.size()) {
			e.setCancel(true);
			e.setCancelMessage(
					ResManager.loadKDString(
							"排款信息页面打开失败。暂无付款申请单数据，无法批量填充排款信息。",
							"DoScheInfoEdit_4", "fi-cas-formplugin", new Object[0]));
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		FormShowParameter fsp = this.getView().getFormShowParameter();
		// 选择记录 - 付款申请单 FID(主键)
		List<Object> successPkIds = (List<Object>) fsp.getCustomParam("successPkIds");
		// 写入缓存备用
		this.getView().getPageCache().put("successPkIds", JSON.toJSONString(successPkIds));
		// 付款组织ID
		Object payOrgId = fsp.getCustomParam("payOrgId");
		// 付款币种ID
		Object payCurrencyId = fsp.getCustomParam("payCurrencyId");
		// 收款币种ID
		Object payeeCurrencyId = fsp.getCustomParam("payeeCurrencyId");
		logger.info(String.format("排款信息界面接收的参数: {%s}", LoggerPrintHelper.printCollectionLogger(successPkIds)));
		// 取得付款申请单集合
		DynamicObject[] payApplyDyArr = BusinessDataServiceHelper.load(successPkIds.toArray(new Object[0]),
				EntityMetadataCache.getDataEntityType("cas_payapplybill"));

		// Ids that no longer load are simply missing from the array; when none load, the labels
		// and defaults stay empty.
		if (0 < payApplyDyArr.length) {
			initLabelAndBasenfo(payApplyDyArr, payOrgId, payCurrencyId, payeeCurrencyId);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// payeracctbank is first registered as required, then registerPayerAcctBankMustInput
		// adjusts it for the current settlement type.
		ViewInputHelper.registerMustInput(getView(), new String[] {"payeracctbank"});
		// The settlement type read here is the one afterCreateNewData filled in when all bills
		// share it, or null otherwise.
		registerPayerAcctBankMustInput((DynamicObject) this.getModel().getValue("settlementtype"));
	}

	/**
	 * Set to true around the programmatic payeecurrency setValue so that the nested change event
	 * is skipped; it is also reset right after setValue, so it cannot stay true and swallow a
	 * later user change if no event fires.
	 */
	private boolean isSkipPropChange = false;

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (isSkipPropChange) {
			// 后续通过 setValue 方法对所属属性进行修改，不需要响应
			isSkipPropChange = false;
			return;
		}

		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first change entry is used; the keys handled here are read as single values.
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();
		// This is a reference comparison, so equal values held in different objects still go on to
		// the switch.
		if (newValue == oldValue) {
			return;
		}

		switch (key) {
		// Rebuilds the channels from the account's interface flags and then takes the account's
		// default currency when it is enabled. Because the nested payeecurrency event is
		// suppressed, the rate and balance are refreshed here explicitly, so each runs once.
		case "payeracctbank":
			logger.info(String.format("改变的银行账户: %s，原来的账户: %s", newValue, oldValue));
			// 改变了付款帐户(银行账户)
			// 使用新的集合值 - 支付渠道
			if(newValue instanceof DynamicObject) {
				initPayChannel((DynamicObject) newValue);
				// 收款币种默认使用银行账户的默认币种
				DynamicObject defaultCurrency = ((DynamicObject) newValue).getDynamicObject("defaultcurrency");
				// 默认币种需要启用才自动填充
				isSkipPropChange = true;
				// A null default currency, or one that is not enabled in bd_currency, clears
				// payeecurrency instead of filling it.
				if(!isEnableCurrency(defaultCurrency)) {
					defaultCurrency = null;
				}
				getModel().setValue("payeecurrency", defaultCurrency);
				isSkipPropChange = false;
				setAgreedRate(defaultCurrency);
				// 更新余额 - 根据实时余额
				showBalance((DynamicObject) newValue, defaultCurrency);
			}
			break;
		// A currency the user picks is compared with paycurrency for the rate, and the balance is
		// queried for the currently selected account.
		case "payeecurrency":
			// 判断汇率表是否存在
			setAgreedRate((DynamicObject) newValue);
			showBalance(this.getModel().getDataEntity().getDynamicObject("payeracctbank"),
					(DynamicObject) newValue);
			break;
		// The required flag on the account is recomputed first, which can reset the channels; if
		// an account is already chosen, the channels are rebuilt again under the restrictions of
		// the new settlement type.
		case "settlementtype":
			registerPayerAcctBankMustInput((DynamicObject) newValue);
			DynamicObject bankAccount = (DynamicObject) this.getModel().getValue("payeracctbank");
			if (EmptyUtil.isNoEmpty(bankAccount)) {
				initPayChannel(bankAccount);
			}
			break;
		default:
		}
	}

	/**
	 * A system parameter, evaluated for the pay org and settlement type, decides whether the payer
	 * account is required. When it is not, initPayChannel(null) runs, which offers every channel
	 * with no default unless the settlement type is virtual.
	 */
	private void registerPayerAcctBankMustInput(DynamicObject settlementType) {
		DynamicObject payOrg = (DynamicObject) this.getModel().getValue("payorg");
		boolean isCheckOurAcc = PaymentQueryHelper.isCheckOurAccBySysParam(payOrg, settlementType);
		ViewInputHelper.registerMustInput(getView(), isCheckOurAcc, new String[] {"payeracctbank"});
		//控制银行账户必录后 同步刷新字段 -> 支付渠道显示可选规则
		if(!isCheckOurAcc) {
			initPayChannel(null);
		}
	}

	/**
	 * 是否启用币种
	 * @param defaultCurrency 币种
	 * @return 币种已启用时为 true
	 */
	private boolean isEnableCurrency(DynamicObject defaultCurrency) {
		// Null returns false without querying.
		if(defaultCurrency == null) {
			return false;
		}
		// Matches the currency id only when its enable flag is "1", so a disabled currency is
		// treated like no currency.
		QFilter tQFilter = new QFilter("enable", "=", "1");
		tQFilter.and("id", "=", defaultCurrency.getPkValue());
		return QueryServiceHelper.exists("bd_currency", new QFilter[]{tQFilter});
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		String errMsg;
		// Both confirm keys share the checks, done in the order settlementtype, payeracctbank,
		// payeecurrency, paychannel; each check after the first runs only while nothing is
		// cancelled, so only the first missing field is reported.
		if("comfirmsche".equals(operateKey) || "comfirmscheandpushpay".equals(operateKey)) {
			Map<String, IDataEntityProperty> allFields = getModel().getDataEntityType().getAllFields();
			// 结算方式.
			BasedataProp settlementtype = (BasedataProp) allFields.get("settlementtype");
			// 付款账户(银行账户).
			BasedataProp payeracctbank = (BasedataProp) allFields.get("payeracctbank");
			// 收款币种
			BasedataProp payeecurrency = (BasedataProp) allFields.get("payeecurrency");
			// 支付渠道
			ComboProp paychannel = (ComboProp) allFields.get("paychannel");
			if(settlementtype.isMustInput() &&
					EmptyUtil.isEmpty(this.getModel().getValue(settlementtype.getName()))) {
				args.setCancel(true);
				errMsg = getErrMsg(settlementtype);
				args.setCancelMessage(errMsg);
			}
			if(!args.isCancel() && payeracctbank.isMustInput() &&
					EmptyUtil.isEmpty(this.getModel().getValue(payeracctbank.getName()))) {
				args.setCancel(true);
				errMsg = getErrMsg(payeracctbank);
				args.setCancelMessage(errMsg);
			}
			if(!args.isCancel() && payeecurrency.isMustInput() &&
					EmptyUtil.isEmpty(this.getModel().getValue(payeecurrency.getName()))) {
				args.setCancel(true);
				errMsg = getErrMsg(payeecurrency);
				args.setCancelMessage(errMsg);
			}
			// The channel value is checked against the control's client meta state under "st".
			// When that is an ArrayList, it is read as a list of item lists, and the current value
			// must appear in one of them; an empty list also cancels. A missing or non-list state
			// skips the check.
			if(!args.isCancel() && paychannel.isMustInput()) {
				IClientViewProxy viewProxy = getView().getService(IClientViewProxy.class);
				Map<String, Object> paychannelMap = viewProxy.getControlMetaState(paychannel.getName());
				if(paychannelMap != null) {
					if(paychannelMap.get("st") instanceof ArrayList) {
						@SuppressWarnings("unchecked")
						List<List<Object>> paychannelList = (List<List<Object>>) paychannelMap.get("st");
						if(paychannelList == null || paychannelList.size() < 1 ||
								!paychannelList.stream().anyMatch(o -> o.contains(this.getModel().getValue(paychannel.getName())))) {
							args.setCancel(true);
							errMsg = getErrMsg(paychannel);
							args.setCancelMessage(errMsg);
						}
					}
				}
			}
			// The cancel message is also shown as a notification so the user sees which field is
			// missing.
			if(args.isCancel()) {
				this.getView().showErrorNotification(args.getCancelMessage());
			}
		}
	}

	/**
	 * Fills the localized template "请填写“%s”" with the field's display name in the current locale.
	 */
	private String getErrMsg(IDataEntityProperty dataProp) {
		return String.format(ResManager.loadKDString("请填写“%s”。", "DoScheInfoEdit_7", "fi-cas-formplugin", new Object[0]),
				dataProp.getDisplayName().getLocaleValue());
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		OperationResult opResult = args.getOperationResult();
		// Both branches return the same payload, and only "op" tells the parent which confirm was
		// used. convertToJSONStr throws KDBizException when exchange data is missing, and in that
		// case nothing is returned and the view stays open.
		if("comfirmsche".equals(operateKey) && opResult.isSuccess()) {
			// 组装数据 - 用户录入的排款信息 JsonString
			String doScheInfoJSONStr = convertToJSONStr();
			// 返回的属性和值
			HashMap<String, Object> params = new HashMap<>(4);
			params.put("op", operateKey);
			params.put("doScheInfo", doScheInfoJSONStr);
			// 记录界面写入的缓存数据
			params.put("successPkIds", this.getView().getPageCache().get("successPkIds"));
			// The return data is set before the close operation is invoked, so it goes back to the
			// parent with the closing view.
			this.getView().returnDataToParent(params);
			//关闭界面.
			this.getView().invokeOperation("close");
		} else if("comfirmscheandpushpay".equals(operateKey) && opResult.isSuccess()) {
			// 组装数据 - 用户录入的排款信息 JsonString
			String doScheInfoJSONStr = convertToJSONStr();
			// 返回的属性和值
			HashMap<String, Object> params = new HashMap<>(4);
			params.put("op", operateKey);
			params.put("doScheInfo", doScheInfoJSONStr);
			// 记录界面写入的缓存数据
			params.put("successPkIds", this.getView().getPageCache().get("successPkIds"));
			this.getView().returnDataToParent(params);
			//关闭界面.
			this.getView().invokeOperation("close");
		}

	}

	/**
	 * 处理汇率字段
	 * @param payCurrency 改变后的币别
	 */
	private void setAgreedRate(DynamicObject payCurrency) {
		// paycurrency holds the bills' payee currency. isdiffcur becomes true only when both
		// currencies exist and their ids differ, e.g. ids 1 and 2 give true while 1 and 1 give
		// false. When it is false, the rate fields are left as they were.
		DynamicObject payOrg = (DynamicObject)this.getModel().getValue("payorg");
		DynamicObject recCurrency = (DynamicObject)this.getModel().getValue("paycurrency");
		boolean isDiffPay = recCurrency != null && payCurrency != null &&
				!recCurrency.getPkValue().equals(payCurrency.getPkValue());
		this.getModel().setValue("isdiffcur", isDiffPay);
		BigDecimal exchangeRate;
		if(isDiffPay) {
			// 判断汇率表是否存在
			Date exrateDate = (Date) getModel().getValue("exratedate");
			DynamicObject exrateTable = (DynamicObject) getModel().getValue("exratetable");
			// The date and table are defaulted only when empty (today, and the pay org's rate
			// table), so values already entered are kept.
			if(exrateDate == null) {
				exrateDate = new Date();
				getModel().setValue("exratedate", exrateDate);
			}
			if(exrateTable == null) {
				exrateTable = SystemStatusCtrolHelper.getExrateTable((Long)payOrg.getPkValue());
				getModel().setValue("exratetable", exrateTable);
			}
			if(exrateTable != null) {
				// 汇率表数据是否存在？
				exchangeRate = BaseDataHelper.getExchangeRateByTable(recCurrency.getLong("id"), payCurrency.getLong("id"),
						payOrg.getLong("id"), exrateDate, exrateTable.getLong("id"));
				// A missing rate is stored as 1 with a tip. The 1 is a non-null value, so the
				// null-rate check in convertToJSONStr does not block confirmation in this case.
				if(exchangeRate == null) {
					exchangeRate = BigDecimal.ONE;
					this.getView().showTipNotification(
							ResManager.loadKDString("付款币种对应的汇率不存在，请维护汇率表中汇率值。", "DoScheInfoEdit_6",
									"fi-cas-formplugin", new Object[0]));
				}
				getModel().setValue("exchangerate", exchangeRate);
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("未获取到付款组织对应的汇率表，请先维护汇率表后再进行排款。", "DoScheInfoEdit_5",
								"fi-cas-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * 初始化支付渠道
	 * @param payerAcctBank 选择的银行账号中数据,为null则根据规则校验
	 */
	private void initPayChannel(DynamicObject payerAcctBank) {
		// The combo is cleared first, then rebuilt as all PaymentChannelEnum values minus an
		// exclusion list, together with a default. A virtual settlement type takes priority over
		// the account's flags. After that, the settlement type's own channel list and default
		// channel narrow and override the result. With no account and a non-virtual type, every
		// channel is offered with no default, so paychannel is cleared.
		ComboEdit fields = (ComboEdit) getControl("paychannel");
		fields.setComboItems(new ArrayList<>(0));
		List<ComboItem> items;
		// 给一个默认值，用于赋值
		String defaultStr = null;
		DynamicObject defaultSettlement = this.getModel().getDataEntity().getDynamicObject("settlementtype");
		boolean isVirtual  = BaseDataHelper.isSettleTypeVirtual(defaultSettlement);
		if(isVirtual){
			defaultStr = PaymentChannelEnum.COUNTER.getValue();
			items = getComboItems(new ArrayList<String>(2){
				private static final long serialVersionUID = 1L;
				{
					add(PaymentChannelEnum.ONLINEBANK.getValue());
					add(PaymentChannelEnum.BEI.getValue());
				}
			});
		}else if (null != payerAcctBank) {
			// 银行账户中的 - 是否开通银企接口
			boolean issetbankinterface = payerAcctBank.getBoolean("issetbankinterface");
			// 银行账户中的 - 是否开通网上银行
			boolean isopenbank = payerAcctBank.getBoolean("isopenbank");
			logger.info(String.format("初始化支付渠道: 开通银企接口={%s}, 开通网上银行={%s}", issetbankinterface, isopenbank));
			// Account flag cases: both flags means no exclusions and a BEI default; interface only
			// excludes online bank; online bank only excludes BEI with an online bank default;
			// neither excludes both with a counter default.
			if (issetbankinterface) {
				// 开通银企接口
				if (isopenbank) {
					// 同时开通网上银行，不过滤支付渠道
					defaultStr = PaymentChannelEnum.BEI.getValue();
					items = getComboItems(new ArrayList<>(0));
				} else {
					defaultStr = PaymentChannelEnum.BEI.getValue();
					items = getComboItems(new ArrayList<String>(1){
						private static final long serialVersionUID = 1L;
						{
							add(PaymentChannelEnum.ONLINEBANK.getValue());
						}});
				}
			} else if (isopenbank) {
				// 开通网上银行
				defaultStr = PaymentChannelEnum.ONLINEBANK.getValue();
				items = getComboItems(new ArrayList<String>(1){
					private static final long serialVersionUID = 1L;
					{
						add(PaymentChannelEnum.BEI.getValue());
					}});
			} else {
				defaultStr = PaymentChannelEnum.COUNTER.getValue();
				items = getComboItems(new ArrayList<String>(2){
					private static final long serialVersionUID = 1L;
					{
						add(PaymentChannelEnum.BEI.getValue());
						add(PaymentChannelEnum.ONLINEBANK.getValue());
					}});
			}
			// 控制结算方式-支付方式
			if(Objects.nonNull(defaultSettlement)) {
				String paymentChannel = defaultSettlement.getString("paymentchannel");
				String defaultPaymentChannel = defaultSettlement.getString("defaultpaymentchannel");
				if(StringUtils.isNotEmpty(paymentChannel)) {
					// The setting is a comma-separated list with blank parts dropped, e.g. "A,,B"
					// becomes [A, B], and any combo item not in that list is removed.
					List<String> paymentChannels = Arrays.stream(paymentChannel.split(","))
							.filter(StringUtils::isNotEmpty).collect(Collectors.toList());
					items.removeIf(i->!paymentChannels.contains(i.getValue()));
				}
				if(StringUtils.isNotEmpty(defaultPaymentChannel)) {
					defaultStr = defaultPaymentChannel;
				}
			}
		} else {
			items = getComboItems(new ArrayList<>(0));
		}
		fields.setComboItems(items);
		String defaultItem = defaultStr;
		// The default is applied only if it survived the filtering. For example, a BEI default
		// whose item was removed by the settlement type leaves paychannel empty rather than
		// holding a value the combo does not offer.
		if((null != defaultItem) && items.stream().anyMatch(b -> b.getValue().equals(defaultItem))) {
			// 不为空的情况下，且在当前下拉框中
			this.getModel().setValue("paychannel", defaultItem);
		} else {
			this.getModel().setValue("paychannel", null);
		}
		this.getView().updateView("paychannel");
	}

	/**
	 * Builds one ComboItem for each PaymentChannelEnum value not in filters; an empty filter list
	 * returns every value. The label comes from the resource id looked up by the enum's name text.
	 */
	public List<ComboItem> getComboItems(List<String> filters) {
		List<ComboItem> combos = new ArrayList<>(3);
		// The keys are the strings that loadKDString returns for the current locale, and the
		// values are their resource ids. The lookup by elem.getName() finds an id only when the
		// name equals that loaded text.
		Map<String, String> resourceMaps = new HashMap<String, String>() {

			private static final long serialVersionUID = 1L;

			{
				put(ResManager.loadKDString("网上银行", "DoScheInfoEdit_0", "fi-cas-formplugin", new Object[0]),
						"DoScheInfoEdit_0");
				put(ResManager.loadKDString("银企互联", "DoScheInfoEdit_1", "fi-cas-formplugin", new Object[0]),
						"DoScheInfoEdit_1");
				put(ResManager.loadKDString("柜台", "DoScheInfoEdit_2", "fi-cas-formplugin", new Object[0]),
						"DoScheInfoEdit_2");
			}
		};
		Arrays.stream(PaymentChannelEnum.values()).filter(o-> !filters.contains(o.getValue()))
				.forEach(elem -> {
					String fullFieldName = elem.getValue();
					LocaleString localeName = ResManager.getLocaleString(elem.getName(),
							resourceMaps.get(elem.getName()), "fi-cas-formplugin");
					ComboItem combo = new ComboItem(localeName, fullFieldName);
					combos.add(combo);
				});

		return combos;
	}

	/**
	 * The first bill supplies the org name, the currency used for formatting, and the fallback pay
	 * org and currency. Entries in NOTPAYING status across all bills are counted and their
	 * entry_payeeamount summed. For example, entries of 100 (not paying), 50 (other status) and 30
	 * (not paying) give a count of 2 and a total of 130.
	 */
	private void initLabelAndBasenfo(DynamicObject[] payApplyDyArr, Object payOrgId, Object payCurrencyId,
			Object payeeCurrencyId) {
		if (payApplyDyArr.length == 0) {
			return;
		}
		// 取得 - 第一条数据
		DynamicObject template = payApplyDyArr[0];
		// 申请组织
		String orgName = Optional.ofNullable(template.getDynamicObject("applyorg"))
				.map(org -> org.getString("name"))
				.orElseGet(() -> "");
		// 所属单位(中文)
		((Label) getControl("companylb")).setText(orgName);

		// 付款申请单数量
		((Label) getControl("applybillcountlb")).setText(String.format("%d", payApplyDyArr.length));
		/* 金额 - 待付状态分录数 */
		int count = 0;
		BigDecimal totalAmt = BigDecimal.ZERO;
		for (DynamicObject detail : payApplyDyArr) {
			DynamicObjectCollection detailEntrys = detail.getDynamicObjectCollection("cas_payinfo");
			for (DynamicObject entry : detailEntrys) {
				String payStatus = entry.getString("entry_paystatus");
				// 待付款状态
				if (PayStatusEnum.NOTPAYING.getValue().equals(payStatus)) {
					// 待付款状态计数+1
					count++;
					// 金额汇总
					totalAmt = totalAmt.add(entry.getBigDecimal("entry_payeeamount"));
				}
			}
		}
		((Label) getControl("amountlb")).setText(String.format("%d", count));

		// 收款币种
		DynamicObject payeeCurrency = Optional.ofNullable(template)
				.map(o -> o.getDynamicObject("payeecurrency"))
				.orElseGet(() -> null);
		String currencySign;
		// 收款币种小数位
		int amtprecision;
		// Without a payee currency the total is shown with the ￥ sign and 2 decimals.
		if (null == payeeCurrency) {
			currencySign = "￥";
			amtprecision = 2;
		} else {
			// 取得币种符号
			currencySign = payeeCurrency.getString("sign");
			// 取得币小数位
			amtprecision = payeeCurrency.getInt("amtprecision");
		}
		String totalApplyAmt = this.initFormat(currencySign, amtprecision).format(totalAmt);
		((Label) getControl("totalamountlb")).setText(totalApplyAmt);
		// Ids passed by the parent win, and the template bill is used only when a parameter is
		// null.
		if (null == payOrgId) {
			payOrgId = Optional.ofNullable(template.getDynamicObject("payorg")).map(o->o.getPkValue()).orElseGet(() -> null);
		}
		// 付款组织 - 默认为付款申请单的付款组织
		this.getModel().setValue("payorg", payOrgId);
		if (null == payeeCurrencyId) {
			payeeCurrencyId = Optional.ofNullable(template.getDynamicObject("payeecurrency")).
					map(o-> o.getPkValue()).orElseGet(() -> null);
		}
		// 付款币种 - 默认为付款申请单的收款币种
		this.getModel().setValue("paycurrency", payeeCurrencyId); 
		/* 单据中所有结算方式都相同时才赋值 */
		Object defaultSettlementId = null;
		// Distinct settlement type ids are taken from every request entry, and an entry without
		// one adds a null element. Results: [7] sets 7; [7, 9] or [7, null] shows the mismatch
		// tip; [null] or [] sets nothing.
		List<Long> tSettlementtypeIds = Arrays.stream(payApplyDyArr)
                .map(item -> item.getDynamicObjectCollection("cas_payapplyentry"))
                .flatMap(item -> item.stream()
                        .map(entry -> (entry.getDynamicObject( "e_settlementtype") == null) ? null : (entry.getDynamicObject("e_settlementtype").getLong("id"))))
                .distinct()
                .collect(Collectors.toList());
		//所有单据分录都没有结算方式 或者 多选结算方式不重复则不赋值
		if(tSettlementtypeIds.size() == 0){
			//do-none
		}else if(tSettlementtypeIds.size() == 1 && tSettlementtypeIds.get(0) != null){
			//都有结算方式且唯一赋值
			defaultSettlementId = tSettlementtypeIds.get(0);
		}else if(tSettlementtypeIds.size() > 1){
			//都有结算方式且不唯一提示
            this.getView().showTipNotification(ResManager.loadKDString("所选单据申请结算方式不一致。", "DoScheInfoEdit_8",
                    "fi-cas-formplugin", new Object[0]));
		}
		if (null != defaultSettlementId) {
			// settlementtype must be set before getPaymentAcctF7 runs, because that filter reads
			// it, together with payorg, to restrict the default account.
			this.getModel().setValue("settlementtype", defaultSettlementId);
			// Only the fields that initPayChannel and the currency default read are loaded; the
			// account must be flagged isdefaultpay and also pass the same filter as the account
			// picker.
			DynamicObject defaultAccount = BusinessDataServiceHelper
					.loadSingle("bd_accountbanks",
							String.join(",", "id", "defaultcurrency", "issetbankinterface", "isopenbank"),
							new QFilter[] {new QFilter("isdefaultpay", "=", "1"), getPaymentAcctF7()});
			// 付款账户取公司账户设置中，"默认"为"是"的银行账户
			if (defaultAccount != null) {
				this.getModel().setValue("payeracctbank", defaultAccount.get("id"));
				this.initPayChannel(defaultAccount);
				DynamicObject payCurrency = defaultAccount.getDynamicObject("defaultcurrency");
				if(!isEnableCurrency(payCurrency)) {
					payCurrency = null;
				}
				// 设置默认币种
				this.getModel().setValue("payeecurrency", payCurrency);
				/* 同步收款币种相关的界面控件 */
				currencySign = "￥";
				amtprecision = 2;
				if (null != payCurrency) {
					// 付款币种 符号
					currencySign = payCurrency.getString("sign");
					// 付款币种 精度
					amtprecision = payCurrency.getInt("amtprecision");
				}
				// 初始化余额标签显示
				((Label) getControl("balancelb")).setText(this.initFormat(currencySign, amtprecision).format(BigDecimal.ZERO));
				//设置汇率
				setAgreedRate(payCurrency);
				showBalance(defaultAccount, payCurrency);
			} else {
				// Without a default account there is no balance to show, so the label is hidden.
				this.getView().setVisible(false, "balancelb");
			}
		}
	}

	/**
	 * Hides the label and returns zero when the org, currency or account is missing. Otherwise it
	 * reads the org's "balancevalue" parameter, calls the getRunningBalance service for the
	 * account and currency, and shows the amount, with null read as zero. convertToJSONStr reuses
	 * the return value as the confirmed balance.
	 */
	private BigDecimal showBalance(DynamicObject acctBank, DynamicObject currency) {
		// 存在对应的银行账号和币种即时查一下余额，显示出来
		BigDecimal balance = BigDecimal.ZERO;
		DynamicObject org = (DynamicObject) this.getModel().getValue("payorg");
		if(EmptyUtil.isEmpty(org) || (currency == null) || EmptyUtil.isEmpty(acctBank)) {
			this.getView().setVisible(false, "balancelb");
			return balance;
		}

		Long acctBankId = Optional.ofNullable(acctBank.getPkValue()).map(o -> Long.valueOf(o.toString()))
				.orElseGet(() -> acctBank.getLong("id"));
		Long orgId = Optional.ofNullable(org.getPkValue()).map(o -> Long.valueOf(o.toString()))
				.orElseGet(() -> org.getLong("id"));
		Long currencyId = Optional.ofNullable(currency.getPkValue()).map(o -> Long.valueOf(o.toString()))
				.orElseGet(() -> currency.getLong("id"));
		logger.info(String.format("参数: acctBankId={%s}; orgId={%s}; cuurencyId={%s}", acctBankId, orgId, currencyId));
		String balanceType = SystemParameterFcsHelper.getParameterString(org.getLong("id"), "balancevalue");
		// 注意即时余额的获取规则
		Object result = DispatchServiceHelper.invokeBizService("tmc", "fbp",
				"balanceModelService", "getRunningBalance",
				new Object[] {balanceType, acctBankId, currencyId});
		// Round-tripping the service result through JSON maps whatever object comes back onto
		// BizBalanceModelBean's fields.
		BizBalanceModelBean bizBalanceModelBean = SerializationUtils.fromJsonString(
				SerializationUtils.toJsonString(result), BizBalanceModelBean.class);
		balance = bizBalanceModelBean.getAmount();
		if(balance == null) {
			balance = BigDecimal.ZERO;
		}
		// 余额标签
		((Label) this.getControl("balancelb")).setText(this
				.initFormat(currency.getString("sign"), currency.getInt("amtprecision")).format(balance));
		logger.info(String.format("即时余额为 %s", balance));

		this.getView().setVisible(true, "balancelb");
		return balance;
	}

	/**
	 * 格式化
	 * 
	 * @param currencySign 币种符号
	 * @param amtprecision 币种精度
	 * @return 格式化对象
	 */
	private Format initFormat(String currencySign, int amtprecision) {
		// Starts from the current user's number format and overrides only the currency symbol and
		// the minimum fraction digits; e.g. precision 2 shows 1234.5 as 1234.50 after the given
		// sign.
		FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
		fobj.getCurrencyFormat().setCurrencySymbols(currencySign);
		fobj.getCurrencyFormat().setMinimumFractionDigits(amtprecision);
		return FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
	}

	/**
	 * 
	 * 初始化付款账号信息.
	 *
	 */
	private void initPaymentAcctF7() {
		BasedataEdit payerAcctBank = getControl("payeracctbank");
		payerAcctBank.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(getPaymentAcctF7());
		});
	}

	/**
	 * Accounts must be in normal or closing status and visible to the pay org when one is set. A
	 * MONEY settlement type further requires accounts linked to a money settlement type, and a
	 * VIRTUAL one requires virtual accounts. initLabelAndBasenfo reuses this filter to find the
	 * default account.
	 */
	private QFilter getPaymentAcctF7() {
		QFilter filter = new QFilter("acctstatus", "in", new String[] {"normal", "closing"});
		DynamicObject settlementType = (DynamicObject) this.getModel()
				.getValue("settlementtype");
		String type = settlementType == null ? null : settlementType.getString("settlementtype");
		DynamicObject payOrg = (DynamicObject) this.getModel().getValue("payorg");
		if (payOrg != null) {
			filter.and(BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", Long.valueOf(payOrg.getPkValue().toString())));
		}
		if (SettleMentTypeEnum.MONEY.getValue().equals(type)) {
			// The MONEY branch is reachable only through a settlement type copied from the bills,
			// since the settlement type picker excludes MONEY.
			filter.and(new QFilter("settlementtype.fbasedataid.settlementtype", "=",
					SettleMentTypeEnum.MONEY.getValue()));
		}
		if(SettleMentTypeEnum.VIRTUAL.getValue().equals(type)){
			filter.and(new QFilter("isvirtual", "=", "1"));
		}
		return filter;
	}

	/**
	 * Opening the currency picker is cancelled with a tip when there is no account and the
	 * settlement type is not virtual. With an account, the list is limited to the ids in the
	 * account's currency collection; a virtual type with no account leaves the list unrestricted.
	 */
	private void setPayerCurrencyListener() {
		final BasedataEdit payCurrencyEdit = (BasedataEdit) this.getControl("payeecurrency");
		IDataModel model = this.getModel();
		payCurrencyEdit.addBeforeF7SelectListener(evt -> {
			DynamicObject payAcct = (DynamicObject) model.getValue("payeracctbank");
			DynamicObject settlementType = (DynamicObject) this.getModel()
					.getValue("settlementtype");
			boolean isVirtual  = BaseDataHelper.isSettleTypeVirtual(settlementType);
			if(!isVirtual && EmptyUtil.isEmpty(payAcct)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择付款账号", "PayApplyEntryEdit_9", "fi-cas-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}		
			if (EmptyUtil.isNoEmpty(payAcct)) {
				DynamicObjectCollection currencyList = payAcct.getDynamicObjectCollection("currency");
				Object[] currencyIdArr = currencyList.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id"))
						.toArray();

				QFilter qFilter = new QFilter("id", "in", currencyIdArr);
				ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
				parameter.getListFilterParameter().setFilter(qFilter);
			}
		});
	}

	/**
	 * 
	 * 初始化结算方式.
	 *
	 */
	private void initSettlementTypeF7() {
		BasedataEdit payerAcctBank = (BasedataEdit) this.getControl("settlementtype");
		payerAcctBank.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// Settlement types whose type is MONEY cannot be chosen here.
			QFilter filter = new QFilter("settlementtype", "<>",
					SettleMentTypeEnum.MONEY.getValue());
			showParameter.getListFilterParameter().setFilter(filter);
		});
	}

	/**
	 * Refuses with KDBizException when isdiffcur is true but the rate table or rate is missing. It
	 * then copies the ids, channel, avd, transferpost, currency and exchange data into a
	 * DoScheInfoModel. WriteMapNullValue keeps null fields in the output, WriteClassName adds type
	 * names except on the root, and IgnoreNonFieldGetter skips getters without a backing field.
	 */
	public String convertToJSONStr() {
		// 校验汇率
		Boolean isDiffPay = (Boolean)getModel().getValue("isdiffcur");
		DynamicObject exchangeRateTable = (DynamicObject)getModel().getValue("exratetable");
		BigDecimal exchangeRate = (BigDecimal)getModel().getValue("exchangerate");
		if(isDiffPay) {
			if (exchangeRateTable == null) {
				throw new KDBizException(
						ResManager.loadKDString("未获取到付款组织对应的汇率表，请先维护汇率表后再进行排款。", "DoScheInfoEdit_5",
								"fi-cas-formplugin", new Object[0]));
			}
			if (exchangeRate == null) {
				throw new KDBizException(
						ResManager.loadKDString("付款币种对应的汇率不存在，请维护汇率表中汇率值。", "DoScheInfoEdit_6",
								"fi-cas-formplugin", new Object[0]));
			}
		}
		// 组装VO数据
		DoScheInfoModel model = new DoScheInfoModel();

		Long settlementType = Optional
				.ofNullable((DynamicObject) this.getModel().getValue("settlementtype"))
				.map(o -> Long.valueOf(o.getPkValue().toString())).orElseGet(() -> null);
		model.setSettlementTypeId(settlementType);
		Long payerAcctBankId = Optional
				.ofNullable((DynamicObject) this.getModel().getValue("payeracctbank"))
				.map(o -> Long.valueOf(o.getPkValue().toString())).orElseGet(() -> null);
		model.setPayerAcctBankId(payerAcctBankId);
		DynamicObject bankObj = Optional
				.ofNullable((DynamicObject) this.getModel().getValue("payeracctbank"))
				.map(o -> o.getDynamicObject("bank")).orElseGet(() -> null);
		Long bankId = Optional.ofNullable(bankObj).map(o -> Long.valueOf(o.getPkValue().toString()))
				.orElseGet(() -> null);
		model.setBankId(bankId);
		String payChannel = Optional.ofNullable((String) this.getModel().getValue("paychannel"))
				.orElse(null);
		model.setPayChannel(payChannel);
		Date avd = Optional.ofNullable((Date) this.getModel().getValue("avd")).orElse(null);
		model.setAvd(avd);
		String transferpost = Optional
				.ofNullable((String) this.getModel().getValue("transferpost")).orElse(null);
		model.setTransferPost(transferpost);
		// A bank-interface account supplies the time of its latest balance record; other accounts
		// supply the current time.
		model.setLastUpdateDate(this.getAccountBankLastModifyTime());
		DynamicObject payCurrency = (DynamicObject) this.getModel().getValue("payeecurrency");
		if (payCurrency != null) {
			model.setPayCurrecnyId(payCurrency.getLong("id"));
		}
		// The balance is queried again at confirm time through showBalance, which also refreshes
		// the label, so the returned value is the live one, or zero when the account or currency
		// is missing.
		BigDecimal balance = Optional
				.ofNullable(showBalance(this.getModel().getDataEntity().getDynamicObject("payeracctbank"), payCurrency))
				.orElse(BigDecimal.ZERO);
		model.setBalance(balance);
		model.setDiffPay(isDiffPay);
		// The rate table, date and rate are sent only for differing currencies; otherwise those
		// fields stay unset.
		if (isDiffPay) {
			model.setExchangeRateTableId(exchangeRateTable.getLong("id"));
			model.setExchangeRateDate((Date) getModel().getValue("exratedate"));
			model.setExchangeRate(exchangeRate);
		}

		logger.info(String.format("排款信息动态对象转 DoScheInfoModel 对象 JSON 数据: {%s}",
				LoggerPrintHelper.printObjectLoggerByJSON(model)));
		return JSON.toJSONString(model, SerializerFeature.IgnoreNonFieldGetter,
				SerializerFeature.WriteClassName, SerializerFeature.NotWriteRootClassName,
				SerializerFeature.WriteMapNullValue);
	}

	/**
	 * For an account with the bank interface enabled, as read from the cached account record, it
	 * returns the modifytime of the newest bei_bankbalance row for that account and currency, or
	 * null when no row exists. In every other case it returns the current time.
	 */
	private Date getAccountBankLastModifyTime() {
		DynamicObject acctBank = (DynamicObject) this.getModel().getValue("payeracctbank");
		if(EmptyUtil.isNoEmpty(acctBank)){
			DynamicObject currency = (DynamicObject) this.getModel().getValue("payeecurrency");
			Long acctBankId = Optional.ofNullable(acctBank.getPkValue()).map(o -> Long.valueOf(o.toString()))
					.orElseGet(() -> acctBank.getLong("id"));
			Long cuurencyId = Optional.ofNullable(currency.getPkValue()).map(o -> Long.valueOf(o.toString()))
					.orElseGet(() -> currency.getLong("id"));
			DynamicObject realTimeAcctBank = BusinessDataServiceHelper.loadSingleFromCache(acctBankId,
					"bd_accountbanks");
			if(realTimeAcctBank != null && realTimeAcctBank.getBoolean("issetbankinterface")) {
				QFilter[] filters = new QFilter[] { new QFilter("accountbank", "=", acctBankId),
						new QFilter("currency", "=", cuurencyId) };
				DynamicObjectCollection balanceInquires = QueryServiceHelper.query(
						"getLastestBalanceInquire", "bei_bankbalance", "amount,bizdate,modifytime", filters,
						"modifytime desc", 1);
				if (balanceInquires.isEmpty()) {
					return null;
				} else {
					return balanceInquires.get(0).getDate("modifytime");
				}
			} else {
				return new Date();
			}
		} else {
			return new Date();
		}
	}
}
