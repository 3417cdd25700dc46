package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.ViewInputHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Edit plugin for the receiving bill. It handles payer dialogs, core bill selection, draft
 * selection and presentation draws in the close callbacks.
 */
public class ReceivingBillEdit extends CasBillEdit implements ClickListener, EntryGridBindDataListener {

    /**
     * Opens the add-payer dialog modally and passes the current header values it needs. The payee
     * site is passed only under hw control.
     */
    private void addPayer(OperationStatus status) {
        Map<String, Object> paramMap = new HashMap<>(16);
        if (isHwControl()) {
            paramMap.put("hw_payeesiteid", this.getValue("hw_payeesiteid"));
        }
        paramMap.put("org", this.getDynamicObject("org"));
        paramMap.put("asstActType", this.getString("payertype"));
        paramMap.put("currency", this.getPk("currency"));
        paramMap.put("billtype", this.getString("biztype"));
        paramMap.put("businesstype", this.getString("businesstype"));
        paramMap.put("settletype", this.getPk("settletype"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cas_recaddpayer");
        parameter.setStatus(status);
        parameter.getCustomParams().putAll(paramMap);
        parameter.setCloseCallBack(new CloseCallBack(this, "addpayer"));
        this.getView().showForm(parameter);
    }

    /**
     * Opens the change-payee dialog modally. The "virtual" flag comes from the current settlement
     * type.
     */
    private void changePayeePage() {
        DynamicObject settleType = this.getDynamicObject("settletype");
        Map<String, Object> payerInfo = new HashMap<>(8);
        payerInfo.put("virtual", BaseDataHelper.isSettleTypeVirtual(settleType));
        payerInfo.put("ReceivingBill", true);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cas_changepayee");
        parameter.getCustomParams().putAll(payerInfo);
        parameter.setCloseCallBack(new CloseCallBack(this, "changepayee"));
        this.getView().showForm(parameter);
    }

    @SdkDeprecated
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("changepayee".equals(e.getActionId())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> resultMap = (Map<String, Object>)e.getReturnData();
            if (resultMap != null) {
                changePayeeValue(resultMap);
            }
        }
        if ("addpayer".equals(e.getActionId())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> resultMap = (Map<String, Object>)e.getReturnData();
            if (resultMap != null) {
                addPayerValue(resultMap);
            }
        }

        // The submit dialog returns a boolean. Submit runs only when it is true.
        if ("beforeSubmit".equals(e.getActionId()) && e != null && e.getReturnData() != null) {
            boolean confirm = (boolean)e.getReturnData();
            if (confirm) {
                this.getView().invokeOperation("submit");
            }
        }
        if ("beforesubmitnew".equals(e.getActionId())) {
            // Submit-and-new runs only when the dialog returned the string "ok".
            String confirm = (String)e.getReturnData();
            if (confirm != null && confirm.equals("ok")) {
                this.getView().invokeOperation("submitandnew");
            }
        }
        // The returned data type depends on whether a core bill setting is cached for this page.
        // With a setting it is a list of maps, otherwise a ListSelectedRowCollection.
        if ("e_corebillno".equals(e.getActionId())) {
            Object returnData = e.getReturnData();
            if (!CasHelper.isEmpty(returnData)) {
                IDataModel model = this.getModel();
                int currentRowIndex = model.getEntryCurrentRowIndex("entry");
                // 选择的核心单据类型
                String coreBillType = (String)model.getValue("e_corebilltype", currentRowIndex);
                String coreBillSettingStr = this.getPageCache().get("CORE_BILL_SETTING");
                DynamicObject coreBillSetting = null;
                if (CasHelper.isNotEmpty(coreBillSettingStr)) {
                    coreBillSetting = SerializeHelper.deserializeDynamicObj("cas_corebill_setting", coreBillSettingStr);
                }
                // 分录有设置的，单独处理
                if (coreBillSetting != null) {
                    coreBillSettingClosedCallBack(returnData, model, coreBillType, currentRowIndex, coreBillSetting);
                } else {
                    srcDealClosedCallBack(returnData, model, coreBillType, currentRowIndex);
                }
            }
        }
        // 选择草稿回调
        if (StringUtils.equals(e.getActionId(), "CALLBACK_SELECTDRAFT")) {
            // A null or empty result leaves draftIdList null, so nothing is displayed or invoked.
            Map<String, Object> returnData = (HashMap<String, Object>)e.getReturnData();
            Object draftIdList = null;
            if (!EmptyUtil.isEmpty(returnData)) {
                draftIdList = returnData.get("draftBillIdList");
            }
            if (draftIdList != null) {
                // 1.界面显示草稿信息
                displayDraftInfo(draftIdList);
                // 2.调用填充
                OperateOption option = OperateOption.create();
                option.setVariableValue("draftids", JSON.toJSONString(draftIdList));
                option.setVariableValue("selectdraft", "true");
                this.getView().invokeOperation("receivingrec", option);
            }
        }
        // 选择交单后重新拉取分录数据
        if ("settletnumber".equals(e.getActionId())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
            if (EmptyUtil.isNoEmpty(rows)) {
                //清空当前之清单信息
                getModel().deleteEntryData("entry");
                getModel().deleteEntryData("detailinfo_entry");
                getModel().deleteEntryData("infoentry");
                CasBotpHelper.doDraw(this.getView(), "lc_present", this.getModel().getDataEntityType().getName(),
                    rows);
            }
        }

    }

    /**
     * Fills rows from the current one onward with bills picked under a core bill setting.
     * Settlement organization and core bill type are copied from the current row without firing
     * change handling.
     */
    private void coreBillSettingClosedCallBack(Object returnData, IDataModel model, String coreBillType,
        int currentRowIndex, DynamicObject coreBillSetting) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> coreBillCollection = (List<Map<String, Object>>)returnData;
        int entryRowCount = model.getEntryRowCount("entry");
        // Rows from the current one onward receive one selected bill each, so enough rows must
        // follow it. Example: 5 rows, current index 1, so 3 rows follow; 6 selected bills need 5
        // following rows, so 2 rows are appended after the last row and rows 1 to 6 are filled.
        int followingRowCount = entryRowCount - currentRowIndex - 1;
        if (coreBillCollection.size() - 1 > followingRowCount) {
            model.appendEntryRow("entry", entryRowCount - 1, coreBillCollection.size() - 1 - followingRowCount);
        }
        DynamicObject settleorg = (DynamicObject)model.getValue("e_settleorg", currentRowIndex);
        for (int i = 0; i < coreBillCollection.size(); i++) {
            Map<String, Object> selectedRow = coreBillCollection.get(i);
            int rowIndex = currentRowIndex + i;
            ViewInputHelper
                .setValWithoutPropChgEvt(this.getView(), this.getModel(), "e_settleorg", settleorg, rowIndex);
            ViewInputHelper
                .setValWithoutPropChgEvt(this.getView(), this.getModel(), "e_corebilltype", coreBillType, rowIndex);
            CoreBillSettingHelper
                .setClosedCallBackInfo(selectedRow, coreBillSetting, this.getView(), this.getModel(), rowIndex);
        }
    }

    /**
     * Fills rows from the current one onward with the selected core bills, including entry,
     * contract and, for repayment bills, amount details.
     */
    private void srcDealClosedCallBack(Object returnData, IDataModel model, String coreBillType, int currentRowIndex) {
        ListSelectedRowCollection coreBillCollection = (ListSelectedRowCollection)returnData;
        int entryRowCount = model.getEntryRowCount("entry");
        // Same row sizing as the setting-based path. Each selected bill fills one row from the
        // current row onward, and missing rows are appended after the last row.
        int followingRowCount = entryRowCount - currentRowIndex - 1;
        if (coreBillCollection.size() - 1 > followingRowCount) {
            model.appendEntryRow("entry", entryRowCount - 1, coreBillCollection.size() - 1 - followingRowCount);
        }
        DynamicObject settleorg = (DynamicObject)model.getValue("e_settleorg", currentRowIndex);
        // 当前表单标识，控制核心单据单据编号插件
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // This flag stays "true" only while the selected bills are written into the rows and is
        // set back to "false" at the end of this method. Other handlers read it from the form
        // parameters to tell this fill apart from manual input.
        formShowParameter.setCustomParam("isSelectCoreBillNo", "true");
        // 还款单计算金额
        Map<Integer, Long> actMap = new HashMap<>(coreBillCollection.size());
        for (int i = 0; i < coreBillCollection.size(); i++) {
            ListSelectedRow listSelectedRow = coreBillCollection.get(i);
            // The settlement organization is copied from the current row to every filled row, and
            // it is set with normal change handling before the core bill fields.
            model.setValue("e_settleorg", settleorg, currentRowIndex + i);
            // Values written between beginInit and endInit do not raise property-change handling,
            // so updateView is needed afterwards to show them on the client.
            getModel().beginInit();
            model.setValue("e_corebilltype", coreBillType, currentRowIndex + i);
            getModel().endInit();
            this.getView().updateView("e_corebilltype", currentRowIndex + i);
            getModel().beginInit();
            model.setValue("e_corebillno", listSelectedRow.getBillNo(), currentRowIndex + i);
            getModel().endInit();
            this.getView().updateView("e_corebillno", currentRowIndex + i);
            // 还款单特殊处理
            if (StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.REPAYMENTBILL.getValue())) {
                model.setValue("e_sourcebillid", listSelectedRow.getPrimaryKeyValue(), currentRowIndex + i);
                model.setValue("e_sourcebillentryid", listSelectedRow.getEntryPrimaryKeyValue(), currentRowIndex + i);
                // The row index is kept with the repayment entry id so that amounts can be fetched
                // in one query after the loop.
                actMap.put(currentRowIndex + i, (Long)listSelectedRow.getEntryPrimaryKeyValue());
            }
            model.setValue("e_corebillid", listSelectedRow.getPrimaryKeyValue(), currentRowIndex + i);
            String entryEntityKey = listSelectedRow.getEntryEntityKey();
            Object entryPKValue = listSelectedRow.getEntryPrimaryKeyValue();
            // Entry sequence and entry id are kept only when a bill entry was selected. Otherwise
            // both are cleared, so values from an earlier selection on a reused row do not remain.
            if (!kd.fi.cas.util.StringUtils.isEmpty(entryEntityKey) && !ObjectUtils.isEmpty(entryPKValue)) {
                QFilter[] filters = {new QFilter(entryEntityKey + ".id", "=", entryPKValue)};
                DynamicObject coreBill = QueryServiceHelper.queryOne(coreBillType, entryEntityKey + ".seq", filters);
                if (coreBill != null) {
                    model.setValue("e_corebillentryseq", coreBill.getString(entryEntityKey + ".seq"),
                        currentRowIndex + i);
                    model.setValue("e_corebillentryid", entryPKValue, currentRowIndex + i);
                }
            } else {
                model.setValue("e_corebillentryseq", null, currentRowIndex + i);
                model.setValue("e_corebillentryid", null, currentRowIndex + i);
            }
            // 设置合同单号
            getModel().beginInit();
            // Contract fields are filled only for sales orders and sales contracts. Both cases
            // point the row at conm_salcontract.
            if (ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType)
                || ClaimCoreBillTypeEnum.SALCONTRACT.getValue().equals(coreBillType)) {
                boolean isSalOrder = ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType);
                boolean isSelectEntry =
                    !kd.fi.cas.util.StringUtils.isEmpty(entryEntityKey) && !ObjectUtils.isEmpty(entryPKValue);
                boolean isMaterialEntry =
                    !kd.fi.cas.util.StringUtils.isEmpty(entryEntityKey) && "billentry".equals(entryEntityKey);
                if (isSelectEntry && isMaterialEntry) {
                    // A sales order carries contract number and row on its own entry. A sales
                    // contract is itself the contract, so its bill number and line number are
                    // used.
                    List<String> conGroupFields =
                        isSalOrder ? Arrays.asList(entryEntityKey + ".conbillnumber", entryEntityKey + ".conbillrownum",
                            entryEntityKey + ".conbillid", entryEntityKey + ".conbillentryid")
                            : Arrays.asList("id", "billno", entryEntityKey + ".lineno", entryEntityKey + ".id");
                    QFilter[] filters = {new QFilter(entryEntityKey + ".id", "=", entryPKValue)};
                    DynamicObject queryInfo =
                        QueryServiceHelper.queryOne(coreBillType, String.join(",", conGroupFields), filters);
                    if (queryInfo != null) {
                        model.setValue("conbillentity", "conm_salcontract", currentRowIndex + i);
                        model.setValue("conbillnumber", isSalOrder ? queryInfo.getString(entryEntityKey + ".conbillnumber")
                            : queryInfo.getString("billno"), currentRowIndex + i);
                        model.setValue("conbillrownum",
                            isSalOrder ? queryInfo.getString(entryEntityKey + ".conbillrownum")
                                : queryInfo.getString(entryEntityKey + ".lineno"),
                            currentRowIndex + i);
                    }
                } else {
                    // No material entry was chosen, so a sales order is looked up by header id and
                    // queryOne yields one entry's contract number. The contract row number is left
                    // blank.
                    if (isSalOrder) {
                        List<String> conGroupFields =
                            Arrays.asList("billentry.conbillnumber", "billentry.conbillrownum", "billentry.conbillid",
                                "billentry.conbillentryid");
                        QFilter filter = new QFilter("id", "=", listSelectedRow.getPrimaryKeyValue());
                        DynamicObject queryInfo =
                            QueryServiceHelper.queryOne(coreBillType, String.join(",", conGroupFields), new QFilter[] {filter});
                        if (queryInfo != null) {
                            model.setValue("conbillnumber", queryInfo.getString("billentry.conbillnumber"),
                                currentRowIndex + i);
                        }
                    }
                    model.setValue("conbillentity", "conm_salcontract", currentRowIndex + i);
                    model.setValue("conbillrownum", "", currentRowIndex + i);
                }
            }
            getModel().endInit();
            this.getView().updateView("conbillentity", currentRowIndex + i);
            this.getView().updateView("conbillnumber", currentRowIndex + i);
            this.getView().updateView("conbillrownum", currentRowIndex + i);
        }

        // 查找还款单计算金额
        if (StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.REPAYMENTBILL.getValue())) {
            // Repayment entries are queried once for all filled rows. If an entry id comes back
            // twice, the first record is kept.
            QFilter qFilter = new QFilter("er_repaymentbill.repaymententry.id", "in", actMap.values());
            Map<Long, DynamicObject> actpayamt =
                QueryServiceHelper
                    .query("er_repaymentbill",
                        "er_repaymentbill.repaymententry.id id, er_repaymentbill.repaymententry.orirepayamount orirepayamount, er_repaymentbill.repaymententry.orirecamount orirecamount,"
                            + "er_repaymentbill.repaymententry.remarks remarks,er_repaymentbill.repaymententry.sourceexpenseitem.id expenseitem",
                        new QFilter[] {qFilter})
                    .stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (m1, m2) -> m1));
            DynamicObject repayDy = null;
            for (Map.Entry<Integer, Long> act : actMap.entrySet()) {
                repayDy = actpayamt.get(act.getValue());
                if (EmptyUtil.isNoEmpty(repayDy)) {
                    // The open amount is repay amount minus already received amount. Example: 1000
                    // repaid and 300 received gives 700 for both the receivable and the actual
                    // amount.
                    this.getModel().setValue("e_receivableamt",
                        repayDy.getBigDecimal("orirepayamount").subtract(repayDy.getBigDecimal("orirecamount")),
                        act.getKey());
                    this.getModel().setValue("e_actamt",
                        repayDy.getBigDecimal("orirepayamount").subtract(repayDy.getBigDecimal("orirecamount")),
                        act.getKey());
                    this.getModel().setValue("e_remark", repayDy.get("remarks"), act.getKey());
                    this.getModel().setValue("e_expenseitem", repayDy.get("expenseitem"), act.getKey());
                } else {
                    // Rows whose repayment entry was not found are cleared rather than left with
                    // values from an earlier pick.
                    this.getModel().setValue("e_receivableamt", null, act.getKey());
                    this.getModel().setValue("e_actamt", null, act.getKey());
                    this.getModel().setValue("e_remark", null, act.getKey());
                    this.getModel().setValue("e_expenseitem", null, act.getKey());
                }
            }
        }

        formShowParameter.setCustomParam("isSelectCoreBillNo", "false");
    }

    /**
     * 初始化草稿信息
     */
    private void displayDraftInfo(Object draftIdList) {
        // An empty id list returns before any query or model change.
        if (EmptyUtil.isEmpty(draftIdList)) {
            return;
        }
        // 1.获取草稿获取最新可用额
        @SuppressWarnings("unchecked")
        List<Object> draftIds = (List<Object>)draftIdList;
        DynamicObjectCollection draftBills =
            QueryServiceHelper.query("cdm_draftbillf7", "id,rptype,currency", new QFilter[] {new QFilter("id", "in", draftIds)});
        Map<Long, BigDecimal> recNewAvailamountMap = DraftHelper.getNewestAvailamountMap(draftBills, "draft");
        // 2.全字段批量新增草稿信息分录
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Rows are created in batch inside beginInit, so no change handling runs per field. The
        // view is refreshed afterwards.
        model.beginInit();
        // Row values must follow the order in which the fields are added here.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("draftbillinfo");// 草稿主表
        vs.addField("recbillcurrency");
        vs.addField("transamount");// 初始值，摘录的是草稿可用余额
        vs.addField("draftbilllogid");
        vs.addField("srcbilltype");
        vs.addField("srcbillindex");
        for (DynamicObject draftBill : draftBills) {
            long draftId = draftBill.getLong("id");
            // A draft missing from the availability map gets a null amount. Log id is 0, source
            // bill type is cas_recbill and source index is 1 for every row.
            vs.addRow(new Object[] {draftId, draftBill.getLong("currency"), recNewAvailamountMap.get(draftId), 0,
                "cas_recbill", 1});
        }
        model.batchCreateNewEntryRow("cas_draftinfo", vs);
        model.endInit();
        this.getView().updateView("cas_draftinfo");
    }

    /**
     * Copies the payer and payer bank fields chosen in the dialog. Site and sales organization are
     * copied only under hw control, and the payer display is refreshed afterwards.
     */
    private void addPayerValue(Map<String, Object> resultMap) {
        this.setValue("payerformid", resultMap.get("payerformid"));
        this.setValue("payer", resultMap.get("payer"));
        this.setValue("payername", resultMap.get("payername"));
        this.setValue("payernumber", resultMap.get("payernumber"));
        if (isHwControl()) {
            this.setValue("hw_payeesiteid", resultMap.get("hw_payeesiteid"));
            this.setValue("scorg", resultMap.get("scorg"));
        }
        this.setValue("payeraccformid", resultMap.get("payeraccformid"));
        this.setValue("payeracctbank", resultMap.get("payeracctbank"));
        this.setValue("payeracctbanknum", resultMap.get("payeracctbanknum"));
        this.setValue("f7_payerbank", resultMap.get("payerbank"));
        this.setValue("payerbankname", resultMap.get("payerbankname"));
        setPayerInfo4Lb();
        this.getValue("f7_payerbank");

    }

    /**
     * Refreshes the payer card. Payer id is 0 when no payer is set, and the default picture is
     * used when no picture URL is found.
     */
    private void setPayerInfo4Lb() {
        IBillModel model = (IBillModel)this.getModel();
        String payername = this.getString("payername");
        Image payeePic = (Image)this.getControl("payeepic");
        long payeeId = 0L;
        if (model.getValue("payer") != null) {
            payeeId = Long.parseLong(model.getValue("payer").toString());
        }
        String payertype = this.getString("payertype");
        String defaultUrl = BaseDataHelper.getPictureUrl(payeeId, payertype);
        defaultUrl = defaultUrl == null ? "/kingdee/tmc/images/pc/icon/entrance/sky_fkf_80_80.png" : defaultUrl;
        // The display name is reloaded only for supplier, customer and user payers. Other payer
        // types keep the name already on the bill.
        if (!CasHelper.isEmpty(payeeId)) {
            DynamicObject obj = null;
            if (payertype.equals("bd_supplier") || payertype.equals("bd_customer")) {
                obj = BusinessDataServiceHelper.loadSingleFromCache(payeeId, payertype, "name");
            } else if (payertype.equals("bos_user")) {
                obj = BusinessDataServiceHelper.loadSingleFromCache(payeeId, payertype, "name");
            }
            if (obj != null) {
                payername = CasHelper.getLocalValue(obj, "name");
            }
        }
        this.setValue("payername", payername);
        this.setValue("payeenamev", payername);
        payeePic.setUrl(defaultUrl);
        ((Label)this.getControl("payerbanknumv"))
            .setText(kd.fi.cas.util.StringUtils.splitString((String)model.getValue("payeracctbanknum"), 4, " "));
        ((Label)this.getControl("payerbanknamev")).setText(this.getString("payerbankname"));
        // Exactly one of the two panels is visible: the add panel when there is no payer
        // information, the info panel when there is.
        boolean hasPayerInfo = hasPayerInfo();
        this.getView().setVisible(!hasPayerInfo, "flex_addpayee");
        this.getView().setVisible(hasPayerInfo, "flex_payeeinfo");
    }

    /**
     * Each field is written only when the dialog value differs, so unchanged fields trigger no
     * change handling.
     */
    private void changePayeeValue(Map<String, Object> returnMap) {
        // 业务组织
        DynamicObject new_org = (DynamicObject)returnMap.get("org");
        DynamicObject old_org = this.getDynamicObject("org");
        if (!CasHelper.isEquals(new_org, old_org)) {
            // The organization must be set before the base currency, settlement organization and
            // book date are derived, because the book date reads the organization back from the
            // model.
            this.setValue("org", new_org);
            DynamicObject cur = OrgHelper.getBaseCurrency((Long)new_org.getPkValue());
            this.setValue("basecurrency", cur);
            setSettleOrg(false);

            BookDateHelper.setBookDate(this.getPk("org"), this.getModel(), this.getView());
        }
        DynamicObject new_acctbank = (DynamicObject)returnMap.get("accountbank");
        DynamicObject old_acctbank = this.getDynamicObject("accountbank");
        if (!CasHelper.isEquals(new_acctbank, old_acctbank)) {
            this.setValue("accountbank", new_acctbank);
        }
        DynamicObject new_acctcash = (DynamicObject)returnMap.get("accountcash");
        DynamicObject old_acctcash = this.getDynamicObject("accountcash");
        if (!CasHelper.isEquals(new_acctcash, old_acctcash)) {
            this.setValue("accountcash", new_acctcash);
        }
        DynamicObject new_bank = (DynamicObject)returnMap.get("payeebank");
        DynamicObject old_bank = this.getDynamicObject("payeebank");
        if (!CasHelper.isEquals(old_bank, new_bank)) {
            this.setValue("payeebank", new_bank);
        }
        DynamicObject newOpenOrg = (DynamicObject)returnMap.get("openorg");
        DynamicObject oldOpenOrg = this.getDynamicObject("openorg");
        if (!CasHelper.isEquals(oldOpenOrg, newOpenOrg)) {
            this.setValue("openorg", newOpenOrg);
            // 同步改变子分录结算组织
            for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
                this.setValue("e_settleorg", CasHelper.isNotEmpty(newOpenOrg) ? newOpenOrg.getPkValue() : null, i);
            }
        }
        setPayeeInfo4Lb();
    }

}
