package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.helper.AcctBalanceHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AcctClassifyEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterFcsHelper;
import kd.fi.cas.pojo.BizBalanceModelBean;

public class PaymentBillEdit extends CasBillEdit implements ClickListener, RowClickEventListener, SignCallbackLisenter
{
  private static Log logger = LogFactory.getLog(PaymentBillEdit.class);
  private String labCurrencySign;
  private int currencyAmtprecision;
  private Format currencyFormat;

  private void setPaymentChannelValue(DynamicObject payerAcctBank, boolean isAdd) {
    List<ComboItem> comboItems = new ArrayList<>(1);
    // 通道
    ComboEdit paymentChannel = (ComboEdit) getControl("paymentchannel");
    DynamicObject settleType = (DynamicObject)getDynamicObject("settletype");
    //默认填充柜台 窗口， 默认为柜台
    ComboItem comboItem = new ComboItem();
    comboItem.setValue(PaymentChannelEnum.COUNTER.getValue());
    comboItem.setCaption(new LocaleString(PaymentChannelEnum.COUNTER.getName()));
    ComboItem selectedItem = comboItem;
    comboItems.add(comboItem);
    DynamicObject billtype = (DynamicObject)getDynamicObject("billtype");
    // 无付款银行账户、结算类型为 14 或现金付款单时仅提供柜台
    if (null ==payerAcctBank||((settleType!=null)&&"14".equals(settleType.getString("settlementtype")))||(billtype!=null&&BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue()))) {
      // In this branch only counter is offered, and the settlement type's channel range and
      // default are never applied.
      paymentChannel.setComboItems(comboItems);
      if (isAdd) {
        getModel().setValue("paymentchannel", selectedItem.getValue());
        if ("bei".equalsIgnoreCase(selectedItem.getValue())) {
          getModel().setValue("fee", null);
          getModel().setValue("singlestream", Boolean.FALSE);
        }
      }
      return;
    }
    if (payerAcctBank.getBoolean("isopenbank"))
    {
      ComboItem item = new ComboItem();
      item.setValue(PaymentChannelEnum.ONLINEBANK.getValue());
      item.setCaption(new LocaleString(PaymentChannelEnum.ONLINEBANK.getName()));
      selectedItem = item;
      comboItems.add(item);
    }
    if (payerAcctBank.getBoolean("issetbankinterface")) {
      ComboItem item = new ComboItem();
      item.setValue(PaymentChannelEnum.BEI.getValue());
      item.setCaption(new LocaleString(ResManager.loadKDString(PaymentChannelEnum.BEI.getName(), "PaymentBillEdit_18", "fi-cas-formplugin", new Object[0])));
      selectedItem = item;
      comboItems.add(item);
    }
    String defaultPaymentChannel = "";
    if (Objects.nonNull(settleType)) {
      // 结算类型上的支付通道范围
      String paymentChannelRange = settleType.getString("paymentchannel");
      // 结算类型上的默认支付通道
      defaultPaymentChannel = settleType.getString("defaultpaymentchannel");
      // 有限制 支付通道范围
      if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(paymentChannelRange)) {
        // Empty pieces are dropped, so a range such as "a,,b," yields {a, b}.
        Set<String> paymentChannels = Arrays.stream(paymentChannelRange.split(",")).filter(kd.bos.dataentity.utils.StringUtils::isNotEmpty).collect(Collectors.toSet());
        // If the range matches none of the built items, the combo ends up empty and the default
        // check below clears the channel.
        comboItems.removeIf(i -> (!paymentChannels.contains(i.getValue())));
      }
    }
    paymentChannel.setComboItems(comboItems);
    // 支付通道的默认值
    if (isAdd || (isBotpNew() && Objects.isNull(getModel().getValue("paymentchannel")))) {
      String defChannel;
      // Precedence: last added item, then counter when the settlement type is not COLLECT, then
      // the settlement type's own default; a null settlement type keeps the last added item.
      defChannel = selectedItem.getValue();
      // 结算类型不为 COLLECT 时默认柜台
      if (settleType != null && !SettleMentTypeEnum.COLLECT.getValue().equals(settleType.getString("settlementtype"))) {
        defChannel = PaymentChannelEnum.COUNTER.getValue();
      }
      // 如果支付结算类型上默认值有值，则以结算类型上默认值为准
      if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(defaultPaymentChannel)) {
        defChannel = defaultPaymentChannel;
      }

      String finalDefChannel = defChannel;
      boolean contains = comboItems.stream().anyMatch(item -> Objects.equals(finalDefChannel, item.getValue()));
      if (!contains){
        // 默认通道不在可选范围内时清空
        defChannel = null;
      }
      // Choosing bei clears fee and single stream before the channel itself is set.
      if ("bei".equalsIgnoreCase(defChannel)) {
        getModel().setValue("fee", null);
        getModel().setValue("singlestream", Boolean.FALSE);
      }
      getModel().setValue("paymentchannel", defChannel);
    }
  }

  private void payerAcctCashChanged(DynamicObject acctCash) {
    if (acctCash == null) {
      // With no cash account, currency falls back to base currency only when it is empty.
      setValueIfAbsent("currency", getDynamicObject("basecurrency"));
      setCurrencyEditable();
      showBalance();
      return;
    }
    // Unboxed directly, so isdiffcur is expected to be non-null here.
    Boolean isDiffCur = (Boolean)getValue("isdiffcur");
    //本位币或付款币别
    DynamicObject payCurrency = null;
    // With isdiffcur on, dpcurrency is the paying currency and is the one checked against the
    // account.
    if (isDiffCur) {
      payCurrency =  (DynamicObject)getDynamicObject("dpcurrency");
    } else{
      payCurrency = (DynamicObject)getDynamicObject("currency");
    }
    boolean containCurrency=AccountBankHelper.isAcctBankContainCurrency("cas_accountcash", acctCash.getPkValue(), payCurrency);
    if(!containCurrency){
      DynamicObject defaultCurrency = (DynamicObject)acctCash.getDynamicObject("defaultcurrency");

      // When the account does not hold the currency it is replaced by the account default; on a
      // conversion-created bill currency is only filled when empty, so a carried-over currency
      // stays.
      if (isDiffCur) {
        setValue("dpcurrency", defaultCurrency);
      } else if (isBotpCreate())
        setValueIfAbsent("currency", defaultCurrency);
      else
        setValue("currency", defaultCurrency);
    }
    //设置币别可否编辑
    setCurrencyEditable();
    setValue("openorg", acctCash.getDynamicObject("openorg"));

    showBalance();
  }


  /**
   * 支付币别是否可编辑
   */
  private void setCurrencyEditable()
  {
    // Stays editable when no account is chosen; cash settlement locks it for accounts kept by
    // currency, and bank settlement allows it only for multi-currency accounts.
    Boolean isCurrencyEditable = Boolean.TRUE;
    DynamicObject settleType = getDynamicObject("settletype");
    boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
    if (isCash) {
      DynamicObject accountCash = getDynamicObject("payeracctcash");
      if (accountCash != null) {
        isCurrencyEditable = Boolean.valueOf(!accountCash.getBoolean("isbycurrency"));
      }
    } else {
      DynamicObject accountBank = getDynamicObject("payeracctbank");
      if (accountBank != null) {
        isCurrencyEditable = Boolean.valueOf(accountBank.getBoolean("ismulcurrency"));
      }
    }
    Boolean isDiffCur = (Boolean)getValue("isdiffcur");
    if (isDiffCur) {
      getView().setEnable(isCurrencyEditable, new String[] { "dpcurrency" });
    } else {
      getView().setEnable(isCurrencyEditable, new String[] { "currency" });
    }
    // Applied last, so conversion-created bills always lock currency whatever was set above;
    // dpcurrency is not affected.
    if (isBotpCreate()) {
      getView().setEnable(Boolean.valueOf(false), new String[] { "currency" });
    }
  }

  private void showBalance()
  {
    // Save and submit are re-enabled at the start of every refresh.
    getView().setEnable(Boolean.valueOf(true), new String[] { "bar_save", "bar_submit", "bar_beforesubmit" });

    // Without an org the balance labels are left as they were.
    if (getModel().getValue("org") != null) {
      Long orgID = (Long)getPk("org");
      Long acctBankId = (Long)getPk("payeracctbank");
      Long acctCashId = (Long)getPk("payeracctcash");
      Long currencyId = (Long)getPk("currency");
      boolean isDiffCur = (Boolean)getValue("isdiffcur");
      if (isDiffCur) {
        currencyId = (Long)getPk("dpcurrency");
      }
      // Needs org, at least one payer account and a currency; otherwise the labels are reset to
      // zero.
      if ((orgID != null) && ((acctBankId != null) || (acctCashId != null)) && (currencyId != null)) {
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
        try {
          BigDecimal currentBalance = BigDecimal.ZERO;
          if (CasHelper.isNotEmpty(acctBankId))
          {
            // 获取账户银行的账户分类，判定是根据实时还是用余额服务获取实时余额
            DynamicObject acctBank = BusinessDataServiceHelper.loadSingle(acctBankId, "am_accountbank", "acctclassify");
            // 内部账户
            if (Objects.equals(acctBank.get("acctclassify"), AcctClassifyEnum.I.getValue())) {
              // Internal accounts read the stored balance table; other accounts go through the
              // balance service using the org's balance type parameter.
              currentBalance = getCurrBalance(acctBank);
            } else {
              // 获取系统参数余额类型
              String balanceType = SystemParameterFcsHelper.getParameterString(orgID, "balancevalue");
              Object result = DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService", "getRunningBalance", new Object[] { balanceType, acctBankId, currencyId });
              // The service result is round-tripped through JSON to map it onto
              // BizBalanceModelBean.
              BizBalanceModelBean bizBalanceModelBean = (BizBalanceModelBean)SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), BizBalanceModelBean.class);
              currentBalance = bizBalanceModelBean.getAmount();
            }
          }
          // When both accounts are set, the cash balance overwrites the bank balance and the label
          // switches to book balance with its tip.
          if (CasHelper.isNotEmpty(acctCashId)) {
            currentBalance = AcctBalanceHelper.getAccountCashCurrBalance(orgID, acctCashId, currencyId, new Date());
            ((Label)getControl("balancelb")).setText(ResManager.loadKDString("账面余额：", "PaymentBillEdit_4", "fi-cas-formplugin", new Object[0]));
            LocaleString content = new LocaleString(ResManager.loadKDString("付款账户为现金账户时，账面余额即为当前时点现金日记账账面余额。", "PaymentBillEdit_3", "fi-cas-formplugin", new Object[0]));
            ((Label)getControl("balancelb")).addTips(new Tips("text", null, content, false, null));

          }
          // Sign and precision are stored before initFormat runs; a null balance is shown as 0.
          this.labCurrencySign = currency.getString("sign");
          this.currencyAmtprecision = currency.getInt("amtprecision");
          initFormat();
          ((Label)getControl("balancev")).setText(this.currencyFormat.format(currentBalance == null ? Integer.valueOf(0) : currentBalance));
        } catch (Exception err) {
          // Any failure, including the remote call, resets the label and is logged, so the form
          // stays usable.
          clearBalanceValue();
          logger.error("付款即时余额刷新错误", err);
        }
      } else
        clearBalanceValue();
    }
  }

  /**
   * The receipt balance panel is hidden first; it is shown only for the synchronized bill type or
   * when the payee is the bill's own org, and cash bills leave it hidden.
   */
  private void showRBalance()
  {
    getView().setVisible(Boolean.FALSE, new String[] { "rbalanceflexpanelap" });
    Object billType = getModel().getValue("billtype");
    boolean isPayBillSyn = false;
    if (billType != null) {
      if (BillTypeConstants.PAYBILL_CASH.equals(((DynamicObject)billType).getPkValue())) {
        return;
      }
      if (BillTypeConstants.PAYBILL_SYN.equals(((DynamicObject)billType).getPkValue())) {
        getView().setVisible(Boolean.TRUE, new String[] { "rbalanceflexpanelap" });
        isPayBillSyn = true;
      }
    }
    if (getModel().getValue("org") != null) {
      Long orgID = (Long)getPk("org");

      if(!isPayBillSyn&&getModel().getValue("payee")!=null){
        // The payee value is parsed from its string form, so it is expected to be a numeric id.
        Long payeeId = Long.valueOf(String.valueOf(getValue("payee")));
        if("bos_org".equals(getModel().getValue("payeetype"))&&Objects.equals(orgID, payeeId)){
          isPayBillSyn = true;
          getView().setVisible(Boolean.TRUE, new String[] { "rbalanceflexpanelap" });
        }
      }
      if(!isPayBillSyn){
        return;
      }

      //使用收款账户
      Long acctBankId = null;
      if(getValue("payeeacctbank")!=null){
        // Receipt balance uses the payee bank account, not the payer account.
        acctBankId = Long.valueOf(String.valueOf(getValue("payeeacctbank")));
      }

      Long currencyId = (Long)getPk("currency");
      boolean isDiffCur = (Boolean)getValue("isdiffcur");
      if (isDiffCur) {
        currencyId = (Long)getPk("dpcurrency");
      }
      if ((orgID != null) && (acctBankId != null) && (currencyId != null)) {
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
        BigDecimal currentBalance = BigDecimal.ZERO;
        try {
          if (CasHelper.isNotEmpty(acctBankId))
          {
            // 获取账户银行的账户分类，判定是根据实时还是用余额服务获取实时余额
            DynamicObject acctBank = BusinessDataServiceHelper.loadSingle(acctBankId, "am_accountbank", "acctclassify");
            // 内部账户
            if (Objects.equals(acctBank.get("acctclassify"), AcctClassifyEnum.I.getValue())) {
              currentBalance = getCurrBalance(acctBank);
            } else {
              // 获取系统参数余额类型
              String balanceType = SystemParameterFcsHelper.getParameterString(orgID, "balancevalue");
              Object result = DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService", "getRunningBalance", new Object[] { balanceType, acctBankId, currencyId });
              BizBalanceModelBean bizBalanceModelBean = (BizBalanceModelBean)SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), BizBalanceModelBean.class);
              currentBalance = bizBalanceModelBean.getAmount();
            }
          }

          this.labCurrencySign = currency.getString("sign");
          this.currencyAmtprecision = currency.getInt("amtprecision");
          initFormat();
          ((Label)getControl("rbalancev")).setText(this.currencyFormat.format(currentBalance == null ? Integer.valueOf(0) : currentBalance));
        } catch (Exception err) {
          clearRBalanceValue();
          logger.error("收款即时余额刷新错误", err);
        }
      } else {
        clearBalanceValue();
      }
    }
  }

  private static BigDecimal getCurrBalance(DynamicObject bankAcct) {
    // Newest record by bizdate, limited to one row; the filter is on the account only, and no
    // records gives zero.
    DynamicObject[] load = BusinessDataServiceHelper.load("ifm_accountbalance", "amount", new QFilter("accountbank", "=", bankAcct.getPkValue()).toArray(), "bizdate desc", 1);
    return load.length > 0 ? load[0].getBigDecimal("amount") : BigDecimal.ZERO;
  }

  private void clearBalanceValue()
  {
    ((Label)getControl("balancelb")).setText(ResManager.loadKDString("即时余额：", "PaymentBillEdit_5", "fi-cas-formplugin", new Object[0]));
    LocaleString content = new LocaleString(ResManager.loadKDString("付款账户当前时点余额。付款账户即时余额取值来源有银企互联余额表、出纳/资金结算日记账；系统支持四种取值模式：（1）完全取自余额表；（2）完全取自日记账；（3）优先取余额表，再取日记账；（4）开通银企取余额表，未开通银企取日记账。具体采取何种模式请前往“系统服务云>配置工具>系统参数>资金云>资金公共服务”中查看。", "PaymentBillEdit_6", "fi-cas-formplugin", new Object[0]));
    ((Label)getControl("balancelb")).addTips(new Tips("text", null, content, false, null));
    // The label shows zero in the active payment currency's format; "￥0.00" is used when no
    // currency is set.
    DynamicObject currency = getDynamicObject("currency");
    Boolean isDiffCur = (Boolean)getValue("isdiffcur");
    if (isDiffCur) {
      currency = getDynamicObject("dpcurrency");
    }
    if (!CasHelper.isEmpty(currency)) {
      this.labCurrencySign = currency.getString("sign");
      this.currencyAmtprecision = currency.getInt("amtprecision");
      initFormat();
      ((Label)getControl("balancev")).setText(this.currencyFormat.format(BigDecimal.ZERO));
    } else {
      ((Label)getControl("balancev")).setText("￥0.00");
    }
  }

}
