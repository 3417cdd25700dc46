package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.OperateTypeEnum;
import kd.fi.cas.enums.RecAmtTypeEnum;
import kd.fi.cas.enums.RecTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CasPayeeOrPayerHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * <p>收款单动态表单插件</p>
 */
public class ReceivingBillEdit extends CasBillEdit implements ClickListener, EntryGridBindDataListener {

    /**
     * Fills defaults for a new receiving bill. If no org is set, the first org the current user is
     * authorized for is used. The app id comes from the show parameter, falling back to cas.
     */
    private void createNewModel() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        IBillModel model = (IBillModel) this.getModel();
        Object org = model.getValue("org");
        if (org == null) {
            String appId = this.getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            List<Long> authorizedBankOrgId = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getCurrUserId()), appId, "cas_recbill", "47156aff000000ac");
            if (!CollectionUtils.isEmpty(authorizedBankOrgId)) {
                this.setValue("org", authorizedBankOrgId.get(0));
            }
        }
        // Every row first takes the header type. When recmentType is passed, the rows are
        // overwritten with the type chosen below.
        DynamicObject receivingtype = this.getDynamicObject("receivingtype");
        DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            entry.set("e_receivingtype", receivingtype);
        }
        if (customParams != null && customParams.containsKey("recmentType")) {
            // Any rectype other than OtherRec is filtered as biztype 100.
            String bizType = "999";
            String rectype = (String) customParams.get("recmentType");
            boolean multireceivingtype = (Boolean) this.getModel().getValue("multireceivingtype");
            // biztype must be written before the check below reads it back. Otherwise the
            // partial-receivable filter would test the previous value.
            this.getModel().setValue("biztype", rectype);
            if (rectype.equals(RecTypeEnum.OtherRec.toString())) {
                this.setValue("payertype", AsstActTypeEnum.OTHER.getValue());
                if (!multireceivingtype) {
                    this.getView().setVisible(false, "e_material");
                }
            } else {
                bizType = "100";
                this.setValue("payertype", AsstActTypeEnum.CUSTOMER.getValue());
                this.getView().setVisible(true, "e_material");
            }
            QFilter filter = new QFilter("biztype", "=", bizType).and(new QFilter("enable", "=", "1"));
            if (RecTypeEnum.SalesRec.toString().equals(this.getModel().getValue("biztype"))) {
                filter.and("ispartreceivable", "=", "1");
            }
            // Types are sorted by default and then predata, both descending. Only the first entry
            // the map iterates is used.
            Map<Object, DynamicObject> recbilltypes = BusinessDataServiceHelper.loadFromCache("cas_receivingbilltype", "fid,enable,fundflowitem,number,name,biztype,ispartreceivable,description,predata,default", new QFilter[]{filter}, "default desc,predata desc");
            if (EmptyUtil.isNoEmpty(recbilltypes)) {
                Iterator<Map.Entry<Object, DynamicObject>> iterator = recbilltypes.entrySet().iterator();
                if (iterator.hasNext()) {
                    DynamicObject receivingType = iterator.next().getValue();
                    this.setValue("receivingtype", receivingType);
                    this.setEntryExpenseitemEnable();
                    for (DynamicObject entry : entrys) {
                        entry.set("e_receivingtype", receivingType);
                    }
                }
            } else {
                // No matching type clears only the header. Entry rows keep the type copied onto
                // them above.
                this.setValue("receivingtype", null);
            }

        }
        // Dates are only filled when empty, so copied or preset values survive.
        Date currentDate = DateUtils.getCurrentDate();
        this.setValueIfAbsent("bizdate", currentDate);
        this.setValueIfAbsent("exratedate", currentDate);

        // Read org again because it may have been filled from the authorized org list above.
        org = model.getValue("org");
        if (org != null) {
            Long orgId = (Long) ((DynamicObject) org).getPkValue();
            this.setDefaultExratetable(orgId);
            // An org that has not finished initialization blocks save and submit. The method
            // returns here, before any of the defaults below are filled.
            if (!SystemStatusCtrolHelper.isInitEnable(orgId)) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"bar_save", "bar_submit"});
                this.getView().showErrorNotification(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue((DynamicObject) org, "name")));
                return;
            }
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"bar_save", "bar_submit"});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"payeebank"});
            this.setValueIfAbsent("settletype", BaseDataHelper.getDefaultSettleType());
            this.payeeF7Changed(null, this.getValue("org"));
            this.payeeAcctBankF7Changed(null, this.getDynamicObject("accountbank"));
            this.currencyF7Changed();
            this.getView().setVisible(true, new String[]{"customerf7"});
            this.setPayeeInfo4Lb();
            this.fillPayerType();
            this.setOpenOrg();
            this.setSettleOrg(false);
            this.setSettleValue(0);
            DynamicObject settleType = this.getDynamicObject("settletype");
            // A cash settle type swaps the bank account for the org's default cash account.
            if (BaseDataHelper.isSettleTypeCash(settleType) && org != null) {
                Long orgId1 = (Long) ((DynamicObject) org).getPkValue();
                this.setValue("accountcash", AccountCashHelper.getDefaultAccountcash(orgId1, "payee"));
                this.setValue("accountbank", null);
            }

            this.fillFundflowItem(true);
        } else {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"bar_save", "bar_submit"});
            // Without an org, save and submit stay disabled.
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择收款人。", "ReceivingBillEdit_34", "fi-cas-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (this.isBotpNew()) {
            supplePayerInfo();
            DynamicObject settleType = this.getDynamicObject("settletype");
            Object org = this.getModel().getValue("org");
            if (BaseDataHelper.isSettleTypeCash(settleType) && org != null) {
                this.setValue("accountbank", null);
                Long orgId = (Long) ((DynamicObject) org).getPkValue();
                this.setValue("accountcash", AccountCashHelper.getDefaultAccountcash(orgId, "payee"));
            }
            // An empty exchange rate defaults to 1 for bills pushed from a source.
            if (CasHelper.isEmpty(this.getModel().getValue("exchangerate"))) {
                this.getModel().setValue("exchangerate", BigDecimal.ONE);
            }
        }
        String sourcebilltype = (String) this.getModel().getValue("sourcebilltype");
        String matchflag = (String) this.getModel().getValue("matchflag");
        // The page cache key includes the bill id, so the locked-by-match notice shows once per
        // bill per page.
        String hadTips = getPageCache().get("had_tip_match_" + this.getModel().getValue("id"));
        String billstatus = (String) this.getModel().getValue("billstatus");
        // The notice applies only to saved bills whose source type is not excluded and whose
        // matchflag is a matched value.
        if (BillStatusEnum.SAVE.getValue().equals(billstatus) && !"true".equals(hadTips) && !EXCLUDE_SOURCE_TYPES.contains(sourcebilltype) && HAD_MATCH_FLAGS.contains(matchflag)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前单据已匹配交易明细，界面字段锁定不可修改，如需维护单据信息请先取消匹配。",
                    "CAS-E-600051", "fi-cas-formplugin", new Object[0]));
            getPageCache().put("had_tip_match_" + this.getModel().getValue("id"), "true");
        }
    }

    /**
     * <p><strong>描述：</strong></p>
     * 如果付款人信息为空,需要补充付款人信息 包含银行账户、开户行
     *
     * <p><strong>使用场景：</strong></p>
     * 有来源单据的单据 根据付款人信息匹配
     */
    private void supplePayerInfo() {
        // Only bills with a source are filled. Lookup happens only when both the payer account
        // number and the payer bank are empty.
        Object sourcebilltype = this.getModel().getValue("sourcebilltype");
        if (!CasHelper.isEmpty(sourcebilltype)) {
            Object payer = this.getModel().getValue("payer");
            Object payeracctbanknumMo = this.getModel().getValue("payeracctbanknum");
            Object payeebankMo = this.getModel().getValue("f7_payerbank");
            Object payertype = this.getValue("payertype");
            if (CasHelper.isEmpty(payeracctbanknumMo) && CasHelper.isEmpty(payeebankMo)) {
                String billName = this.getModel().getDataEntityType().getName();
                Map<String, Object> resultMap = CasPayeeOrPayerHelper.getPayeeOrPayerInfo(payer, payertype, billName);
                if (resultMap.size() > 0) {
                    Object payeracctbanknum =  resultMap.get("payeracctbanknum");
                    DynamicObject f7_payerbank = (DynamicObject) resultMap.get("f7_payerbank");
                    // The account number is written even when the lookup map holds no value for
                    // it. The bank and its name are written only when a bank was returned.
                    this.getModel().setValue("payeracctbanknum", payeracctbanknum);
                    if(!CasHelper.isEmpty(f7_payerbank)){
                        this.getModel().setValue("f7_payerbank", f7_payerbank);
                        this.getModel().setValue("payerbankname", CasHelper.getLocalValue(f7_payerbank, "name"));
                    }
                }
            }
        }
    }



    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Totals are recomputed so deleted rows no longer count.
        this.calculateAmt();
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        DynamicObject cur = OrgHelper.getBaseCurrency(this.getPk("org"));
        this.setValue("basecurrency", cur);
        DynamicObject accountBank = this.getDynamicObject("accountbank");
        if (accountBank != null) {
            this.setValue("payeebank", accountBank.getDynamicObject("bank"));
            Object openorg = this.getValue("openorg");
            if (CasHelper.isEmpty(openorg)) {
                this.setValue("openorg", accountBank.getDynamicObject("openorg"));
            }

            DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");

            for (DynamicObject rowInfo : entry) {
                Object rowOpenOrg = rowInfo.get("e_settleorg");
                if (CasHelper.isEmpty(rowOpenOrg)) {
                    // seq is treated as 1-based, so seq - 1 is the row index. A row is filled only
                    // when its settle org is empty.
                    this.setValueIfAbsent("e_settleorg", accountBank.getDynamicObject("openorg"), rowInfo.getInt("seq") - 1);
                }
            }
        }

        this.calculateAmtImport();
        DynamicObject receivingtype = this.getDynamicObject("receivingtype");
        // 收款类型存在时填充资金流向项目
        if (receivingtype != null) {
            receivingtype = BusinessDataServiceHelper.loadSingleFromCache(receivingtype.getPkValue(), "cas_receivingbilltype", "id,fundflowitem");
            this.fillFundflowItem(true);
        }

    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object operate = parameter.getCustomParam("operate");
        // A null operate or COPY produces a plain copy, and OFFSET produces a negated copy. Any
        // other operate skips row handling entirely. The refund, draft and log fields are reset in
        // every case.
        if (operate != null && !operate.equals(OperateTypeEnum.COPY.name())) {
            if (operate.equals(OperateTypeEnum.OFFSET.name())) {
                this.create4Copy(true);
            }
        } else {
            this.create4Copy(false);
        }

        this.getModel().setValue("isrefund", false);
        this.getModel().setValue("isfullrefund", false);
        //复制单据，还原cas_draftinfo为初始值
        this.getModel().setValue("cas_draftinfo", null);
        //复制单据，还原日志ID为初始值
        this.getModel().setValue("logids", "");
    }

    /**
     * Rows are reset before any negation. Unlock and unsettled amounts are set to the receivable
     * amount first. For an offset copy, the receivable and unlock amounts are then negated, but
     * the unsettled amount is not. Example: receivable 100 gives unlock 100 and unsettled 100;
     * after an offset this becomes receivable -100, unlock -100, unsettled 100.
     */
    private void create4Copy(boolean isOffset) {
        IBillModel model = (IBillModel) this.getModel();
        int count = model.getEntryRowCount("entry");

        for (int i = 0; i < count; ++i) {
            BigDecimal e_receivableamt = (BigDecimal) model.getValue("e_receivableamt", i);
            model.setValue("e_unlockamt", e_receivableamt, i);
            model.setValue("e_unsettledamt", e_receivableamt, i);
        }

        if (isOffset) {
            this.setNegateAmt(model);
        }

        this.getView().setEnable(Boolean.valueOf(false), new String[]{"org"});
        this.setPayerInfo4Lb();
        this.setPayeeInfo4Lb();
        String payeeTypeID = (String) model.getValue("payertype");
        // An employee payer with no bank details is re-filled through the user change handler.
        if (AsstActTypeEnum.EMPLOYEE.getValue().equals(payeeTypeID) && CasHelper.isEmpty(this.getModel().getValue("f7_payerbank")) && CasHelper.isEmpty(this.getModel().getValue("payeracctbanknum"))) {
            this.userF7Changed(null, model.getValue("userf7"));
        }

        DynamicObject payeeAcctBank = (DynamicObject) this.getModel().getValue("accountbank");
        // A single-currency payee account locks the currency field.
        if (payeeAcctBank != null && !(Boolean) payeeAcctBank.get("ismulcurrency")) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"currency"});
        }

    }

    /**
     * Every amount listed here must be non-null, otherwise negate throws. The header totals are
     * negated along with the rows.
     */
    private void setNegateAmt(IBillModel model) {
        int count = model.getEntryRowCount("entry");

        for (int i = 0; i < count; ++i) {
            model.setValue("e_actamt", ((BigDecimal) model.getValue("e_actamt", i)).negate(), i);
            model.setValue("e_localamt", ((BigDecimal) model.getValue("e_localamt", i)).negate(), i);
            model.setValue("e_receivableamt", ((BigDecimal) model.getValue("e_receivableamt", i)).negate(), i);
            model.setValue("e_receivablelocamt", ((BigDecimal) model.getValue("e_receivablelocamt", i)).negate(), i);
            model.setValue("e_discountamt", ((BigDecimal) model.getValue("e_discountamt", i)).negate(), i);
            model.setValue("e_discountlocamt", ((BigDecimal) model.getValue("e_discountlocamt", i)).negate(), i);
            model.setValue("e_unlockamt", ((BigDecimal) model.getValue("e_unlockamt", i)).negate(), i);
        }

        model.setValue("actrecamt", ((BigDecimal) model.getValue("actrecamt")).negate());
        model.setValue("localamt", ((BigDecimal) model.getValue("localamt")).negate());
    }

    /*
     * 绑定数据后控制工具栏按钮及界面字段状态
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        afterBindData();
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        EntryGridBindDataListener.super.entryGridBindData(e);
        // Reapplied on every grid bind so that newly bound rows get the same enable states.
        controlRecAmt();
    }
    /*
     * 根据参数控制分录实收金额、应收金额的必录与可编辑状态
     */
    public void controlRecAmt(){
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int entryCount = model.getEntryRowCount("entry");
        Object org = model.getValue("org");
        String field = "e_actamt";
        if (org != null) {
            boolean isFinish = SystemStatusCtrolHelper.isInitEnable(((DynamicObject) org).getLong("id"));
            // Save and submit follow the org's initialization state on each bind.
            this.getView().setEnable(Boolean.valueOf(isFinish), new String[]{"bar_save", "bar_submit"});
            if (!isFinish) {
                this.getView().showErrorNotification(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue((DynamicObject) org, "name")));
            }
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs117");
            if (RecAmtTypeEnum.ACTAMT.getValue().equals(String.valueOf(cs))) {
                field = "e_receivableamt";
            }
        }

        // The naming is inverted: field is the amount that gets locked, and enableField is the one
        // made editable and mandatory. The default locks e_actamt. When cs117 matches the ACTAMT
        // value, e_receivableamt is locked and e_actamt is edited instead.
        String enableField = "e_actamt".equals(field) ? "e_receivableamt" : "e_actamt";
        ((FieldEdit)view.getControl(enableField)).setMustInput(true);

        for (int i = 0; i < entryCount; ++i) {
            view.setEnable(Boolean.valueOf(true), i, new String[]{enableField});
            view.setEnable(Boolean.valueOf(false), i, new String[]{field});
        }

    }
    public void afterBindData() {
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject editData = (DynamicObject) model.getDataEntity();
        this.fillToolBar();
        String sourcebilltype = editData.getString("sourcebilltype");
        this.fillterEntryReceType();
        if (!CasHelper.isEmpty(sourcebilltype)) {
            // Bills with a source cannot copy entry rows.
            this.getView().setVisible(false, new String[]{"copyentryrow"});
        }
        if ("cas_paybill".equals(sourcebilltype)) {
            this.getView().setVisible(false, new String[]{"changepayee"});
            this.getView().setVisible(false, new String[]{"changepayer"});
        }

        this.fillPayerType();
        if (this.isBotpNew()) {
            DynamicObject cur = OrgHelper.getBaseCurrency(this.getPk("org"));
            if (cur == null) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"bar_save", "bar_submit"});
                this.getView().showErrorNotification(SystemStatusCtrolHelper.notFinishInitSetMsg(CasHelper.getLocalValue(this.getDynamicObject("org"), "name")));
                // Returning here also skips setDataChanged(false), so the form can open already
                // marked as changed.
                return;
            }

            DynamicObject accountBank = this.getDynamicObject("accountbank");
            if (accountBank != null) {
                this.setValueIfAbsent("payeebank", accountBank.getDynamicObject("bank"));
                this.setValueIfAbsent("openorg", accountBank.getDynamicObject("openorg"));
            }

            this.fillFundflowItem(false);
        }

        this.setSettleOrg(true);
        this.setPayerInfo4Lb();
        this.setPayeeInfo4Lb();
        this.setCurrencyEditable();
        this.setEntryAmountCaption();
        this.setExchangerateEditable();
        this.setEcorebilltype();
        this.showChargeReason();
        if ("cas_recbill".equals(sourcebilltype)) {
            this.getView().setVisible(false, new String[]{"changepayer"});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"e_actamt"});
        }

        // A missing book date is filled in. Otherwise only the minimum allowed date is applied.
        Date bookDate = (Date) this.getModel().getValue("bookdate");
        if(bookDate == null){
            BookDateHelper.setBookDate(this.getPk("org"),this.getModel(),this.getView());
        }else{
            BookDateHelper.setMiniDate(this.getPk("org"),this.getView(),false);
        }
        // Values filled in during binding are not counted as user changes.
        this.getModel().setDataChanged(false);

    }

    /*
     * 收款类型实体收款类型属性填充
     */
    private void fillterEntryReceType() {
        // Collects the distinct entry receiving types to fix the header. More than one type sets
        // multireceivingtype and, if the header is empty, uses the fixed record loaded below.
        // Exactly one type clears the flag only if no row is empty. No row types at all copies the
        // header type onto every row.
        boolean ishavenull = false;
        DynamicObject defaultPayMentBillType = BusinessDataServiceHelper.loadSingle(1833464176371407872L, "cas_receivingbilltype");
        DynamicObject receivingtype = (DynamicObject) this.getModel().getValue("receivingtype");
        Set<DynamicObject> entryReceTypes = new HashSet<>(4);
        DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getValue("entry");
        //收集分录已选收款类型
        for (DynamicObject entry : entrys) {
            DynamicObject e_paymenttype = entry.getDynamicObject("e_receivingtype");
            if (e_paymenttype != null) {
                entryReceTypes.add(e_paymenttype);
            } else {
                ishavenull = true;
            }
        }

        if (entryReceTypes != null && entryReceTypes.size() > 0) {
            if (entryReceTypes.size() > 1) {
                this.getModel().setValue("multireceivingtype", true);
                if (receivingtype == null) {
                    this.getModel().setValue("receivingtype", defaultPayMentBillType);
                }
            } else {
                if (!ishavenull) {
                    this.getModel().setValue("multireceivingtype", false);
                }

                if (receivingtype == null) {
                    Iterator<DynamicObject> iterator = entryReceTypes.iterator();
                    if (iterator.hasNext()) {
                        this.getModel().setValue("receivingtype", iterator.next());
                    }
                }
            }
        } else if (receivingtype != null) {
            for (int i = 0; i < entrys.size(); ++i) {
                this.getModel().setValue("e_receivingtype", receivingtype, i);
            }

            this.getModel().setValue("multireceivingtype", false);
        }

    }

    private void showChargeReason() {
        Object chargereason = this.getModel().getValue("reason");
        // The chargeback reason is shown at most once per page, guarded by the page cache flag.
        if (chargereason != null && !"".equals(chargereason) && this.getPageCache().get("chargereason") == null) {
            String msg = String.format(ResManager.loadKDString("收款单“%1$s”已退单。退单原因：%2$s", "ReceivingBillEdit_17", "fi-cas-formplugin", new Object[0]), this.getModel().getValue("billno"), String.valueOf(chargereason));
            this.getView().showMessage(msg);
            this.getPageCache().put("chargereason", "yes");
        }

    }
}
