/*
 * A dialog that lists payment documents a receipt bill can be reversed against, lets the user pick
 * one, checks it, and then runs either the return operation (button btnok, key "refund") or the
 * refund operation (button btnokreturnmoney, key "returnmoney"). The receipt id and the opening
 * key come from the custom params "billId" and "operateKey". On bind and on each search the grid
 * is rebuilt: settlement-centre receipts draw from ifm_transhandlebill, and all other receipts
 * draw from cas_paybill and cas_agentpaybill. The calls run in a set order: a click validates the
 * first selected row and asks for confirmation, and confirmCallBack invokes the matching
 * operation. beforeDoOperation then passes the selection and amount as operation variables, and
 * afterDoOperation notifies the parent view and closes this dialog on success. The steps share
 * state through the page cache (the receipt's business type and the decoded amounts of encrypted
 * rows) and through the refundLogExecutor field.
 */
package kd.fi.cas.formplugin.workbench;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.log.RefundLogExecutor;
import kd.fi.cas.pojo.ReceiptRefund;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * @Description:收款单退款蓝字付款单/付款申请单退回 弹窗
 */
public class ReceivingBillRefundPlugin extends AbstractFormPlugin implements SearchEnterListener {
    private final static Log logger = LogFactory.getLog(ReceivingBillRefundPlugin.class);
    /**
     * Set only in beforeDoOperation for the ifm_refund and ifm_returnmoney keys and read in
     * afterDoOperation to save the operation result; it stays null for the other keys, so those
     * write no refund log here.
     */
    private RefundLogExecutor refundLogExecutor;

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Pressing enter in this search box calls search(), which rebuilds the grid with the typed
        // text and the ticked account fields.
        Search search = getControl("searchap");
        search.addEnterListener(this);
        // Both buttons go to click(), where the key tells the return path (btnok) from the refund
        // path (btnokreturnmoney).
        this.addClickListeners("btnok", "btnokreturnmoney");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A null search text tells getPageData to use the receipt's payer account number as the
        // default filter and to write it back into the search box.
        getPageData(null, Collections.singleton("payeebanknum"));
        setDynamicBillTitle();
    }

    private void setDynamicBillTitle() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The key the dialog was opened with decides the title here and, in getPageData, which
        // button is shown and which documents are queried.
        String operateKey = (String) showParameter.getCustomParam("operateKey");
        Label labelTitle = getControl("labeltitle");
        String titleName = "";
        // 确认退票
        if ("refund".equals(operateKey)) {
            titleName = ResManager.loadKDString("确认退票", "ReceivingBillRefundPlugin_10", "fi-cas-formplugin", new Object[0]);
        } else if ("returnmoney".equals(operateKey)) {
            // 确认退款
            titleName = ResManager.loadKDString("确认退款", "ReceivingBillRefundPlugin_11", "fi-cas-formplugin", new Object[0]);
        }
        // Any key other than "refund" or "returnmoney" leaves the title as the empty string.
        labelTitle.setText(titleName);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        List<Map<String, Object>> searchFields = evt.getSearchFields();
        // Collects the field names of every ticked search field; if none are ticked the set stays
        // empty, and pageData then searches on both payee name and payee bank number.
        Set<String> searchKeys = new HashSet<>(2);
        if (EmptyUtil.isNoEmpty(searchFields)) {
            for (Map<String, Object> searchField : searchFields) {
                List<String> fieldNames = (List<String>) searchField.get("fieldName");
                searchKeys.addAll(fieldNames);
            }
        }
        // A search always passes non-null text, so unlike the first bind it never overwrites the
        // search box.
        getPageData(searchText, searchKeys);
    }

    /**
     * @param searchText 搜索框内容
     * @param searchKeys 勾选的账号字段
     */
    private void getPageData(String searchText, Set<String> searchKeys) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long recbillId = (Long) showParameter.getCustomParam("billId");
        String operateKey = (String) showParameter.getCustomParam("operateKey");
        // Without a receipt id nothing is loaded and the grid keeps whatever rows it already had.
        if (null == recbillId) {
            return;
        }
        // Only the listed properties are loaded; later code reads payer, amounts, fee, business
        // type and account fields from this object.
        DynamicObject recbill = BusinessDataServiceHelper.loadSingle(recbillId, "cas_recbill",
                "payername,actrecamt,fee,receivingtype.ispartreceivable,receivingtype.ispartreceivable,payer,currency.id,receivingtype.biztype,inneraccount.company.id,accountbank.id,payeracctbanknum");
        // The null case only happens on the first bind from afterBindData, so the first search
        // uses the payer's account number and the box shows that value.
        if (searchText == null) {
            searchText = recbill.getString("payeracctbanknum");
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            Map<String, String> map = new HashMap<>();
            map.put("payeebanknum", searchText);
            //重新将对方缺省账号信息放入收款银行账号搜索框内
            clientViewProxy.invokeControlMethod("searchap", "setSearchCondition", new Object[]{map});
        }
        String receivingTypeBizType = recbill.getString("receivingtype.biztype");
        // Cached because confirmCallBack runs on a later request and needs this type to choose
        // between the ifm_ and the plain operation keys.
        this.getPageCache().put("receivingtype_biztype", receivingTypeBizType);
        // Settlement-centre receipts fill the grid from ifm_transhandlebill; every other type
        // fills it from payment bills and agent payment bills.
        if (PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(receivingTypeBizType)) {
            // 集算中心收款
            internalSettlement(operateKey, recbill, searchText);
        } else {
            // 非集算中心收款
            pageData(recbillId, recbill, operateKey, searchText, searchKeys);
        }
    }

    /**
     * 集算中心收款：退款、退票从退汇单取出付款数据放入弹窗中
     */
    private void internalSettlement(String operateKey, DynamicObject recbill, String searchText) {
        // Exactly one of the two buttons is visible: the refund button only for "returnmoney", and
        // btnok for any other key.
        getView().setVisible("returnmoney".equals(operateKey), "btnokreturnmoney");
        getView().setVisible(!"returnmoney".equals(operateKey), "btnok");
        // 查询蓝字退汇单
        List<QFilter> lstFilters = new ArrayList<>(4);
        // The search text is matched fuzzily against either the payee name or the payee bank
        // number of the ifm_transhandlebill.
        lstFilters.add(new QFilter("payeename", QCP.ftlike, searchText).or("payeebanknum", QCP.ftlike, searchText));
        // For "refund" the candidates must have been paid from the receipt's own bank account; for
        // "returnmoney" their payee must be the receipt's payer; any other key adds no second
        // filter.
        if ("refund".equals(operateKey)) {
            lstFilters.add(new QFilter("agentpayeraccount.id", QCP.equals, recbill.getLong("accountbank.id")));
        } else if ("returnmoney".equals(operateKey)) {
            lstFilters.add(new QFilter("payee", QCP.equals, recbill.get("payer")));
        }
        DynamicObjectCollection bills = RefundHelper.loadIfmTransHandleBills(recbill, lstFilters);
        List<ReceiptRefund> list = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            // Both the target bill type and the bill type are ifm_transhandlebill, so click() runs
            // neither of its validation branches for these rows and goes straight to confirmation.
            ReceiptRefund receiptRefund = new ReceiptRefund(bill.getLong("id"), "ifm_transhandlebill",
                    bill.getString("billno"), bill.getString("payeracctbank.number"), bill.getLong("currency.id"),
                    bill.getBigDecimal("actpayamt"), bill.getString("payeename"), bill.getString("payeebanknum"),
                    bill.getString("description"), bill.getString("usage"), bill.getString("sourcebilltype"), "ifm_transhandlebill");
            list.add(receiptRefund);
        }
        // 加载弹窗中的值
        appendEntryRow(list);
    }

    /**
     * 将查询到的单据信息插入到弹出窗的表格里(集算中心收款用)
     */
    private void appendEntryRow(List<ReceiptRefund> list) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Old rows are deleted first, so each search replaces the grid instead of appending to it.
        model.deleteEntryData("entryentity");
        // The rows are created between beginInit and endInit, and the grid is redrawn once by
        // updateView at the end.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[]{"id", "targetbilltype", "billno",
                "payeracctbank", "currency", "actpayamt", "payee", "payeebanknum", "description", "usage", "sourcebilltype", "billtype", "entryid"});
        for (ReceiptRefund receiptRefund : list) {
            vs.addRow(new Object[]{receiptRefund.getId(), receiptRefund.getTargetBillType(), receiptRefund.getBillNo(),
                    receiptRefund.getPayerAccountBank(), receiptRefund.getCurrency(), receiptRefund.getPaymentAmt(),
                    receiptRefund.getPayee(), receiptRefund.getPayeeBankNum(), receiptRefund.getDescription(),
                    receiptRefund.getUsage(), receiptRefund.getSourceBillType(), receiptRefund.getBillType(), 0L
            });
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        getView().updateView("entryentity");
    }

    /**
     * 加载蓝字付款单、付款申请单弹窗中的值(非集算中心收款用)
     *
     * @param operateKey 操作类型
     * @param searchText 搜索框内容
     * @param searchKeys 勾选的账号字段
     */
    private void pageData(Long recbillId, DynamicObject recbill, String operateKey, String searchText, Set<String> searchKeys) {
        // When the receiving type allows partial receipt, only payment bills are listed and agent
        // payment bill rows are never loaded.
        Boolean ispartreceivable = recbill.getBoolean("receivingtype.ispartreceivable");
        DynamicObjectCollection paybills;
        //蓝单退款的数据
        DynamicObjectCollection agentpaybills = null;
        List<QFilter> lstFilters = new ArrayList<>(10);
        // 退款
        if ("returnmoney".equals(operateKey)) {
            getView().setVisible(true, "btnokreturnmoney");
            getView().setVisible(false, "btnok");
            // Which field each half of the OR uses depends on the ticked fields: none or both
            // ticked searches payee name or bank number, only "payee" searches name twice, and
            // only "payeebanknum" searches bank number twice.
            lstFilters.add(new QFilter(searchKeys.contains("payee") ? "payeename" : "payeebanknum", QCP.ftlike, searchText)
                    .or(searchKeys.contains("payeebanknum") ? "payeebanknum" : "payeename", QCP.ftlike, searchText));
            //过滤同业存款业务蓝字的跨组织预付款单
            lstFilters.add(new QFilter("billtype", QCP.not_in, Arrays.asList(new Long[]{BillTypeConstants.PAYBILL_SYN, BillTypeConstants.PAYBILL_SPAN})));
            // The refund path loads payment bills through the refund loader; the return path below
            // uses the renote loader with the same kind of filter.
            paybills = RefundHelper.loadPaymentBillRefund(recbillId, lstFilters);
            //非部分核销的时候才需要处理蓝单退款数据
            if (!ispartreceivable) {
                // The list is cleared and reused because agent payment bills keep payee data on
                // their entries, so the same search is rebuilt with entry.payeename and
                // entry.payeeacctbank.
                lstFilters.clear();
                lstFilters.add(new QFilter(searchKeys.contains("payee") ? "entry.payeename" : "entry.payeeacctbank", QCP.ftlike, searchText).
                        or(searchKeys.contains("payeebanknum") ? "entry.payeeacctbank" : "entry.payeename", QCP.ftlike, searchText));
                agentpaybills = RefundHelper.loadAgentRefundPayBill(recbillId, lstFilters);
            }
        } else {
            //退回
            getView().setVisible(false, "btnokreturnmoney");
            getView().setVisible(true, "btnok");
            lstFilters.add(new QFilter(searchKeys.contains("payee") ? "payeename" : "payeebanknum", QCP.ftlike, searchText).
                    or(searchKeys.contains("payeebanknum") ? "payeebanknum" : "payeename", QCP.ftlike, searchText));
            paybills = RefundHelper.loadPaymentBillRenote(recbillId, lstFilters);
            if (!ispartreceivable) {
                lstFilters.clear();
                lstFilters.add(new QFilter(searchKeys.contains("payee") ? "entry.payeename" : "entry.payeeacctbank", QCP.ftlike, searchText).
                        or(searchKeys.contains("payeebanknum") ? "entry.payeeacctbank" : "entry.payeename", QCP.ftlike, searchText));
                agentpaybills = RefundHelper.loadAgentRenotePayBill(recbillId, lstFilters);
            }
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        //删除旧的数据
        model.deleteEntryData("entryentity");
        model.beginInit();
        // The columns are added one by one in the same order as in appendEntryRow, and each row
        // array below must follow that order.
        TableValueSetter vs = new TableValueSetter(new String[]{});
        vs.addField("id");
        vs.addField("targetbilltype");
        vs.addField("billno");
        vs.addField("payeracctbank");
        vs.addField("currency");
        vs.addField("actpayamt");
        vs.addField("payee");
        vs.addField("payeebanknum");
        vs.addField("description");
        vs.addField("usage");
        vs.addField("sourcebilltype");
        vs.addField("billtype");
        vs.addField("entryid");
        // Each payment bill row has cas_paybill as both target and bill type and entry id 0, so
        // click() validates it at bill level.
        for (DynamicObject dynamicObject : paybills) {
            vs.addRow(new Object[]{dynamicObject.get("id"), "cas_paybill", dynamicObject.get("billno"),
                    dynamicObject.get("payeracctbank.bankaccountnumber"), dynamicObject.get("currency.id"),
                    dynamicObject.get("actpayamt"), dynamicObject.get("payeename"), dynamicObject.get("payeebanknum"),
                    dynamicObject.get("description"), dynamicObject.get("usage"), dynamicObject.get("sourcebilltype"), "cas_paybill", 0L});

        }
        if (agentpaybills != null && agentpaybills.isEmpty() == false) {
            BigDecimal recAmt;
            BigDecimal recFee;
            for (DynamicObject dynamicObject : agentpaybills) {
                boolean encryption = dynamicObject.getBoolean("isencryption");
                // Read again on every pass from the same receipt; actrecamt plus fee is the limit
                // that each agent entry amount is compared with.
                recAmt = recbill.getBigDecimal("actrecamt");
                recFee = recbill.getBigDecimal("fee");
                //本次退款只能小于等于原收款实收+收款手续费
                BigDecimal actRecAmtFee = recAmt.add(recFee);
                // The entry amount is stored encoded and is decoded here before it is compared or
                // shown.
                BigDecimal agentPayAmt = AgentPayBillHelper.decodeAmount(dynamicObject.getString("entry.e_encryptamount"));
                // An entry is listed only if it was paid, has not been refunded, and, for
                // "returnmoney" or "refund", its decoded amount is at least actrecamt plus fee;
                // e.g. with actrecamt 100 and fee 2 the limit is 102, so an entry of 101 is
                // dropped and one of 102 is kept.
                if (dynamicObject.getBoolean("entry.e_issuccess") == true && dynamicObject.getBoolean("entry.e_isrefund") == false
                        && !("returnmoney".equals(operateKey) && agentPayAmt.compareTo(actRecAmtFee) < 0) && !("refund".equals(operateKey) && agentPayAmt.compareTo(actRecAmtFee) < 0)) {
                    // For encrypted bills the plain amount goes only into the page cache under
                    // billno#entryid and the grid cell is left null; getActPayAmt reads it back
                    // with the same key.
                    if (encryption) {
                        String entryActPayAmtKey = dynamicObject.get("billno") + "#" + dynamicObject.get("entry.id");
                        this.getPageCache().put(entryActPayAmtKey, agentPayAmt.toString());
                        agentPayAmt = null;
                    }
                    // The real entry id is stored so that click() can load this single agent bill
                    // entry for validation.
                    vs.addRow(new Object[]{dynamicObject.get("id"), "cas_agentpaybill", dynamicObject.get("billno"),
                            dynamicObject.get("payeracctbank.bankaccountnumber"), dynamicObject.get("currency.id"),
                            agentPayAmt, dynamicObject.get("entry.payeename"), dynamicObject.get("entry.payeeacctbank"),
                            dynamicObject.get("description"), dynamicObject.get("entry.e_remark"), dynamicObject.get("sourcebilltype"), "cas_agentpaybill",
                            dynamicObject.get("entry.id")
                    });
                }
            }
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        getView().updateView("entryentity");
    }

    /**
     * 按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        if ("btnok".equals(key) || "btnokreturnmoney".equals(key)) {
            // 获取选中行
            EntryGrid entry = (EntryGrid) this.getControl("entryentity");
            // Only the first selected row is validated and acted on, even if more rows are ticked.
            int[] rows = entry.getSelectRows();
            if (rows.length == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择要操作的数据。", "ReceivingBillRefundPlugin_0", "fi-cas-formplugin", new Object[0]));
            }
            // 当前收款单Id
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Long recbillId = (Long) showParameter.getCustomParam("billId");
            if (null == recbillId) {
                return;
            }
            // Only actrecamt and the receivable amounts of the entries are needed for the checks
            // below.
            DynamicObject recbill = BusinessDataServiceHelper.loadSingle(recbillId, "cas_recbill", "actrecamt,entry,entry.e_receivableamt");
            BigDecimal actrecamt = recbill.getBigDecimal("actrecamt");
            DynamicObjectCollection recCol = recbill.getDynamicObjectCollection("entry");
            // 收款单应收金额合计
            BigDecimal recAmtSum = recCol.stream().map(o -> o.getBigDecimal("e_receivableamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // The bill type column decides which validation runs; a row whose type is neither
            // cas_paybill nor cas_agentpaybill skips both branches.
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", rows[0]);
            String billtype = entryRowEntity.getString("billtype");
            Map<Long, BigDecimal> refundAMtMap;
            String msg;
            if ("cas_paybill".equals(billtype)) {
                // 获取所选的付款单Id
                long payBillId = entryRowEntity.getLong("id");
                // The whole payment bill is loaded because the write-back validators below receive
                // this object.
                DynamicObject payBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
                DynamicObjectCollection payCol = payBill.getDynamicObjectCollection("entry");
                BigDecimal payAmtSum = payCol.stream().map(o -> o.getBigDecimal("e_payableamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // 处理非费用明细单（存在收款单中是部分收款场景，收款单应收金额合计与勾选付款单的应付金额合计比较）
                if (recAmtSum.compareTo(payAmtSum) > 0) {
                    throw new KDBizException(ResManager.loadKDString("收款单应收金额超过所选付款单应付金额，请修改后再操作",
                            "ReceivingBillRefundPlugin_4", "fi-cas-formplugin", new Object[0]));
                }
                // 处理费用明细单（存在收款单中是部分收款场景，收款单实收金额与勾选付款单的应付金额比较）
                feeBillRefundVerify(payBill, payAmtSum, actrecamt);
                // 构建收款单与付款单退款金额对应MAP
                refundAMtMap = new HashMap<>(payCol.size());
                // Spreads the receivable total over the payment entries in order: with a total of
                // 150 and entries of 100, 80 and 30, the map gets 100, then 50, then 0, and the
                // total is used up.
                for (DynamicObject d : payCol) {
                    BigDecimal e_refundamt_i = d.getBigDecimal("e_payableamt");
                    if (e_refundamt_i.compareTo(recAmtSum) <= 0) {
                        recAmtSum = recAmtSum.subtract(e_refundamt_i);
                        refundAMtMap.put(d.getLong("id"), e_refundamt_i);
                    } else {
                        refundAMtMap.put(d.getLong("id"), recAmtSum);
                        recAmtSum = BigDecimal.ZERO;
                    }
                }
                Map<String, Object> params = new HashMap<>();
                params.put("refundrowamts", refundAMtMap);
                // The refund button validates as REFUNDVALIDATE and btnok switches to
                // RENOTEVALIDATE; the same choice is made again in the agent branch.
                WriteBackOperateEnum operateEnum = WriteBackOperateEnum.REFUNDVALIDATE;
                // btnok对应退票
                if ("btnok".equals(key)) {
                    operateEnum = WriteBackOperateEnum.RENOTEVALIDATE;
                }
                // Runs the payment write-back check first, with the per-entry refund amounts from
                // the map above.
                WriteBackValidateHelper.writeBackValidate(payBill, operateEnum, PaymentDisposeConsumer.class, params);
                // 校验单据来源是否是回写校验的单据,根据单据类型判断使用哪个校验工具,新旧校验结果合并
                String sourcebilltype = payBill.getString("sourcebilltype");
                // Source bill types outside the old list also go through the newer write-back
                // service, and any message it returns is raised as an error, so both results
                // count.
                if (!WriteBackValidateHelper.getOldValidateTypeBills().contains(sourcebilltype)) {
                    // 校验失败，根据规则返回错误信息
                    boolean erValidateBill = WriteBackValidateHelper.isErValidateBill(sourcebilltype);
                    msg = WriteBackServiceImpl.getInstance().validate(payBill, operateEnum, PaymentDisposeConsumer.class, sourcebilltype, !erValidateBill);
                    if (EmptyUtil.isNoEmpty(msg)) {
                        throw new KDBizException(msg);
                    }
                }
            } else if ("cas_agentpaybill".equals(billtype)) {
                //选择了蓝单退款
                Long entryId = entryRowEntity.getLong("entryid");
                // The agent bill is found through the selected entry id stored in the grid, not
                // through the bill id column.
                QFilter queryFilter = new QFilter("entry.id", QCP.equals, entryId);
                DynamicObject agentBill = BusinessDataServiceHelper.loadSingle("cas_agentpaybill", "sourcebilltype,isdiffcur,entry.sourceentryid,entry.e_issuccess," +
                        "entry.e_amount,entry.e_isrefund,entry.e_refundamt,entry.e_refunddes,entry.refundbillid,entry.refundtype", new QFilter[]{queryFilter});
                boolean isDiffCurrency = agentBill.getBoolean("isdiffcur");
                // Agent bills flagged with a different currency are rejected before any write-back
                // check runs.
                if (isDiffCurrency) {
                    throw new KDBizException(ResManager.loadKDString("暂不支持异币种付款业务退款退票。敬请期待后续优化。", "ReceivingBillRefundPlugin_5", "fi-cas-formplugin", new Object[0]));
                }
                DynamicObjectCollection entrys = agentBill.getDynamicObjectCollection("entry");
                Map<String, Object> refundAInfoMap = new HashMap<>(0);

                // Builds the entry values the write-back check is given: not successful, refunded,
                // and a refund amount equal to the receipt's receivable total; if no entry
                // matches, the map stays empty.
                for (DynamicObject row : entrys) {
                    if (entryId.equals(row.getLong("id"))) {
                        refundAInfoMap.put("e_issuccess", false);
                        refundAInfoMap.put("e_isrefund", true);
                        refundAInfoMap.put("e_refundamt", recAmtSum);
                        break;
                    }
                }
                Map<String, Object> params = new HashMap<>();
                WriteBackOperateEnum operateEnum = WriteBackOperateEnum.REFUNDVALIDATE;
                // btnok对应退票
                if ("btnok".equals(key)) {
                    operateEnum = WriteBackOperateEnum.RENOTEVALIDATE;
                }
                // Only the selected entry is passed, so the validation covers that one entry of
                // the agent bill.
                params.put("entryPks", Collections.singletonList(entryId));
                params.put("refundAInfoMap", refundAInfoMap);
                WriteBackValidateHelper.writeBackValidate(agentBill, operateEnum, AgentWriteBackConsumer.class, params);
                String sourcebilltype = agentBill.getString("sourcebilltype");
                if (!WriteBackValidateHelper.getOldValidateTypeBills().contains(sourcebilltype)) {
                    // 校验失败，根据规则返回错误信息
                    boolean erValidateBill = WriteBackValidateHelper.isErValidateBill(sourcebilltype);
                    msg = WriteBackServiceImpl.getInstance().validate(agentBill, operateEnum, AgentWriteBackConsumer.class, sourcebilltype, !erValidateBill);
                    if (EmptyUtil.isNoEmpty(msg)) {
                        throw new KDBizException(msg);
                    }
                }
            }
            // 退回
            if ("btnok".equals(key)) {
                this.getView().showConfirm(ResManager.loadKDString("是否确认退票？", "PaymentBillEdit_23_1", "fi-cas-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("CONFIRM_RENOTE_CALLBACK", this));
            } else if ("btnokreturnmoney".equals(key)) {
                //退款
                this.getView().showConfirm(ResManager.loadKDString("是否确认退款？", "PaymentBillEdit_23_2", "fi-cas-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("CONFIRM_REFUND_CALLBACK", this));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        logger.info("--退款-- ReceivingBillRefundPlugin.beforeDoOperation");
        FormOperate operate = (FormOperate) args.getSource();
        int[] rows = null;
        // Keys not listed here fall to default and get no extra handling.
        switch (operate.getOperateKey()) {
            // 正常的退款退票
            case "refund":
            case "returnmoney":
                beforeDoOperationRefundOrRenote(operate);
                break;
            // For the settlement-centre keys the selection variables are set first; this throws if
            // no row is selected, so rows[0] below is then present.
            case "ifm_refund":
            case "ifm_returnmoney":
                // 集算中心收款
                beforeDoOperationRefundOrRenoteIfm(operate);
                EntryGrid entry = (EntryGrid) this.getControl("entryentity");
                rows = entry.getSelectRows();
                Long revId = (Long) this.getView().getFormShowParameter().getCustomParam("billId");
                DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", rows[0]);
                // The log type is "refund" for ifm_returnmoney and "renote" for ifm_refund, paired
                // with the receipt id and the selected ifm_transhandlebill id.
                String operateType = "ifm_returnmoney".equals(operate.getOperateKey()) ? "refund" : "renote";
                refundLogExecutor = new RefundLogExecutor(revId, entryRowEntity.getLong("id"), operateType);
            // The ifm cases have no break, so they run on into default, which only breaks.
            default:
                break;
        }
    }

    /**
     * 退款、退票操作（非集算中心收款）
     *
     * @param operate 操作
     */
    private void beforeDoOperationRefundOrRenote(FormOperate operate) {
        int[] rows = null;
        IDataModel model = this.getModel();
        EntryGrid entry = (EntryGrid) this.getControl("entryentity");
        // 暂时默认只能选择一行,就都只取一行的数据
        rows = entry.getSelectRows();
        if (rows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要操作的数据。", "ReceivingBillRefundPlugin_0", "fi-cas-formplugin", new Object[0]));
        }
        DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", rows[0]);
        String targetbilltype = entryRowEntity.getString("targetbilltype");
        logger.info("targetbilltype:" + targetbilltype + ",e_actpayamt:" + entryRowEntity.getBigDecimal("actpayamt") + ",operate:" + operate.getOperateKey());
        //判断是否为付款单、收款单金额==付款单金额，且是退款按钮
        boolean paymentBillAndFullRefund = this.checkIsPaymentBillAndFullRefund(targetbilltype, entryRowEntity.getBigDecimal("actpayamt"), operate.getOperateKey());
        logger.info("--退款-- checkIsPaymentBillAndFullRefund:" + paymentBillAndFullRefund);
        // Full payment bill refunds, agent bill rows and every "refund" operation go this way;
        // only partial refunds of payment bills reach the else branch.
        if (paymentBillAndFullRefund || "cas_agentpaybill".equals(targetbilltype) || "refund".equals(operate.getOperateKey())) {
            operate.getOption().setVariableValue("isdooperate", SerializationUtils.toJsonString(true));
            this.getPageCache().put("isdooperate", "true");
            logger.info("走老的退款退票");
            // 退票
            if ("refund".equals(operate.getOperateKey())) {
                // The return operation gets the selection and receipt id but no amount.
                operate.getOption().setVariableValue("selected", SerializationUtils.toJsonString(rows));
                operate.getOption().setVariableValue("rebillid", SerializationUtils.toJsonString(this.getView().getFormShowParameter().getCustomParam("billId")));
            } else if ("returnmoney".equals(operate.getOperateKey())) {
                // 退款需传递付款金额
                operate.getOption().setVariableValue("selected", SerializationUtils.toJsonString(rows));
                operate.getOption().setVariableValue("rebillid", SerializationUtils.toJsonString(this.getView().getFormShowParameter().getCustomParam("billId")));
                // The amount comes through getActPayAmt so that encrypted agent rows, whose grid
                // cell is null, still pass their decoded amount from the page cache.
                Object actPayAmtObj = getActPayAmt(targetbilltype, rows[0]);
                operate.getOption().setVariableValue("actpayamt", SerializationUtils.toJsonString(actPayAmtObj));
            }
        } else {
            // The partial payment bill refund passes the same flags, plus the grid amount of the
            // first selected row taken directly.
            operate.getOption().setVariableValue("isdooperate", SerializationUtils.toJsonString(true));
            this.getPageCache().put("isdooperate", "true");
            operate.getOption().setVariableValue("selected", SerializationUtils.toJsonString(rows));
            operate.getOption().setVariableValue("rebillid", SerializationUtils.toJsonString(this.getView().getFormShowParameter().getCustomParam("billId")));
            operate.getOption().setVariableValue("actpayamt", SerializationUtils.toJsonString(getModel().getValue("actpayamt", rows[0])));
        }
    }

    /**
     * 退款、退票操作（集算中心收款）
     *
     * @param operate 操作
     */
    private void beforeDoOperationRefundOrRenoteIfm(FormOperate operate) {
        int[] rows;
        EntryGrid entry = (EntryGrid) this.getControl("entryentity");
        // 暂时默认只能选择一行,就都只取一行的数据
        rows = entry.getSelectRows();
        if (rows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要操作的数据。", "ReceivingBillRefundPlugin_0", "fi-cas-formplugin", new Object[0]));
        }
        // Settlement-centre operations get only the receipt id and the selected row indexes; no
        // amount is passed.
        operate.getOption().setVariableValue("rebillid", SerializationUtils.toJsonString(this.getView().getFormShowParameter().getCustomParam("billId")));
        operate.getOption().setVariableValue("selected", SerializationUtils.toJsonString(rows));
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        logger.info("--退款-- ReceivingBillRefundPlugin.afterDoOperation");
        FormOperate operate = (FormOperate) args.getSource();
        // The log is saved for both ifm keys whether or not the operation succeeded, as long as
        // beforeDoOperation created the executor.
        if (("ifm_returnmoney".equals(operate.getOperateKey()) || "ifm_refund".equals(operate.getOperateKey())) && refundLogExecutor != null) {
            refundLogExecutor.saveLog(args.getOperationResult());
        }
        // The ifm operations, "returnmoney" and "refund" notify the parent and close this dialog
        // only when the operation succeeded.
        if (("ifm_returnmoney".equals(operate.getOperateKey()) || "ifm_refund".equals(operate.getOperateKey())
                || "returnmoney".equals(operate.getOperateKey()) || "refund".equals(operate.getOperateKey())) && args.getOperationResult().isSuccess()) {
            logger.info("操作信息：" + SerializationUtils.toJsonString(args.getOperationResult()));
            // The notification is raised on the parent view and sent with sendFormAction, because
            // this dialog closes right after.
            IFormView parentView = this.getView().getParentView();
            parentView.showSuccessNotification(ResManager.loadKDString("退款/退票已完成，请确认相关单据结算信息是否准确。",
                    "ReceivingBillRefundPlugin_3", "fi-cas-formplugin", new Object[0]));
            this.getView().sendFormAction(parentView);
            IFormView view = this.getView();
            view.close();
            // The close is pushed to the client with sendFormAction on this dialog's own view.
            this.getView().sendFormAction(view);
        }
    }

    /**
     * @Desc: 退款场景，是否为付款单全额退款
     * @Param: targetbilltype付款单单据类型,actpayamt付款金额,operatekey操作
     * @Return: boolean
     */
    private boolean checkIsPaymentBillAndFullRefund(String targetbilltype, BigDecimal actpayamt, String operatekey) {
        Long billId = (Long) this.getView().getFormShowParameter().getCustomParam("billId");
        // The bill type is tested first, so the receipt is loaded in checkIsFullRefund only for
        // cas_paybill rows; the result is true only on the "returnmoney" key.
        return "cas_paybill".equals(targetbilltype) && checkIsFullRefund(billId, actpayamt) && "returnmoney".equals(operatekey);
    }

    /**
     * @Desc: 退款场景，收款金额=付款金额，即退款金额等于收款金额
     * @Param: rebillid：收款单id、actpayamt:付款单金额
     * @Return: boolean
     */
    private boolean checkIsFullRefund(Long rebillid, BigDecimal actpayamt) {
        // Loads the full receipt again to read actrecamt, independent of the receipt loaded in
        // getPageData.
        DynamicObject recbill = BusinessDataServiceHelper.loadSingle(rebillid, "cas_recbill");
        BigDecimal actrecamt = recbill.getBigDecimal("actrecamt");
        logger.info("--退款,收款单金额-- actrecamt:" + actrecamt);
        logger.info("--退款,付款单金额-- actpayamt:" + actpayamt);
        // compareTo ignores scale, so 100.00 against 100 counts as a full refund.
        if (actrecamt.compareTo(actpayamt) == 0) {
            return true;
        }
        return false;
    }

    /**
     * @Notes 获取所选行的付款金额
     **/
    private Object getActPayAmt(String targetBillType, int rowIndex) {
        Object actPayAmtObj;
        // For agent rows the decoded amount cached by pageData under billno#entryid is preferred;
        // when nothing is cached, because the bill is not encrypted, the grid value is used.
        if ("cas_agentpaybill".equals(targetBillType)) {
            // 蓝单退款：加密金额从页面缓存中取
            Object billno = getModel().getValue("billno", rowIndex);
            String entryActPayAmtKey = billno + "#" + getModel().getValue("entryid", rowIndex);
            String actPayAmtStr = this.getPageCache().get(entryActPayAmtKey);
            if (StringUtils.isNotEmpty(actPayAmtStr)) {
                actPayAmtObj = new BigDecimal(actPayAmtStr);
            } else {
                actPayAmtObj = getModel().getValue("actpayamt", rowIndex);
            }
        } else {
            // 其他（例如：付款单、蓝字退汇单）
            actPayAmtObj = getModel().getValue("actpayamt", rowIndex);
        }
        return actPayAmtObj;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        // Set by getPageData when the grid was filled; it decides between the ifm_ and the plain
        // operation key.
        String receivingTypeBizType = this.getPageCache().get("receivingtype_biztype");
        // Answering No runs no operation and keeps the dialog open.
        if (MessageBoxResult.Yes.equals(res)) {
            // The return confirmation runs ifm_refund or refund, and the refund confirmation runs
            // ifm_returnmoney or returnmoney; beforeDoOperation and afterDoOperation then handle
            // the chosen key.
            if (id.equals("CONFIRM_RENOTE_CALLBACK")) {
                // 退票
                if (PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(receivingTypeBizType)) {
                    // 集算中心收款
                    getView().invokeOperation("ifm_refund");
                } else {
                    // 非集算中心收款
                    getView().invokeOperation("refund");
                }
            } else if (id.equals("CONFIRM_REFUND_CALLBACK")) {
                // 退款
                if (PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(receivingTypeBizType)) {
                    // 集算中心收款
                    getView().invokeOperation("ifm_returnmoney");
                } else {
                    // 非集算中心收款
                    getView().invokeOperation("returnmoney");
                }
            }
        }
    }

    /**
     * 如果原付款单来源费用明细单,则校验付款金额合计等于收款金额且关联的费用明细单已结算
     */
    private static void feeBillRefundVerify(DynamicObject payBill, BigDecimal payAmtSum, BigDecimal actrecamt) {
        // Only payment bills sourced from cfm_feebill are checked; any other or empty source
        // passes without a query.
        String paySourceBillType = payBill.getString("sourcebilltype");
        if (EmptyUtil.isNotEmpty(paySourceBillType) && "cfm_feebill".equals(paySourceBillType)) {
            // 付款金额合计必须等于收款金额
            if (payAmtSum.compareTo(actrecamt) != 0) {
                throw new KDBizException(ResManager.loadKDString("付款金额合计与收款金额不相等。", "ReceivingBillRefundPlugin_6", "fi-cas-formplugin", new Object[0]));
            }
            long feeBillId = payBill.getLong("sourcebillid");
            // 查询关联的费用明细单是否已结算
            DynamicObject feeBill = QueryServiceHelper.queryOne("cfm_feebill", "id,issettle", new QFilter("id", QCP.equals, feeBillId).toArray());
            boolean issettle = feeBill.getBoolean("issettle");
            // An unsettled fee bill blocks the reversal with an error; a settled one lets click()
            // go on to the write-back checks.
            if (!issettle) {
                throw new KDBizException(ResManager.loadKDString("业务单据关联的费用明细单未结算付款。", "ReceivingBillRefundPlugin_7", "fi-cas-formplugin", new Object[0]));
            }
        }
    }
}
