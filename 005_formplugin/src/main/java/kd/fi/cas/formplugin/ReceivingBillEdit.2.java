package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 收款单
 */
public class ReceivingBillEdit extends CasBillEdit implements ClickListener, EntryGridBindDataListener {

    private void getCorebilltypeToChange() {//核心单据类型F7选择
        int iRow = getModel().getEntryCurrentRowIndex("entry");
        String corebilltype = (String) getModel().getValue("e_corebilltype", iRow);
        if (corebilltype == null || "".equals(corebilltype)) {
            getView().showTipNotification(ResManager.loadKDString("请先指定核心单据类型。", "ReceivingBillEdit_15", "fi-cas-formplugin", new Object[0]));
            return;
        }
        DynamicObject recPayType = (DynamicObject) getModel().getValue("receivingtype");
        boolean isPartReceivable = false;
        if (recPayType != null) {
            isPartReceivable = recPayType.getBoolean("ispartreceivable");
        }
        boolean isMultiReceivingType = (boolean) getModel().getValue("multireceivingtype");
        // 取各核心单据类型参数配置
        List<DynamicObject> coreBillSettings = CoreBillSettingHelper.loadCoreBillSetting("cas_recbill", isMultiReceivingType, isPartReceivable);
        Set<String> coreNumbers = CoreBillSettingHelper.getNumberBySetting(coreBillSettings);
        // A type that opens a selection but has no matching parameter setting ends here without
        // any message.
        if (isOpenSelectCorebill(corebilltype) && !coreNumbers.contains(corebilltype)){//核心单据类型不在参数配置中
            return;
        }
        DynamicObject coreBillSetting = CoreBillSettingHelper.filterCoreBillSetting(coreBillSettings, corebilltype);

        // The repayment bill opens its own modal form, not the list. It needs payer type, payer
        // and currency, checked in that order, and the first missing one stops with a tip.
        if (corebilltype.equals("er_repaymentbill")) {//还款单：打开还款单选择页面
            FormShowParameter para = new FormShowParameter();
            para.setFormId("cas_repaymentbill");
            para.setCustomParam("openSource", "cas_recbill");//来源单据标识
            Object payertype = this.getValue("payertype");
            if(EmptyUtil.isEmpty(payertype)){
                this.getView().showTipNotification(ResManager.loadKDString("核心单据类型为还款单，请先指定付款人类型。", "ReceivingBillEdit_22", "fi-cas-formplugin", new Object[0]));
                return;
            }
            para.setCustomParam("payertype", payertype);

            Object payername = null;
            // Payer type "other" carries a free-text payername; all other payer types use the
            // payer reference.
            if ("other".equals(payertype)) {//其他
                payername = this.getValue("payername");
            } else {
                payername = this.getValue("payer");
            }
            if(CasHelper.isEmpty(payername)){
                this.getView().showTipNotification(ResManager.loadKDString("核心单据类型为“还款单”，请先指定付款人。", "ReceivingBillEdit_23", "fi-cas-formplugin", new Object[0]));
                return;
            }
            para.setCustomParam("payername", payername);
            Object accountcurrency = this.getValue("currency");
            if (EmptyUtil.isEmpty(accountcurrency)) {
                this.getView().showTipNotification(ResManager.loadKDString("核心单据类型为还款单，请先指定币种", "ReceivingBillEdit_24", "fi-cas-formplugin", new Object[0]));
                return;
            }
            para.setCustomParam("accountcurrency", ((DynamicObject) accountcurrency).getPkValue());
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setShowTitle(true);//显示标题
            para.setStatus(OperationStatus.ADDNEW);//新增
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            para.getOpenStyle().setInlineStyleCss(css);
            para.getOpenStyle().setShowType(ShowType.Modal);
            // Both branches register the same "e_corebillno" callback key, so one close handler
            // receives the result from either form.
            para.setCloseCallBack(new CloseCallBack(this, "e_corebillno"));
            getView().showForm(para);
            return;
        }

        String showFormId = corebilltype;
        if (CasHelper.isNotEmpty(coreBillSetting)) {
            getPageCache().put("CORE_BILL_SETTING", SerializeHelper.serializeDynamicObj(coreBillSetting));
            showFormId = coreBillSetting.getString("formid");
        }
        else {
            // Remove any setting cached by an earlier pick, so a type without a setting does not
            // reuse it.
            getPageCache().remove("CORE_BILL_SETTING");
        }

        ListShowParameter lsp = ShowFormHelper.createShowListForm(showFormId, true, 2);
        ListFilterParameter lfp = new ListFilterParameter();
        Object pkValue;

        switch (corebilltype) {//过滤条件
            case "ar_finarbill": {//应收单
                DynamicObject settleOrg = (DynamicObject) getModel().getValue("e_settleorg", iRow);
                if (settleOrg == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先填写结算组织。", "ReceivingBillEdit_16", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                pkValue = settleOrg.getPkValue();
                lfp.setFilter(new QFilter("org", "=", pkValue));
                lfp.setFilter(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
                lfp.setFilter(new QFilter("settlestatus", "in", new String[] {"unsettle", "partsettle"}));
                break;
            }
            case "sm_salorder": {//销售订单
                DynamicObject settleOrg = (DynamicObject) getModel().getValue("e_settleorg", iRow);
                if (settleOrg == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先填写结算组织。", "ReceivingBillEdit_16", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                pkValue = settleOrg.getPkValue();
                //客户取决于付款人
                lfp.setFilter(new QFilter("billentry.entrysettleorg", "=", pkValue));
                Object payer = this.getModel().getValue("payer");
                // An empty payer is replaced with 0L, so the customer condition is still applied
                // rather than dropped.
                lfp.setFilter(new QFilter("customer", "=",  !ObjectUtils.isEmpty(payer) ? payer : 0L));
                lfp.setFilter(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
                lfp.setFilter(new QFilter("changestatus", "<>","B"));
                // This is a column-to-column comparison: only orders still not fully received are
                // listed.
                lfp.setFilter(QFilter.of(" receiptamount < totalallamount "));
                break;
            }
            case "conm_salcontract": {//销售合同
                DynamicObject settleOrg = (DynamicObject) getModel().getValue("e_settleorg", iRow);
                if (settleOrg == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先填写结算组织。", "ReceivingBillEdit_16", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                pkValue = settleOrg.getPkValue();
                lfp.setFilter(new QFilter("billentry.entrysettleorg", "=", pkValue));
                Object payer = this.getModel().getValue("payer");
                lfp.setFilter(new QFilter("customer", "=",  !ObjectUtils.isEmpty(payer) ? payer : 0L));//客户取决于付款人
                lfp.setFilter(new QFilter("validstatus", "<>", "A"));
                lfp.setFilter(new QFilter("changestatus", "<>","B"));
                lfp.setFilter(QFilter.of(" receiptallamount < totalallamount "));
                break;
            }
            case "fr_glreim_recbill":
                DynamicObject org00=(DynamicObject)getModel().getValue("org",iRow);//收款组织
                if(org00 ==null){
                    getView().showTipNotification(ResManager.loadKDString("请先选择收款组织。", "ReceivingBillEdit_16_1", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                pkValue = org00.getPkValue();
                lfp.setFilter(new QFilter("accountingorg", "=", pkValue));
                lfp.setFilter(new QFilter("billstatus", "=", "D"));
                lfp.setFilter(new QFilter("castorecamount", ">=", 0));
            break;

            case "cas_agentpaybill":
                lfp.setSelectEntity("entry");
                lsp.setCustomParam("isEntryMain", Boolean.TRUE);
                lsp.addCustPlugin("kd.fi.cas.formplugin.agentpay.AgentCoreBillF7ListPlugin");
                IDataModel model = this.getModel();
                lfp.setFilter(new QFilter("payeracctbank", "=", getPk("accountbank")));
                lfp.setFilter(new QFilter("currency", "=", getPk("currency")));
                lfp.setFilter(new QFilter("billstatus", "=", BillStatusEnum.PAY.getValue()));

                // The bound is built from the day after bizdate and compared with a strict <, so
                // agent-pay bills up to and including the receipt's business day qualify.
                Date nextDay = DateUtils.getNextDay((Date) model.getValue("bizdate"), 1);
                Date recBizDate = DateUtils.getDataFormat(nextDay, true);
                lfp.setFilter(new QFilter("bizdate", "<", recBizDate));  //交易日期
                lfp.setFilter(new QFilter("entry.e_isrefund", "=", "0")); //非退票
                lfp.setFilter(new QFilter("entry.e_issuccess", "=", "1")); //代付成功
                lfp.setFilter(new QFilter("entry.e_isrepaid", "=", "0")); //未还款
                break;

            default:
                break;
        }
        // The common filters are added after the type-specific ones, so they apply to every core
        // bill type.
        this.setIFilters(lfp, this.getModel().getDataEntity());
        if (CasHelper.isNotEmpty(coreBillSetting)) {
            Map<String, Object> showParams = CoreBillSettingHelper.dealShowF7CustomParams(coreBillSetting, getModel(), false);
            lsp.setCustomParams(showParams);
        }
        // The selectable entry is chosen after the switch for these three types; the agent-pay
        // case already set "entry" inside the switch.
        if (ClaimCoreBillTypeEnum.SALCONTRACT.getValue().equals(corebilltype)) { // 销售合同
            // 设置关联分录
            lfp.setSelectEntity("payentry");
        } else if (ClaimCoreBillTypeEnum.SALORDER.getValue().equals(corebilltype)) { // 销售订单
            // 设置关联分录
            lfp.setSelectEntity("recplanentry");
        } else if (ClaimCoreBillTypeEnum.FINARBILL.getValue().equals(corebilltype)) { // 应收单
            // 设置关联分录
            lfp.setSelectEntity("entry");
        }
        // 不做合并行的展示
        lsp.setCustomParam("ismergerows", Boolean.FALSE);
        lsp.setListFilterParameter(lfp);
        CloseCallBack closeCallBack = new CloseCallBack(this, "e_corebillno");
        lsp.setCloseCallBack(closeCallBack);
        getView().showForm(lsp);
    }

    private void settleNumberClick() {
        DynamicObject settleType = (DynamicObject) getModel().getValue("settletype");

        // 仅信用类结算方式可选单
        if (EmptyUtil.isNoEmpty(settleType) && SettleMentTypeEnum.CREDIT.getValue().equals(settleType.getString("settlementtype"))) {

            // 按组织读取 lc 应用参数
            String appId = AppMetadataCache.getAppInfo("lc").getId();
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            AppParam param = new AppParam();
            param.setAppId(appId);
            param.setOrgId(org.getLong("id"));
            param.setViewType("08");

            String recmethod = (String) SystemParamServiceHelper.loadAppParameterFromCache(param, "recmethod");
            // 参数值为 0 时从 lc_present 选单
            if ("0".equals(recmethod)) {
                CloseCallBack closeCallBack = new CloseCallBack(this, "settletnumber");
                QFilter qFilterSour = new QFilter("arrivalstatus", "=", "present_confirm");
                qFilterSour.and("arrivalway", "!=", "protest");
                // sqlExpress compares two columns, keeping presentations whose arrival amount
                // still exceeds the locked amount.
                qFilterSour.and(QFilter.sqlExpress("arrivalamount", ">", "flockamount"));
                qFilterSour.and("isforfaiting", "=", "0");
                qFilterSour.and("ispayconfig", "=", "0");
                CasBotpHelper.doBeforeDraw(this.getView(), "lc_present", this.getModel().getDataEntityType().getName(), false, qFilterSour, closeCallBack);
            }
        }
    }

    /**
     * 汇率日期取变化后的值
     *
     * @param newValue 变化后的值
     */
    private void exratedateChanged(Object newValue) {
        // A null new date is ignored, so exratedate keeps its previous value.
        if (newValue == null) {
            return;
        }
        this.setValue("exratedate", newValue);
    }

    private void accountCashChanged() {
        DynamicObject accountCash = getDynamicObject("accountcash");

        if (accountCash == null) {
            // With no cash account the currency falls back to the base currency. Bills created by
            // conversion keep the currency they came with.
            if (!isBotpCreate()){
                setValue("currency", getDynamicObject("basecurrency"));
            }
            return;
        }
        //币种代码变化
        DynamicObject currency = getDynamicObject("currency");
        boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("cas_accountcash", accountCash.getPkValue(), currency);
        // A currency the account supports is kept. Otherwise the account's default is used, and a
        // converted bill takes it only if no currency is set yet.
        if (!containCurrency) {
            DynamicObject defaultCurrency = accountCash.getDynamicObject("defaultcurrency");
            if(isBotpCreate()){
                setValueIfAbsent("currency", defaultCurrency);
            }else{
                setValue("currency", defaultCurrency);
            }
        }
        setCurrencyEditable();
        setValue("openorg", accountCash.getDynamicObject("openorg"));
    }



    private void settleTypeChanged(DynamicObject settleType) {
        if (BaseDataHelper.isSettleTypeCash(settleType)) {
            // The bank fields are cleared between beginInit and endInit so that clearing them does
            // not run their own change handlers. The cash account is then set outside init, so its
            // handler does run.
            this.getModel().beginInit();
            this.setValue("accountbank", null);
            this.setValue("payeebank", null);
            this.getModel().endInit();
            // 设置为默认
            setValue("accountcash", AccountCashHelper.getDefaultAccountcash(getPk("org"), "payee"));
        }else{
            setValue("accountcash",null);
        }
        String matchflag = (String) this.getModel().getValue("matchflag");
        // Match-type settlement marks the bill as not needing auto-match, unless matchflag already
        // holds one of the HAD_MATCH_FLAGS values.
        if (BaseDataHelper.isSettleTypeMatch(settleType) && !HAD_MATCH_FLAGS.contains(matchflag)) {
            setValue("matchflag", AutoMatchFlagEnum.NONEED.getValue());
        }
        this.setPayeeInfo4Lb();
    }

    private void receivingTypeChanged(Object oldValue, Object newValue) {
        DynamicObject newobject = (DynamicObject) newValue;
        DynamicObject oldobject = (DynamicObject) oldValue;
        // 当收付款类型从非挂应收的变更挂应收账款，或从挂应收账款的变更非挂应收的，需要清除当前的分录数据，重新生成一条新的分录，并重新计算金额等信息
        if (newobject != null && oldobject != null) {
            // The entry is rebuilt only when both the old and new types are set and their
            // ispartreceivable flags differ. Changing between two types with the same flag keeps
            // the rows as they are.
            if (newobject.getBoolean("ispartreceivable") != oldobject.getBoolean("ispartreceivable")) {
                // Snapshot the rows before deleting them: getEntryCache rebuilds the entry from
                // this page-cache copy. If the delete ran first, the copy would be empty.
                addEntryCache();
                this.getModel().deleteEntryData("entry");
                this.getModel().createNewEntryRow("entry");
                // 设置单头金额
                this.setValue("actrecamt", BigDecimal.ZERO);
                this.setValue("localamt", BigDecimal.ZERO);
                getEntryCache();
                calculateAmt();

            }
        }
        // 填充分录现金流量项目
        this.fillFundflowItem(true);
        // 设置分录中的金额列的标题
        this.setEntryAmountCaption();
        Boolean multireceivingtype = this.getModel().getDataEntity().getBoolean("multireceivingtype");
        // 多种收款类型标识关闭时，页面变更收款类型，分录的收款类型同步更新
        if(!multireceivingtype){
            for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
                // Use the row count read on each pass, not a cached one.
                this.setValue("e_receivingtype", newobject, i);
            }
        }
    }

    private void setEntryAmountCaption() {
        DynamicObject recType = (DynamicObject) getDynamicObject("receivingtype");
        if(recType == null){
            return;
        }
        boolean isAr = recType.getBoolean("ispartreceivable");
        // Captions change only for receivable-part types; other types leave the grid headers as
        // they were.
        if (isAr) {
            EntryGrid entryCtr = this.<EntryGrid>getControl("entry");
            entryCtr.setColumnProperty("e_receivableamt", "header",
                new LocaleString(ResManager.loadKDString("应收金额", "ReceivingBillEdit_0", "fi-cas-formplugin", new Object[0])));
            entryCtr.setColumnProperty("e_receivablelocamt", "header",
                new LocaleString(ResManager.loadKDString("应收折本币", "ReceivingBillEdit_1", "fi-cas-formplugin", new Object[0])));
        }
    }

    private void addEntryCache() {
        DynamicObjectCollection entry = getModel().getEntryEntity("entry");
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : entry) {
            // Reference fields are stored as primary keys, not objects, so the whole list can go
            // through JSON. Only these six fields survive the rebuild.
            Map<String, Object> map = new HashMap<>();
            map.put("e_expenseitem", row.get("e_expenseitem") == null
                    ? null : ((DynamicObject) row.get("e_expenseitem")).getPkValue());
            map.put("e_receivableamt", row.get("e_receivableamt"));
            map.put("project", row.get("project") == null ? null : row.getDynamicObject("project").getPkValue());
            map.put("e_fundflowitem", row.get("e_fundflowitem") == null
                    ? null : row.getDynamicObject("e_fundflowitem").getPkValue());
            map.put("e_remark", row.get("e_remark"));
            map.put("e_receivingtype", row.get("e_receivingtype") == null
                    ? null : row.getDynamicObject("e_receivingtype").getPkValue());
            list.add(map);
        }
        Map<String, List<Map<String, Object>>> map = new HashMap<>();
        map.put("entry", list);
        String mapJson = SerializationUtils.toJsonString(map);
        getPageCache().put("entry", mapJson);
    }

    private void getEntryCache() {
        String str_json = getPageCache().get("entry");
        if (str_json != null) {
            // Row 0 is the single blank row that receivingTypeChanged creates after clearing the
            // entry. It is dropped so that only the cached rows remain once they are
            // batch-created.
            getModel().deleteEntryRow("entry", 0);
            TableValueSetter vs = new TableValueSetter();
            vs.addField("e_expenseitem")
                    .addField("e_receivableamt")
                    .addField("project")
                    .addField("e_fundflowitem")
                    .addField("e_remark")
                    .addField("e_receivingtype");

            // The cache is the JSON written by addEntryCache, under the key "entry". If no cache
            // exists, nothing is deleted or added.
            Map<String, ArrayList<Map<String, String>>> maps = (Map) SerializationUtils
                    .fromJsonString(str_json, Map.class);
            ArrayList<Map<String, String>> list = (ArrayList<Map<String, String>>)maps.get("entry");
            for (Map<String, String> map : list) {
                vs.addRow(new Object[]{
                        map.get("e_expenseitem"),
                        map.get("e_receivableamt"),
                        map.get("project"),
                        map.get("e_fundflowitem"),
                        map.get("e_remark"),
                        map.get("e_receivingtype")});
            }
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.batchCreateNewEntryRow("entry", vs);
        }

    }

    private void setAgent(boolean newValue) {
        // Turning agent collection off clears the real receiving company on every row; turning it
        // on leaves the rows unchanged.
        if (!newValue) {
            int count = this.getModel().getEntryRowCount("entry");
            for (int i = 0; i < count; i++) {
                this.setValue("realreccompany", null, i);
            }
        }
    }

    /**
     * 员工控制付款人银行
     *
     * @param e
     * @param newValue
     */
    private void userF7Changed(PropertyChangedArgs e, Object newValue) {
        DynamicObject user = (DynamicObject) newValue;
        if (user != null) {
            DynamicObject erPayeeInfo = getErPayeeInfo(user.getLong("id"), user.get("name").toString());
            // When no payee info is found, or no user is selected, all four payer-bank fields are
            // cleared together so none keeps a stale value.
            if (erPayeeInfo != null) {
                this.setValue("f7_payerbank", erPayeeInfo.getDynamicObject("payerbank"));
                this.setValue("payeracctbanknum", erPayeeInfo.getString("payeraccount"));
                this.setValue("payeraccformid", "er_payeer");
                this.setValue("payeracctbank", erPayeeInfo.getLong("id"));
            } else {
                this.setValue("payeracctbanknum", null);
                this.setValue("f7_payerbank", null);
                this.setValue("payeraccformid", null);
                this.setValue("payeracctbank", null);
            }
        } else {
            this.setValue("payeracctbanknum", null);
            this.setValue("f7_payerbank", null);
            this.setValue("payeraccformid", null);
            this.setValue("payeracctbank", null);
        }
    }

    @SdkDeprecated
    @Override
    public void click(EventObject evt) {
        // The base class handles the click first; the keys below add the bill-specific behaviour.
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lower-cased, so the cases below must be written in lower case.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "changepayee":
                changePayeePage();
                break;
            case "addpayerlb1":
            case "addpayerlb2":
                addPayer(OperationStatus.ADDNEW);
                break;
            case "changepayer":
                addPayer(OperationStatus.EDIT);
                break;
            case "e_corebillno":
                getCorebilltypeToChange();
                break;
            case "settletnumber":
                this.settleNumberClick();
                break;
            default:
                break;
        }
    }
}
