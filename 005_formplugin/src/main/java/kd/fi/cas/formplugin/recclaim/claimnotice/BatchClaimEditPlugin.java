/*
 * Backs a dialog that edits the claim fields of one claim or of several selected claims:
 * receipt/payment type, payer type and payer, settlement org and the core bill reference.
 * beforeBindData seeds the model from the caller's custom params, and setTypeVisible then shapes
 * the payer-type and core-bill-type combos and which number field is visible. propertyChanged
 * clears dependent fields when a parent field changes. A click on either core bill number field
 * opens a single-select list through showCoreBillF7, and closedCallBack writes the chosen bill
 * back. The OK button packs the values into a map for the parent view. The page cache carries
 * CORE_BILL_SETTING from showCoreBillF7 to closedCallBack, and batchcorebill from closedCallBack
 * to returnDataToParent.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.enums.ClaimPaymentTypeEnum;
import kd.fi.cas.enums.RecBizTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.formplugin.xnyos.XnyosClaimHandleEditUtils;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.ViewInputHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

/**
 * Edit plugin that reads only the custom params of its own FormShowParameter and hands its result
 * to the parent through returnDataToParent; nothing in this class saves a bill.
 */
public class BatchClaimEditPlugin extends BillEditPlugin {

    @Override
    public void initialize() {
        // Both core bill number fields get click listeners because setTypeVisible shows one or the
        // other; both clicks reach the same branch of click().
        super.initialize();
        addClickListeners("corebillno");
        addClickListeners("corebillnoinput");
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Single-edit mode copies every field the caller sends, including the full core bill
        // reference. Batch mode sets only the settlement org, the entry org and the first bank
        // account. The isbatchedit param is unboxed directly here, so the caller is expected to
        // send it.
        super.beforeBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();

        Boolean isBatchEdit = (Boolean)showParameter.getCustomParam("isbatchedit");

        if (!isBatchEdit){
            Object recpaytype = showParameter.getCustomParam("recpaytype");
            //认领通知单的收付类型
            if (CasHelper.isNotEmpty(recpaytype)){
                // Only set when the caller sent a receipt/payment type, so the form default
                // survives otherwise.
                this.getModel().setValue("recpaytype",recpaytype);
            }

            //付款人类型
            String paymenttype = (String)showParameter.getCustomParam("paymenttype");
            if (CasHelper.isNotEmpty(paymenttype)){
                this.getModel().setValue("paymenttype",paymenttype);
                // The payer type is also written to payerbasetype so the payer F7 lists that
                // base-data type. An explicit payerbasetype param below overrides it.
                this.getModel().setValue("payerbasetype",paymenttype);
            }
            Object payerbasetype = showParameter.getCustomParam("payerbasetype");
            if (CasHelper.isNotEmpty(payerbasetype)){
                this.getModel().setValue("payerbasetype",payerbasetype);
            }

            //银行账号
            Object accountbank = showParameter.getCustomParam("accountbank");
            this.getModel().setValue("accountbank",accountbank);

            //入账组织
            Object orgObj = showParameter.getCustomParam("org");
            this.getModel().setValue("org",orgObj);

            //结算组织
            Object settleOrgObj = showParameter.getCustomParam("settleorg");
            this.getModel().setValue("settleorg",settleOrgObj);

            //对方银行帐号
            Object oppbanknumber = showParameter.getCustomParam("oppbanknumber");
            this.getModel().setValue("oppbanknumber",oppbanknumber);

            //付款方名称
            Object payer = showParameter.getCustomParam("payer");
            this.getModel().setValue("payer",payer);

            // 付款方
            Object recpayer = showParameter.getCustomParam("recpayer");
            // A payer id is only meaningful for a base-data payer type; with "other" the payer is
            // free text kept in the payer field.
            if (CasHelper.isNotEmpty(paymenttype)&&!"other".equals(paymenttype)){
                //付款方
                this.getModel().setValue("payerid",recpayer);
            }
            //  选择核心单据类型
            Object corebilltype = showParameter.getCustomParam("corebilltype");
            this.getModel().setValue("corebilltype",corebilltype);
            Object corebillno = showParameter.getCustomParam("corebillno");
            this.getModel().setValue("corebillno",corebillno);
            // The same number goes into both number fields, so whichever one setTypeVisible leaves
            // visible shows it.
            this.getModel().setValue("corebillnoinput",corebillno);
            Object corebillid = showParameter.getCustomParam("corebillid");
            this.getModel().setValue("corebillid", corebillid);
            Object corebillentryid = showParameter.getCustomParam("corebillentryid");
            this.getModel().setValue("corebillentryid",corebillentryid);
            Object corebillentryseq = showParameter.getCustomParam("corebillentryseq");
            this.getModel().setValue("corebillentryseq",corebillentryseq);
            Object corebillentrykey = showParameter.getCustomParam("corebillentrykey");
            this.getModel().setValue("corebillentrykey", corebillentrykey);
        }else{
            //结算组织
            Object settleOrgObj = showParameter.getCustomParam("settleorg");
            // In batch mode no per-row payer or core bill data is copied; those fields start empty
            // and are filled by the user.
            this.getModel().setValue("settleorg",settleOrgObj);

            //入账组织
            Object orgObj = showParameter.getCustomParam("org");
            // The entry org falls back to the settlement org when the caller sends none. For
            // example, org null and settleorg 100 leaves both fields at 100.
            this.getModel().setValue("org",orgObj == null ? settleOrgObj : orgObj);

            // In batch mode accountbank arrives as a JSON array built from the selected rows. Only
            // its first element is shown; click() later checks the array size before allowing a
            // payment-bill pick.
            JSONArray accountSet = (JSONArray)this.getView().getFormShowParameter().getCustomParam("accountbank");
            if (accountSet != null && accountSet.size() > 0){
                this.getModel().setValue("accountbank",accountSet.get(0));
            }

        }

        String businessType = (String) showParameter.getCustomParam("businesstype");
        this.getModel().setValue("businesstype",businessType);

        // The currency param is a JSON object, and only its id is stored. The same param is read
        // again when a typed core bill number is checked.
        Object currencyId = ((JSONObject) showParameter.getCustomParam("currency")).get("id");
        this.getModel().setValue("currency",currencyId);

        // claimtag is unboxed; true locks the payer fields through setEnable.
        boolean claimTag = (boolean) showParameter.getCustomParam("claimtag");

        setEnable(claimTag);

        ComboEdit payerTypeField = (ComboEdit)this.getControl("paymenttype");
        // isInit is true, so setTypeVisible only rebuilds combos and visibility and does not reset
        // the payer type seeded above.
        setTypeVisible(this.getDynamicObject("recpaytype"),payerTypeField,"ispartreceivable",true);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK button is wired here, and the F7 listeners are registered through initF7.
        addClickListeners("btnok");

        initF7();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // OK returns the edited values and closes the dialog. Clicks on a core bill number field
        // open the picker only after a core bill type has been chosen.
        if(key.equals("btnok")){
            returnDataToParent();
        }else if(StringUtils.equals("corebillno", key) || StringUtils.equals("corebillnoinput", key)) {

            String corebilltype = (String)this.getModel().getValue("corebilltype");
            if (StringUtils.isEmpty(corebilltype)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先指定核心单据类型。", "ClaimHandleEditPlugin_2", "fi-cas-formplugin"));
                return;
            }
            // The part-receivable flag of the receipt/payment type decides which core bill
            // settings apply and whether payment bills are allowed in batch mode.
            DynamicObject recPayType = (DynamicObject) this.getModel().getValue("recpaytype");
            boolean isPartReceivable = false;
            if (recPayType != null) {
                isPartReceivable = recPayType.getBoolean("ispartreceivable");
            }
            // 银行账号相同
            Boolean isBatchEdit = (Boolean)this.getView().getFormShowParameter().getCustomParam("isbatchedit");
            if (Boolean.TRUE.equals(isBatchEdit)) {
                // 批量
                JSONArray accountSet = (JSONArray) this.getView().getFormShowParameter().getCustomParam("accountbank");
                JSONArray oppAccountSet = (JSONArray) this.getView().getFormShowParameter().getCustomParam("oppbanknumber");
                // In batch mode the picker opens if all selected rows share one bank account and
                // one opposite account, or if the type is not the payment bill, or if the
                // receiving type is part-receivable. Example: 2 bank accounts, type payment bill,
                // not part-receivable, so the tip is shown and no list opens.
                if (accountSet.size()==1&&oppAccountSet.size()==1 || !StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.PAYBILL.getValue()) || isPartReceivable){
                    showCoreBillF7();
                    return;
                }else {
                    this.getView().showTipNotification(ResManager.loadKDString("勾选批量编辑数据的银行账号或对方账号不一致，请检查。", "ClaimHandleEditPlugin_22", "fi-cas-formplugin"));
                    return;
                }
            }else {
                showCoreBillF7();
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to user edits by clearing or resetting dependent fields. Only the first entry of
        // the change set is read, so one value per change is assumed.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        switch (propName) {
            case "recpaytype":
                // A non-empty value equal to the old one is ignored, which keeps core bill data
                // from being wiped when the same type is set again.
                if(CasHelper.isNotEmpty(newValue) && newValue.equals(oldValue)) {
                    return;
                }

                // Clearing the receipt/payment type clears the payer type and the core bill type
                // and numbers. It returns before setTypeVisible, so the combos keep their last
                // items.
                if (CasHelper.isEmpty(newValue)) {
                    this.getModel().setValue("paymenttype","");
                    // 清空核心单据类型
                    this.getModel().setValue("corebilltype", null);
                    this.getModel().setValue("corebillno", null);
                    this.getModel().setValue("corebillnoinput", null);
                    return;
                }
                // A new receipt/payment type may allow other core bill types, so the core bill
                // type and all six core bill fields are cleared before the combos are rebuilt.
                this.getModel().setValue("corebilltype", null);
                clearCoreBillData();
                ComboEdit payerTypeField = (ComboEdit)this.getControl("paymenttype");
                // isInit is false here, so a payer type that is not in the new list is reset to
                // the new default.
                setTypeVisible(newValue,payerTypeField,"ispartreceivable",false);
                break;
            case "paymenttype":
                if(CasHelper.isNotEmpty(newValue) && newValue.equals(oldValue)) {
                    return;
                }
                // With "other", the payer is free text and no base-data type applies. Any other
                // type becomes the base-data type of payerid. In both cases a previously chosen
                // payer is dropped.
                if (CasHelper.isNotEmpty(newValue) && "other".equals(newValue)) {
                    this.getModel().setValue("payerbasetype","");
                    this.getModel().setValue("payerid","");
                    this.getModel().setValue("payer","");
                }else {
                    this.getModel().setValue("payerid","");
                    this.getModel().setValue("payer","");
                    this.getModel().setValue("payerbasetype",newValue);
                }
                break;
            case "corebilltype":
                if(CasHelper.isNotEmpty(newValue) && newValue.equals(oldValue)) {
                    return;
                }
                // 点击核心单据类型清除核心单据号、id
                clearCoreBillData();
                // For the receivable bill, every cas_claimcontrol record is loaded with no filter.
                // When the first one has at least one entry, both number fields are disabled. When
                // no record exists, they are enabled.
                if ("ar_finarbill".equals(newValue)) {
                    DynamicObject[] claimControls = BusinessDataServiceHelper.load("cas_claimcontrol",
                        "id,entry.claimdimension,entry.claimcomtrol",new QFilter[0]);
                    if (CasHelper.isNotEmpty(claimControls) && claimControls.length > 0) {
                        DynamicObject claimControl = claimControls[0];
                        DynamicObjectCollection entrys = claimControl.getDynamicObjectCollection("entry");
                        if (entrys.size() > 0) {
                            this.getView().setEnable(false, new String[]{"corebillno", "corebillnoinput"});
                        }
                    } else {
                        this.getView().setEnable(true, new String[]{"corebillno", "corebillnoinput"});
                    }
                } else {
                    this.getView().setEnable(true, new String[]{"corebillno", "corebillnoinput"});
                }
                break;
            case "payerid":
                // The payer field receives the chosen payer's primary key, or empty when cleared;
                // returnDataToParent sends the payer's name instead for base-data types.
                Object payerid =  this.getModel().getValue("payerid");
                if (payerid != null) {
                    this.getModel().setValue("payer", ((DynamicObject) payerid).getPkValue());
                }else {
                    this.getModel().setValue("payer", "");
                }
                break;
            case "corebillno":
                //选择核心单据号
                Object newValueObj = e.getChangeSet()[0].getNewValue();
                // An emptied number needs no check, so the handler stops here.
                if (!EmptyUtil.isNoEmpty(newValueObj)) {
                    return;
                }
                // 核心单据id清空赋值
                ViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "corebillid", null);
                Object coreBillTypeObj = this.getModel().getValue("corebilltype");
                if (!EmptyUtil.isNoEmpty(coreBillTypeObj)) {
                    this.getModel().setValue("corebillno", null);
                    this.getView().showTipNotification(ResManager.loadKDString("请先指定核心单据类型。", "ClaimHandleEditPlugin_2", "fi-cas-formplugin"));
                    return;
                }
                String coreBillType = (String) coreBillTypeObj;
                DynamicObject recPayType = (DynamicObject) this.getModel().getValue("recpaytype");
                boolean isPartReceivable = false;
                if (recPayType != null) {
                    isPartReceivable = recPayType.getBoolean("ispartreceivable");
                }
                // Settings for the claim bill are filtered by the part-receivable flag, then
                // matched to the chosen type. A matched setting with handinput lets the helper
                // resolve the typed number. A matched setting without handinput leaves the number
                // as typed.
                List<DynamicObject> coreBillSettings = CoreBillSettingHelper.loadCoreBillSetting("cas_claimbill", false, isPartReceivable);
                DynamicObject coreBillSetting = CoreBillSettingHelper.filterCoreBillSetting(coreBillSettings, coreBillType);
                if (CasHelper.isNotEmpty(coreBillSetting)) {
                    boolean isHandInput = coreBillSetting.getBoolean("handinput");
                    if (isHandInput) {// coreBillType对应setting表中的核心单据类型、界面显示核心编码
                        DynamicObject settleorg = (DynamicObject) this.getModel().getValue("settleorg");
                        if (EmptyUtil.isEmpty(settleorg)) {
                            this.getModel().setValue("corebillno", null);
                            this.getView().showTipNotification(ResManager.loadKDString("请先指定结算组织", "ClaimHandleEditPlugin_3", "fi-cas-formplugin"));
                            return;
                        }
                        // The settlement org has been checked above because the show params are
                        // built from the model. Row index -1 addresses the header fields rather
                        // than an entry row.
                        Map<String, Object> showParams = CoreBillSettingHelper.dealShowF7CustomParams(coreBillSetting, this.getModel(), true);
                        showParams.put("billno", newValueObj);
                        showParams.put("entitynumber", coreBillType);
                        showParams.put("IS_BATCH_OP","true");
                        CoreBillSettingHelper.setCoreBillInfo(coreBillSetting, showParams, this.getView(), -1, true);
                        return;
                    }
                } else {
                    // Types that are neither configured nor in ClaimCoreBillTypeEnum are accepted
                    // without a lookup.
                    if (!EmptyUtil.isNoEmpty(ClaimCoreBillTypeEnum.getName(coreBillType))){
                        return;
                    }
                    String corebillno = (String)newValueObj;
                    // 去后台查看单号是否都正确
                    QFilter filter = new QFilter("billno", "=", corebillno);
                    List<QFilter> coreBillFilters = new ArrayList<>(2);
                    coreBillFilters.add(filter);
                    Object currencyId = ((JSONObject) this.getView().getFormShowParameter().getCustomParam("currency")).get("id");
                    String businessType = (String) this.getModel().getValue("businesstype");
                    DynamicObject settleorg = (DynamicObject) this.getModel().getValue("settleorg");
                    // The business type is compared with both the value and the name of REC and
                    // RECTICKET, since either form can be stored. Only part-receivable payment
                    // bills get the extra filters.
                    if (Arrays.asList(BusinessTypeEnum.REC.getValue(), BusinessTypeEnum.RECTICKET.getValue(),
                            BusinessTypeEnum.REC.getName(), BusinessTypeEnum.RECTICKET.getName()).contains(businessType)
                            && isPartReceivable && StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.PAYBILL.getValue())) {
                        // 特殊处理收款业务的暂收认领交易类型
                        coreBillFilters.addAll(this.getRecTypePayBillFilter(currencyId, settleorg));
                    }
                    // Only ids are loaded; the result is used just to prove that a bill with this
                    // number exists.
                    DynamicObject[] coreBillColl = BusinessDataServiceHelper.load(coreBillType, "id", coreBillFilters.toArray(new QFilter[0]));
                    // 不是主数据中心 还是以前的逻辑
                    if (EmptyUtil.isEmpty(coreBillColl) && !BillTransXnyosCommon.isMainTenant(BillTransXnyosCommon.getLoginTenant())) {
                        // 对应核心单据类型不存在此核心单据编号
                        this.getModel().setValue("corebillno", null);
                        this.getView().showTipNotification(ResManager.loadKDString("对应核心单据类型不存在此核心单据编号", "ClaimHandleEditPlugin_4", "fi-cas-formplugin"));
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets the number, id and entry data as one unit, so no field from an earlier core bill
     * survives. Callers are the type-change cases and the picker callback.
     */
    private void clearCoreBillData() {
        this.getModel().setValue("corebillno", null);
        this.getModel().setValue("corebillnoinput", null);
        this.getModel().setValue("corebillid", null);
        this.getModel().setValue("corebillentryid", null);
        this.getModel().setValue("corebillentryseq", null);
        this.getModel().setValue("corebillentrykey", null);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Receives the picker's selection. cach_callback is read and removed on every call, so a
        // flag left by one callback cannot affect the next one.
        super.closedCallBack(e);
        String cach_callback = this.getPageCache().get("cach_callback");
        this.getPageCache().remove("cach_callback");
        boolean isCallbyGroupCop = StringUtils.isNotBlank(cach_callback);
        // Handles the two number fields' action ids and any callback that set cach_callback; an
        // empty selection changes nothing.
        if ("corebillno".equals(e.getActionId()) || "corebillnoinput".equals(e.getActionId()) || isCallbyGroupCop) {
            Object returnData = e.getReturnData();
            if (CasHelper.isEmpty(returnData)) {
                return;
            }
            IDataModel model = this.getModel();
            String coreBillType = (String) model.getValue("corebilltype");
            String coreBillSettingStr = this.getPageCache().get("CORE_BILL_SETTING");
            // 缓存中有核心单据设置时，按设置回填数据
            DynamicObject coreBillSetting = null;
            // CORE_BILL_SETTING is written by showCoreBillF7 whenever the type has a setting, and
            // removed otherwise. Its presence decides how returnData is read.
            if (CasHelper.isNotEmpty(coreBillSettingStr)) {
                coreBillSetting = SerializeHelper.deserializeDynamicObj("cas_corebill_setting", coreBillSettingStr);
            }

            if (coreBillSetting != null) {
                // With a setting, returnData is a list of row maps, and each row is applied to the
                // header through the helper (row -1). The typed-number field is refreshed from
                // corebillno when present.
                List<Map<String, Object>> coreBillCollection = (List<Map<String, Object>>) returnData;
                for (Map<String, Object> selectedRow : coreBillCollection) {
                    if (selectedRow.containsKey("corebillno")) {
                        model.setValue("corebillnoinput",selectedRow.get("corebillno"));
                    }
                    CoreBillSettingHelper.setClosedCallBackInfo(selectedRow, coreBillSetting, getView(), model, -1);
                }
                return;
            } else {
                // Without a setting, only enum-known types are handled. returnData is then a
                // ListSelectedRowCollection, and only its first row is used because the list is
                // opened single-select.
                if (!EmptyUtil.isEmpty(ClaimCoreBillTypeEnum.getName(coreBillType))) {
                    ListSelectedRowCollection coreBillCollection = (ListSelectedRowCollection) returnData;
                    // Old entry id, key and seq are cleared first, so a header-level pick does not
                    // keep entry data from an earlier row pick.
                    this.clearCoreBillData();
                    model.setValue("corebillno", coreBillCollection.get(0).getBillNo());
                    model.setValue("corebillnoinput",coreBillCollection.get(0).getBillNo());
                    model.setValue("corebillid", coreBillCollection.get(0).getPrimaryKeyValue());

                    // 核心单据分录id
                    Long coreBillEntryId = (Long)coreBillCollection.get(0).getEntryPrimaryKeyValue();
                    this.getModel().setValue("corebillentryid",coreBillEntryId);

                    // 核心单据KEY
                    String coreBillEntryKey = coreBillCollection.get(0).getEntryEntityKey();
                    this.getModel().setValue("corebillentrykey", coreBillEntryKey);

                    // 核心单据行序号
                    if (EmptyUtil.isNoEmpty(coreBillEntryId) && EmptyUtil.isNoEmpty(coreBillEntryKey)) {
                        QFilter filter = new QFilter(coreBillEntryKey + ".id", "=", coreBillEntryId);
                        DynamicObject queryInfo = QueryServiceHelper.queryOne(coreBillType,
                                coreBillEntryKey + ".seq", new QFilter[]{filter});
                        if (EmptyUtil.isNoEmpty(queryInfo)) {
                            Integer seq = queryInfo.getInt(coreBillEntryKey + ".seq");
                            this.getModel().setValue("corebillentryseq", seq);
                        }
                    }

                    // For a callback flagged through cach_callback, the chosen bill's primary key
                    // is kept as a string, or "0L" when there is none. returnDataToParent forwards
                    // it and then removes it.
                    if (isCallbyGroupCop) {
                        Object coreBillId = coreBillCollection.get(0).getPrimaryKeyValue();
                        this.getPageCache().put("batchcorebill", coreBillId == null ? "0L" : coreBillId.toString());
                        return;
                    }
                }
            }


        }
    }
    /***
     * 返回数据到父页面
     */
    private void returnDataToParent() {
        // Builds the result map from the model. With payer type "other", the free-text payer is
        // sent. With a base-data type and a chosen payer, its name in the current locale and its
        // primary key are sent. With a type but no payer, neither key is added.
        IDataModel model = this.getModel();
        Map<String, Object> data = new HashMap<>();
        DynamicObject recpaytype = (DynamicObject)model.getValue("recpaytype");
        Object paymenttype = model.getValue("paymenttype");
        Object payerbasetype = model.getValue("payerbasetype");
        Object settleorg = model.getValue("settleorg");
        Object corebilltype = model.getValue("corebilltype");
        Object corebillno = model.getValue("corebillno");
        data.put("recpaytype",recpaytype);
        data.put("paymenttype",paymenttype);
        data.put("payerbasetype",payerbasetype);
        data.put("settleorg",settleorg);
        data.put("corebilltype",corebilltype);
        data.put("corebillno",corebillno);
        data.put("corebillid", model.getValue("corebillid"));
        data.put("corebillentryid", model.getValue("corebillentryid"));
        data.put("corebillentrykey", model.getValue("corebillentrykey"));
        data.put("corebillentryseq", model.getValue("corebillentryseq"));
        if ("other".equals(paymenttype)) {
            Object payer =  model.getValue("payer");
            data.put("payer",payer);
        }else {
            if(CasHelper.isNotEmpty(paymenttype)) {
                DynamicObject payerid = (DynamicObject)model.getValue("payerid");
                if (CasHelper.isNotEmpty(payerid)){
                    String payer = payerid.getLocaleString("name").getLocaleValue();
                    data.put("payer",payer);
                    data.put("payerid",payerid.getPkValue());
                }
            }
        }
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // isbatchedit is echoed back so the parent can tell single from batch edits. batchcorebill
        // is removed after reading so a later OK does not resend it.
        data.put("isbatchedit", showParameter.getCustomParam("isbatchedit"));
        data.put("batchcorebill", getPageCache().get("batchcorebill"));
        this.getPageCache().remove("batchcorebill");
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

    private void initF7(){
        // Called from registerListener, so every listener is in place before any F7 can open.
        this.fillSettleOrg();
        this.fillPayOrg();
        this.fillRecBasePayer();
    }

    /***
     * 结算组织
     */
    private void fillSettleOrg(){
        // Adds an orgFuncId custom param to the settlement org list before it opens; the value is
        // passed through unchanged.
        BasedataEdit settleorg =  (BasedataEdit)this.getControl("settleorg");
        settleorg.addBeforeF7SelectListener(select ->{
            ListShowParameter showParam = (ListShowParameter)select.getFormShowParameter();
            showParam.setCustomParam("orgFuncId", "10");
        });
    }

    /***
     * 付款方
     */
    private void fillRecBasePayer(){
        // Cancels the payer F7 and shows a tip while no payer type is chosen, because the payer's
        // base-data type depends on it.
        BasedataEdit recbasepayer = (BasedataEdit)this.getControl("payerid");
        recbasepayer.addBeforeF7SelectListener(evt ->{
            String paymenttype = this.getString("paymenttype");
            if(StringUtils.isBlank(paymenttype)){
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择付款人类型", "ClaimNoticeEditPlugin_38", "fi-cas-formplugin"));
            }
        });
    }

    /***
     * 付款方为组织时过滤F7可选组织
     */
    private void fillPayOrg(){
        // payerbasetype is read once, when the listener is registered. The org filter is attached
        // only if the value is bos_org at that moment.
        Object paymentbasetype = this.getModel().getValue("payerbasetype");
        if (EmptyUtil.isNoEmpty(paymentbasetype) && StringUtils.equals("bos_org", paymentbasetype.toString())) {
            BasedataEdit orgF7 = (BasedataEdit) this.getControl("payerid");
            orgF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Limits the org list to orgs whose enable and fisbankroll fields are both "1".
                QFilter qFilter = new QFilter("enable", "=", "1");
                qFilter.and(new QFilter("fisbankroll", "=", "1"));
                showParameter.getListFilterParameter().setFilter(qFilter);
            });
        }
    }

    /**
     * 动态设置核心单据类型
     */
    private void rebuildCoreBillType(boolean ispartreceivable) {
        // 核心单据类型下拉框
        List<ComboItem> coreComboItem = new ArrayList<>();
        // Starts from the claim bill's settlecorebilltype combo when part-receivable, else from
        // unsettlecorebilltype. The helper then adds the types from the core bill settings before
        // the combo is replaced.
        ComboProp property = (ComboProp) EntityMetadataCache.getDataEntityType("cas_claimbill").getProperty(ispartreceivable ? "settlecorebilltype" : "unsettlecorebilltype");
        if (EmptyUtil.isNoEmpty(property)) {
            List<ValueMapItem> comboItems = property.getComboItems();
            if (EmptyUtil.isNoEmpty(comboItems)) {
                for (ValueMapItem valueMapItem : comboItems) {
                    ComboItem comboItem = new ComboItem(valueMapItem.getName(), valueMapItem.getValue());
                    coreComboItem.add(comboItem);
                }
            }
        }
        CoreBillSettingHelper.setCoreBillTypeComboItem("cas_claimbill", false, ispartreceivable, coreComboItem);
        ComboEdit coreCbo = (ComboEdit) this.getView().getControl("corebilltype");
        coreCbo.setComboItems(coreComboItem);
    }

    /**
     * Only locks fields: true disables the receipt/payment type and the payer fields, while false
     * leaves enablement as it is.
     */
    private void setEnable(boolean claimTag) {
        if(claimTag){
            //修改状态
            this.getView().setEnable(false, new String[] {"recpaytype", "paymenttype", "payerid", "payer"});

        }
    }


    /**
     * Sets field visibility and payer-type options from a receipt/payment type, then rebuilds the
     * core bill type combo. isPartProp names the boolean read from that type. isInit suppresses
     * resetting the payer type.
     */
    private void setTypeVisible(Object newValue, ComboEdit payerTypeField,String isPartProp,boolean isInit) {
        // Stays true when no type is given, so the core bill combo then uses the settle list.
        boolean ispartreceivable = true;
        List<ComboItem> comboItems = new ArrayList<>();
        // 客户
        ComboItem customerCI = new ComboItem();
        customerCI.setCaption(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()));
        customerCI.setValue(AsstActTypeEnum.CUSTOMER.getValue());
        // 供应商
        ComboItem supplierCI = new ComboItem();
        supplierCI.setCaption(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()));
        supplierCI.setValue(AsstActTypeEnum.SUPPLIER.getValue());
        // 人员
        ComboItem employeeCI = new ComboItem();
        employeeCI.setCaption(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()));
        employeeCI.setValue(AsstActTypeEnum.EMPLOYEE.getValue());
        // 企业
        ComboItem companyCI = new ComboItem();
        companyCI.setCaption(new LocaleString(AsstActTypeEnum.COMPANY.getName()));
        companyCI.setValue(AsstActTypeEnum.COMPANY.getValue());
        // 其他
        ComboItem otherCI = new ComboItem();
        otherCI.setCaption(new LocaleString(AsstActTypeEnum.OTHER.getName()));
        otherCI.setValue(AsstActTypeEnum.OTHER.getValue());

        DynamicObject receivingType = (DynamicObject) newValue;
        String paymentType = "";
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The org param may arrive as Long or Integer; any other form, including null, leaves
        // orgId at 0 for the parameter lookup.
        Object orgObj = showParameter.getCustomParam("org");
        long orgId = 0L;
        if(orgObj instanceof Long) {
            orgId = (Long) orgObj;
        } else if(orgObj instanceof Integer) {
            orgId = ((Integer) orgObj).longValue();
        }

        boolean selectAllType = SystemParameterHelper.getParameterBoolean(orgId, "selectallpayertype");

        if (!CasHelper.isEmpty(receivingType)) {
            boolean isPart = receivingType.getBoolean(isPartProp);
            // Part-receivable types pick the number from a list, so the list field is shown; other
            // types use the typed field.
            if(isPart){
                // 部分认领：隐藏手工输入的核心单据号，显示结算组织和核心单据号
                this.getView().setVisible(false, new String[] {"corebillnoinput"});
                this.getView().setVisible(true, new String[] {"settleorg","corebillno"});
            }else{
                // 非部分认领：显示手工输入的核心单据号，隐藏结算组织和核心单据号
                this.getView().setVisible(true, new String[] {"corebillnoinput"});
                this.getView().setVisible(false, new String[] {"settleorg", "corebillno"});
            }

            // The agent-receiving business type always shows the settlement org, whatever the part
            // flag.
            if (RecBizTypeEnum.AGENT_RECEIVING.getValue().equals(receivingType.getString("biztype")) ){
                this.getView().setVisible(true, new String[] {"settleorg"});
            }

            // 部分认领且未开启可选全部付款人类型时，只能选择客户、供应商、人员
            if(isPart && !selectAllType){
                comboItems.add(customerCI);
                comboItems.add(supplierCI);
                comboItems.add(employeeCI);
                payerTypeField.setComboItems(comboItems);
                paymentType = ClaimPaymentTypeEnum.CUSTOMER.getValue();
            }else{
                comboItems.add(customerCI);
                comboItems.add(supplierCI);
                comboItems.add(employeeCI);
                comboItems.add(companyCI);
                comboItems.add(otherCI);
                payerTypeField.setComboItems(comboItems);
                paymentType = ClaimPaymentTypeEnum.OTHER.getValue();
            }
            ispartreceivable = isPart;
        }else{
            // With no type the payer-type items stay empty and paymentType stays "".
            this.getView().setVisible(false, new String[] {"corebillnoinput"});
            this.getView().setVisible(true, new String[] {"corebillno"});
        }

        boolean needInitPaymentType = Boolean.FALSE;
        // When selectallpayertype is on, the current payer type is kept. Otherwise it is reset if
        // it is not among the new items. Example: current type is company and the new list has
        // only three items, so it resets to customer. With an empty list it always resets, but
        // only on the init path, where isInit blocks it.
        if(selectAllType){
            needInitPaymentType = Boolean.FALSE;
        }else{
            String oldPaymentType = (String)this.getModel().getValue("paymenttype");
            boolean isMatch = comboItems.stream().anyMatch(o -> o.getValue().equals(oldPaymentType));
            if (!isMatch){
                needInitPaymentType = Boolean.TRUE;
            }
        }

        if (needInitPaymentType && !isInit) {
            // payerid and payerbasetype are set between beginInit and endInit so they raise no
            // change events. paymenttype is set after endInit and therefore runs its
            // propertyChanged case. updateView then redraws the two fields set quietly.
            this.getModel().beginInit();
            this.getModel().setValue("payerid","");
            this.getModel().setValue("payerbasetype", StringUtils.equals("other", paymentType)? "" : paymentType);
            this.getModel().endInit();
            this.getModel().setValue("paymenttype", paymentType);
            this.getView().updateView("payerid");
            this.getView().updateView("payerbasetype");
        }

        rebuildCoreBillType(ispartreceivable);
    }
    private void showCoreBillF7() {
        // Opens the core bill list with filters that depend on the type. The dialog's close
        // callback uses action id corebillno, so closedCallBack handles the result.
        String corebilltype = (String) this.getModel().getValue("corebilltype");
        DynamicObject recPayType = (DynamicObject) this.getModel().getValue("recpaytype");
        boolean isPartReceivable = false;
        if (recPayType != null) {
            isPartReceivable = recPayType.getBoolean("ispartreceivable");
        }
        // Fixed types that need a settlement org; configured types are added below. The
        // part-receivable payment bill also needs one.
        Set<String> billList = Stream.of(ClaimCoreBillTypeEnum.FINARBILL.getValue(), ClaimCoreBillTypeEnum.SALORDER.getValue(),
                ClaimCoreBillTypeEnum.GLREIMBILL.getValue(), ClaimCoreBillTypeEnum.GLREIMRECBILL.getValue()).collect(Collectors.toSet());
        DynamicObject settleorg = (DynamicObject) this.getModel().getValue("settleorg");
        // 获取设置
        List<DynamicObject> coreBillSettings = CoreBillSettingHelper.loadCoreBillSetting("cas_claimbill", false, isPartReceivable);
        // 配置中的核心单据类型
        Set<String> coreNumbers = CoreBillSettingHelper.getNumberBySetting(coreBillSettings);
        billList.addAll(coreNumbers);
        // 如果既不是固定的单据类型也不是配置中的单据类型 不需要检验结算组织
        if (EmptyUtil.isEmpty(settleorg) && (billList.contains(corebilltype) ||
                isPartReceivable && StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.PAYBILL.getValue()))) {
            this.getView().showTipNotification(ResManager.loadKDString("请先指定结算组织", "ClaimHandleEditPlugin_3", "fi-cas-formplugin"));
            return;
        }
        boolean isMainTenant = BillTransXnyosCommon.isMainTenant(BillTransXnyosCommon.getLoginTenant());
        // With no settlement org the id is 0, which is only possible for types that skipped the
        // check above.
        Long orgId = settleorg == null ? 0L : settleorg.getLong("id");
        boolean isMultiTenant = BillTransXnyosCommon.isMultiTenant(orgId);
        // 配置表中对应的核心单据设置
        DynamicObject coreBillSetting = CoreBillSettingHelper.filterCoreBillSetting(coreBillSettings, corebilltype);
        // 不为空时，在corebilltype中单据转为配置中配置的单据
        if (CasHelper.isNotEmpty(coreBillSetting)) {
            getPageCache().put("CORE_BILL_SETTING", SerializeHelper.serializeDynamicObj(coreBillSetting));
            corebilltype = coreBillSetting.getString("formid");
        } else {
            getPageCache().remove("CORE_BILL_SETTING");
        }
        ListShowParameter lsp = XnyosClaimHandleEditUtils.createListShowParam(this, isMultiTenant, corebilltype, orgId, true);

        // 构造数据参数
        ListFilterParameter lfp = new ListFilterParameter();
        //处理核心单据类型的过滤条件
        if (StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.FINARBILL.getValue())) {
            // Receivable bills must be unsettled or part-settled and belong to the settlement org.
            // settleorg is non-null here because such types returned early above when it was
            // empty.
            lfp.setFilter(new QFilter("settlestatus", "in", new String[]{"unsettle", "partsettle"}));
            lfp.setFilter(new QFilter("org", "=", settleorg.getPkValue()));
        }
        if (StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.SALORDER.getValue())) {
            String appId = AppMetadataCache.getAppInfo("ar").getId();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // The ar app parameter ar_011 is read for the entry org's id; true allows only CREDIT
            // pay mode, false allows CREDIT and CASH.
            boolean isAutoCreateBill = (boolean) SystemParamServiceHelper.getAppParameter(appId, "10", org.getLong("id"), "ar_011");
            if (isAutoCreateBill) {
                // 应收
                lfp.setFilter(new QFilter("paymode", "=", "CREDIT"));
            } else {
                // 应收、预收
                lfp.setFilter(new QFilter("paymode", "in", new String[]{"CREDIT", "CASH"}));
            }
            // The main tenant matches the entry settlement org by number, other tenants by id.
            if (!isMainTenant) {
                lfp.setFilter(new QFilter("billentry.entrysettleorg", "=", settleorg.getPkValue()));
            } else {
                lfp.setFilter(new QFilter("billentry.entrysettleorg.number", "=", settleorg.getString("number")));
            }
            // 已收款金额小于价税合计
            lfp.setFilter(QFilter.of(" receiptamount < totalallamount "));
        }
        if (StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.GLREIMBILL.getValue())
                || StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.GLREIMRECBILL.getValue())) {
            lfp.setFilter(new QFilter("accountingorg", "=", settleorg.getPkValue()));
            lfp.setFilter(new QFilter("castorecamount", ">=", 0));
        }
        if (StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.SALCONTRACT.getValue())) {
            if (!isMainTenant) {
                lfp.setFilter(new QFilter("billentry.entrysettleorg", "=", settleorg.getPkValue()));
            } else {
                lfp.setFilter(new QFilter("billentry.entrysettleorg.number", "=", settleorg.getString("number")));
            }
            lfp.setFilter(new QFilter("validstatus", "<>", "A"));
            lfp.setFilter(new QFilter("changestatus", "<>", "B"));
            lfp.setFilter(QFilter.of(" receiptallamount < totalallamount "));
        }
        // 根据核心单据类型添加核心单据状态的过滤条件
        if (StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.GLREIMBILL.getValue())
                || StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.GLREIMRECBILL.getValue())) {
            lfp.setFilter(new QFilter("billstatus", "=", "D"));
        } else if (StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.REPAYMENTBILL.getValue())) {
            lfp.setFilter(new QFilter("billstatus", "=", "E"));
        } else {
            // 履约计划和配置中的单据类型不按单据状态过滤
            if (!ClaimCoreBillTypeEnum.MSCON_PERFORMPLANIN.getValue().equals(corebilltype) && !coreNumbers.contains(corebilltype)) {
                lfp.setFilter(new QFilter("billstatus", "=", "C"));
            }
        }
        // The setting's params replace the custom params, so ismergerows is set afterwards to
        // survive that replacement.
        if (CasHelper.isNotEmpty(coreBillSetting)) {
            Map<String, Object> showParams = CoreBillSettingHelper.dealShowF7CustomParams(coreBillSetting, this.getModel(), true);
            showParams.put("IS_BATCH_OP","true");
            lsp.setCustomParams(showParams);
        }
        lsp.setCustomParam("ismergerows", Boolean.FALSE);
        lsp.setListFilterParameter(lfp);
        // Single select matches closedCallBack, which reads only the first selected row.
        lsp.setMultiSelect(false);
        CloseCallBack closeCallBack = XnyosClaimHandleEditUtils.createCloseCallBack(this, corebilltype, isMultiTenant, lsp, "corebillno");
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    // 暂收认领付款单的过滤条件
    private List<QFilter> getRecTypePayBillFilter(Object currencyId, DynamicObject settleorg) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("paymenttype.ispartpayment", "=", "1"));
        qFilters.add(new QFilter("dpcurrency", "=", currencyId));
        qFilters.add(new QFilter("billstatus", "=", "D"));
        qFilters.add(new QFilter("entry.settleorg", "=", settleorg.getPkValue()));
        return qFilters;
    }
}
