/*
 * Drives a popup in which the user picks business bills by hand and links them to one or more
 * selected bank transaction details, then posts the match. The form's custom parameters set the
 * side ("pay" or any other value for the receipt side), the account, the currency and the selected
 * detail ids and total. The flow is: initialize fills the bill-type combo; each entry row's bill
 * type must equal the type kept in the page cache under "billtype"; clicking billno opens a
 * filtered list built by getBillQFilter; closedCallBack queries the picked bills and writes rows;
 * initMatchAmount spreads the total over them. After the OK button, the totals are compared and
 * confirmToAccount calls the remote match service, then hands a result back to the parent.
 */
package kd.fi.cas.formplugin.workbench;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedata.query.BillTypeQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.MatchAmountDealHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.param.AutoMatchInfoParam;
import kd.fi.cas.util.EmptyUtil;

/**
 * <p>
 * 手工选单-弹窗
 * </p>
 */
public class HandSelectBillPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(HandSelectBillPlugin.class);

    /**
     * Callback id for the prompt shown when the selected rows' unmatched total is larger than the
     * detail total; choosing Yes in confirmCallBack goes on to confirmToAccount.
     */
    public static final String IS_ENABLE_CALLBACK = "is_enable_callback";

    /**
     * Callback id for the prompt that clears linked rows after the first row's bill type changes;
     * propertyChanged passes the same literal, so the two must stay equal.
     */
    public static final String IS_CLEAR_CALLBACK = "is_clear_callback";

    /**
     * Key in the map from getBillField whose value names the entry collection of a bill type that
     * can be matched per entry; only the transfer-up, transfer-down and agent-pay types set it.
     */
    private static final String entrykey = "entrykey";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listening for clicks on billno lets click() open the bill list, so bills are picked from
        // a filtered list rather than typed in.
        this.addClickListeners("billno");
    }

    @Override
    public void initialize() {
        super.initialize();
        // "pay" picks the payment side; any other value, null included, gives the receipt side,
        // because the comparison is written as "pay".equals(...).
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("type");
        // 构造可选的单据类型
        List<ComboItem> comboItems = new ArrayList<>(10);
        // The exchange bill and the five payment-bill variants are offered on both sides, so the
        // payment side ends up with nine choices and the receipt side with eight.
        List<SourceBillTypeEnum> items = new ArrayList<>(10);
        items.add(SourceBillTypeEnum.EXCHANGEBILL);
        //支出单
        items.add(SourceBillTypeEnum.PAYBILL);
        items.add(SourceBillTypeEnum.PAYBILL_SYNONYM);
        items.add(SourceBillTypeEnum.PAYBILL_SPAN);
        items.add(SourceBillTypeEnum.PAYCASHBILL);
        items.add(SourceBillTypeEnum.PAYBILL_DCEP);
        // Only the payment side offers agent pay, transfer-down and transfer-handle bills; the
        // receipt side adds receipt bills and transfer-up bills instead.
        if ("pay".equals(customParam)) {
            items.add(SourceBillTypeEnum.AGENTPAYBILL);
            items.add(SourceBillTypeEnum.TRANSDOWNBILL);
            items.add(SourceBillTypeEnum.TRANSHANDLEBILL);
        } else {
            //收款单
            items.add(SourceBillTypeEnum.RECBILL);
            items.add(SourceBillTypeEnum.TRANSUPBILL);
        }
        // Each enum value becomes one combo item whose stored value is what rows keep in billtype,
        // and which later code compares against the enum values and the entity numbers in the
        // switches.
        for (SourceBillTypeEnum one : items) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(one.getName()));
            comboItem.setValue(one.getValue());
            comboItems.add(comboItem);
        }
        ComboEdit billTypeField = this.getControl("billtype");
        billTypeField.setComboItems(comboItems);
        // Fills the two header labels from the selectId and totalamount parameters, so both must
        // already be present when the form opens.
        changeTitle();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is examined, together with its row index.
        ChangeData[] changeData = e.getChangeSet();
        String propertyName = e.getProperty().getName();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        if (newValue == oldValue) {
            return;
        }
        // Bill type rule: the page cache "billtype" holds the type that every row must share, and
        // the first row is the only row allowed to change it.
        if ("billtype".equals(propertyName)) {
            //首行切换单据类型需确认清除已选数据；其他行的单据类型须与首行一致
            int rowIndex = changeData[0].getRowIndex();
            // An emptied bill type is put back to the old value instead of being allowed to stay
            // empty.
            if (CasHelper.isEmpty(newValue)) {
                this.getModel().setValue("billtype", oldValue, rowIndex);
                return;
            }
            String billtype = (String) this.getModel().getValue("billtype", rowIndex);
            String cachedBillType = this.getPageCache().get("billtype");
            // A first-row change to a new type asks for confirmation only if another row exists or
            // some row already carries a bill id. Example: one blank row switched from cas_paybill
            // to cas_recbill gets no prompt, and the cache becomes cas_recbill. The early return
            // leaves the cache untouched, so confirmCallBack decides what the cached type becomes.
            if (rowIndex == 0 && !billtype.equals(cachedBillType)) {
                //billid  billentryid 可能存在0
                DynamicObjectCollection entryData = this.getModel().getEntryEntity("entryentity");
                // A row counts as linked only when billid is non-zero, because an unlinked row can
                // read back 0 here.
                if (entryData.size() > 1 || entryData.stream().anyMatch((o) -> Long.compare(o.getLong("billid"), 0L) != 0)) {
                    this.getView().showConfirm(ResManager.loadKDString("所选单据类型已改变，那么已选数据将被清除，是否确认清除？", "HandSelectBillPlugin_0", "fi-cas-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("is_clear_callback", this));
                    return;
                }
            } else if (CasHelper.isNotEmpty(billtype) && CasHelper.isNotEmpty(cachedBillType) && !billtype.equals(cachedBillType)) {
                this.getModel().setValue("billtype", cachedBillType, rowIndex);
                this.getView().showTipNotification(ResManager.loadKDString("所选单据类型必须相同,请检查。", "HandSelectBillPlugin_1", "fi-cas-formplugin"));
                return;
            }
            // Reached by a first-row change that needs no prompt, or by a row whose type matches
            // or sets the shared type.
            this.getPageCache().put("billtype", billtype);

        } else if ("billno".equals(propertyName)) {
            // Clearing billno unlinks the row: every bill-related field is nulled on that row,
            // while billtype and currency stay as they are.
            if (CasHelper.isEmpty(newValue)) {
                //清空关联单clear相关单据信息值
                int rowIndex = changeData[0].getRowIndex();
                // Same field list as the clear branch of confirmCallBack; a new bill-link field on
                // the row needs adding to both lists.
                List<String> entryFieldList = Arrays.asList("billno", "amount", "billid", "tracetype", "unmatchamount", "billentryid", "matchamount");
                for (String entryField : entryFieldList) {
                    this.getModel().setValue(entryField, null, rowIndex);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        // Only the billno control opens the bill list; other click sources fall through to the
        // base class.
        if (StringUtils.equals("billno", key)) {
            //  selectbillno 点击关联单据
            showBillF7();
        }
    }

    private void showBillF7() {
        // The current row's bill type decides which entity list opens, and closedCallBack later
        // writes the picked bills starting at this same row.
        int currrow = this.getModel().getEntryCurrentRowIndex("entryentity");
        String billtype = (String) this.getModel().getValue("billtype", currrow);
        if (CasHelper.isEmpty(billtype)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写单据类型", "HandSelectBillPlugin_2", "fi-cas-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // oppbanknumber, when given, is a JSON array of opposing account numbers that
        // getBillQFilter applies on the receipt side.
        String oppbanknumber = (String) formShowParameter.getCustomParam("oppbanknumber");
        String type = (String) formShowParameter.getCustomParam("type");
        Object orgId = formShowParameter.getCustomParam("orgId");
        Object obj = formShowParameter.getCustomParam("accountbank");
        // The value goes through String.valueOf, so the parameter may be a Long or a String; a
        // missing parameter becomes "null" and Long.parseLong throws NumberFormatException.
        Long accountbank = Long.parseLong(String.valueOf(obj));
        obj = formShowParameter.getCustomParam("currency");
        Long currency = Long.parseLong(String.valueOf(obj));
        List<QFilter> qFilterList = getBillQFilter(billtype, type, accountbank, currency, oppbanknumber, orgId);
        // With no filter at all, which can happen only for a type that no branch handles and with
        // no rows already selected, the list is not opened.
        if (qFilterList == null || qFilterList.size() < 1) {
            return;
        }
        // 动态展示单据列表f7界面
        ListShowParameter lsp = ShowFormHelper.createShowListForm(billtype, true, 2);
        lsp.setCustomParam("ismergerows", Boolean.FALSE);
        // The computed filters are added to the list's own filters, so only bills that meet all of
        // them are listed.
        lsp.getListFilterParameter().getQFilters().addAll(qFilterList);
        logger.info("确认入账匹配的billtype:{},过滤条件是:{}", billtype, lsp.getListFilterParameter().getQFilters());
        // 设置关闭回调;   selectbillno 是关联单据
        lsp.setCloseCallBack(new CloseCallBack(this, "selectbillno"));
        this.getView().showForm(lsp);
    }

    private List<QFilter> getBillQFilter(String billtype, String type, Long accountbank, Long currency, String oppbanknumber, Object orgId) {
        // Builds the list filters; each filter added narrows the listed bills, and getBillQFilter
        // itself never returns null.
        List<QFilter> qFilterList = new ArrayList<>(0);
        // 单据去重过滤(entryid null!=0)
        List<Object> setIds = getModel().getEntryEntity("entryentity").stream()
                .filter((o) -> billtype != null && billtype.equals(o.getString("billtype"))
                        && Long.compare(o.getLong("billentryid"), 0L) == 0
                        && Long.compare(o.getLong("billid"), 0L) != 0).map(o -> o.getLong("billid"))
                .distinct().collect(Collectors.toList());
        // 多次选单：去除已选的数据(除汇兑)
        if (setIds != null && !setIds.isEmpty()) {
            // Exchange bills stay listable even when already linked, since one exchange bill may
            // give a sell row and a fee row, and checkSelectBillInEntry removes repeats per trace
            // type instead.
            if (!SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(billtype)) {
                qFilterList.add(new QFilter("id", "not in", setIds));
            }
        }
        QFilter needFlowQ = new QFilter("relateotherflow", "=", "1");
        QFilter canMatchQ = new QFilter("matchflag", "in", Arrays.asList("0", "2"));
        // 可匹配的业务单据：与收付方向相反的单据需关联其他流程
        if (MatchAmountDealHelper.BUSINESS_TYPE.contains(billtype)) {
            qFilterList.add(canMatchQ);
            String needType = null;
            if ("cas_paybill".equals(billtype) || "cas_paybill_synonym".equals(billtype) || "cas_paybill_spanmainpart".equals(billtype) || "cas_paybill_dcep".equals(billtype)) {
                needType = "cas_paybill";
            } else if ("cas_recbill".equals(billtype)) {
                needType = billtype;
            } else {
                needType = "";
            }
            // The && operators bind tighter than ||, so relateotherflow is required for a receipt
            // bill on the payment side or a payment bill on the receipt side. Example: side "rec"
            // with cas_paybill_dcep (if it is a business type) adds needFlowQ.
            if ("pay".equals(type) && "cas_recbill".equals(needType) || !"pay".equals(type) && "cas_paybill".equals(needType)) {
                qFilterList.add(needFlowQ);
            }
        }
        String unMatchAmount;
        // The remaining-amount field depends on the side: unmatchamountpay for payments and
        // unmatchamountrec for receipts. Most branches below require it to be non-zero.
        if ("pay".equals(type)) {
            unMatchAmount = "unmatchamountpay";
        } else {
            unMatchAmount = "unmatchamountrec";
        }
        // billtype must be non-null to switch on; showBillF7 ensures that. A type with no case
        // keeps only the filters added above.
        switch (billtype) {
            // Receipt bills must be on the same account and currency, must not be in CHARGEBANK
            // status, and must still have a remaining amount for this side.
            case "cas_recbill":
                // 账户 等于，币种 等于
                QFilter recbankaccountQf = new QFilter("accountbank", "=", accountbank);
                qFilterList.add(recbankaccountQf);
                QFilter currencyQf = new QFilter("currency", "=", currency);
                qFilterList.add(currencyQf);
                qFilterList.add(new QFilter("billstatus", "not in", Collections.singletonList(BillStatusEnum.CHARGEBANK.getValue())));
                qFilterList.add(new QFilter(unMatchAmount, "!=", 0));
                break;
            //现金支出
            case "cas_paybill_cash":
                // Cash payment bills match on the payer account with business type cashout for
                // payments, and on the payee account with cashin for receipts. They are also
                // limited to the cash bill type.
                QFilter cashCurrencyQf = new QFilter("dpcurrency", "=", currency);
                if ("pay".equals(type)) {
                    QFilter businessType = new QFilter("businesstype", "=", "cashout");
                    QFilter cashPayerAcc = new QFilter("payeracctbank", "=", accountbank);
                    qFilterList.add(cashPayerAcc);
                    qFilterList.add(businessType);

                } else {
                    QFilter businessType = new QFilter("businesstype", "=", "cashin");
                    QFilter cashPayeeAcc = new QFilter("payeeacctbank", "=", accountbank);
                    qFilterList.add(cashPayeeAcc);
                    qFilterList.add(businessType);
                }
                qFilterList.add(cashCurrencyQf);
                qFilterList.add(new QFilter("billtype", "=", BillTypeConstants.PAYBILL_CASH));
                qFilterList.add(new QFilter("billstatus", "not in", Arrays.asList(BillStatusEnum.CHARGEBANK.getValue(), BillStatusEnum.DEAD.getValue())));
                qFilterList.add(new QFilter(unMatchAmount, "!=", 0));
                break;
            // On the payment side an exchange bill can qualify through its selling leg (account,
            // currency and sellmatchflag) or through its commission leg. The two groups are joined
            // with or() into one filter.
            case "cas_exchangebill":
                if ("pay".equals(type)) {
                    QFilter paycommissionaccount = new QFilter("paycommissionaccount", "=", accountbank);
                    QFilter commissioncurrency = new QFilter("commissioncurrency", "=", currency);
                    QFilter feematchflag = new QFilter("feematchflag", "in", Arrays.asList("0", "2"));
                    QFilter exchangecurrency = new QFilter("sellingcurrency", "=", currency);
                    QFilter exchangeaccount = new QFilter("sellingaccount", "=", accountbank);
                    QFilter sellmatchflag = new QFilter("sellmatchflag", "in", Arrays.asList("0", "2"));
                    qFilterList.add(exchangeaccount.and(exchangecurrency).and(sellmatchflag).or(paycommissionaccount.and(commissioncurrency).and(feematchflag)));
                } else {
                    // On the receipt side only the buying leg counts: its account and currency
                    // must match and buymatchflag must be open.
                    QFilter exchangecurrency = new QFilter("buyingcurrency", "=", currency);
                    QFilter exchangeaccount = new QFilter("buyingaccount", "=", accountbank);
                    QFilter buymatchflag = new QFilter("buymatchflag", "in", Arrays.asList("0", "2"));
                    qFilterList.add(exchangecurrency);
                    qFilterList.add(exchangeaccount);
                    qFilterList.add(buymatchflag);
                }
                qFilterList.add(canMatchQ);
                break;
            // Agent pay bills match on the payer account and dpcurrency and exclude CHARGEBANK and
            // DEAD statuses. They add no remaining-amount filter, only the open matchflag.
            case "cas_agentpaybill":
                QFilter agentacctbank = new QFilter("payeracctbank", "=", accountbank);
                QFilter agentcurrency = new QFilter("dpcurrency", "=", currency);
                qFilterList.add(agentacctbank.and(agentcurrency));
                qFilterList.add(new QFilter("billstatus", "not in", Arrays.asList(BillStatusEnum.CHARGEBANK.getValue(), BillStatusEnum.DEAD.getValue())));
                qFilterList.add(canMatchQ);
                break;
            // Filters on the payer account and currency and limits the list to the span and
            // same-name payment bill types.
            case "cas_paybill_spanmainpart":
                qFilterList.add(new QFilter("payeracctbank", "=", accountbank));
                qFilterList.add(new QFilter("dpcurrency", "=", currency));
                qFilterList.add(new QFilter("billstatus", "not in", Arrays.asList(BillStatusEnum.CHARGEBANK.getValue(), BillStatusEnum.DEAD.getValue())));
                qFilterList.add(new QFilter("billtype", "in", Arrays.asList(BillTypeConstants.PAYBILL_SPAN, BillTypeConstants.PAYBILL_SYN)));
                qFilterList.add(new QFilter(unMatchAmount, "!=", 0));
                break;
            //直联支出-同名户间支出
            case "cas_paybill_synonym":
                // Same-name payment bills use the payer account on the payment side and the payee
                // account on the receipt side, always with dpcurrency and the same-name bill type.
                QFilter synonymcurrency = new QFilter("dpcurrency", "=", currency);
                if ("pay".equals(type)) {
                    QFilter synonympayeracctbank = new QFilter("payeracctbank", "=", accountbank);
                    qFilterList.add(synonymcurrency.and(synonympayeracctbank));
                } else {
                    QFilter synonymrecbank = new QFilter("payeeacctbank", "=", accountbank);
                    qFilterList.add(synonymrecbank);
                    qFilterList.add(synonymcurrency);
                }
                qFilterList.add(new QFilter("billstatus", "not in", Arrays.asList(BillStatusEnum.CHARGEBANK.getValue(), BillStatusEnum.DEAD.getValue())));
                qFilterList.add(new QFilter("billtype", "=", BillTypeConstants.PAYBILL_SYN));
                qFilterList.add(new QFilter(unMatchAmount, "!=", 0));
                break;

            // 直联支出 排除 现金支出   同名户间支出  数字人民币
            case "cas_paybill":
                // Plain payment bills on the receipt side must also be paid into the given
                // account, come from the given org and, when oppbanknumber is given, come from one
                // of those payer account numbers.
                QFilter payercurrency = new QFilter("dpcurrency", "=", currency);
                if ("pay".equals(type)) {
                    QFilter payeracctbank = new QFilter("payeracctbank", "=", accountbank);
                    qFilterList.add(payeracctbank.and(payercurrency));
                } else {
                    QFilter payeeacctbank = new QFilter("payeeacctbank", "=", accountbank);
                    if (EmptyUtil.isNoEmpty(oppbanknumber)) {
                        // oppbanknumber is read as a JSON array into a Set of account numbers and
                        // compared with the payer account's number field.
                        Set<String> sets = (Set<String>) JSON.parseObject(oppbanknumber, Set.class);
                        qFilterList.add(new QFilter("payeracctbank.number", "in", sets));
                    }
                    qFilterList.add(payeeacctbank.and(payercurrency));
                    qFilterList.add(new QFilter("org", "=", orgId));
                }
                // This branch alone also excludes DRAFTING, on top of CHARGEBANK and DEAD.
                qFilterList.add(new QFilter("billstatus", "not in", Arrays.asList(BillStatusEnum.CHARGEBANK.getValue(), BillStatusEnum.DEAD.getValue(), BillStatusEnum.DRAFTING.getValue())));
                // Takes every bill type defined for cas_paybill except the same-name,
                // digital-currency and cash types, which have their own branches. If nothing is
                // left, no bill-type filter is added.
                List<Long> billTypeList = Arrays.stream(BillTypeQueryHelper.queryAllBillTypeID("cas_paybill"))
                        .filter(o -> !Arrays.asList(BillTypeConstants.PAYBILL_SYN, BillTypeConstants.PAYBILL_DCEP, BillTypeConstants.PAYBILL_CASH).contains(o)).collect(Collectors.toList());
                if (billTypeList != null && billTypeList.size() > 0) {
                    qFilterList.add(new QFilter("billtype", "in", billTypeList));
                }
                qFilterList.add(new QFilter(unMatchAmount, "!=", 0));
                break;
            //数字人民币
            case "cas_paybill_dcep":
                // Works like plain payment bills, except that the opposing account filter uses
                // bankaccountnumber on the payer account and the bill type is fixed to the
                // digital-currency type.
                qFilterList.add(new QFilter("dpcurrency", "=", currency));
                if ("pay".equals(type)) {
                    qFilterList.add(new QFilter("payeracctbank", "=", accountbank));
                } else {
                    qFilterList.add(new QFilter("payeeacctbank", "=", accountbank));
                    if (EmptyUtil.isNoEmpty(oppbanknumber)) {
                        Set<String> sets = (Set<String>) JSON.parseObject(oppbanknumber, Set.class);
                        qFilterList.add(new QFilter("payeracctbank.bankaccountnumber", "in", sets));
                    }

                }
                qFilterList.add(new QFilter("billtype", "=", BillTypeConstants.PAYBILL_DCEP));
                qFilterList.add(new QFilter(unMatchAmount, "!=", 0));
                break;
            case "fca_transdownbill":
                // Transfer bills match on currency and account, status other than "S", and a
                // positive unmatchamount. This field has the same name on both sides.
                qFilterList.add(new QFilter("currency", "=", currency)
                        .and("accountbank", "=", accountbank)
                        .and("billstatus", "!=", "S")
                        .and("unmatchamount", ">", 0));

                break;
            case "fca_transupbill":
                qFilterList.add(new QFilter("currency", "=", currency)
                        .and("accountbank", "=", accountbank)
                        .and("billstatus", "!=", "S")
                        .and("unmatchamount", ">", 0));
                break;

            case "ifm_transhandlebill":
                // Transfer-handle bills match on currency and agent payer account with paidstatus
                // other than "C", plus the side's remaining amount.
                qFilterList.add(new QFilter("currency", "=", currency).and("agentpayeraccount", "=", accountbank).and("paidstatus", "!=", "C"));
                qFilterList.add(new QFilter(unMatchAmount, "!=", 0));
                break;
        }
        return qFilterList;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        // Only the bill list's close with a non-empty selection is handled; other callbacks and
        // cancelled lists are ignored.
        if (!"selectbillno".equals(e.getActionId()) || CasHelper.isEmpty(returnData)) {
            return;
        }
        ListSelectedRowCollection coreBillCollection = (ListSelectedRowCollection) returnData;
        IDataModel model = this.getModel();
        // Picked bills are written from the current row downward.
        int currentRowIndex = model.getEntryCurrentRowIndex("entryentity");
        String billtype = (String) model.getValue("billtype", currentRowIndex);
        if (CasHelper.isEmpty(billtype)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写单据类型", "HandSelectBillPlugin_2", "fi-cas-formplugin"));
            return;
        }

        // fieldInEntry 为 true 时按分录匹配
        boolean fieldInEntry = false;
        // 取单据查询字段及分录标识
        Map<String, String> tBillFieldMap = getBillField(billtype);
        Object[] tEntryPrimaryKeyValues = null;
        if (coreBillCollection.getEntryPrimaryKeyValues() != null) {
            // Null entry keys are dropped before deciding whether entry-level matching applies.
            tEntryPrimaryKeyValues = Arrays.stream(coreBillCollection.getEntryPrimaryKeyValues()).filter((o) -> o != null).toArray();
        }
        // 构造QFilter
        QFilter tQFilter = new QFilter("id", "in", coreBillCollection.getPrimaryKeyValues());
        // Entry matching applies only when there are at least as many selected rows as bill keys,
        // some entry key is present, and the type has an entry collection. The query then also
        // filters on the entry id.
        if (coreBillCollection.size() >= coreBillCollection.getPrimaryKeyValues().length
                && tEntryPrimaryKeyValues != null
                && tEntryPrimaryKeyValues.length > 0
                && tBillFieldMap.containsKey(entrykey)) {
            fieldInEntry = true;
            tQFilter.and(String.join(".", tBillFieldMap.get(entrykey), "id"), "in", coreBillCollection.getEntryPrimaryKeyValues());
        }
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        boolean isPay = "pay".equals(formShowParameter.getCustomParam("type"));
        // Maps logical keys such as acct, amount and unMatchAmount to this type's field names.
        // Each type that initialize offers on either side has a branch, so the map is not null for
        // them.
        Map<String, String> fieldMap = getBillFieldMap(isPay, billtype, fieldInEntry);
        // 支出单的各类单据统一按 cas_paybill 查询；无查询字段时取所有字段
        String tQueryBillType = "cas_paybill_synonym".equals(billtype) || "cas_paybill_cash".equals(billtype)
                || "cas_paybill_spanmainpart".equals(billtype) || "cas_paybill_dcep".equals(billtype) ? "cas_paybill" : billtype;
        // Joins the header fields, the entry fields in entry mode and the mapped fields into one
        // field list. Example: transfer-up, receipt side, entry mode gives id,billno,ismatchbyhead
        // then entrys.id,entrys.state then entrys.transamt and entrys.entryunmatchamount. The
        // all-properties fallback applies only if every part is null.
        String SelectFields = Arrays.stream(new String[]{tBillFieldMap.get(billtype),
                        (tBillFieldMap.containsKey(entrykey) && fieldInEntry) ? tBillFieldMap.get(tBillFieldMap.get(entrykey)) : null,
                        fieldMap.values().stream().distinct().reduce((s1, s2) -> String.join(",", s1, s2)).orElse(null)
                }).filter((o) -> o != null)
                .reduce((s1, s2) -> String.join(",", s1, s2)).orElseGet(() -> EntityMetadataCache.getDataEntityType(tQueryBillType)
                        .getProperties().stream().map((o) -> o.getName())
                        .reduce((s1, s2) -> String.join(",", s1, s2)).orElse("id"));
        // 查詢各业务单据数据
        DynamicObjectCollection busnessBillCollection = QueryServiceHelper.query(tQueryBillType, SelectFields, tQFilter.toArray());
        // 进行银行账号和币种校验后构造分录行
        Long accountbank = (Long) formShowParameter.getCustomParam("accountbank");
        // j counts rows written so far; row currentRowIndex + j is where the next bill goes.
        int j = 0;
        Object currencyParam = formShowParameter.getCustomParam("currency");
        Long currency = Long.parseLong(String.valueOf(currencyParam));
        List<String> errMsg = new ArrayList<>(busnessBillCollection.size());
        for (DynamicObject busnessBill : busnessBillCollection) {
            // A bill with any validation message is skipped entirely, and its messages are shown
            // together after the loop.
            List<String> result = checkSelectBill(billtype, busnessBill, fieldInEntry);
            if (result.size() > 0) {
                errMsg.addAll(result);
                continue;
            }
            //查询业务单据的账户，币种
            if (isPay) {
                // The defaults of 0 make a bill with a missing account or currency fail the
                // equality checks below, so no row is written for it.
                Long acctId = 0L, currency1Id = 0L, feeAcctId = 0L, feeCurrencyId = 0L;
                BigDecimal fee = BigDecimal.ZERO;
                if (CasHelper.isNotEmpty(busnessBill.getLong(fieldMap.get("acct")))) {
                    acctId = busnessBill.getLong(fieldMap.get("acct"));
                }
                if (CasHelper.isNotEmpty(busnessBill.getLong(fieldMap.get("currency")))) {
                    currency1Id = busnessBill.getLong(fieldMap.get("currency"));
                }
                if (CasHelper.isNotEmpty(busnessBill.getLong(fieldMap.get("feeAcct")))) {
                    feeAcctId = busnessBill.getLong(fieldMap.get("feeAcct"));
                }
                if (CasHelper.isNotEmpty(busnessBill.getLong(fieldMap.get("feeCurrency")))) {
                    feeCurrencyId = busnessBill.getLong(fieldMap.get("feeCurrency"));
                }
                // Only types whose mapping has a fee amount field (agent pay in header mode, span
                // payment bills, exchange bills) read a fee; all others keep zero.
                if (fieldMap.containsKey("feeAmount") && CasHelper.isNotEmpty(busnessBill.getBigDecimal(fieldMap.get("feeAmount")))) {
                    fee = busnessBill.getBigDecimal(fieldMap.get("feeAmount"));
                }
                // The main row is written only when the bill's account and currency equal the
                // form's and no row already links this bill (or this entry, or its sell leg for
                // exchange bills).
                if (accountbank.compareTo(acctId) == 0 && currency.compareTo(currency1Id) == 0
                        && !checkSelectBillInEntry(busnessBill, billtype, tBillFieldMap, fieldInEntry, "sell")) {
                    // A row is added when the target index is past the end or the row there has
                    // another type; otherwise the existing row is overwritten. Example: current
                    // row 0 in a one-row table, first bill reuses row 0, second bill (j = 1) adds
                    // a row.
                    if (entryentity.size() < currentRowIndex + j + 1
                            || !billtype.equals(model.getValue("billtype", currentRowIndex + j))) {
                        model.appendEntryRow("entryentity", currentRowIndex + j - 1, 1);
                    }
                    getPageCache().put("IndexFlase", "yes");
                    model.setValue("billtype", billtype, currentRowIndex + j);
                    model.setValue("billno", busnessBill.getString("billno"), currentRowIndex + j);
                    model.setValue("billid", busnessBill.getLong("id"), currentRowIndex + j);
                    if (fieldInEntry) {
                        // In entry mode the entry id is read under its dotted name, for example
                        // "entry.id" for agent pay bills.
                        model.setValue("billentryid", busnessBill.getLong(String.join(".", tBillFieldMap.get(entrykey), "id")), currentRowIndex + j);
                    }
                    model.setValue("currency", currency, currentRowIndex + j);
                    if (SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(billtype)) {
                        model.setValue("tracetype", "sell", currentRowIndex + j);
                    }
                    BigDecimal amount = busnessBill.getBigDecimal(fieldMap.get("amount"));
                    // Agent pay fees go into the main amount and fee is zeroed, so no separate fee
                    // row follows. Example: dpamt 1000 and fee 5 give 1005. A header-level bill in
                    // status "D" without isdiffcur takes actpayamount instead.
                    if (SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billtype)) {
                        amount = amount.add(fee);
                        fee = BigDecimal.ZERO;
                        if ("D".equals(busnessBill.getString("billstatus")) && !busnessBill.getBoolean("isdiffcur") && !fieldInEntry) {
                            amount = busnessBill.getBigDecimal("actpayamount");
                        }
                    }
                    model.setValue("amount", amount, currentRowIndex + j);
                    // The remaining amount comes from the side-specific field, which
                    // initMatchAmount later uses to share out the total.
                    model.setValue("unmatchamount", busnessBill.getBigDecimal(fieldMap.get("unMatchAmount")), currentRowIndex + j);
                    j++;
                }
                //非分录票据：检查手续费账户和币别相同，写入分录
                if (!fieldInEntry && accountbank.compareTo(feeAcctId) == 0 && currency.compareTo(feeCurrencyId) == 0 && BigDecimal.ZERO.compareTo(fee) != 0
                        && !checkSelectBillInEntry(busnessBill, billtype, tBillFieldMap, fieldInEntry, "fee")) {
                    if (entryentity.size() < currentRowIndex + j + 1
                            || !billtype.equals(model.getValue("billtype", currentRowIndex + j))) {
                        model.appendEntryRow("entryentity", currentRowIndex + j - 1, 1);
                    }
                    getPageCache().put("IndexFlase", "yes");
                    model.setValue("billtype", billtype, currentRowIndex + j);
                    model.setValue("billno", busnessBill.getString("billno"), currentRowIndex + j);
                    model.setValue("billid", busnessBill.getLong("id"), currentRowIndex + j);
                    model.setValue("currency", currency, currentRowIndex + j);
                    if (SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(billtype)) {
                        model.setValue("tracetype", "fee", currentRowIndex + j);
                    }
                    model.setValue("amount", busnessBill.getBigDecimal(fieldMap.get("feeAmount")), currentRowIndex + j);
                    // The fee row's remaining amount uses feeUnMatchAmount; for types built with
                    // the seven-argument getFieldMap it is the same field as the main remaining
                    // amount.
                    model.setValue("unmatchamount", busnessBill.getBigDecimal(fieldMap.get("feeUnMatchAmount")), currentRowIndex + j);
                    j++;
                }
            } else {
                //收款方向：去重复数据后写入分录
                if (!checkSelectBillInEntry(busnessBill, billtype, tBillFieldMap, fieldInEntry, "buy")) {
                    if (entryentity.size() < currentRowIndex + j + 1
                            || !billtype.equals(model.getValue("billtype", currentRowIndex + j))) {
                        model.appendEntryRow("entryentity", currentRowIndex + j - 1, 1);
                    }
                    getPageCache().put("IndexFlase", "yes");
                    model.setValue("billtype", billtype, currentRowIndex + j);
                    model.setValue("billno", busnessBill.getString("billno"), currentRowIndex + j);
                    model.setValue("billid", busnessBill.getLong("id"), currentRowIndex + j);
                    if (fieldInEntry) {
                        model.setValue("billentryid", busnessBill.getLong(String.join(".", tBillFieldMap.get(entrykey), "id")), currentRowIndex + j);
                    }
                    model.setValue("currency", currency, currentRowIndex + j);
                    if (SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(billtype)) {
                        model.setValue("tracetype", "buy", currentRowIndex + j);
                    }
                    model.setValue("amount", busnessBill.getBigDecimal(fieldMap.get("amount")), currentRowIndex + j);
                    model.setValue("unmatchamount", busnessBill.getBigDecimal(fieldMap.get("unMatchAmount")), currentRowIndex + j);
                    j++;
                }
            }
        }
        if (errMsg.size() > 0) {
            // Repeated messages, for example one per entry of the same bill, are shown once,
            // separated by newlines.
            this.getView().showErrorNotification(errMsg.stream().distinct().reduce((s1, s2) -> String.join("\n", s1, s2)).get());
        }
        model.updateCache();
        // The row changes are flushed with updateCache, then the total is read from the show
        // parameter and matchamount is spread again over all linked rows, old and new.
        BigDecimal totalamount = (BigDecimal) this.getView().getFormShowParameter().getShowParameter().getCustomParam("totalamount");
        initMatchAmount(totalamount);

    }

    /**
     * Returns true when the bill, or its entry or trace leg, is already linked by some row, and
     * the caller then writes nothing for it. A null bill or type also returns true, so nothing is
     * written for it.
     */
    private boolean checkSelectBillInEntry(DynamicObject busnessBill, String billtype, Map<String, String> tBillFieldMap, boolean fieldInEntry, String tracetype) {
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        if (busnessBill == null || billtype == null) {
            return true;
        }
        // In entry mode a row counts as a repeat only when bill type, bill id and entry id all
        // match, so different entries of one bill can each get a row.
        if (tBillFieldMap.containsKey(entrykey) && fieldInEntry) {
            return entryentity.stream().anyMatch((o) -> billtype.equals(o.getString("billtype"))
                    && Long.compare(o.getLong("billid"), busnessBill.getLong("id")) == 0
                    && Long.compare(o.getLong("billentryid"), busnessBill.getLong(String.join(".", tBillFieldMap.get(entrykey), "id"))) == 0);
        } else if (SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(billtype)) {
            // 汇兑: 剩余可匹配金额为0 视为已选
            if (BigDecimal.ZERO.compareTo(busnessBill.getBigDecimal(tracetype + "unmatchamount")) == 0) {
                return true;
            }
            return entryentity.stream().anyMatch((o) -> billtype.equals(o.getString("billtype"))
                    && Long.compare(o.getLong("billid"), busnessBill.getLong("id")) == 0
                    && o.getString("tracetype").equals(tracetype));
        }
        // For every other case, one row per bill id of the same type counts as linked.
        return entryentity.stream().anyMatch((o) -> billtype.equals(o.getString("billtype"))
                && Long.compare(o.getLong("billid"), busnessBill.getLong("id")) == 0);
    }

    /**
     * Returns the validation messages for one queried bill, empty when it may be linked. Several
     * rules can fire at once, and the caller skips the bill if any message is returned.
     */
    private List<String> checkSelectBill(String billtype, DynamicObject busnessBill, boolean fieldInEntry) {
        List<String> errMsg = new ArrayList<>(1);
        // A bill already matched at header level can't then be matched per entry. ismatchbyhead is
        // read only for the three types whose field list from getBillField includes it.
        if ((SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billtype) || SourceBillTypeEnum.TRANSUPBILL.getValue().equals(billtype) || SourceBillTypeEnum.TRANSDOWNBILL.getValue().equals(billtype))
                && busnessBill.getBoolean("ismatchbyhead")) {
            if (fieldInEntry) {
                errMsg.add(String.format(ResManager.loadKDString("单据“%s”已经按头匹配，不支持按分录匹配。", "HandSelectBillPlugin_10", "fi-cas-formplugin"), busnessBill.getString("billno")));
            }
        }
        if (fieldInEntry && (SourceBillTypeEnum.TRANSUPBILL.getValue().equals(billtype) || SourceBillTypeEnum.TRANSDOWNBILL.getValue().equals(billtype))) {
            // Transfer bills matched per entry need the selected entry's state to be "normal".
            if (!"normal".equals(busnessBill.getString("entrys.state"))) {
                errMsg.add(String.format(ResManager.loadKDString("单据“%s”所选分录状态有误，请检查分录状态。", "HandSelectBillPlugin_9", "fi-cas-formplugin"), busnessBill.getString("billno")));
            }
        }
        if (fieldInEntry && SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billtype)) {
            // Agent pay bills can't be matched per entry when their amounts are encrypted or when
            // they pay in a different currency.
            if (busnessBill.getBoolean("isencryption")) {
                errMsg.add(String.format(ResManager.loadKDString("单据“%s”所选分录金额加密，不支持按分录匹配。", "HandSelectBillPlugin_11", "fi-cas-formplugin"), busnessBill.getString("billno")));
            }
            if (busnessBill.getBoolean("isdiffcur")) {
                errMsg.add(String.format(ResManager.loadKDString("单据“%s”为异币种付款单据，不支持按分录匹配。", "HandSelectBillPlugin_13", "fi-cas-formplugin"), busnessBill.getString("billno")));
            }
        }
        return errMsg;
    }

    /**
     * Chooses, by side and type, which bill fields hold the account, currency, amount, fee values
     * and remaining amount. The receipt side maps only the amount and remaining amount, and the
     * result is null for a type with no branch.
     */
    private Map<String, String> getBillFieldMap(boolean isPay, String billtype, boolean fieldInEntry) {
        Map<String, String> fieldMap = null;
        String unMatchAmount = "unmatchamount";
        if (isPay) {
            unMatchAmount = "unmatchamountpay";
            switch (billtype) {
                case "fca_transdownbill":
                    if (fieldInEntry) {
                        // In entry mode the transfer-down amount and remaining amount come from
                        // the selected entry; in header mode they come from the bill header.
                        fieldMap = getFieldMap("accountbank", "currency", "entrys.transamt", "accountbank", "currency", null, "entrys.entryunmatchamount");
                    } else {
                        fieldMap = getFieldMap("accountbank", "currency", "amount", "accountbank", "currency", null, "unmatchamount");
                    }
                    break;
                case "ifm_transhandlebill":
                    fieldMap = getFieldMap("agentpayeraccount", "currency", "actpayamt", "agentpayeraccount", "currency", null, unMatchAmount);
                    break;
                case "cas_agentpaybill":
                    if (fieldInEntry) {
                        // In entry mode agent pay uses the entry amount and entry remaining amount
                        // and no fee field. In header mode it uses dpamt plus the "fee" field,
                        // which closedCallBack adds onto the amount.
                        fieldMap = getFieldMap("payeracctbank", "currency", "entry.e_amount",
                                "feeactbank", "feecurrency", null, "entry.entryunmatchamount");
                    } else {
                        fieldMap = getFieldMap("payeracctbank", "dpcurrency", "dpamt",
                                "feeactbank", "feecurrency", "fee", "unmatchamount");
                    }
                    break;

                case "cas_exchangebill":
                    // Exchange bills have separate remaining fields for the sell leg and the
                    // commission leg, so only the eight-argument form is used here.
                    fieldMap = getFieldMap("sellingaccount", "sellingcurrency", "sellamount",
                            "paycommissionaccount", "commissioncurrency", "commissionamount", "sellunmatchamount", "feeunmatchamount");
                    break;
                case "cas_paybill":
                    fieldMap = getFieldMap("payeracctbank", "dpcurrency", "totalpayamt",
                            "feeactbank", "feecurrency", null, unMatchAmount);
                    break;
                case "cas_paybill_synonym":
                case "cas_paybill_dcep":
                    fieldMap = getFieldMap("payeracctbank", "dpcurrency", "totalpayamt",
                            "feeactbank", "feecurrency", null, unMatchAmount);
                    break;
                case "cas_paybill_cash":
                    fieldMap = getFieldMap("payeracctbank", "dpcurrency", "totalpayamt",
                            "feeactbank", "feecurrency", null, unMatchAmount);
                    break;

                case "cas_recbill":
                    // A receipt bill on the payment side maps only the amount and remaining
                    // amount.
                    fieldMap = getFieldMap("actrecamt", unMatchAmount);
                    break;
                case "cas_paybill_spanmainpart":
                    fieldMap = getFieldMap("payeracctbank", "dpcurrency", "dpamt", "feeactbank", "feecurrency", "fee", unMatchAmount);
                    break;
                default:
                    break;
            }
        } else {
            // Receipt side: payment-bill variants use dpamt, exchange bills use their buy leg, and
            // transfer-up bills follow entry or header mode.
            unMatchAmount = "unmatchamountrec";
            if ("cas_recbill".equals(billtype)) {
                fieldMap = getFieldMap("actrecamt", unMatchAmount);
            } else if ("cas_exchangebill".equals(billtype)) {
                fieldMap = getFieldMap("buyamount", "buyunmatchamount");
            } else if ("cas_paybill".equals(billtype) || "cas_paybill_synonym".equals(billtype)
                    || "cas_paybill_dcep".equals(billtype)
                    || "cas_paybill_cash".equals(billtype)
                    || "cas_paybill_spanmainpart".equals(billtype)) {
                fieldMap = getFieldMap("dpamt", unMatchAmount);
            } else if (SourceBillTypeEnum.TRANSUPBILL.getValue().equals(billtype)) {
                if (fieldInEntry) {
                    fieldMap = getFieldMap("entrys.transamt", "entrys.entryunmatchamount");
                } else {
                    fieldMap = getFieldMap("amount", "unmatchamount");
                }

            }
        }
        return fieldMap;
    }


    /**
     * Builds the field-name map; feeAmount is put only when given, so containsKey("feeAmount")
     * tells closedCallBack whether a fee amount field exists for this type.
     */
    private Map<String, String> getFieldMap(String acct, String currency, String amount, String feeAcct, String feeCurrency, String feeAmount, String unMatchAmount, String feeUnMatchAmount) {
        Map<String, String> fieldMap = new HashMap<>(8);
        fieldMap.put("amount", amount);
        fieldMap.put("unMatchAmount", unMatchAmount);
        fieldMap.put("feeUnMatchAmount", feeUnMatchAmount);
        fieldMap.put("acct", acct);
        fieldMap.put("currency", currency);
        fieldMap.put("feeAcct", feeAcct);
        fieldMap.put("feeCurrency", feeCurrency);
        if (feeAmount != null) {
            fieldMap.put("feeAmount", feeAmount);
        }
        return fieldMap;
    }

    private Map<String, String> getFieldMap(String acct, String currency, String amount, String feeAcct, String feeCurrency, String feeAmount, String unMatchAmount) {
        // Uses the main remaining field for the fee row as well, for types with no separate fee
        // remaining field.
        return getFieldMap(acct, currency, amount, feeAcct, feeCurrency, feeAmount, unMatchAmount, unMatchAmount);
    }

    /**
     * Two-key form for types that need no account, currency or fee fields; the other keys are
     * absent from the map.
     */
    private Map<String, String> getFieldMap(String amount, String unMatchAmount) {
        Map<String, String> fieldMap = new HashMap<>(2);
        fieldMap.put("amount", amount);
        fieldMap.put("unMatchAmount", unMatchAmount);
        return fieldMap;
    }

    /**
     * Every type gets "id,billno". Transfer-up and transfer-down add ismatchbyhead and the entrys
     * collection with entry id and state. Agent pay adds the header flags and the entry collection
     * with its id. Example: agent pay maps entrykey to "entry" and "entry" to "entry.id".
     */
    private Map<String, String> getBillField(String billtype) {
        Map<String, String> tBillField = new HashMap<>(3);
        tBillField.put(billtype, "id,billno");
        if (SourceBillTypeEnum.TRANSUPBILL.getValue().equals(billtype) || SourceBillTypeEnum.TRANSDOWNBILL.getValue().equals(billtype)) {
            tBillField.put(billtype, "id,billno,ismatchbyhead");
            tBillField.put(entrykey, "entrys");
            tBillField.put("entrys", "entrys.id,entrys.state");
        } else if (SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billtype)) {
            tBillField.put(billtype, "id,billno,ismatchbyhead,isencryption,actpayamount,billstatus,isdiffcur");
            tBillField.put(entrykey, "entry");
            tBillField.put("entry", "entry.id");
        }
        return tBillField;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Yes on the amount-mismatch prompt posts the match anyway; No leaves the popup open.
        if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes) && callBackId.equals(IS_ENABLE_CALLBACK)) {
            confirmToAccount();
        } else if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes) && callBackId.equals(IS_CLEAR_CALLBACK)) {
            // 清除所有行
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // The new type is taken from the first row that has one, which is the first row whose
            // change raised the prompt.
            String billtype = entryentity.stream().filter((o) -> CasHelper.isNotEmpty(o.getString("billtype"))).map((o) -> o.getString("billtype")).findFirst().orElse(null);
            // The cache is updated before the rows are rewritten, so the type check in
            // propertyChanged compares each row with the new type rather than the old one.
            this.getPageCache().put("billtype", billtype);
            List<String> entryFieldList = Arrays.asList("billno", "amount", "billid", "tracetype", "unmatchamount", "billentryid", "matchamount");
            // Rows are kept but unlinked: each gets the new type and loses its bill fields.
            for (int i = 0; i < entryentity.size(); i++) {
                this.getModel().setValue("billtype", billtype, i);
                for (String entryField : entryFieldList) {
                    this.getModel().setValue(entryField, null, i);
                }
            }
        } else if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Cancel) && callBackId.equals(IS_CLEAR_CALLBACK)) {
            // Cancel keeps the old type: the cached value, which propertyChanged did not
            // overwrite, is written back to the current row.
            this.getPageCache().put("IndexFlase", "yes");
            String billtype = this.getPageCache().get("billtype");
            int currentRow = this.getModel().getEntryCurrentRowIndex("entryentity");
            this.getModel().setValue("billtype", billtype, currentRow);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // Runs only after a successful btnok operation.
        if (("btnok".equals(operateKey)) && (opResult.isSuccess())) {
            // 按交易明细汇总金额分配匹配金额后与未匹配合计金额比较
            BigDecimal totalamount = (BigDecimal) this.getView().getFormShowParameter().getShowParameter().getCustomParam("totalamount");
            // matchamount is recomputed first so the rows reflect the current total before
            // posting.
            initMatchAmount(totalamount);
            DynamicObjectCollection entryentity = (DynamicObjectCollection) this.getModel().getValue("entryentity");
            BigDecimal amount = entryentity.stream().map(o -> o.getBigDecimal("unmatchamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Compares the rows' summed remaining amounts with the detail total. Example: total
            // 500 with rows of 300 and 300 asks for confirmation; rows adding up to 200 give an
            // error; exactly 500 posts at once.
            if (amount.compareTo(totalamount) > 0) {
                this.getView().showConfirm(ResManager.loadKDString("所选单据合计金额不等于交易明细发生金额，是否继续关联？", "HandSelectBillPlugin_3", "fi-cas-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(IS_ENABLE_CALLBACK, this));
                return;
            } else if (amount.compareTo(totalamount) < 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("所选业务单据未匹配合计金额不能小于交易明细金额。", "HandSelectBillPlugin_4", "fi-cas-formplugin"));
                return;
            }
            confirmToAccount();
        }
    }

    private void confirmToAccount() {
        Object selectIdParam = this.getView().getFormShowParameter().getCustomParam("selectId");
        // selectId is a JSON array of the selected transaction detail ids.
        List<Object> selectId = JSONArray.parseArray(selectIdParam.toString(), Object.class);
        // 通过id加载所选交易明细
        String bunessType = (String) this.getView().getFormShowParameter().getCustomParam("type");
        // Payment details are loaded from bei_intelpay and receipt details from bei_intelrec, as
        // full objects by id.
        String tDataEntityType = "pay".equals(bunessType) ? "bei_intelpay" : "bei_intelrec";
        DynamicObject[] details = BusinessDataServiceHelper.load(
                selectId.toArray(), EntityMetadataCache.getDataEntityType(tDataEntityType));
        // 已关联业务单据的分录行
        List<DynamicObject> collect = getModel().getEntryEntity("entryentity").stream().filter((o2) -> o2.get("billid") != null)
                .collect(Collectors.toList());
        //多选合并标记
        Set<String> CheckCollect = collect.stream().
                map(o2 -> String.join(",", o2.getString("billid"), o2.getString("billentryid"), o2.getString("tracetype"))).collect(Collectors.toSet());
        //  登账
        List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(details.length * CheckCollect.size());
        Date traceDate;
        String amountProp;

        if (details.length > 1) {
            // Several details may be linked to one bill or leg only; more than one distinct link
            // stops posting with a notice.
            if (CheckCollect.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("多条交易明细只能关联一条业务单据,请检查。", "HandSelectBillPlugin_5", "fi-cas-formplugin"));
                return;
            }
            if (CheckCollect.size() == 1 && collect.get(0).getString("billno") != null) {
                String billtype = collect.get(0).getString("billtype");
                String billno = collect.get(0).getString("billno");
                Long billid = collect.get(0).getLong("billid");
                Long billEntryId = collect.get(0).getLong("billentryid");
                String tracetype = collect.get(0).getString("tracetype");
                // All details in the batch share the latest business date among them.
                traceDate = Arrays.stream(details).map((o2) -> o2.getDate("bizdate")).reduce((a, b) -> a.compareTo(b) > 0 ? a : b).orElse(null);
                if ("pay".equals(bunessType)) {
                    amountProp = "debitamount";
                } else {
                    amountProp = "creditamount";
                }
                // One match entry per detail, each using the detail's own debit (payments) or
                // credit (receipts) amount and all pointing at the single linked bill. Example:
                // three details and one bill give three entries.
                Arrays.stream(details).forEach(entryEntity -> tAutoMatchInfoList.add(new AutoMatchInfoParam(
                        tDataEntityType, entryEntity.getString("billno"),
                        entryEntity.getLong("id"), billtype,
                        billno, billid, billEntryId,
                        entryEntity.getLong("currency.id"), tracetype,
                        entryEntity.getBigDecimal(amountProp),
                        entryEntity.getString("bankcheckflag"), traceDate)));

            }
        } else {
            // With one detail, each row that has a type, a positive bill id and a non-zero
            // matchamount becomes one match entry.
            List<DynamicObject> entryentityList = getModel().getEntryEntity("entryentity").stream().filter(dynamicObject -> {
                String rowBillType = dynamicObject.getString("billtype");
                if (rowBillType == null || rowBillType.length() < 1) {
                    return false;
                } else if (Long.compare(dynamicObject.getLong("billid"), 0L) <= 0) {
                    //false 跳过本次循环
                    return false;
                } else if (BigDecimal.ZERO.compareTo(dynamicObject.getBigDecimal("matchamount")) == 0) {
                    return false;
                } else {
                    return true;
                }
            }).collect(Collectors.toList());
            String bankcheckflag = details[0].getString("bankcheckflag"); // 所有条目共用
            traceDate = details[0].getDate("bizdate"); // 同样用于所有条目的日期
            entryentityList.forEach((entryEntity) -> {
                // Uses the row's matchamount from initMatchAmount as the matched amount, and the
                // single detail's number, id, currency, check flag and date.
                AutoMatchInfoParam autoMatchInfoParam = new AutoMatchInfoParam(
                        tDataEntityType,
                        details[0].getString("billno"),
                        details[0].getLong("id"),
                        entryEntity.getString("billtype"),
                        entryEntity.getString("billno"),
                        entryEntity.getLong("billid"),
                        entryEntity.getLong("billentryid"),
                        details[0].getLong("currency.id"),
                        entryEntity.getString("tracetype"),
                        entryEntity.getBigDecimal("matchamount"),
                        bankcheckflag,
                        traceDate);
                tAutoMatchInfoList.add(autoMatchInfoParam);
            });
        }
        // 调用自动匹配服务完成手工匹配
        DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute",
                new Object[]{tAutoMatchInfoList, ReceredWayEnum.HANDMATCH.getValue(), null, true, null});
        HashMap<String, String> returnData = new HashMap<>();
        returnData.put("flag", "ok");
        getView().returnDataToParent(returnData);
        getView().close();
    }

    /**
     * Spreads the total over linked rows greedily, smallest remaining amount first. Each row takes
     * its full remaining amount while the total covers it, then one row takes the rest, and every
     * later row gets zero.
     */
    private void initMatchAmount(BigDecimal totalamount) {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // 未匹配金额小的分录优先分配匹配金额
        BigDecimal canMatchAmount = totalamount;
        // A missing total counts as zero, which sets every linked row's matchamount to zero.
        if (canMatchAmount == null) {
            canMatchAmount = BigDecimal.ZERO;
        }
        BigDecimal unMatchAmount = null;
        // Example: total 500 and remaining amounts 300, 100 and 400 are handled as 100, 300, 400
        // and get 100, 300 and the last 100.
        List<DynamicObject> sortedEntity = entryentity.stream().sorted(Comparator.comparing(v -> v.getBigDecimal("unmatchamount")))
                .collect(Collectors.toList());
        for (int i = 0; i < sortedEntity.size(); i++) {
            DynamicObject entry = sortedEntity.get(i);
            // Rows without a bill keep their matchamount.
            if (Long.compare(entry.getLong("billid"), 0L) == 0) {
                continue;
            }
            int seq = entry.getInt("seq");
            unMatchAmount = entry.getBigDecimal("unmatchamount");
            if (BigDecimal.ZERO.compareTo(canMatchAmount) != 0 && canMatchAmount.compareTo(unMatchAmount) >= 0) {
                // seq is 1-based and the model row index is 0-based, hence seq - 1.
                this.getModel().setValue("matchamount", unMatchAmount, seq - 1);
                canMatchAmount = canMatchAmount.subtract(unMatchAmount);
                continue;
            }
            this.getModel().setValue("matchamount", canMatchAmount, seq - 1);
            canMatchAmount = BigDecimal.ZERO;
        }
    }

    private void changeTitle() {
        Label selectedLabel = this.getControl("labelap");
        Label totalLabel = this.getControl("labelap1");
        Object selectIdParam = this.getView().getFormShowParameter().getCustomParam("selectId");
        // The count shown is the number of detail ids in the selectId JSON array.
        List<Object> selectId = JSONArray.parseArray(selectIdParam.toString(), Object.class);
        StringBuilder selectedText = new StringBuilder();
        selectedText.append(String.format(ResManager.loadKDString("所选的%s条交易明细中", "HandSelectBillPlugin_6", "fi-cas-formplugin"), selectId.size())).append("，");
        BigDecimal totalamount = (BigDecimal) this.getView().getFormShowParameter().getCustomParam("totalamount");
        // The total is shown with four decimal places; totalamount must be present here, since a
        // null value makes setScale throw NullPointerException.
        String totalText = String.format(ResManager.loadKDString("汇总金额为%s", "HandSelectBillPlugin_7", "fi-cas-formplugin"), totalamount.setScale(4, 4));
        selectedLabel.setText(selectedText.toString());
        totalLabel.setText(totalText);
    }
}
