/*
 * Runs the dialog that confirms a renote or refund for a receipt bill. On open it loads the
 * receipt named by the billId show parameter into the first revlist row, totals its entry amounts,
 * and sets up the related-bill type combo and the column visibility. The user picks related bills
 * in a modal cas_refund_rela form, opened by the relebill button or the addrelebill operation. Its
 * close callback sends the returned ReceiptRefund list, by the bill type of its first element, to
 * a loader that queries the chosen bills and appends rows to relebilllist. The relewithinfo
 * checkbox switches payment bill rows between header-level and entry-level detail. Changing
 * relebilltype resets visibility and empties the list.
 */
package kd.fi.cas.formplugin.refund;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.consts.RefundConstants;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.DynamicListHelper;
import kd.fi.cas.pojo.ReceiptRefund;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 收款单退票退款单插件
 */
public class RefundRenoteFormPlugin extends AbstractFormPlugin {
    /**
     * Logger for this plugin class.
     */
    private static final Log logger = LogFactory.getLog(RefundRenoteFormPlugin.class);
    /**
     * Action id given to the close callback by both the relebill click and the addrelebill
     * operation; closedCallBack only handles results tagged with it.
     */
    private static final String SELECT_RELE_BILL_ACTION = "select_rele_bill_action";
    /**
     * Key of the checkbox that chooses entry-level (true) or header-level (false) detail for
     * related payment bills; it is read, set and enabled under this key.
     */
    private static final String RELE_WITH_INFO = "relewithinfo";


    /**
     * Only the relebill button is registered, so click reacts to that key alone.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册按钮事件监听
        this.addClickListeners("relebill");
    }

    /**
     * Runs once when the dialog model is created and fills it from the receipt bill passed in by
     * the caller.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object revId = showParameter.getCustomParam("billId");
        MainEntityType recBillType = EntityMetadataCache.getDataEntityType("cas_recbill");
        // The loaded receipt feeds both the row fill and the combo setup. initComboItemList may
        // set relebilltype to ifm_transhandlebill, so the visibility step after it must run later
        // to see that value, and the related list is emptied last.
        DynamicObject revBill = BusinessDataServiceHelper.loadSingle(revId, recBillType);

        // 设置单据体单据标题
        this.setTitle();
        // 加载原始单据信息
        this.loadRecBillData(revBill);
        // 初始化关联单据类型下拉列表
        this.initComboItemList(revBill);
        // 设置关联单据相关显示项是否显示
        this.setReleWithInfoAndBillsVisable((String) this.getModel().getValue("relebilltype"));
        // 清空已关联的单据
        this.clearReleBillList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        // Only the first change entry is read, so a batch change of several rows acts on the first
        // row's new value.
        ChangeData changeData = e.getChangeSet()[0];
        if (RELE_WITH_INFO.equals(property.getName())) {
            // Column visibility follows the checkbox at once; payBillListVisible itself does
            // nothing unless the related type is cas_paybill.
            this.payBillListVisible((Boolean) changeData.getNewValue());

            if (!"cas_paybill".equals(this.getModel().getValue("relebilltype"))) {
                return;
            }

            // With no related rows there is nothing to requery, so the method stops after the
            // visibility change.
            DynamicObjectCollection payBillList = this.getModel().getEntryEntity("relebilllist");
            if (CollectionUtils.isEmpty(payBillList)) {
                return;
            }

            // 加载已关联单据信息
            Set<Long> payIds = payBillList.stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
            // Reloads the rows already listed at the new detail level; true skips the duplicate
            // filter, since every id is already in the list, and is passed to fillEntryList.
            this.loadPayBillList(payIds, true);
            // 设置关联单据是否允许视图明细
            this.setPayBillReleWhitInfoEnable();
        } else if ("relebilltype".equals(property.getName())) {
            // A new related-bill type needs other columns, and rows of the old type no longer fit,
            // so the list is cleared.
            this.setReleWithInfoAndBillsVisable((String) changeData.getNewValue());
            this.clearReleBillList();
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only the relebill button is registered, so the key check guards against other sources.
        Control source = (Control) evt.getSource();
        if ("relebill".equals(source.getKey())) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Object revId = showParameter.getCustomParam("billId");
            String operateKey = (String) showParameter.getCustomParam("operateKey");

            // 打开选择关联单据弹窗
            FormShowParameter parameter = new FormShowParameter();
            // The selector gets the receipt id, the operate key and the current related type, so
            // it can offer bills of that type for this receipt.
            parameter.setFormId("cas_refund_rela");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("revBillId", revId);
            parameter.setCustomParam("operateKey", operateKey);
            parameter.setCustomParam("releBillType", this.getModel().getValue("relebilltype"));
            // Results come back through closedCallBack under SELECT_RELE_BILL_ACTION.
            parameter.setCloseCallBack(new CloseCallBack(this, SELECT_RELE_BILL_ACTION));

            this.getView().showForm(parameter);
        }
    }

    /**
     * 选单弹窗关闭回调
     *
     * @param evt 回调参数对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if (SELECT_RELE_BILL_ACTION.equals(actionId)) {
            // The selector returns a list of ReceiptRefund; null or empty means the user cancelled
            // or picked nothing.
            List<ReceiptRefund> refundList = (List<ReceiptRefund>) evt.getReturnData();
            // 未选中任何单据或取消选中时直接返回
            if (CollectionUtils.isEmpty(refundList)) {
                return;
            }

            // All returned items are treated as the type of the first one, because the selector
            // was opened for a single relebilltype.
            String billType = refundList.get(0).getBillType();
            if ("cas_paybill".equals(billType)) {
                // Payment bills are loaded by header id only; their entries come from the query
                // when entry detail is on.
                Set<Long> payIds = refundList.stream().map(ReceiptRefund::getId).collect(Collectors.toSet());
                // 加载已关联单据信息
                this.loadPayBillList(payIds, false);
                // 设置关联单据是否允许视图明细
                this.setPayBillReleWhitInfoEnable();
            } else if ("cas_agentpaybill".equals(billType)) {
                // Agent payment selections carry an entry id as well, so they are passed on whole.
                this.loadAgentBillList(refundList);
            } else if ("ifm_transhandlebill".equals(billType)) {
                this.loadIfmBillList(refundList);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // addrelebill opens the same selector as the relebill button, with the same parameters and
        // callback.
        switch (opKey) {
            case "addrelebill":
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                Object revId = showParameter.getCustomParam("billId");
                String operateKey = (String) showParameter.getCustomParam("operateKey");

                // 打开选择关联单据弹窗
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("cas_refund_rela");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("revBillId", revId);
                parameter.setCustomParam("operateKey", operateKey);
                parameter.setCustomParam("releBillType", this.getModel().getValue("relebilltype"));
                parameter.setCloseCallBack(new CloseCallBack(this, SELECT_RELE_BILL_ACTION));

                this.getView().showForm(parameter);
                break;
            // Removing rows may remove the last different-currency bill, so the checkbox enable
            // state is worked out again.
            case "deleteentry":
                // 设置关联单据是否允许视图明细
                this.setPayBillReleWhitInfoEnable();
                break;
            default:
                break;
        }
    }

    /**
     * 设置关联单据是否允许视图明细
     */
    private void setPayBillReleWhitInfoEnable() {
        // Only payment bills have a currency flag; for other types the checkbox keeps the state
        // set by setReleWithInfoAndBillsVisable.
        if ("cas_paybill".equals(this.getModel().getValue("relebilltype"))) {
            DynamicObjectCollection releBillList = this.getModel().getEntryEntity("relebilllist");
            // The checkbox is enabled when no listed row has isdiffcur set; an empty list counts
            // as enabled.
            boolean enable = releBillList.isEmpty() ||
                    releBillList.stream().noneMatch(r -> r.getBoolean("isdiffcur"));
            this.getView().setEnable(enable, RELE_WITH_INFO);
        }
    }

    /**
     * 加载退票关联原始单据信息
     *
     * @param revBill 关联原始单据
     */
    private void loadRecBillData(DynamicObject revBill) {
        // 读取原始单据分录字段key
        EntryGrid revlist = this.getControl("revlist");
        // Only properties whose names match a field key of the revlist grid are copied, so grid
        // columns decide what is taken from the receipt.
        Set<String> revFields = revlist.getFieldEdits()
                .stream().map(FieldEdit::getFieldKey).collect(Collectors.toSet());

        IDataModel dataModel = this.getModel();

        // 填充原始单据数据
        for (IDataEntityProperty property : revBill.getDataEntityType().getJsonSerializerProperties()) {
            String propertyName = property.getName();
            // All values go to row 0; revlist holds a single receipt row.
            if (revFields.contains(propertyName)) {
                dataModel.setValue(propertyName, revBill.get(propertyName), 0);
            }
        }
        // revid keeps the receipt's id with the row.
        dataModel.setValue("revid", revBill.getLong("id"), 0);

        // 填充原始单据基本信息
        DynamicObject accountBank = revBill.getDynamicObject("accountbank");
        // A receipt with no bank account gives an empty account number, not null.
        String bankaccountnumber = Optional.ofNullable(accountBank).map(ac -> ac.getString("bankaccountnumber")).orElse("");
        dataModel.setValue("recaccountnumber", bankaccountnumber, 0);

        // 填充原始单据分录信息
        DynamicObjectCollection recInfoList = revBill.getDynamicObjectCollection("entry");
        BigDecimal receivableAmt = BigDecimal.ZERO;
        BigDecimal discountAmt = BigDecimal.ZERO;
        BigDecimal actAmt = BigDecimal.ZERO;
        BigDecimal refundableAmt = BigDecimal.ZERO;
        // Sums the receipt entries, treating a null amount as zero. Example: receivable 100 and
        // 50, discount 5 and null, actual 95 and 50 give receivable 150, discount 5, actual 145
        // and refundable 150.
        for (DynamicObject revInfo : recInfoList) {
            BigDecimal eReceivableAmt = ObjectUtils
                    .defaultIfNull(revInfo.getBigDecimal("e_receivableamt"), BigDecimal.ZERO);
            BigDecimal eDiscountAmt = ObjectUtils
                    .defaultIfNull(revInfo.getBigDecimal("e_discountamt"), BigDecimal.ZERO);
            BigDecimal eActAmt = ObjectUtils
                    .defaultIfNull(revInfo.getBigDecimal("e_actamt"), BigDecimal.ZERO);
            receivableAmt = receivableAmt.add(eReceivableAmt);
            discountAmt = discountAmt.add(eDiscountAmt);
            actAmt = actAmt.add(eActAmt);
            // The refundable total is built from the receivable amounts, so it always equals
            // receivableAmt here.
            refundableAmt = refundableAmt.add(eReceivableAmt);
        }
        dataModel.setValue("receivableamt", receivableAmt, 0);
        dataModel.setValue("discountamt", discountAmt, 0);
        dataModel.setValue("actamt", actAmt, 0);
        dataModel.setValue("refundableamt", refundableAmt, 0);
    }

    /**
     * Queries the payment bills with the given ids and adds them to relebilllist. When
     * releWithInfoChanged is false, bills already listed are dropped first; when true, every
     * queried bill is passed to fillEntryList along with the flag.
     */
    private void loadPayBillList(Set<Long> payIds, boolean releWithInfoChanged) {
        QFilter qFilter = new QFilter("id", "in", payIds);

        // The checkbox decides the level of detail: with it on, entry fields are queried and each
        // row carries an entry id.
        boolean showEntryField = (boolean) this.getModel().getValue(RELE_WITH_INFO);
        String selectFields;
        if (showEntryField) {
            selectFields = String.join(",", RefundConstants.REFUND_PAGE_PAY_BILL_FIELDS);
        } else {
            // With detail off, every field prefixed "entry." is dropped, so the query reads header
            // fields only.
            Set<String> selectFieldSet = RefundConstants.REFUND_PAGE_PAY_BILL_FIELDS.stream()
                    .filter(f -> !f.startsWith("entry.")).collect(Collectors.toSet());
            selectFields = String.join(",", selectFieldSet);
        }

        // 支付单据查询
        List<DynamicObject> payBills = QueryServiceHelper.query("cas_paybill", selectFields, new QFilter[]{qFilter}, "id");

        // 存在异币别单据时取消视图明细并重新加载
        if (showEntryField && payBills.stream().anyMatch(p -> p.getBoolean("isdiffcur"))) {
            // A different-currency bill cannot be shown at entry level, so the checkbox is turned
            // off and the load is run again; the second call reads false and does not recurse
            // further.
            this.getModel().setValue(RELE_WITH_INFO, false);
            this.loadPayBillList(payIds, releWithInfoChanged);
            return;
        }

        // For new selections, rows already in the list are removed; if nothing is left, the list
        // stays unchanged.
        if (!releWithInfoChanged) {
            boolean allExists = this.filterExistsBill(payBills, showEntryField);
            if (allExists) {
                return;
            }
        }

        List<Map<String, Object>> dataList = new ArrayList<>(payBills.size());
        for (DynamicObject bill : payBills) {
            // Fixed map capacity sized for the columns filled below.
            Map<String, Object> dataMap = new HashMap<>(23);
            dataMap.put("id", bill.get("id"));
            dataMap.put("relebillno", bill.get("billno"));
            dataMap.put("relesettletype", bill.get("settletype"));
            dataMap.put("payeracctnum", bill.get("payeracctbank.bankaccountnumber"));
            dataMap.put("isdiffcur", bill.get("isdiffcur"));
            dataMap.put("relecurrency", bill.get("dpcurrency"));
            dataMap.put("payamt", bill.get("dpamt"));
            dataMap.put("reccurrency", bill.get("currency"));
            dataMap.put("recamt", bill.get("actpayamt"));
            dataMap.put("description", bill.get("description"));
            dataMap.put("postscript", bill.get("usage"));
            dataMap.put("itempayeetype", bill.get("payeetype"));
            dataMap.put("payeename", bill.get("payeename"));
            dataMap.put("revaccountnum", bill.get("payeebanknum"));
            dataMap.put("totalremainrefundamt", bill.get("totalremainrefundamt"));
            // Entry-level columns and the entry id are filled only in detail mode; the payment
            // type comes from the entry there and from the header otherwise.
            if (showEntryField) {
                dataMap.put("entryid", bill.get("entry.id"));
                dataMap.put("payableamt", bill.get("entry.e_payableamt"));
                dataMap.put("paydiscountamt", bill.get("entry.e_discountamt"));
                dataMap.put("payactamt", bill.get("entry.e_actamt"));
                dataMap.put("remainrefundamt", bill.get("entry.e_remainrefundamt"));
                dataMap.put("paymenttype", bill.getLong("entry.e_paymenttype"));
            } else {
                dataMap.put("paymenttype", bill.getLong("paymenttype"));
            }
            dataList.add(dataMap);
        }

        // The prepared maps are written into relebilllist, with the flag passed on.
        DynamicListHelper.fillEntryList("relebilllist", (AbstractFormDataModel) getModel(), dataList, releWithInfoChanged);
    }

    /**
     * Removes from payBills, in place, every bill already in relebilllist, matching by id, or by
     * id and entry id when showEntryField is true. It returns true when nothing is left, which
     * also happens when the query found no bills, so callers then skip the fill.
     */
    private boolean filterExistsBill(List<DynamicObject> payBills, boolean showEntryField) {
        DynamicObjectCollection releBillList = this.getModel().getEntryEntity("relebilllist");
        payBills.removeIf(paybill -> releListContainsBill(releBillList, paybill, showEntryField));
        // 全部存在无需填充
        return payBills.isEmpty();
    }

    /**
     * 加载新增的代发单关联单据明细
     *
     * @param refundList 新增的关联单据信息
     */
    private void loadAgentBillList(List<ReceiptRefund> refundList) {
        // Bill ids and entry ids are collected separately, and the query keeps rows whose bill id
        // and entry id are both among the selected ones.
        Set<Long> agentIds = refundList.stream().map(ReceiptRefund::getId).collect(Collectors.toSet());
        Set<Long> entryIds = refundList.stream().map(ReceiptRefund::getEntryid).collect(Collectors.toSet());

        QFilter qFilter = new QFilter("id", "in", agentIds).and("entry.id", "in", entryIds);
        String selectFields = String.join(",", RefundConstants.REFUND_PAGE_AGENT_BILL_FIELDS);

        DynamicObjectCollection agentBills = QueryServiceHelper.query("cas_agentpaybill", selectFields, new QFilter[]{qFilter}, "id");
        // Agent payment rows are always entry-level, so duplicates are checked by bill id and
        // entry id.
        boolean allExists = this.filterExistsBill(agentBills, true);
        if (allExists) {
            return;
        }

        List<Map<String, Object>> dataList = new ArrayList<>(agentBills.size());
        for (DynamicObject agentBill : agentBills) {
            // Encrypted bills show masked amounts in both display columns; the raw remaining
            // refund amount is still stored in remainrefundamt.
            boolean isEncryption = agentBill.getBoolean("isencryption");
            Map<String, Object> dataMap = new HashMap<>(23);
            dataMap.put("id", agentBill.get("id"));
            dataMap.put("relesettletype", agentBill.get("settletype"));
            dataMap.put("relebillno", agentBill.get("billno"));
            dataMap.put("payeracctnum", agentBill.get("payeracctbank.bankaccountnumber"));
            dataMap.put("relecurrency", agentBill.get("currency"));
            dataMap.put("payamt", agentBill.get("payamount"));
            dataMap.put("description", agentBill.get("description"));
            dataMap.put("itempayeetype", agentBill.get("payeetype"));
            dataMap.put("paymenttype", agentBill.get("paymenttype"));
            dataMap.put("entryid", agentBill.get("entry.id"));
            dataMap.put("postscript", agentBill.get("entry.e_remark"));
            dataMap.put("payeename", agentBill.get("entry.payeename"));
            dataMap.put("revaccountnum", agentBill.get("entry.payeeacctbank"));
            BigDecimal remainRefundAmt = agentBill.getBigDecimal("entry.e_remainrefundamt");
            dataMap.put("remainrefundamt", remainRefundAmt);
            if (isEncryption) {
                dataMap.put("agententryamt", "**.**");
                dataMap.put("agremainrefundamt", "**.**");
            } else {
                // The entry amount is kept encoded, so it is decoded before formatting; both shown
                // amounts get the bill's currency sign and precision.
                String encryptAmtStr = agentBill.getString("entry.e_encryptamount");
                BigDecimal amt = AgentPayBillHelper.decodeAmount(encryptAmtStr);
                dataMap.put("agententryamt", convertAmtToStr(agentBill, amt));
                dataMap.put("agremainrefundamt", convertAmtToStr(agentBill, remainRefundAmt));
            }
            dataList.add(dataMap);
        }

        DynamicListHelper.fillEntryList("relebilllist", (AbstractFormDataModel) getModel(), dataList);
    }

    /**
     * Fills relebilllist from transaction-handling bills. IFM_BILL_FIELD_MAPPING maps each list
     * column (key) to a query field (value). These rows go to fillEntryList without the duplicate
     * check used for the other types.
     */
    private void loadIfmBillList(List<ReceiptRefund> refundList) {
        Set<Long> ifmIds = refundList.stream().map(ReceiptRefund::getId).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", ifmIds);
        String selectFields = String.join(",", RefundConstants.IFM_BILL_FIELD_MAPPING.values());
        DynamicObjectCollection agentBills = QueryServiceHelper.query("ifm_transhandlebill", selectFields, new QFilter[]{qFilter}, "id");
        List<Map<String, Object>> dataList = new ArrayList<>(agentBills.size());
        for (DynamicObject bill : agentBills) {
            // Capacity of size / 0.75 + 1 holds every mapped column without a resize at the
            // default load factor.
            Map<String, Object> dataMap = new HashMap<>((int) (RefundConstants.IFM_BILL_FIELD_MAPPING.size() / 0.75 + 1));
            for (Map.Entry<String, String> billField : RefundConstants.IFM_BILL_FIELD_MAPPING.entrySet()) {
                dataMap.put(billField.getKey(), bill.get(billField.getValue()));
            }
            dataList.add(dataMap);
        }
        DynamicListHelper.fillEntryList("relebilllist", (AbstractFormDataModel) getModel(), dataList);
    }

    /**
     * 将金额转化成金额字符串
     *
     * @param bill 代发单
     * @param amt  要转化的金额
     * @return 根据单据币别精度进行金额精度的转化
     */
    private static String convertAmtToStr(DynamicObject bill, BigDecimal amt) {
        // Sign and amount precision are read through a cached load of the agent bill by id, not
        // from the query row.
        DynamicObject agent = BusinessDataServiceHelper.loadSingleFromCache(bill.get("id"),
                "cas_agentpaybill", "currency.sign,currency.amtprecision");
        String sign = agent.getString("currency.sign");
        int amtprecision = agent.getInt("currency.amtprecision");
        // RoundingMode.UNNECESSARY only pads or keeps digits. For example, 12.5 at precision 2
        // with sign "¥" gives "¥12.50", while an amount with more decimals than the precision
        // throws ArithmeticException.
        return sign + amt.setScale(amtprecision, RoundingMode.UNNECESSARY);
    }

    /**
     * 设置是否显示付款单分录字段
     */
    private void payBillListVisible(boolean relewithinfo) {
        // Only payment bills have these two column sets, so other related types are left as they
        // are.
        if (!"cas_paybill".equals(this.getModel().getValue("relebilltype"))) {
            return;
        }
        IFormView view = this.getView();
        // Entry detail shows the per-entry amounts and hides the header total of remaining refund;
        // header mode does the opposite.
        if (relewithinfo) {
            view.setVisible(true, "payableamt", "paydiscountamt", "payactamt", "remainrefundamt");
            view.setVisible(false, "totalremainrefundamt");
        } else {
            view.setVisible(true, "totalremainrefundamt");
            view.setVisible(false, "payableamt", "paydiscountamt", "payactamt", "remainrefundamt");
        }
    }

    // 设置单据体单据标题
    private void setTitle() {
        // The operate key passed by the caller picks the title: renote or refund; any other key
        // leaves the label empty.
        Label labelTitle = this.getControl("title");
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String operateKey = (String) showParameter.getCustomParam("operateKey");
        String titleName = "";
        if ("renote".equals(operateKey)) {
            titleName = ResManager.loadKDString("确认退票", "ReceivingBillRefundPlugin_10", "fi-cas-formplugin");
        } else if ("refund".equals(operateKey)) {
            titleName = ResManager.loadKDString("确认退款", "ReceivingBillRefundPlugin_11", "fi-cas-formplugin");
        }
        labelTitle.setText(titleName);
    }

    /**
     * 设置是否显示关联单据信息
     *
     * @param releBillType 关联单据类型
     */
    private void setReleWithInfoAndBillsVisable(String releBillType) {
        IFormView view = this.getView();
        // Payment bills start at entry detail with the checkbox editable; their received-currency
        // columns are shown and the agent columns hidden.
        if ("cas_paybill".equals(releBillType)) {
            this.getModel().setValue(RELE_WITH_INFO, true);
            view.setEnable(true, RELE_WITH_INFO);
            view.setVisible(true, "payableamt", "paydiscountamt", "payactamt",
                    "remainrefundamt", "reccurrency", "recamt");
            view.setVisible(false, "agententryamt", "agremainrefundamt", "totalremainrefundamt");
        } else if ("cas_agentpaybill".equals(releBillType)) {
            // Agent payment bills are always entry-level, so the checkbox is forced on and locked,
            // and only the agent amount columns are shown.
            this.getModel().setValue(RELE_WITH_INFO, true);
            view.setEnable(false, RELE_WITH_INFO);
            view.setVisible(true, "agententryamt", "agremainrefundamt");
            view.setVisible(false, "payableamt", "paydiscountamt", "payactamt",
                    "remainrefundamt", "totalremainrefundamt", "reccurrency", "recamt");
        } else {
            // Any other type, including ifm_transhandlebill or none, locks the checkbox off and
            // hides all type-specific amount columns.
            this.getModel().setValue(RELE_WITH_INFO, false);
            view.setEnable(false, RELE_WITH_INFO);
            view.setVisible(false, "payableamt", "paydiscountamt", "payactamt",
                    "remainrefundamt", "totalremainrefundamt", "agententryamt", "agremainrefundamt");
        }
    }

    /**
     * For receipts whose receiving type has the settlement-center collect biz type, the combo's
     * items are replaced by a single ifm_transhandlebill item, which is then selected. For other
     * receipts, the combo keeps the items it already has.
     */
    private void initComboItemList(DynamicObject revBill) {
        ComboEdit relebilltypeCombo = this.getControl("relebilltype");
        List<ComboItem> itemList = new ArrayList<>(2);

        String bizType = revBill.getString("receivingtype.biztype");
        if (PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(bizType)) {
            String ifmName = ResManager.loadKDString("付款交易处理", "RefundReleBillPlugin_1", "fi-cas-formplugin");
            ComboItem ifmItem = new ComboItem(new LocaleString(ifmName), "ifm_transhandlebill");
            itemList.add(ifmItem);

            relebilltypeCombo.setComboItems(itemList);
            this.getModel().setValue("relebilltype", "ifm_transhandlebill");
        }
    }

    private void clearReleBillList() {
        // Deletes every row of the related-bill list.
        this.getModel().deleteEntryData("relebilllist");
    }

    /**
     * 检查关联单据列表是否已存在当前单据
     *
     * @param releBillList 已存在的关联单据列表
     * @param bill         检查的单据信息
     * @param filterEntry  是否按照分录id进行过滤
     * @return 已存在：true；不存在：false
     */
    private boolean releListContainsBill(DynamicObjectCollection releBillList, DynamicObject bill,
                                         boolean filterEntry) {
        // An empty or null list can hold no duplicate.
        if (CollectionUtils.isEmpty(releBillList)) {
            return false;
        }

        for (DynamicObject rele : releBillList) {
            if (filterEntry) {
                // In entry mode a bill counts as present only when both its id and its entry id
                // match one row, so other entries of the same bill can still be added.
                if (rele.getLong("id") == bill.getLong("id")
                        && rele.getLong("entryid") == bill.getLong("entry.id")) {
                    return true;
                }
                continue;
            }
            // In header mode any row with the same bill id counts as a match.
            if (rele.getLong("id") == bill.getLong("id")) {
                return true;
            }
        }
        return false;
    }

}
