/*
 * Backs the edit form of a transfer application bill: it fills defaults for new bills, keeps
 * header and row currencies, rates and amounts in step as fields change, and blocks save or submit
 * when account numbers were typed instead of picked. Header fields such as applyorg, paycurrency,
 * payeecurrency, exchangerate, quotation and transfertype feed the row grid
 * cas_transferapply_entry. initEntry loads cashier init records for the rows' payment orgs and
 * hands the lookups to setEntryValue, which sets each row's standard currency, rate table and
 * rate. computeMoney then derives a row's paymentmoney and dsmoney, and the two total methods sum
 * the rows back into the header.
 */
package kd.fi.cas.formplugin.transferapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.enums.TransferTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * 转账申请，编辑插件类
 */
public class TransferApplyEdit extends BillEditPlugin {
    /**
     * Used only by computeMoney, to record a row index that falls outside the grid.
     */
    private static final Log logger = LogFactory.getLog(TransferApplyEdit.class);

    protected static final String[] temp = new String[]{"normal", "freeze", "closing"};

    /**
     * Runs when the form registers listeners, so the toolbar, the refresh click and the applyorg
     * selector filter are all wired before the user can act.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("refresh");
        applyOrgF7();
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // The key is lower-cased, so it matches "e_payee" whatever case the control's key uses.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        if ("e_payee".equals(key)) {
            // 未选择调拨类型时不允许选择收款方
            Object transfertype = getModel().getValue("transfertype");
            // errMsg stays empty unless no transfer type is chosen, so the cancel branch runs only
            // in that case.
            String errMsg = "";
            if (Objects.isNull(transfertype)) {
                errMsg = ResManager.loadKDString("请先选择调拨类型。", "TransferApplyEdit_0", "fi-cas-formplugin");
            }
            if (!StringUtils.isEmpty(errMsg)) {
                getView().showTipNotification(errMsg, 3000);
                // Cancelling the click stops the payee selector from opening; the tip shows for
                // 3000 ms.
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        //删除分录行、复制分录行
        if ("deleteentry".equals(key) || "copyentryrow".equals(key)) {
            // Deleting or copying rows changes which rows exist, so both header totals are summed
            // again from the remaining rows.
            this.calPayeeAmountTotal();
            this.calPayAmountTotal();
            //新增按钮
        } else if ("newentry".equals(key)) {
            // The added row is taken to be the last one, so its index is size - 1.
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("cas_transferapply_entry");
            //初始化新行的币别、汇率等信息
            initEntry(entryEntity.size() - 1);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills defaults for a new bill, all taken from the applying org.
        super.afterCreateNewData(e);
        DynamicObject applyOrg = this.getDynamicObject("applyorg");
        // With no applying org, none of the defaults below are set.
        if (applyOrg == null) return;
        DynamicObject standardCurrency;
        // If the standard currency lookup throws, a tip is shown and the remaining defaults are
        // skipped.
        try {
            standardCurrency = SystemStatusCtrolHelper.getStandardCurrency((Long) applyOrg.getPkValue());
        } catch (Exception ex) {
            this.getView().showTipNotification(ResManager.loadKDString("付款组织未结束初始化。", "PayApplyEdit_9", "fi-cas-formplugin", new Object[0]));
            return;
        }
        DynamicObject payCurrency = this.getDynamicObject("paycurrency");
        DynamicObject payeeCurrency = this.getDynamicObject("payeecurrency");
        // Each currency is filled only when still empty, so a value already present is kept.
        if (payCurrency == null) {
            this.setValue("paycurrency", standardCurrency);
        }

        if (payeeCurrency == null) {
            this.setValue("payeecurrency", standardCurrency);
        }
        Long orgId = this.getPk("applyorg");
        // The default settlement type is written to row 0 only, and only when its type is neither
        // MONEY nor VIRTUAL.
        DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
        if (defaultSettleType != null) {
            String type = defaultSettleType.getString("settlementtype");
            // 默认结算方式的类型既非现金也非虚拟时，带入首行
            if (!SettleMentTypeEnum.MONEY.getValue().equals(type) && !SettleMentTypeEnum.VIRTUAL.getValue().equals(type)) {
                setValue("e_settlementtype", defaultSettleType, 0);
            }
        }
        // 汇率表
        DynamicObject exrateTable = SystemStatusCtrolHelper.getExrateTable(orgId);
        this.setValue("exratetable", exrateTable);
        // 判断单据状态和调拨类型
        String transferType = (String) getModel().getValue("transfertype");
        String status = (String) getModel().getValue("billstatus");
        if (TransferTypeEnum.MAIN_TRANSFER.getValue().equals(status) && TransferTypeEnum.MAIN_TRANSFER.getValue().equals(transferType)) {
            setValue("e_payee", null, 0);
        }
        // For a same-org transfer the payee and account name fields are locked.
        if (TransferTypeEnum.SAME_TRANSFER.getValue().equals(transferType)) {
            getView().setEnable(false, "e_payee");
            getView().setEnable(false, "e_accountname");
            getView().setEnable(false, "e_accountacctname");
        }
        // Passing null makes initEntry fill every row, not just one.
        this.initEntry(null);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // When the bill is flagged invalid, only save, print, refresh, close and track-down stay
        // on the toolbar.
        boolean invalidflag = (Boolean) this.getValue("invalidflag");
        if (invalidflag) {
            this.getView().setVisible(true, new String[]{"bar_save", "bar_print", "bar_refresh", "bar_close", "bar_trackdown"});
            this.getView().setVisible(false, new String[]{"bar_submit", "bar_unaudit", "baritemap2", "baritemap"});
        }
        //带出付款账号
        DynamicObjectCollection payApplyEntry = this.getModel().getEntryEntity("cas_transferapply_entry");
        // Each row with a payer account gets that account's number copied into the display field
        // e_payeraccbanknum.
        for (int rowIndex = 0; rowIndex < payApplyEntry.size(); rowIndex++) {
            if (this.getValue("e_payeraccbank", rowIndex) != null) {
                String bankAccountNumber = ((DynamicObject) getValue("e_payeraccbank", rowIndex)).getString("bankaccountnumber");
                setValue("e_payeraccbanknum", bankAccountNumber, rowIndex);
            }
        }
        // Clears the model's changed flag, so the values written during binding do not count as
        // user edits.
        getModel().setDataChanged(false);
        this.getView().setEnable(false, new String[]{"e_paymentchannel"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cas_transferapply_entry");
        // length is the row count after the operation, so length - 1 is the row just added.
        int length = entryEntity.size();
        if ("newentry".equals(key)) {
            DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
            if (defaultSettleType != null) {
                String type = defaultSettleType.getString("settlementtype");
                // 默认结算方式的类型既非现金也非虚拟时，带入新行
                if (!SettleMentTypeEnum.MONEY.getValue().equals(type) && !SettleMentTypeEnum.VIRTUAL.getValue().equals(type)) {
                    DynamicObjectCollection entry = getModel().getEntryEntity("cas_transferapply_entry");
                    // 判断分录中是否存在结算方式 "结算方式类型为数字货币"
                    Optional<DynamicObject> optional = entry.stream().filter(e -> null != e.getDynamicObject("e_settlementtype") && SettleMentTypeEnum.DCEP.getValue().equals(e.getDynamicObject("e_settlementtype").getString("settlementtype"))).findFirst();
                    // The default settlement type goes to the new row when no row uses a DCEP
                    // settlement type yet, or when the default is itself DCEP. Example: row 1 is
                    // DCEP and the default is not, so the new row is left empty.
                    if (!optional.isPresent() || (optional.isPresent() && SettleMentTypeEnum.DCEP.getValue().equals(defaultSettleType.getString("settlementtype")))) {
                        getModel().setValue("e_settlementtype", defaultSettleType, length - 1);
                    }
                }
            }
            DynamicObject applyOrg = (DynamicObject) this.getModel().getValue("applyorg");
            // A new row's payment org starts as the header's applying org.
            this.getModel().setValue("e_payorg", applyOrg, length - 1);
            String transferType = (String) getModel().getValue("transfertype");
            //设置成可以编辑
            getView().setEnable(true, length - 1, new String[]{"e_payee"});
            getModel().setValue("e_payee", null, length - 1);
            // For a same-org transfer the payee type becomes "bos_org", the payee is set from the
            // payment org, and the field is locked.
            if (Objects.nonNull(transferType) && TransferTypeEnum.SAME_TRANSFER.getValue().equals(transferType)) {
                getModel().setValue("e_payeetype", "bos_org", length - 1);
                getModel().setValue("e_payee", getModel().getValue("e_payorg"), length - 1);
                getView().setEnable(false, length - 1, new String[]{"e_payee"});
            }
        }
        if ("copyentryrow".equals(key)) {
            //设置成可以编辑
            getView().setEnable(true, length - 1, new String[]{"e_payee"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, for its row index and its new and old
        // values.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // A change to null is ignored entirely, so clearing a field recalculates nothing.
        if (newValue != null) {
            // A new value that is the same reference as the old one needs no work.
            if (newValue == oldValue) return;
            Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
            switch (fieldKey) {
                case "transfertype":
                    // 切换调拨类型时差异币别重置为否
                    setValue("isdiffcur", "0");
                    setValue("payeecurrency", this.getDynamicObject("paycurrency"));
                    this.clearEntryPayeeInfo();
                    String paymentType = (String) newValue;
                    bindByPaymentType(paymentType);
                    break;
                case "paycurrency":
                    // 非差异币别时，收款币别与付款币别保持一致
                    if (Boolean.FALSE.equals(isDiffCur)) {
                        setValue("payeecurrency", this.getDynamicObject("paycurrency"));
                    }
                    //重算分录金额
                    DynamicObjectCollection entity = getModel().getEntryEntity("cas_transferapply_entry");
                    // Each row is recalculated and then given the new header pay currency as its
                    // entry currency.
                    for (int i = 0; i < entity.size(); i++) {
                        computeMoney(i);
                        //付款币别同步到分录
                        this.getModel().setValue("entrypaycurrency", this.getDynamicObject("paycurrency"), i);
                    }
                    if (newValue != null) {
                        DynamicObject payCurrency = (DynamicObject) newValue;
                        Long curId = (Long) payCurrency.getPkValue();
                        DynamicObjectCollection payInfoEntryCol = this.getModel().getEntryEntity("cas_transferapply_entry");
                        // 分录付款账户
                        for (int i = 0; i < payInfoEntryCol.size(); i++) {
                            DynamicObject payerAccBank = (DynamicObject) this.getModel().getValue("e_payeraccbank", i);
                            if (payerAccBank != null) {
                                DynamicObjectCollection payerCurrencyCol = payerAccBank.getDynamicObjectCollection("currency");
                                Set<Object> payerCurrencyList = payerCurrencyCol.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                                // 如果新选的币别不在付款账户的币别中, 则清空付款账户
                                if (!payerCurrencyList.contains(curId)) {
                                    this.getModel().setValue("e_payeraccbank", null, i);
                                    this.getModel().setValue("e_payerbank", null, i);
                                    this.getModel().setValue("e_balance", null, i);
                                    this.getModel().setValue("e_lastmodifytime", null, i);
                                    this.getModel().setValue("e_paymentchannel", null, i);
                                }
                            }
                        }
                    }
                    break;
                case "e_payeeamount":
                    // 收款金额合计
                    this.calPayeeAmountTotal();
                    // The header total is summed before this row's payment amount is recomputed.
                    computeMoney(rowIndex);
                    break;
                case "quotation":
                    //报价方式改变，付款金额合计改变
                    this.calPayAmountTotal();
                    break;
                case "exchangerate":
                    //汇率变化，重算合计及分录金额
                    this.calPayAmountTotal();
                    // A new header rate changes every row's payment amount, so both totals and
                    // each row are computed again.
                    this.calPayeeAmountTotal();
                    DynamicObjectCollection dys = this.getModel().getEntryEntity("cas_transferapply_entry");
                    for (int i = 0; i < dys.size(); i++) {
                        computeMoney(i);
                    }
                    break;
                case "payeecurrency":
                    // 收款币别变更，将收款币别同步到付款币别
                    if (Boolean.FALSE.equals(isDiffCur)) {
                        // With currencies not allowed to differ, the payee currency is copied back
                        // to the pay currency.
                        this.setValue("paycurrency", this.getDynamicObject("payeecurrency"));
                    }
                    // 清空分录的收款方 收款账户等信息
                    this.clearEntryPayeeInfo();
                    break;
                case "e_payee":
                    //收款方变更，清空收款账户信息
                    this.setValue("e_payeeaccbank", null, rowIndex);
                    this.setValue("e_payeeaccbankid", null, rowIndex);
                    this.setValue("e_payeeaccbanknum", null, rowIndex);
                    this.setValue("e_useraccbank", null, rowIndex);
                    this.setValue("e_payeebank", null, rowIndex);
                    this.setValue("e_accountname", null, rowIndex);
                    this.setValue("e_accountacctname", null, rowIndex);
                    orgF7Changed((DynamicObject) newValue, rowIndex);
                    String entryValue = (String) getModel().getValue("entryquotation", rowIndex);
                    // Rows that have no quotation yet are initialised, so they get rates before
                    // use.
                    if (null == entryValue) {
                        this.initEntry(rowIndex);
                    }
                    String transferType = (String) getModel().getValue("transfertype");
                    boolean isMainTransfer = TransferTypeEnum.MAIN_TRANSFER.getValue().equals(transferType);
                    long ePayOrgId = 0;
                    long ePayeeId = 0;
                    if (getModel().getValue("e_payorg", rowIndex) != null) {
                        ePayOrgId = getDynamicObject("e_payorg", rowIndex).getLong("id");
                    }
                    if (getModel().getValue("e_payee", rowIndex) != null) {
                        ePayeeId = getDynamicObject("e_payee", rowIndex).getLong("id");
                    }
                    // 表体分录收款方切换时进行校验是否满足跨主体调拨
                    if (isMainTransfer && ePayOrgId == ePayeeId && ePayOrgId != 0 && ePayeeId != 0) {
                        this.getModel().setValue("e_payee", null, rowIndex);
                        this.getView().showTipNotification(ResManager.loadKDString("调拨类型为“跨主体调拨”，收款人不可选择与付款组织同一组织。", "PayApplyEdit_16", "fi-cas-formplugin"));
                    }
                    break;
                case "isdiffcur":
                    // 差异币别变更，重置汇率表、汇率及付款币别
                    DynamicObject org = this.getDynamicObject("applyorg");
                    if (Objects.nonNull(org)) {
                        DynamicObject exrateTable = SystemStatusCtrolHelper.getExrateTable((Long) org.getPkValue());
                        this.setValue("exratetable", exrateTable);
                    }
                    this.setValue("exchangerate", 1);
                    this.setValue("paycurrency", this.getDynamicObject("payeecurrency"));
                    break;
                case "exratedate":
                case "entryexratetable":
                case "entryexrate":
                case "entrypaycurrency":
                case "standardmoney":
                    //汇率相关字段变化，重新计算该行金额
                    computeMoney(rowIndex);
                case "paymentmoney":
                    this.calPayAmountTotal();
                    break;
                case "e_payorg":
                    //付款组织改变，分录需要重新计算  汇率表 汇率
                    this.initEntry(rowIndex);
                    break;
                case "applydate":
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cas_transferapply_entry");
                    Date value = (Date) this.getValue("applydate");
                    // The apply date becomes every row's rate date.
                    for (int i = 0; i < entryEntity.size(); i++) {
                        this.setValue("entryexratedate", value, i);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only save and submit are checked.
        if (Objects.equals(operateKey, "save") || Objects.equals(operateKey, "submit")) {
            DynamicObjectCollection payApplyEntry = this.getModel().getEntryEntity("cas_transferapply_entry");
            List<String> checkPayeeBankNumErrorRows = new ArrayList<>(payApplyEntry.size());
            List<String> checkPayerBankNumErrorRows = new ArrayList<>(payApplyEntry.size());
            for (int rowIndex = 0; rowIndex < payApplyEntry.size(); rowIndex++) {
                // A row is flagged when it has typed account number text but no account picked.
                // Row numbers are recorded 1-based for the message.
                if (StringUtils.isNotBlank(getValue("e_payeeaccbanknum", rowIndex))
                        && Objects.isNull(getValue("e_payeeaccbank", rowIndex))) {
                    checkPayeeBankNumErrorRows.add(String.valueOf(rowIndex + 1));
                }
                if (StringUtils.isNotBlank(getValue("e_payeraccbanknum", rowIndex))
                        && Objects.isNull(getValue("e_payeraccbank", rowIndex))) {
                    checkPayerBankNumErrorRows.add(String.valueOf(rowIndex + 1));
                }
            }
            // Both the payee and payer messages can appear, and either list being non-empty
            // cancels the operation. Example: flagged rows 2 and 5 show as "2,5".
            if (!checkPayeeBankNumErrorRows.isEmpty()) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("建议通过选择方式填写收款账号，申请明细第%s行录入有误。", "TransferApplyEdit_1", "fi-cas-formplugin")
                        , String.join(",", checkPayeeBankNumErrorRows)));
                args.setCancel(true);
            }
            if (!checkPayerBankNumErrorRows.isEmpty()) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("建议通过选择方式填写付款账号，申请明细第%s行录入有误。", "TransferApplyEdit_2", "fi-cas-formplugin")
                        , String.join(",", checkPayerBankNumErrorRows)));
                args.setCancel(true);
            }
        }
    }

    /**
     * @param index 行
     */
    private void initEntry(Integer index) {
        // 按表体付款组织取标准币别和默认汇率表,并更新汇率等值
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cas_transferapply_entry");
        // With no rows there is nothing to look up or set.
        if (entryEntity.isEmpty()) {
            return;
        }
        // Collects every row's payment org id, duplicates included, to use as the query's "in"
        // list.
        List<Long> e_payorg = entryEntity.stream().map(e -> e.getLong("e_payorg.id")).collect(Collectors.toList());

        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("org", "in", e_payorg);
        // Loads cashier init records for those orgs, with their standard currency and rate table.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cas_cashmgtinit", "id,standardcurrency,exratetable,org.id", filters);
        if (dynamicObjects == null) {
            return;
        }
        // Both maps are keyed by org id; when an org has more than one record, the first one is
        // kept.
        Map<Long, Long> standardCurrency = Arrays.stream(dynamicObjects).collect(Collectors.toMap(e -> e.getLong("org.id"), e -> e.getLong("standardcurrency.id"), (entity1, entity2) -> entity1));
        Map<Long, Long> exrateTable = Arrays.stream(dynamicObjects).collect(Collectors.toMap(e -> e.getLong("org.id"), e -> e.getLong("exratetable.id"), (entity1, entity2) -> entity1));
        // If any org lacks a standard currency or a rate table, a tip is shown and no row is
        // written.
        if (null == standardCurrency || standardCurrency.entrySet().stream().anyMatch(obj -> null == obj.getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("付款组织初始化尚未完成。", "TransferApplyEdit_5", "fi-cas-formplugin"));
            return;
        }
        if (null == exrateTable || exrateTable.entrySet().stream().anyMatch(obj -> null == obj.getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("出纳初始化设置未完成。", "TransferApplyEdit_6", "fi-cas-formplugin"));
            return;
        }
        // 指定行时只处理该行，否则处理全部分录
        if (index != null) {
            setEntryValue(standardCurrency, exrateTable, index, entryEntity);
        } else {
            for (int i = 0; i < entryEntity.size(); i++) {
                this.setEntryValue(standardCurrency, exrateTable, i, entryEntity);
            }
        }

    }

    /**
     * Writes one row's currency, standard currency, rate table and rate date. It then fetches a
     * rate only for rows that have no quotation yet.
     */
    private void setEntryValue(Map<Long, Long> standardCurrency, Map<Long, Long> exrateTable, Integer index, DynamicObjectCollection entryEntity) {
        // 分录币别
        DynamicObject payCurrency = this.getDynamicObject("paycurrency");
        this.getModel().setValue("entrypaycurrency", payCurrency, index);
        // 标准币别
        this.getModel().setValue("standardmoney", standardCurrency.get(entryEntity.get(index).getLong("e_payorg.id")), index);
        //汇率表
        Long exrateId = exrateTable.get(entryEntity.get(index).getLong("e_payorg.id"));
        this.getModel().setValue("entryexratetable", exrateId, index);
        //汇率日期
        Date date = (Date) this.getModel().getValue("exratedate");
        this.getModel().setValue("entryexratedate", date, index);
        //汇率
        String value = (String) this.getModel().getValue("entryquotation", index);
        // A rate is fetched only when the row has no quotation and a header pay currency exists,
        // so rows that already have a rate keep it.
        if (null == value && payCurrency != null) {
            Map<String, Object> exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(payCurrency.getLong("id"), standardCurrency.get(entryEntity.get(index).getLong("e_payorg.id")), exrateId, date);
            // A null result leaves the rate empty. The quotation becomes 1 only when quoteType is
            // TRUE, otherwise 0.
            this.setValue("entryexrate", exchangeRateMap == null ? null : exchangeRateMap.get("exchangeRate"), index);
            this.setValue("entryquotation", exchangeRateMap != null && Boolean.TRUE.equals(exchangeRateMap.get("quoteType")) ? 1 : 0, index);
        }
    }

    /**
     * @param rowIndex 用于计算指定行的付款金额、差异金额
     */

    private void computeMoney(Integer rowIndex) {
        // Computes one row's paymentmoney from its payee amount, then dsmoney from that payment
        // amount.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cas_transferapply_entry");
        if (entryEntity.isEmpty()) {
            return;
        }
        // An out-of-range index is logged and skipped rather than thrown.
        if (rowIndex < 0 || rowIndex >= entryEntity.size()) {
            logger.error("TransferApplyEdit, computeMoney(),param  rowIndex={}", rowIndex);
            return;
        }
        String quotation = this.getString("quotation");
        DynamicObject entryData = entryEntity.get(rowIndex);
        if (null == entryData) return;
        String entryQuotation = entryData.getString("entryquotation");
        BigDecimal entryExrate = entryData.getBigDecimal("entryexrate");
        BigDecimal exrate = this.getBigDecimal("exchangerate");
        BigDecimal payeeaMount = entryData.getBigDecimal("e_payeeamount");
        //分录币别以及标准币别
        DynamicObject dynamicObject = this.getDynamicObject("entrypaycurrency", rowIndex);
        DynamicObject standard = this.getDynamicObject("standardmoney", rowIndex);
        // Both amounts need a currency's amtprecision, so nothing is computed unless the entry and
        // standard currencies are set.
        if (dynamicObject != null && standard != null) {
            // The payment amount uses the header rate and header quotation, rounded to the entry
            // currency's precision.
            this.setValue("paymentmoney", QuotationHelper.callToCurrency(payeeaMount, exrate, quotation, dynamicObject.getInt("amtprecision")), rowIndex);
            //差异金额的计算要基于付款金额
            BigDecimal payMoney = entryData.getBigDecimal("paymentmoney");
            // dsmoney uses the row's own rate and quotation, rounded to the standard currency's
            // precision.
            this.setValue("dsmoney", QuotationHelper.callToCurrency(payMoney, entryExrate, entryQuotation, standard.getInt("amtprecision")), rowIndex);
        }
    }

    /**
     * 按调拨类型重置分录收款方
     */
    private void bindByPaymentType(String paymentType) {
        // Each row gets payee type "bos_org" and an enabled, empty payee. For a same-org transfer,
        // its payment org and payee are then set from the applying org and the payee is locked.
        DynamicObjectCollection applyEntry = getModel().getEntryEntity("cas_transferapply_entry");
        DynamicObject applyOrg = (DynamicObject) getModel().getValue("applyorg");
        for (int i = 0; i < applyEntry.size(); i++) {
            //收款方类型为组织
            getModel().setValue("e_payeetype", "bos_org", i);
            getView().setEnable(true, i, new String[]{"e_payee"});
            // 清空收款方
            getModel().setValue("e_payee", null, i);
            // 同组织内部转账处理
            if (TransferTypeEnum.SAME_TRANSFER.getValue().equals(paymentType)) {
                getModel().setValue("e_payorg", applyOrg, i);
                getModel().setValue("e_payee", getModel().getValue("e_payorg"), i);
                getView().setEnable(false, i, new String[]{"e_payee"});
            }
        }
    }

    /**
     * 收款金额合计
     */
    private void calPayeeAmountTotal() {
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("cas_transferapply_entry");
        // Empty amounts count as zero, and each value goes through toString into a BigDecimal.
        // Example: 100.50, empty and 20 sum to 120.50.
        BigDecimal sum = dynamicObjects.stream().map(item -> item.get("e_payeeamount") == null ? BigDecimal.ZERO : new BigDecimal(item.get("e_payeeamount").toString())).reduce(BigDecimal.ZERO, BigDecimal::add);
        setValue("payeeamount", sum);
    }

    /**
     * 付款金额合计
     */
    private void calPayAmountTotal() {
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("cas_transferapply_entry");
        // Same summing rule as the payee total, applied to paymentmoney into payamount.
        BigDecimal sum =
                dynamicObjects.stream().map(item -> item.get("paymentmoney") == null ?
                        BigDecimal.ZERO :
                        new BigDecimal(item.get("paymentmoney").toString()))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
        setValue("payamount", sum);
    }

    /**
     * 清空分录的收款账户信息
     */
    private void clearEntryPayeeInfo() {
        // Clears the seven payee account fields on every row and re-enables both account name
        // fields.
        DynamicObjectCollection payApplyEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("cas_transferapply_entry");
        for (int i = 0; i < payApplyEntry.size(); i++) {
            this.getModel().setValue("e_payeeaccbank", null, i);
            this.getModel().setValue("e_payeeaccbankid", null, i);
            this.getModel().setValue("e_payeeaccbanknum", null, i);
            this.getModel().setValue("e_useraccbank", null, i);
            this.getModel().setValue("e_payeebank", null, i);
            this.getModel().setValue("e_accountname", null, i);
            this.getModel().setValue("e_accountacctname", null, i);
            this.getView().setEnable(true, i, new String[]{"e_accountname"});
            this.getView().setEnable(true, i, new String[]{"e_accountacctname"});
        }
    }

    /**
     * Applies the payee's default receiving account to the row. With no payee currency the account
     * is set as is, possibly null. Otherwise it is set only when its default currency matches the
     * payee currency.
     */
    private void orgF7Changed(DynamicObject org, int rowIndex) {
        if (org != null) {
            DynamicObject defaultRecAccount = AccountBankHelper.getDefaultRecAccount((Long) org.getPkValue());
            DynamicObject payeeCurrency = (DynamicObject) getModel().getValue("payeecurrency");
            if (payeeCurrency == null) {
                setValue("e_payeeaccbank", defaultRecAccount, rowIndex);
            } else if (defaultRecAccount != null && Objects.equals(defaultRecAccount.getDynamicObject("defaultcurrency").getPkValue(), payeeCurrency.getPkValue())) {
                setValue("e_payeeaccbank", defaultRecAccount, rowIndex);
            }
        }
    }

    private void applyOrgF7() {
        BasedataEdit applyOrgF7 = this.getControl("applyorg");
        // Each time the applyorg selector opens, its list is narrowed to orgs that have a finished
        // cashier init record.
        applyOrgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 只允许选择已完成出纳初始化的组织
            QFilter filter;
            // A config switch chooses the test: a set standard currency, or isfinishinit equal to
            // "1".
            if (ExtendConfigHelper.isInitOnlySet()) {
                filter = new QFilter("standardcurrency", "is not null", null);
            } else {
                filter = new QFilter("isfinishinit", "=", "1");
            }
            DynamicObject[] finishInitArrays = BusinessDataServiceHelper.load("cas_cashmgtinit", "id, org", filter.toArray());
            // Records without an org are skipped. If none remain, the "in" filter has an empty
            // list.
            List<Object> finishInitOrgIds = Arrays.stream(finishInitArrays).filter(f -> f.getDynamicObject("org") != null).map(f -> f.getDynamicObject("org").getPkValue()).collect(Collectors.toList());
            showPara.getListFilterParameter().setFilter(new QFilter("id", "in", finishInitOrgIds));
        });
    }
}
