/*
 * Backs the edit form that changes the payment details of a payment bill or agent payment bill.
 * When a new change bill is created, it copies the organisation, currency, channel, settlement
 * type, payer accounts, amount and business fields from the source bill into the header and the
 * first entry row; the caller names that bill through the custom params sourceType and sourceId.
 * registerListener adds F7 filters to the account, bank and settlement-type pickers, and these
 * filters read the current entry row when a picker opens. Changing the after-change settlement
 * type switches between the cash and bank account fields and clears whichever one is hidden. Save
 * and submit check each row in turn and cancel or throw on the first failure.
 */
package kd.fi.cas.formplugin.changebill;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.errorcode.AgentPayErrorCode;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.LspWapper;
import kd.fi.cas.helper.PayInfoChgHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @desc: 支付信息变更编辑页面
 */
public class PayInfoChgEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The aftersettletype control ends up with two before-F7 handlers: the lambda added inside
        // initF7 and this plugin's own beforeF7Select. Both add to the same list filter, so their
        // conditions apply together.
        super.registerListener(e);
        // initF7 reads org and afterpaychannel from the model at the moment it runs. The base bank
        // filter and the orgId it builds there are captured by the lambdas, which reuse them
        // instead of reading the model again.
        initF7();
        BasedataEdit aftersettletype = this.getControl("aftersettletype");
        aftersettletype.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String sourceType = (String) this.getView().getFormShowParameter().getCustomParam("sourceType");
        Long sourceId = (Long) this.getView().getFormShowParameter().getCustomParam("sourceId");
        // The opener must pass both sourceType and sourceId. If either is missing, nothing is
        // prefilled and the new bill keeps its defaults.
        if (sourceType == null || sourceId == null) {
            return;
        }
        // sourceType is used directly as the entity name for loading the source bill, so the field
        // names read below depend on which of the two bill types it is.
        DynamicObject bizBill = BusinessDataServiceHelper.loadSingleFromCache(sourceId, sourceType);
        String changeCause = (String) this.getView().getFormShowParameter().getCustomParam("changeCause");
        BillModel model = (BillModel) this.getModel();
        model.setValue("remark", changeCause);
        model.setValue("billstatus", "A");
        model.setValue("sourcebillno", bizBill.get("billno"));
        // chgtype "paychg" is what setSettletnumberVisible and the aftersettletype F7 check before
        // they apply the draft, check and prom settlement-type rules.
        model.setValue("chgtype", "paychg");
        model.setValue("sourcetype", sourceType);
        model.setValue("sourcebillid", sourceId);
        DynamicObject orgObj = bizBill.getDynamicObject("org");
        // The applicant and the operator are both set to the user of the current request.
        model.setValue("applyuser", Long.valueOf(RequestContext.get().getUserId()));// 申请人
        model.setValue("alterationuser", Long.valueOf(RequestContext.get().getUserId()));// 操作人
        // 变更单带源单上的组织
        Long org = null;
        // If the source bill has no org, org stays null and the header org is cleared rather than
        // kept.
        if (!CasHelper.isEmpty(orgObj)) {
            org = (Long) orgObj.getPkValue();
        }
        model.setValue("org", org);
        DynamicObject currencyObj;
        // A payment bill flagged isdiffcur supplies dpcurrency; every other case supplies
        // currency. The result becomes sourcecurrency, which limits the bank account pickers to
        // accounts holding that currency.
        if ("cas_paybill".equals(sourceType) && bizBill.getBoolean("isdiffcur")) {
            currencyObj = bizBill.getDynamicObject("dpcurrency");
        } else {
            currencyObj = bizBill.getDynamicObject("currency");
        }
        Long currencyId = null;
        if (!CasHelper.isEmpty(currencyObj)) {
            currencyId = (Long) currencyObj.getPkValue();
        }
        model.setValue("sourcecurrency", currencyId);
        // From here on, row-level values are written with index 0, so only the first entry row
        // receives source data.
        model.setValue("paychannel", bizBill.getString("paymentchannel"), 0);
        DynamicObject settletypeObj = bizBill.getDynamicObject("settletype");
        Long settletype = null;
        if (!CasHelper.isEmpty(settletypeObj)) {
            settletype = (Long) settletypeObj.getPkValue();
        }
        model.setValue("settletype", settletype, 0);
        model.setValue("settletnumber", bizBill.getString("settletnumber"), 0);
        // For a cash settlement type, the cash account comes from payeracctcash on a payment bill
        // or from accountcash on an agent payment bill; any other source type leaves it null.
        // afterBindData later resets this visibility through setAfterPayerAccountVisible.
        if (BaseDataHelper.isSettleTypeCash(settletypeObj)) {
            DynamicObject payeracctcashObj = null;
            if ("cas_paybill".equals(sourceType)) {
                payeracctcashObj = bizBill.getDynamicObject("payeracctcash");
            } else if ("cas_agentpaybill".equals(sourceType)) {
                payeracctcashObj = bizBill.getDynamicObject("accountcash");
            }
            Long payeracctcash = null;
            if (null != payeracctcashObj) {
                // The cash account id is read with getLong("id") here, while the other references
                // use getPkValue.
                payeracctcash = payeracctcashObj.getLong("id");
            }
            model.setValue("payeracctcash", payeracctcash, 0);
            this.getView().setVisible(false, new String[]{"payeracctbank"});
        } else {
            DynamicObject payeracctbankObj = bizBill.getDynamicObject("payeracctbank");
            Long payeracctbank = null;
            if (!CasHelper.isEmpty(payeracctbankObj)) {
                payeracctbank = (Long) payeracctbankObj.getPkValue();
            }
            model.setValue("payeracctbank", payeracctbank, 0);
            this.getView().setVisible(false, new String[]{"payeracctcash"});
        }
        DynamicObject payerbankObj = bizBill.getDynamicObject("payerbank");
        Long payerbank = null;
        if (!CasHelper.isEmpty(payerbankObj)) {
            payerbank = (Long) payerbankObj.getPkValue();
        }
        model.setValue("payerbank", payerbank, 0);
        // Only payment bills carry usage. Agent payment bills map payamount into actpayamt and
        // seed both combine flags from isagencypersonpay, so the after-change flag starts equal to
        // the original.
        if ("cas_paybill".equals(sourceType)) {
            model.setValue("usage", bizBill.getString("usage"), 0);
            model.setValue("actpayamt", bizBill.get("actpayamt"), 0);
        } else if ("cas_agentpaybill".equals(sourceType)) {
            model.setValue("actpayamt", bizBill.get("payamount"), 0);// 代发单的付款金额作为实际付款金额
            //代发合并处理标识设置
            model.setValue("iscombinerecord", bizBill.get("isagencypersonpay"), 0);
            //支付信息变更后,合并处理标识
            model.setValue("isaftercombinerecord", bizBill.get("isagencypersonpay"), 0);
        }
        model.setValue("bizdate", bizBill.get("bizdate"), 0);
        String businessType = bizBill.getString("businesstype");
        model.setValue("businesstype", businessType, 0);
        // Institution code and name are copied only for the WALLETUP business type; other business
        // types leave them empty.
        if (PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)) {
            model.setValue("institutioncode", bizBill.get("institutioncode"), 0);
            model.setValue("institutionname", bizBill.get("institutionname"), 0);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The custom param is present when the form is opened from a source bill. The stored
        // sourcetype covers a bill opened without it. A match on either value hides the fields
        // that do not apply.
        String sourceType = (String) this.getView().getFormShowParameter().getCustomParam("sourceType");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String editSourceType = dataEntity.getString("sourcetype");
        if ("cas_agentpaybill".equals(sourceType) || "cas_agentpaybill".equals(editSourceType)) {
            // 代发单隐藏附言字段
            this.getView().setVisible(false, new String[]{"usage", "afterusage"});
        } else if ("cas_paybill".equals(sourceType) || "cas_paybill".equals(editSourceType)) {
            this.getView().setVisible(false, new String[]{"iscombinerecord", "isaftercombinerecord"});
        }
        // Besides changing visibility, this also clears the hidden account values on the model.
        setAfterPayerAccountVisible();
    }

    private void initF7() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // With no org selected, orgId becomes 0 and is passed on like any other id to the account
        // filters below.
        long orgId = org == null ? 0 : Long.parseLong(org.getPkValue().toString());
        // 按组织过滤银行账号
        QFilter qFilter = AccountBankHelper.getAccountBankFilterByOrg(orgId);
        Object afterPayChannel = this.getModel().getValue("afterpaychannel");
        // The bank-interface condition is added only if afterpaychannel already holds "bei" when
        // initF7 runs. Later changes to that channel do not change qFilter.
        if ("bei".equals(afterPayChannel)) {
            qFilter.and(new QFilter("issetbankinterface", "=", "1"));
        }
        // F7打开时才添加过滤条件
        BasedataEdit payerAcctBank = (BasedataEdit) this.getControl("payeracctbank");// 付款账号(银行)
        // 付款账号添加F7过滤事件
        payerAcctBank.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Each time the payer bank account picker opens, it starts from a copy of the shared
            // base filter. It then adds the current header sourcecurrency if one is set, and
            // setFilter replaces the list filter as a whole.
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            Object currency = this.getModel().getValue("sourcecurrency");
            // and() is called on the copy, so conditions from one opening do not build up on the
            // captured qFilter.
            QFilter acctFilter = qFilter.copy();
            if (currency != null) {
                acctFilter.and(new QFilter("currency.fbasedataid.id", "=", ((DynamicObject)currency).getPkValue()));
            }
            showParameter.getListFilterParameter().setFilter(acctFilter);
        });
        BasedataEdit afterpayeracctbankCtrl = (BasedataEdit) this.getControl("afterpayeracctbank");// 变更后付款方账号(银行)
        afterpayeracctbankCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // The row is taken from the current entry row index at the moment the picker opens,
            // not from the row of any later event.
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entrys", this.getModel().getEntryCurrentRowIndex("entrys"));
            DynamicObject aftersettletype = entryRowEntity.getDynamicObject("aftersettletype");// 变更后结算方式
            DynamicObject settletype = entryRowEntity.getDynamicObject("settletype");// 结算方式
            String businesstype = entryRowEntity.getString("businesstype");// 业务类型
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            Object currency = this.getModel().getValue("sourcecurrency");
            QFilter acctFilter = qFilter.copy();
            if (currency != null) {
                acctFilter.and(new QFilter("currency.fbasedataid.id", "=", ((DynamicObject)currency).getPkValue()));
            }

            // iselecpayment must be "1" only when the original settletype, not aftersettletype, is
            // DCEP and the row business type is WALLETESSAY or WALLETTRANSFER. For example, DCEP
            // with a wallet transfer lists only accounts marked 1, while DCEP with any other
            // business type lists accounts marked "0".
            String filterIsElec = "0"; // 过滤钱包的数字货币可用的账户
            boolean isDcep = BaseDataHelper.isSettleTypeDcep(settletype);
            // 变更后业务类型  数字钱包-零售和数字钱包-转账
            if (isDcep &&
                    (PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businesstype) ||
                    PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businesstype))){
                filterIsElec = "1";
            }
            acctFilter.and(new QFilter("iselecpayment", "=", filterIsElec));
            ListFilterParameter parameter = showParameter.getListFilterParameter();
            // Unlike the payeracctbank picker, this one adds to the existing QFilters list instead
            // of replacing the filter.
            parameter.getQFilters().add(acctFilter);
            // 按结算方式过滤账号
            DynamicObject limitSettleType = (aftersettletype == null) ? settletype : aftersettletype;
            AccountBankHelper.addSettleTypeFilter(parameter, limitSettleType);
        });
        BasedataEdit afterpayeracctcashCtrl = (BasedataEdit) this.getControl("afterpayeracctcash");// 字段-变更后付款方账号(现金账户)
        afterpayeracctcashCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            LspWapper lspWapper = new LspWapper(beforeF7SelectEvent);
            // The cash account list is limited to usable accounts of the orgId captured when
            // initF7 ran.
            QFilter[] orgFilter = AccountCashHelper.getUsableAccountFilter(Long.valueOf(orgId));
            lspWapper.setFilters(orgFilter);
        });
        BasedataEdit afterpayerbankCtrl = (BasedataEdit) this.getControl("afterpayerbank");// 变更后付款方开户行
        afterpayerbankCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entrys", this.getModel().getEntryCurrentRowIndex("entrys"));
            DynamicObject aftersettletype = entryRowEntity.getDynamicObject("aftersettletype");// 变更后结算方式
            // A virtual after-change settlement type lists only virtual banks; any other value
            // lists only non-virtual banks.
            QFilter virtualQf = BaseDataHelper.isSettleTypeVirtual(aftersettletype)
                    ? VisibleVirtualAcctHelper.virtualBankQf() : VisibleVirtualAcctHelper.notVirtualBankQf();
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(virtualQf);
        });
        BasedataEdit afterSettleTypeCtrl = (BasedataEdit) this.getControl("aftersettletype");//字段-变更后结算方式
        afterSettleTypeCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // When chgtype is paychg and the original settlement type is draft, check or prom, the
            // after-change choices are pinned to the same settlementtype value as the original.
            // For example, an original draft type only allows types that share its settlementtype.
            String chgType = (String) this.getModel().getValue("chgtype");
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entrys", this.getModel().getEntryCurrentRowIndex("entrys"));
            DynamicObject settleType = entryRowEntity.getDynamicObject("settletype");
            boolean isDraftSettleType = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            boolean promDraft = BaseDataHelper.isSettleTypeProm(settleType);
            boolean isFilterFlag = EmptyUtil.equals(chgType, "paychg") && (isDraftSettleType || checkDraft || promDraft);
            ListFilterParameter parameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            if (isFilterFlag) {
                QFilter settlementTypeQf = new QFilter("settlementtype", "=", settleType.getString("settlementtype"));
                parameter.getQFilters().add(settlementTypeQf);
            }
            // 根据变更后付款账号（银行）过滤结算方式
            DynamicObject afterPayerAcctBank = entryRowEntity.getDynamicObject("afterpayeracctbank");
            AccountBankHelper.addSettleTypeFilterByAcctBank(parameter, afterPayerAcctBank);
        });

    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // Validation runs only for save and submit. The first check cancels the operation when
        // PayInfoChgHelper finds no difference between the changed and the original payment data.
        if ("save".equals(key) || "submit".equals(key)) {
            boolean ischange = PayInfoChgHelper.payInfoChanged(this.getModel().getDataEntity(true));// 支付信息是否变更
            if (!ischange) {
                this.getView().showTipNotification(ResManager.loadKDString("支付信息无变更，请重新填写。", "RecInfoChgEdit_0", "fi-cas-formplugin"));
                args.setCancel(true);
                return;
            }

            // 获取实体集合
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
            Object sourceType = this.getModel().getValue("sourcetype");
            // Rows are checked in order, and the first failing row cancels and returns, so later
            // rows are not checked in that pass.
            for (DynamicObject info : entrys) {
                // 支付渠道是银企互联时，付款方账号（银行）一定是开通了银企接口
                String afterPayChannel = info.getString("afterpaychannel");// 变更后支付渠道
                DynamicObject acctbank = info.getDynamicObject("payeracctbank");// 付款账号(银行)
                DynamicObject afterPayerAcctBank = info.getDynamicObject("afterpayeracctbank");// 变更后付款方账号(银行)
                // The effective bank account is the after-change account if one is filled in,
                // otherwise the original one. The channel checks below use that effective account.
                if (!EmptyUtil.isEmpty(afterPayerAcctBank)) {
                    acctbank = afterPayerAcctBank;
                }
                // Both channel checks are skipped when the after-change channel is empty or there
                // is no effective account. Only BEI and ONLINEBANK have an account requirement.
                if (!EmptyUtil.isEmpty(afterPayChannel) && !EmptyUtil.isEmpty(acctbank) && PaymentChannelEnum.BEI.getValue().equals(afterPayChannel)) {
                    if (!acctbank.getBoolean("issetbankinterface")) {
                        this.getView().showErrorNotification(ResManager.loadKDString("支付渠道已变更为银企互联，付款银行账号必须开通银企接口。", "RecInfoChgEdit_1", "fi-cas-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
                // 支付渠道是网上银行时，付款方账号（银行）一定是开通了网上银行
                if (!EmptyUtil.isEmpty(afterPayChannel) && !EmptyUtil.isEmpty(acctbank) && PaymentChannelEnum.ONLINEBANK.getValue().equals(afterPayChannel)) {
                    if (!acctbank.getBoolean("isopenbank")) {
                        this.getView().showErrorNotification(ResManager.loadKDString("支付渠道已变更为网上银行，付款银行账号必须开通网上银行。", "RecInfoChgEdit_2", "fi-cas-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
                // The effective settlement type is the after-change value, falling back to the
                // original when it is empty.
                DynamicObject settletype = getDynamicObjectProp(info, "aftersettletype", "settletype");
                boolean settleTypeVirtual = BaseDataHelper.isSettleTypeVirtual(settletype);
                if (settleTypeVirtual) {
                    String afterpaychannel = info.getString("afterpaychannel");
                    // 变更后支付渠道为空时取原支付渠道
                    if (CasHelper.isEmpty(afterpaychannel) || "".equals(afterpaychannel)) {
                        afterpaychannel = info.getString("paychannel");
                    }
                    if (CasHelper.isEmpty(afterpaychannel) || !PaymentChannelEnum.COUNTER.getValue().equals(afterpaychannel)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("虚拟结算方式只能选择柜台支付渠道", "PayInfoChgEdit_1", "fi-cas-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
                DynamicObject payerbank = getDynamicObjectProp(info, "afterpayerbank", "payerbank");
                // 根据结算方式校验开户行,只有虚拟结算方式才能选择虚拟银行
                DynamicObject[] payerbankIds = BusinessDataServiceHelper.load("bd_finorginfo", "id",
                        new QFilter[]{VisibleVirtualAcctHelper.virtualBankQf()});
                if (payerbank != null && payerbankIds.length > 0) {
                    // count is the number of virtual banks whose id equals the effective payer
                    // bank. A virtual settlement type needs count > 0, and a non-virtual one needs
                    // count == 0.
                    long count = Arrays.stream(payerbankIds)
                            .map(o -> payerbank.getPkValue().equals(o.getPkValue()))
                            .filter(o -> o).count();
                    if (settleTypeVirtual) {
                        if (count == 0) {
                            this.getView().showErrorNotification(ResManager.loadKDString("虚拟结算方式只能选择虚拟银行", "PayInfoChgEdit_2", "fi-cas-formplugin"));
                            args.setCancel(true);
                            return;
                        }
                    } else {
                        if (count > 0) {
                            this.getView().showErrorNotification(ResManager.loadKDString("非虚拟结算方式不能选择虚拟银行", "PayInfoChgEdit_3", "fi-cas-formplugin"));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
                // 根据结算方式校验账号
                DynamicObject accountbank = getDynamicObjectProp(info, "afterpayeracctbank", "payeracctbank");
                DynamicObject[] ids = BusinessDataServiceHelper.load("bd_accountbanks", "id",
                        new QFilter[]{VisibleVirtualAcctHelper.virtualAcctQf()});
                // Only one direction is checked here: a virtual settlement type must use a virtual
                // bank account, but a non-virtual type is not stopped from using one. The
                // rejection is shown as a tip rather than an error.
                if (accountbank != null && ids.length > 0) {
                    long count = Arrays.stream(ids)
                            .map(o -> accountbank.getPkValue().equals(o.getPkValue()))
                            .filter(o -> o).count();
                    if (settleTypeVirtual) {
                        if (count == 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("虚拟结算方式只能选择虚拟银行账户", "PayInfoChgEdit_4", "fi-cas-formplugin"));
                            args.setCancel(true);
                            return;
                        }
                    }
                }

                // The org is the header org, so the period and parameter lookups give the same
                // result for every row.
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                long orgId = org == null ? 0 : Long.parseLong(org.getPkValue().toString());

                DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod(orgId);
                boolean cs103 = SystemParameterHelper.getParameterBoolean(orgId, "cs103");
                Date afterbizdate = (Date) info.get("afterbizdate");
                // This applies only on submit, only when parameter cs103 is false, and only when
                // both afterbizdate and a current period exist. A date before the period beginDate
                // throws instead of cancelling, with an error code chosen by source type; other
                // source types pass.
                if ("submit".equals(key) && !cs103 && afterbizdate != null && currentPeriod != null && afterbizdate.before(currentPeriod.getDate("beginDate"))) {
                    if ("cas_paybill".equals(sourceType)) {
                        PaymentErrorCode paymentErrorCode = new PaymentErrorCode();
                        throw new KDBizException(paymentErrorCode.BIZDATE_BEFORE_CURRENTPERIOD(), new Object[0]);
                    } else if ("cas_agentpaybill".equals(sourceType)) {
                        AgentPayErrorCode agentPayErrorCode = new AgentPayErrorCode();
                        throw new KDBizException(agentPayErrorCode.BIZDATE_BEFORE_CURRENTPERIOD(), new Object[0]);
                    }
                }
            }
        }
    }

    /**
     * Returns the after-change reference unless it is empty, in which case it returns the original
     * one, which may itself be null.
     */
    private DynamicObject getDynamicObjectProp(DynamicObject entry, String afterProp, String beforeProp) {
        DynamicObject dynamicObject = entry.getDynamicObject(afterProp);
        if (CasHelper.isEmpty(dynamicObject)) {
            return entry.getDynamicObject(beforeProp);
        }
        return dynamicObject;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyname = e.getProperty().getName();
        switch (keyname) {
            case "afterpayeracctbank":
                // Only the first entry of the change set is read, and its row index decides which
                // row's bank is updated.
                DynamicObject newPayAcct = (DynamicObject) e.getChangeSet()[0].getNewValue();
                int rowPayIndex = e.getChangeSet()[0].getRowIndex();
                // The bank is cleared first, so that choosing an empty account, or an account
                // without a bank, does not leave the previous bank in place.
                this.getModel().setValue("afterpayerbank", null, rowPayIndex);
                if (!CasHelper.isEmpty(newPayAcct)) {
                    DynamicObject afterpayerbankObj = newPayAcct.getDynamicObject("bank");// 变更后付款方开户行
                    Long bankId = null;
                    if (!CasHelper.isEmpty(afterpayerbankObj)) {
                        bankId = (Long) afterpayerbankObj.getPkValue();
                    }
                    this.getModel().setValue("afterpayerbank", bankId, rowPayIndex);// 变更后付款方开户行
                }
                break;
            case "aftersettletype":
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                // afterpaychannel is set to the default channel only when the new settlement type
                // has both paymentchannel and defaultpaymentchannel filled in; otherwise the
                // channel is left as it was.
                if (Objects.nonNull(newValue) && StringUtils.isNotEmpty(newValue.getString("paymentchannel"))
                        && StringUtils.isNotEmpty(newValue.getString("defaultpaymentchannel"))) {
                    this.getModel().setValue("afterpaychannel", newValue.getString("defaultpaymentchannel"));
                }
                // The three refresh calls run in sequence, and each one may clear values on the
                // current row.
                setAfterPayerAccountVisible();
                setVisible();
                setSettletnumberVisible();
                break;
            default:
                break;
        }
    }

    private void setSettletnumberVisible() {
        String chgType = (String) this.getModel().getValue("chgtype");
        // The method returns with no change when there is no current entry row.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entrys", this.getModel().getEntryCurrentRowIndex("entrys"));
        if (Objects.isNull(entryRowEntity)) {
            return;
        }
        DynamicObject afterSettleType = entryRowEntity.getDynamicObject("aftersettletype");// 变更后结算方式
        boolean isDraftSettleType = BaseDataHelper.isSettleTypeDraft(afterSettleType);
        boolean checkDraft = BaseDataHelper.isSettleTypeCheck(afterSettleType);
        boolean promDraft = BaseDataHelper.isSettleTypeProm(afterSettleType);
        // The after-change settlement number is hidden and cleared when chgtype is paychg and the
        // after-change settlement type is draft, check or prom; in every other case it is shown.
        boolean isHideFlag = EmptyUtil.equals(chgType, "paychg") && (isDraftSettleType || checkDraft || promDraft);
        if (isHideFlag) {
            this.getView().setVisible(false, new String[]{"aftersettletnumber"});
            // 隐藏时清空字段
            this.getModel().setValue("aftersettletnumber", null);
        } else {
            this.getView().setVisible(true, new String[]{"aftersettletnumber"});
        }
    }

    private void setAfterPayerAccountVisible() {
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entrys", this.getModel().getEntryCurrentRowIndex("entrys"));
        if (Objects.isNull(entryRowEntity)) {
            return;
        }
        DynamicObject settleType = entryRowEntity.getDynamicObject("settletype");// 结算方式
        DynamicObject afterSettleType = entryRowEntity.getDynamicObject("aftersettletype");// 变更后结算方式
        DynamicObject curSettleType;
        // The after-change account fields follow the effective settlement type (after-change if
        // set, else original), while the original account fields follow the original type alone.
        if (afterSettleType != null) {
            curSettleType = afterSettleType;
        } else {
            curSettleType = settleType;
        }

        if (BaseDataHelper.isSettleTypeCash(curSettleType)) {
            this.getView().setVisible(true, new String[]{"afterpayeracctcash"});// 变更后付款方账号(现金账户)
            this.getView().setVisible(false, new String[]{"afterpayeracctbank"});// 变更后付款方账号(银行)
            // setValue is called without a row index here, unlike the row-specific calls in
            // afterCreateNewData.
            this.getModel().setValue("afterpayeracctbank", null);
        } else {
            this.getView().setVisible(false, new String[]{"afterpayeracctcash"});
            this.getView().setVisible(true, new String[]{"afterpayeracctbank"});
            this.getModel().setValue("afterpayeracctcash", null);
        }
        if (BaseDataHelper.isSettleTypeCash(settleType)) {
            this.getView().setVisible(true, new String[]{"payeracctcash"});// 付款账号(现金账户)
            this.getView().setVisible(false, new String[]{"payeracctbank"});
            this.getModel().setValue("payeracctbank", null);
        } else {
            this.getView().setVisible(true, new String[]{"payeracctbank"});
            this.getView().setVisible(false, new String[]{"payeracctcash"});
            this.getModel().setValue("payeracctcash", null);
        }
    }

    /**
     * Unlike setAfterPayerAccountVisible, this method looks only at aftersettletype, with no
     * fallback to the original.
     */
    private void setVisible() {
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entrys", this.getModel().getEntryCurrentRowIndex("entrys"));
        if (Objects.isNull(entryRowEntity)) {
            return;
        }
        DynamicObject afterSettleType = entryRowEntity.getDynamicObject("aftersettletype");// 变更后结算方式
        // A cash after-change type hides and clears the after-change bank and clears the
        // after-change bank account. Any other value shows the bank and clears the after-change
        // cash account.
        if (BaseDataHelper.isSettleTypeCash(afterSettleType)) {
            // 现金结算方式下付款方开户行为空
            this.getView().setVisible(false, new String[]{"afterpayerbank"});
            this.getModel().setValue("afterpayerbank", null);
            // 现金结算方式下清空银行账号
            this.getModel().setValue("afterpayeracctbank", null);
        } else {
            this.getView().setVisible(true, new String[]{"afterpayerbank"});
            // 非现金结算方式下清空现金账号
            this.getModel().setValue("afterpayeracctcash", null);
        }
    }

    /**
     * 变更后结算方式过滤
     * 当数字货币单据结算方式时，变更后结算方式的过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // This handler only acts for aftersettletype. If the original settlement type is DCEP,
        // only DCEP types are listed; otherwise DCEP types are excluded.
        String propName = event.getProperty().getName();
        if ("aftersettletype".equals(propName)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entrys", this.getModel().getEntryCurrentRowIndex("entrys"));
            DynamicObject settleType = entryRowEntity.getDynamicObject("settletype");
            boolean isDcep =  BaseDataHelper.isSettleTypeDcep(settleType);
            if (isDcep) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("settlementtype", "=", SettleMentTypeEnum.DCEP.getValue()));
            } else {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("settlementtype", "!=", SettleMentTypeEnum.DCEP.getValue()));
            }
        }
    }
}
