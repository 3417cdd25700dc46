/*
 * Base for the receipt, payment and agent-pay bill editors: it stops a save or submit that edits
 * key fields of a bill already matched to transaction details, completes the confirmation dialogs
 * for empty entry rows and for removing linked records, and narrows the settlement type picker to
 * what the chosen bank account allows. beforeDoOperation loads the stored copy of the bill and
 * hands it to one per-form check (recBillChange, payBillChange or agentBillChange), each of which
 * compares amounts and references through compareDynamicObjectId. The page cache carries state
 * between calls: the empty-row flag, the amount field for a pending empty-row prompt, and the
 * handlink and matchlink values read on confirmation.
 */
package kd.fi.cas.formplugin.common;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.util.FormUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 资金结算单编辑基类
 */
@SdkDeprecated
public abstract class CasBillEdit extends BillEditPlugin {

    /**
     * Callback id that confirmCallBack answers by clearing link and match records and then saving
     * again.
     */
    protected static final String CONFIRM_DELBOTP_CALLBACK = "CONFIRM_DELBOTP_CALLBACK";

    /**
     * 不需要进行匹配处理的来源单据类型
     */
    protected static final Set<String> EXCLUDE_SOURCE_TYPES = new HashSet<String>() {
        {
            add("bei_intelpay");
            add("cas_claimcenterbill");
            add("bei_transdetail_cas");
            add("bei_transdetail");
            add("bei_intelrec");
        }
    };

    /**
     * 已匹配的匹配标记
     */
    protected static final Set<String> HAD_MATCH_FLAGS = new HashSet<String>() {
        {
            // Holds the string values of the ALL and SOME match flags, the two states counted as
            // matched.
            add(AutoMatchFlagEnum.ALL.getValue());
            add(AutoMatchFlagEnum.SOME.getValue());
        }
    };

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the hide control so that click receives its events.
        addClickListeners(new String[]{"hide"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        final String operateKey = op.getOperateKey();
        String formId = getView().getFormShowParameter().getFormId();
        // Only save, submit and beforesubmit on the five listed form ids are checked; other
        // operations and forms pass straight through.
        if (("save".equals(operateKey) || "submit".equals(operateKey) || "beforesubmit".equals(operateKey)) && (
            "cas_recbill".equals(formId)
                || "cas_paybill".equals(formId)
                || "cas_agentpaybill".equals(formId)
                || "cas_paybill_synonym".equals(formId)
                || "cas_paybill_dcep".equals(formId))) {
            // The synonym and dcep forms are treated as cas_paybill both for loading the stored
            // copy and for choosing the per-form check.
            if ("cas_paybill_synonym".equals(formId)
                    || "cas_paybill_dcep".equals(formId)) {
                formId = "cas_paybill";
            }
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            QFilter idQf = new QFilter("id", "=", pkValue);
            Set<String> propertys = EntityPropertyHelper.getPropertys(formId);
            // Joins the entity's property names with commas, so a, b and c become a,b,c; an empty
            // set falls back to loading only id.
            String fileds = propertys.stream().reduce((a, b) -> (a + ',' + b)).orElse("id");
            if ("cas_agentpaybill".equals(formId)) {
                // The agent bill also loads its entry rows and their entrymatchflag, because
                // agentBillChange passes the whole stored bill to the match check.
                fileds = fileds + ",entry,entry.entrymatchflag";
            }
            final DynamicObject[] bizBills = BusinessDataServiceHelper.load(formId, fileds, new QFilter[]{idQf});
            // No stored row exists for a bill never saved, so there is nothing to compare and the
            // operation goes on.
            if (bizBills.length < 1) {
                return;
            }
            final DynamicObject bizBill = bizBills[0];
            final DynamicObject oldcurrency = bizBill.getDynamicObject("currency");
            final DynamicObject newcurrency = (DynamicObject) getModel().getValue("currency");
            boolean changed = false;
            // Currency is not compared for a payment bill that is now multi-currency or has just
            // been switched off it; then changed starts false and only the settlement category can
            // set it before the per-form check.
            if ("cas_paybill".equals(formId)
                    && ((Boolean) getModel().getValue("isdiffcur")
                    || (bizBill.getBoolean("isdiffcur") && !(Boolean) getModel().getValue("isdiffcur")))) {
                // 付款单涉及异币种时不比较币种
            } else {
                changed = HandLinkBillHelper.recognitionBillChange(newcurrency, oldcurrency);
            }
            DynamicObject oldSettle = bizBill.getDynamicObject("settletype");
            DynamicObject newSettle = (DynamicObject) getModel().getValue("settletype");
            // changed carries the currency and settlement results into the per-form check, which
            // adds its own amount, org and account comparisons.
            changed = changed || settleChange(oldSettle, newSettle);
            boolean changedMatchBool = false;
            switch (formId) {
                case "cas_recbill":
                    changedMatchBool = recBillChange(bizBill, changed);
                    break;
                case "cas_paybill":
                    changedMatchBool = payBillChange(bizBill, changed);
                    break;
                case "cas_agentpaybill":
                    changedMatchBool = agentBillChange(bizBill, changed);
                    break;
                default:
                    break;
            }
            // A true result means a key field changed on a bill already matched, so the operation
            // is cancelled with an error.
            if (changedMatchBool) {
                getView().showErrorNotification(ResManager.loadKDString("当前业务单据已匹配了交易明细，不允许修改账号、结算方式类别、金额等关键信息。", "CasBillEdit_4", "fi-cas-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        final String callBackId = messageBoxClosedEvent.getCallBackId();
        final MessageBoxResult res = messageBoxClosedEvent.getResult();
        final String formId = getView().getFormShowParameter().getFormId();


        // The callback id has the form prefix.operateKey, for example ConfirmForEmptyRow.submit,
        // and the page cache maps it to the entry amount field used to find empty rows.
        if (callBackId.startsWith("ConfirmForEmptyRow")) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // The flag is set before the operation runs again so that the repeat run can skip
                // the empty-row prompt, and it is cleared once invokeOperation returns.
                setIgnoreEmptyRow(true);
                String entryAmountField = this.getPageCache().get(callBackId);
                if (entryAmountField != null) {
                    FormUtils.deleteEmptyRows(this.getModel(), new String[]{entryAmountField});
                    // The cache entry is removed before re-invoking, so a second Yes for the same
                    // id finds no field and does not run the operation twice.
                    this.getPageCache().remove(callBackId);
                    String operateKey = callBackId.split("[.]")[1];
                    getView().invokeOperation(operateKey, this.getOperteOption(operateKey));
                    setIgnoreEmptyRow(false);
                }
            }
        } else if (StringUtils.equals(callBackId, CONFIRM_DELBOTP_CALLBACK)) {
            // Only a Yes answer on the receipt, payment, agent and synonym forms clears the
            // records; the synonym form is passed to the helper as cas_paybill.
            if (("cas_recbill".equals(formId)
                    || "cas_paybill".equals(formId)
                    || "cas_agentpaybill".equals(formId)
                    || "cas_paybill_synonym".equals(formId))
                    && MessageBoxResult.Yes.equals(res)) {
                final String handlink = this.getPageCache().get("handlink");
                final String matchlink = this.getPageCache().get("matchlink");
                // Hands the cached handlink and matchlink values and the bill's primary key to the
                // helper, then runs save again so the edited bill is stored.
                HandLinkBillHelper.dealHandLinkAndMatchAndAccount(
                        handlink,
                        matchlink,
                        "cas_paybill_synonym".equals(formId) ? "cas_paybill" : formId,
                        this.getModel().getDataEntity().getPkValue());
                getView().invokeOperation("save");

            }
        }
    }

    /**
     * 空行确认回调是否直接校验是否空行
     */
    protected void setIgnoreEmptyRow(boolean ignore) {
        // Stored as the text true or false because the page cache holds strings.
        this.getPageCache().put("IgnoreEmptyRow", String.valueOf(ignore));
    }

    /**
     * 空行确认回调是否直接校验是否空行
     */
    protected boolean ignoreEmptyRow() {
        String value = this.getPageCache().get("IgnoreEmptyRow");
        // A missing entry reads as false, so ignoreEmptyRow reports false until
        // setIgnoreEmptyRow(true) has run on this page.
        return value != null && Boolean.valueOf(value);
    }

    protected OperateOption getOperteOption(String operateKey) {
        // Returns an empty option by default; subclasses can override it to pass options when an
        // operation is re-invoked after the empty-row prompt.
        return OperateOption.create();
    }


    protected boolean isBotpNew() {
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        // True for a bill created from a source bill whose show parameter has no primary key yet.
        return isBotpCreate() && CasHelper.isEmpty(billShowParameter.getPkId());
    }

    protected boolean isBotpCreate() {
        String sourceBillType = this.getString("sourcebilltype");
        // A non-empty sourcebilltype is what marks the bill as created from another bill.
        return !CasHelper.isEmpty(sourceBillType);
    }

    /**
     * 设置单据↓结算方式↑过滤
     */
    protected void setSettlementTypeFilter() {
        BasedataEdit settletypeF7 = (BasedataEdit) this.getControl("settletype");
        // The filter is computed each time the picker opens, so it follows the account chosen at
        // that moment.
        settletypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // getControlBankAcctForSettleType returns null in this class, so the listener changes
            // nothing unless a subclass names the account field.
            if (kd.fi.cas.util.StringUtils.isNotEmpty(getControlBankAcctForSettleType())) {
                DynamicObject payerAcctBank = (DynamicObject) this.getModel().getValue(getControlBankAcctForSettleType());
                if (payerAcctBank != null) {
                    DynamicObjectCollection settlementypes = payerAcctBank.getDynamicObjectCollection("settlementtype");
                    // An account that lists settlement types limits the picker to those ids; an
                    // account that lists none leaves the filter as it was, and no account clears
                    // it.
                    if (settlementypes != null && settlementypes.size() > 0) {//如果设置了结算方式
                        Set<Long> idSet = new HashSet<>();
                        for (final DynamicObject settlementype : settlementypes) {
                            // Each row of the multi-value field holds the referenced settlement
                            // type under fbasedataid.
                            idSet.add(((DynamicObject) settlementype.get("fbasedataid")).getLong("id"));
                        }
                        final QFilter qFilter = new QFilter("id", "in", idSet);
                        showParameter.getListFilterParameter().setFilter(qFilter);
                    }
                } else {
                    showParameter.getListFilterParameter().setFilter(null);
                }
            }
        });
    }

    /**
     * 设置单据↓虚拟账户结算方式↑过滤
     */
    protected void setVirtualSettlementTypeFilter() {
        BasedataEdit settletypeF7 = (BasedataEdit) this.getControl("settletype");
        settletypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (kd.fi.cas.util.StringUtils.isNotEmpty(getControlBankAcctForSettleType())) {
                DynamicObject payerAcctBank = (DynamicObject) this.getModel().getValue(getControlBankAcctForSettleType());
                if (payerAcctBank != null) {
                    DynamicObjectCollection settlementypes = payerAcctBank.getDynamicObjectCollection("settlementtype");
                    if (settlementypes != null && settlementypes.size() > 0) {//如果设置了结算方式
                        Set<Long> idSet = new HashSet<>();
                        for (final DynamicObject settlementype : settlementypes) {
                            idSet.add(((DynamicObject) settlementype.get("fbasedataid")).getLong("id"));
                        }
                        final QFilter qFilter = new QFilter("id", "in", idSet);
                        // Same as setSettlementTypeFilter, but the virtual settlement category is
                        // required too, and with no account chosen only virtual types are offered.
                        qFilter.and(new QFilter("settlementtype", "=", SettleMentTypeEnum.VIRTUAL.getValue()));
                        showParameter.getListFilterParameter().setFilter(qFilter);
                    }
                } else {
                    QFilter filter = new QFilter("settlementtype", "=", SettleMentTypeEnum.VIRTUAL.getValue());
                    showParameter.getListFilterParameter().setFilter(filter);
                }
            }
        });
    }

    /**
     * 收款单匹配状态变化
     */
    private boolean recBillChange(DynamicObject bizBill, Boolean changed) {
        BigDecimal newactrecamt = (BigDecimal) (this.getModel().getValue("actrecamt"));
        BigDecimal oldctrecamt = bizBill.getBigDecimal("actrecamt");
        Boolean recamount = HandLinkBillHelper.recognitionBillChange(newactrecamt, oldctrecamt);
        // changed becomes true when the received amount differs, and otherwise keeps the value
        // passed in.
        if (recamount) {
            changed = recamount;
        }
        Boolean acctChange = compareDynamicObjectId(bizBill, "accountbank");
        String matchFlag = bizBill.getString("matchflag");
        // Editing is blocked only when matchflag is neither NONE nor NONEED and the stored bill is
        // not flagged redvirtual.
        if ((changed || acctChange) && !AutoMatchFlagEnum.NONE.getValue().equals(matchFlag)
                && !AutoMatchFlagEnum.NONEED.getValue().equals(matchFlag)
                && !bizBill.getBoolean("redvirtual")) {
            return true;
        }
        return false;
    }

    protected boolean settleChange(DynamicObject oldSettle, DynamicObject newSettle) {
        // No stored settlement type gives false; removing a stored one counts as a change;
        // otherwise only the settlementtype category is compared, so swapping two types of the
        // same category is not a change.
        if (oldSettle == null) {
            return false;
        }
        if (newSettle == null) {
            return true;
        }
        return !kd.fi.cas.util.StringUtils.equals(
                oldSettle.getString("settlementtype"), newSettle.getString("settlementtype"));
    }

    /**
     * 付款单匹配状态变化
     */
    private boolean payBillChange(DynamicObject bizBill, Boolean changed) {
        BigDecimal newactpayamt = (BigDecimal) this.getModel().getValue("dpamt");
        BigDecimal newFee = (BigDecimal) this.getModel().getValue("fee");
        // Amount and fee are summed before comparing, so moving 5 from a fee of 5 into an amount
        // of 100 gives 105 on both sides and is not a change.
        newactpayamt = newactpayamt.add(newFee);

        BigDecimal oldctrecamt = bizBill.getBigDecimal("dpamt");
        BigDecimal oldFee = bizBill.getBigDecimal("fee");
        oldctrecamt = oldctrecamt.add(oldFee);

        Boolean payamount = HandLinkBillHelper.recognitionBillChange(newactpayamt, oldctrecamt);
        if (payamount) {
            changed = payamount;
        }
        Boolean orgChange = compareDynamicObjectId(bizBill, "org");
        Boolean acctChange = compareDynamicObjectId(bizBill, "payeracctbank");

        Boolean isChange = Boolean.FALSE;
        if (changed || orgChange || acctChange) {
            isChange = Boolean.TRUE;
        }

        String matchFlag = bizBill.getString("matchflag");
        // Same rule as the receipt bill, without the redvirtual exception.
        return isChange && !AutoMatchFlagEnum.NONE.getValue().equals(matchFlag)
                && !AutoMatchFlagEnum.NONEED.getValue().equals(matchFlag);
    }

    /**
     * 代付协同单匹配状态变化
     */
    private boolean agentBillChange(DynamicObject bizBill, Boolean changed) {
        BigDecimal newpayamount = (BigDecimal) this.getModel().getValue("payamount");
        BigDecimal oldctrecamt = bizBill.getBigDecimal("payamount");
        Boolean agentamount = HandLinkBillHelper.recognitionBillChange(newpayamount, oldctrecamt);
        if (agentamount) {
            changed = agentamount;
        }
        Boolean orgChange = compareDynamicObjectId(bizBill, "openorg");
        Boolean acctChange = compareDynamicObjectId(bizBill, "payeracctbank");

        Boolean isChange = Boolean.FALSE;
        if (changed || orgChange || acctChange) {
            isChange = Boolean.TRUE;
        }

        // Matched status for the agent bill comes from AgentPayBillHelper.isMatched rather than
        // from a header matchflag.
        return isChange && AgentPayBillHelper.isMatched(bizBill);
    }

    /**
     * 比较主键是否变化
     *
     * @param bizBill      原业务单据
     * @param propertyname 属性名称
     * @return 是否变更布尔
     */
    private Boolean compareDynamicObjectId(DynamicObject bizBill, String propertyname) {
        Boolean isChange = Boolean.FALSE;
        DynamicObject openOrg = (DynamicObject) this.getModel().getValue(propertyname);
        DynamicObject oldOrg = bizBill.getDynamicObject(propertyname);
        long newId = 0;
        long oldId = 0;
        if (openOrg != null) {
            newId = openOrg.getLong("id");
        }
        if (oldOrg != null) {
            oldId = oldOrg.getLong("id");
        }
        // A missing reference counts as id 0, so empty on both sides is unchanged while empty
        // against id 42 is a change.
        if (newId != oldId) {
            isChange = Boolean.TRUE;
        }
        return isChange;
    }

    /**
     * 返回银行账户单据标识符号
     *
     * @return {@code String} controlbanskey - 银行账户单据标识符号
     */
    protected String getControlBankAcctForSettleType() {
        // Subclasses return the field name of the bank account whose settlement types limit the
        // settletype picker; null turns both filters off.
        return null;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Clicking hide makes the flex_dcepinfo panel invisible.
        if ("hide".equals(key)) {
            getView().setVisible(false, "flex_dcepinfo");
        }
    }
}
