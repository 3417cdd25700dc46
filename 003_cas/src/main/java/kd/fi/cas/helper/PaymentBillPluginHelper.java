/*
 * Helpers used by payment-bill form plugins to set toolbar and field state and to fill or test
 * bill data. fillToolBar takes the bill status (reloaded from cache for saved bills) and the
 * model, then toggles buttons by status, supplementary flag, org parameters and source bill. It
 * ends by calling isSchePayEditable, which must run last because it disables controls the earlier
 * steps may have enabled. fillProxyBeBankInfo copies a supplier bank's agent-bank data into the
 * six proxy-bank fields through a chain of private setters that honour forceUpdate and a
 * field-visibility map read from the page cache. The remaining static methods are independent
 * checks on a payment bill or its payees.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.ViewUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 付款单插件通用方法
 */
public class PaymentBillPluginHelper {
    /**
     * 代付银行信息字段
     */
    public final static String[] proxyBeBankFields = {"proxybebank", "proxybebanksc", "proxybebankactno", "proxybebankad", "proxybebankcountry", "proxybebankname"};

    /**
     * Page-cache key holding a JSON map from proxy-bank field name to visibility; this class only
     * reads it, and a field mapped to false is cleared instead of filled.
     */
    public final static String KEY_CACHE_PBBFV = "proxyBeBankFieldVisible";
    /**
     * 填充工具条
     *
     * @param model
     * @param view
     */
    @SdkDeprecated
    public static void fillToolBar(AbstractFormPlugin abstractFormPlugin,IDataModel model,IFormView view) {
        // 单据状态
        String billStatus = BillStatusEnum.SAVE.getValue();
        // New bills keep the SAVE default; saved bills take their status from cached data so the
        // buttons match the stored state, not the in-memory one.
        if (model.getDataEntity().getDataEntityState().getFromDatabase()) {
            DynamicObject payBill = BusinessDataServiceHelper.loadSingleFromCache(model.getDataEntity().getPkValue(), "cas_paybill",
                    "billstatus");
            // If the saved bill can't be loaded, the method returns before touching any control,
            // leaving the toolbar as it was.
            if (CasHelper.isEmpty(payBill)) {
                return;
            }
            // 从数据库而来，单据已经存在。从数据获取一下状态，否则无法处理状态更新。
            billStatus = payBill.getString("billstatus");

        }
        // Ordinary bills: every status button is hidden and row editing disabled first, so each
        // branch below only switches on what its status allows; a status matching no branch leaves
        // them all hidden.
        if (!(Boolean) model.getValue("issupplecontract")) {// 先隐藏全部按钮，再按状态显示
            view.setVisible(false, "bar_new", "bar_save", "bar_submit", "bar_beforesubmit", "bar_unsubmit", "bar_submitandnew", "bar_del", "bar_audit", "bar_unaudit", "bar_pay",
                    "bar_cancelpay", "bar_commitbe", "genvoucher", "deletevoucher", "copyentryrow", "bar_commitbeifm");
            view.setEnable(false, "m_addrow", "copyentryrow","m_deleterow","m_rowup","m_rowdown");

            if (BillStatusEnum.SAVE.getValue().equals(billStatus)) {// 暂存单据
                view.setVisible(true, "bar_save", "bar_submit", "bar_beforesubmit", "bar_del", "copyentryrow");
                view.setEnable(true, "m_addrow", "copyentryrow","m_deleterow","m_rowup","m_rowdown");
            } else if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
                view.setVisible(true, "bar_unsubmit", "bar_audit");
            } else if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {// 已审核
                view.setVisible(true, "bar_unaudit", "bar_pay", "bar_commitbe", "genvoucher", "deletevoucher", "bar_commitbeifm");
            } else if (BillStatusEnum.PAY.getValue().equals(billStatus)) {// 已付款
                view.setVisible(true, "bar_cancelpay", "genvoucher", "deletevoucher");
            } else if (BillStatusEnum.BEING.getValue().equals(billStatus)) {
                view.setVisible(true, "genvoucher", "deletevoucher");
            }
        } else {
            // 补录的单据，不允许直接提交
            view.setVisible(false, "bar_new", "bar_submit", "bar_beforesubmit", "bar_unsubmit", "bar_submitandnew", "bar_del",
                    "bar_audit", "bar_unaudit", "bar_pay", "bar_cancelpay", "bar_commitbe", "genvoucher",
                    "deletevoucher", "bar_cancelpay", "navbill", "changepayee","changepayer");
            // Supplementary bills skip status handling entirely; only save and close are shown and
            // row copying stays enabled whatever the status.
            view.setEnable(true, "copyentryrow");
            // 补录的单据，仅仅开放暂存和关闭
            view.setVisible(true, "bar_save", "bar_close");
        }
        Long orgId = null;
        // 组织控制单据按钮
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org != null) {
            orgId = (Long) org.getPkValue();
        }
        // 背书、转让 这两个按钮为独立参数，需要控制显示
        view.setVisible(true, "recbook", "endorse");
        // recbook and endorse are shown by default and hidden only when an org is set and its
        // isdraft, ischeck and ispromissorynote parameters are all false; with no org they stay
        // visible.
        if (null != orgId && orgId != 0L) {
            boolean isdraft = SystemParameterHelper.getCdmParameterBoolean(orgId, "isdraft");
            boolean ischeck = SystemParameterHelper.getCdmParameterBoolean(orgId, "ischeck");
            boolean ispromissorynote = SystemParameterHelper.getCdmParameterBoolean(orgId, "ispromissorynote");
            if (!isdraft && !ischeck && !ispromissorynote) {
                view.setVisible(false, "recbook", "endorse");
            }
        }
        // 表头是否是接口推送
        Boolean isHeadPush = (Boolean) model.getValue("isheadpush");
        String sourceBillType = (String) model.getValue("sourcebilltype");
        // Rows from a source bill cannot be added or copied unless the header was pushed, the bill
        // is supplementary, or the source is bei_intelpay or bei_transdetail; otherwise copying is
        // re-enabled for any status but DRAFTING.
        if (!CasHelper.isEmpty(sourceBillType) && !isHeadPush && !(Boolean) model.getValue("issupplecontract")
                && !"bei_intelpay".equals(sourceBillType) && !"bei_transdetail".equals(sourceBillType)) {
            // 有来源单据且表头非推送时，不允许新增、复制分录
            ViewUtils.setEnable(abstractFormPlugin,false, "m_addrow", "copyentryrow");
        } else if (!BillStatusEnum.DRAFTING.getValue().equals(billStatus)) {
            ViewUtils.setEnable(abstractFormPlugin,true, "copyentryrow");
        }

        // 排程付款单据控制按钮
        isSchePayEditable(abstractFormPlugin, model);

    }
    /**
     * 影响排程付款相关按钮
     *
     * @param model
     */
    @SdkDeprecated
    public static void isSchePayEditable(AbstractFormPlugin abstractFormPlugin,IDataModel model) {
        Long billId = (Long) model.getDataEntity().getPkValue();
        // Bills with no key or key 0 are not yet saved, so nothing is changed.
        if (billId == null || billId == 0L) {
            return;
        }

        // Asks tmcPayScheService in tmc/psd whether this bill id belongs to a payment schedule;
        // only a true answer changes the form.
        Boolean isSchePay = (Boolean) DispatchServiceHelper.invokeBizService("tmc", "psd",
                "tmcPayScheService", "isSchePayBill", new Object[]{billId});
        if (isSchePay) {
            ViewUtils.setVisible(abstractFormPlugin,false, "changepayee");
            ViewUtils.setEnable(abstractFormPlugin,false, "m_addrow", "copyentryrow","m_deleterow");
            // Fields the schedule fixes are locked so the bill cannot drift from its schedule.
            List<String> props = new ArrayList<String>() {
                {
                    add("settletype");
                    add("draftbill");
                    add("e_fundflowitem");
                    add("e_payableamt"); // 分录-应付金额
                }
            };
            ViewUtils.setEnable(abstractFormPlugin,false, props.toArray(new String[0]));

            // 排程单无票据编号且单据为暂存时，票据可编辑
            DynamicObject[] paySches = BusinessDataServiceHelper.load("psd_schedulebill", "id,name,number,draftno", new QFilter[] { new QFilter("entrys.e_payid", "=", billId), new QFilter("entrys.e_billtype", "=", "paybill") });
            // Draft numbers come from the first schedule bill whose entries point at this bill
            // with type paybill; draftbill stays editable only when that schedule has no draft
            // numbers and this bill's status is "A".
            DynamicObjectCollection drafts = paySches[0].getDynamicObjectCollection("draftno");
            ViewUtils.setEnable(abstractFormPlugin,EmptyUtil.isEmpty(drafts) && model.getDataEntity().getString("billstatus").equals("A"), "draftbill");
            return;
        }
    }

    @SdkDeprecated
    public static boolean needSelectedDraft(DynamicObject paymentBillData) {
        // Reads settlementtype of the referenced settletype through a dotted property path.
        Object settlementType = paymentBillData.get(String.join(".", "settletype", "settlementtype"));

        // Only settlement types "1", "2", "5" and "6" with an empty draftbill collection go on;
        // any other type, or drafts already chosen, returns false.
        DynamicObjectCollection draftBillColl = paymentBillData.getDynamicObjectCollection("draftbill");

        //只有票据类结算方式且票据为空时才需要选择票据
        if (!("1".equals(settlementType) || "2".equals(settlementType) || "5".equals(settlementType) || "6".equals(settlementType)) || draftBillColl.size() != 0) {
            return false;
        }

        String key = "";
        //结算方式对应的票据参数
        switch (settlementType.toString()) {
            // Each type maps to one cdm parameter key; for example type "1" with no drafts reads
            // ischeck, and types "5" and "6" both read isdraft. The default branch can't be
            // reached after the check above.
            case "5":
            case "6":
                key = "isdraft";
                break;
            case "1":
                key = "ischeck";
                break;
            case "2":
                key = "ispromissorynote";
                break;
            default:
                break;
        }

        // The answer is that parameter's value for the bill's org, so a bill with no drafts still
        // returns false when its org has that draft kind switched off.
        return SystemParameterHelper.getCdmParameterBoolean(paymentBillData.getDynamicObject("org").getLong("id"), key);
    }

    /**
     * 支付标识为空或计划 都为计划数据
     *
     * @param entity
     * @return
     */
    public static boolean paymentIdentify(DynamicObject entity) {
        DynamicObject paymentIdentify = entity.getDynamicObject("paymentidentify");
        // True when no payment identify is set or its type is "0"; this and payIdentify are not
        // complements, since any other type makes both return false.
        return EmptyUtil.isEmpty(paymentIdentify) || "0".equals(paymentIdentify.getString("type"));
    }

    /**
     * 支付标识为实付
     *
     * @param entity
     * @return
     */
    public static boolean payIdentify(DynamicObject entity) {
        DynamicObject paymentIdentify = entity.getDynamicObject("paymentidentify");
        return EmptyUtil.isNoEmpty(paymentIdentify) && "1".equals(paymentIdentify.getString("type"));
    }

    /**
     * 是否显示付款确认信息框
     *
     * @param payBill
     * @param cs1047
     * @return
     */
    public static boolean isShowPayConfirm(DynamicObject payBill, Set<String> cs1047) {
        // A null or empty cs1047 returns false without reading the bill.
        if (cs1047 != null && cs1047.size() > 0) {
            // Checks run in fixed order and the first match returns true: PAYDATE or FEE alone
            // suffice, DIFF also needs isdiffcur on the bill, and FOREIGN needs differing
            // currencies.
            if (cs1047.contains(SysParamCs1046Enum.PAYDATE.getValue())) {
                return true;
            } else if (cs1047.contains(SysParamCs1046Enum.FEE.getValue())) {
                return true;
            } else if (cs1047.contains(SysParamCs1046Enum.DIFF.getValue()) && payBill.getBoolean("isdiffcur")) {
                return true;
            } else {
                // Currencies are read only after the other checks fail; e.g. cs1047 holding only
                // FOREIGN with transaction currency id 1 and base currency id 2 gives true, while
                // equal ids give false.
                Long srcCurrencyId = payBill.getDynamicObject("dpcurrency").getLong("id"); //交易币种
                Long destCurrencyId = payBill.getDynamicObject("basecurrency").getLong("id"); //本位币
                boolean isCurrencyDifferent = !srcCurrencyId.equals(destCurrencyId);//交易币种是否跟本位币不一样

                if (cs1047.contains(SysParamCs1046Enum.FOREIGN.getValue()) && isCurrencyDifferent) {
                    return true;
                }
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     *
     * @param model
     * @param view
     * @param forceUpdate true：强制设置， false：如果模型里已经有值，无论什么值  不做处理
     */
    public static void fillProxyBeBankInfo(IDataModel model, IFormView view, boolean forceUpdate) {
        // Only cross-border payments are handled; for others the proxy fields keep whatever they
        // hold.
        Boolean iscrosspay = (Boolean) model.getValue("iscrosspay");
        if (!iscrosspay) {
            return;
        }
        String payeeformid = (String) model.getValue("payeeformid");
        Object payee = model.getValue("payee");
        // A missing payee becomes 0 so the id can still be parsed.
        Long payeeId = Long.parseLong((payee == null ? "0" : payee.toString()));

        // Only supplier payees are handled; other payee types return with no change.
        if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeeformid) && !CasHelper.isEmpty(payeeId)) {

            String proxyBeBankFieldVis = view.getPageCache().get(KEY_CACHE_PBBFV);
            Map<String, Boolean> proxyBeBankFieldVisibleM;
            // Without a cached map every field counts as visible.
            if (CasHelper.isNotEmpty(proxyBeBankFieldVis)) {
                proxyBeBankFieldVisibleM = SerializationUtils.fromJsonString(proxyBeBankFieldVis, Map.class);
            } else {
                proxyBeBankFieldVisibleM = new HashMap<>();
            }

            Object supplierBank = model.getValue("supplierBankId");
            // With no supplier bank selected all six proxy fields are reset to null, subject to
            // forceUpdate.
            if (!CasHelper.isEmpty(supplierBank)) {
                Long supplierBankId = (Long) supplierBank;
                DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache(payeeId, payeeformid);
                DynamicObjectCollection bankColls = supplier.getDynamicObjectCollection("entry_bank");
                DynamicObject defaultBankAccountInfo = null;
                // The loop keeps scanning after a match, so if several entries share the id the
                // last wins; no match leaves every field unchanged.
                for (int i = 0; i < bankColls.size(); i++) {
                    if (supplierBankId.equals(bankColls.get(i).getPkValue())) {
                        defaultBankAccountInfo = bankColls.get(i);
                    }
                }
                if (defaultBankAccountInfo != null) {
                    // 设置代付银行信息
                    DynamicObject agentbank = defaultBankAccountInfo.getDynamicObject("agentbank");
                    // Without an agent bank only proxybebank is reset to null through
                    // setValueForce; name, SWIFT code, address and country are not touched, while
                    // the account number is still written below.
                    if (agentbank != null) {
                        fillBeBankInfo(agentbank.getPkValue(), proxyBeBankFieldVisibleM, model, forceUpdate);
                    } else {
                        setValueForce(model, "proxybebank", null, forceUpdate);
                    }
                    // 代付银行账号
                    setValueIsVisible(proxyBeBankFieldVisibleM, model, "proxybebankactno", defaultBankAccountInfo.getString("agentbankaccount"), forceUpdate);
                }
            } else {
                clearProxyBeBankFields(model, forceUpdate);
            }
        }

    }

    /**
     * @param beBankPk
     * @param fieldVisibleM 字段可见性，值为 false 时该字段置空，否则按正常设置
     * @param model
     * @param forceUpdate
     */
    public static void fillBeBankInfo(Object beBankPk, Map<String, Boolean> fieldVisibleM, IDataModel model, boolean forceUpdate) {
        // Loads only name, country, swift_code and address; each value passes through
        // setValueIsVisible, so hidden fields are nulled and visible ones follow forceUpdate.
        DynamicObject beBank = BusinessDataServiceHelper.loadSingle(beBankPk, "bd_bebank", "name,country,swift_code,address");

        setValueIsVisible(fieldVisibleM, model, "proxybebank", beBank.getPkValue(), forceUpdate);
        setValueIsVisible(fieldVisibleM, model, "proxybebankname", CasHelper.getLocalValue(beBank, "name"), forceUpdate);
        setValueIsVisible(fieldVisibleM, model, "proxybebanksc", beBank.getString("swift_code"), forceUpdate);
        setValueIsVisible(fieldVisibleM, model, "proxybebankad", beBank.getString("address"), forceUpdate);
        // A bank with no country writes 0.0 instead of a country key.
        setValueIsVisible(fieldVisibleM, model, "proxybebankcountry", beBank.getDynamicObject("country") == null ? 0.0 : beBank.getDynamicObject("country").getPkValue(), forceUpdate);

    }

    /**
     * With forceUpdate false the null is written only into fields that are already empty.
     */
    private static void clearProxyBeBankFields(IDataModel model, boolean forceUpdate) {
        for (String prop : proxyBeBankFields) {
            setValueForce(model, prop, null, forceUpdate);
        }
    }

    /**
     * A field missing from the map counts as visible; a hidden field is set to null even when
     * forceUpdate is false.
     */
    private static void setValueIsVisible(Map<String, Boolean> fieldVisibleM, IDataModel model, String prop, Object value, boolean forceUpdate) {
        Boolean fieldVisible = fieldVisibleM.get(prop);
        if (fieldVisible == null || fieldVisible) {
            setValueForce(model, prop, value, forceUpdate);
        } else {
            setValue(model, prop, null);
        }
    }

    /**
     * All proxy-bank writes pass through here except the nulls for hidden fields, so forceUpdate
     * true overwrites and false keeps values already entered.
     */
    private static void setValueForce(IDataModel model, String prop, Object value, boolean forceUpdate) {
        if (forceUpdate) {
            setValue(model, prop, value);
        } else { // 只在为空的时候 才 自动填充
            setValueIfAbsent(model, prop, value);
        }
    }

    private static void setValueIfAbsent(IDataModel model, String prop, Object value) {
        // Emptiness is judged by CasHelper.isEmpty on the model's current value.
        if (CasHelper.isEmpty(model.getValue(prop))) {
            model.setValue(prop, value);
        }
    }

    private static void setValue(IDataModel model, String prop, Object value) {
        model.setValue(prop, value);
    }


    public static boolean checkPayeeTypeFreeze(List<DynamicObject> dataEntities) {
        // Collects the distinct non-zero payee ids of bills whose payee type is supplier; other
        // bills are ignored.
        Set<Long> collect = dataEntities.stream().filter(info -> AsstActTypeEnum.SUPPLIER.getValue().equals(info.getString("payeetype")) && info.getLong("payee") != 0).map(k -> k.getLong("payee")).collect(Collectors.toSet());
        // With no supplier payees no query is run and the result is false.
        if (collect.size() < 1) {
            return false;
        }
        // True if any collected supplier has payhold "1"; e.g. bills paying suppliers 10, 10 and
        // 20 query ids {10, 20} and return true when either is on hold.
        QFilter tQFilter = new QFilter("id", "in", collect);
        tQFilter.and("payhold", "=", "1");
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bd_supplier", "id", tQFilter.toArray());
        return queryResult != null && queryResult.size() > 0;
    }

    /**
     * 单据初始化时填充业务类型
     *
     * @param view
     * @param comboValues
     */
    public static void initBusinessType(IFormView view, String[] comboValues) {

        // Replaces the businesstype options with exactly the given values in array order,
        // captioned by PayBusinessTypeEnum.getName; an empty array leaves the combo with no
        // options.
        ComboEdit comboEdit = (ComboEdit) view.getControl("businesstype");
        List<ComboItem> comboItemList = new ArrayList<ComboItem>(16);
        // The list is set before and again after it is filled, so the control ends holding every
        // item.
        comboEdit.setComboItems(comboItemList);
        for (String comboValue : comboValues) {
            ComboItem comboItem = new ComboItem(new LocaleString(PayBusinessTypeEnum.getName(comboValue)), comboValue);
            comboItemList.add(comboItem);
        }
        comboEdit.setComboItems(comboItemList);
    }
}
