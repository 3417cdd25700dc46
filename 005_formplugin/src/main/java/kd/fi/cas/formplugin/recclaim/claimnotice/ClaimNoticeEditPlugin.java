/*
 * Drives the edit form of a claim notice bill. It attaches hyperlink listeners to four entry grids
 * and a row-binding listener to the main entry grid. On each data bind it sets field visibility
 * and captions, embeds appeal or change sub-forms, fills rows from merged child bills, picks the
 * default receiving or payment type, and draws a progress bar. Operation hooks can cancel an
 * account-confirm or cancel-confirm operation and open a modal selection form instead.
 * closedCallBack then re-invokes that operation with an option flag set to "1", so the second pass
 * skips the dialog branch. The page cache holds the original trade detail number, a shown-once
 * flag for the return reason, and the keys of dynamically added panels.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.entity.claim.NoticeClaimProgressBarNode;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.formplugin.recclaim.CommonOperationHandler;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.claim.ClaimValidateHelper;
import kd.fi.cas.result.InvokeResult;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.xnyos.CasShowBillUtil;

/**
 * description: 收款认领通知单编辑页面
 *
 */
public class ClaimNoticeEditPlugin extends BillEditPlugin implements HyperLinkClickListener, EntryGridBindDataListener {

    /**
     * Registers this plugin as the data-bind listener of the main entry grid only, so
     * entryGridBindData runs when that grid's rows are bound and can recolor them.
     */
    @Override
    public void initialize() {
        super.initialize();
        Control entryControl = getView().getControl("entryentity");
        EntryGrid entryGrid = (EntryGrid) entryControl;
        entryGrid.addDataBindListener(this);
    }

    /**
     * Hyperlink clicks from the pay, main, detail and ticket grids all arrive in hyperLinkClick,
     * which tells them apart by the clicked field name.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Control entryControl = getView().getControl("entryentity");
        Control detailEntryControl = getView().getControl("detailentryentity");
        Control ticketEntryControl = getView().getControl("ticketentryentity");
        Control payEntryControl = getView().getControl("payentity");
        EntryGrid entryGrid = (EntryGrid) entryControl;
        EntryGrid detailEntryGrid = (EntryGrid) detailEntryControl;
        EntryGrid ticketEntryGrid = (EntryGrid) ticketEntryControl;
        EntryGrid payEntryGrid = (EntryGrid) payEntryControl;
        payEntryGrid.addHyperClickListener(this);
        entryGrid.addHyperClickListener(this);
        detailEntryGrid.addHyperClickListener(this);
        ticketEntryGrid.addHyperClickListener(this);
    }

    /**
     * Only a click on the trade detail number does anything here: it looks up the source document
     * and opens it read-only in a new main tab.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals("tradedetailno", key)) {
            String businessType = (String) getModel().getValue("businesstype");
            String dataSource = (String) getModel().getValue("datasource");
            String billNo = (String) getModel().getValue("tradedetailno");
            // The same pair of conditions picks both the filter field and the entity. Business
            // type "recticket" with a data source other than "elerecticket" searches
            // cdm_receivablebill by draftbillno. A data source of "elerecticket" searches
            // cdm_electronic_sign_deal by billno. Every other case searches bei_transdetail_cas by
            // billno.
            QFilter billNoQf = new QFilter("recticket".equals(businessType) && !"elerecticket".equals(dataSource) ? "draftbillno" : "billno", "=", billNo);
            String entity = "recticket".equals(businessType) && !"elerecticket".equals(dataSource) ? "cdm_receivablebill" : "elerecticket".equals(dataSource) ? "cdm_electronic_sign_deal" : "bei_transdetail_cas";
            // The loaded rows serve only as an existence check; the form opened below uses the
            // header sourceid as its primary key, not a loaded id.
            DynamicObject[] ids = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{billNoQf});

            // The not-found message depends on which entity was searched: the receivable-bill
            // message, the generic message for the "elerecticket" source, or the bank transaction
            // message. Each case returns before opening anything.
            if ("recticket".equals(businessType)) {
                if (ids.length < 1 && !"elerecticket".equals(dataSource)) {
                    getView().showTipNotification(ResManager.loadKDString("未找到此应收票据，请检查该单是否已删除。", "ClaimNoticeEditPlugin_22", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                if (ids.length < 1) {
                    getView().showTipNotification(ResManager.loadKDString("该单未找到，请检查是否已删除。", "ClaimNoticeEditPlugin_45", "fi-cas-formplugin", new Object[0]));
                    return;
                }
            } else {
                if (ids.length < 1) {
                    getView().showTipNotification(ResManager.loadKDString("该银行收付处理单未找到，请检查该单是否已被删除。", "ClaimNoticeEditPlugin_21", "fi-cas-formplugin", new Object[0]));
                    return;
                }
            }
                // Reached only when at least one matching row exists, so the user never gets an
                // empty form for a deleted source.
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(entity);
                showParameter.setPkId(getModel().getValue("sourceid"));
                // The form opens in VIEW status and also carries the onlyView custom parameter for
                // the target form's own handling.
                showParameter.setCustomParam("onlyView", "onlyView");
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(showParameter);
        }
    }

    /**
     * Keeps the trade detail number effectively read-only: any edit is reverted to the value
     * cached in the first afterBindData.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if ("tradedetailno".equals(key)) {
            String newValue = String.valueOf(changeSet[0].getNewValue());
            // This depends on afterBindData having stored "tradedetailno" in the page cache. The
            // new value is turned into a string first, so a cleared field compares as "null".
            if (!getView().getPageCache().get("tradedetailno").equals(newValue)) {
                // Writing the cached value back fires propertyChanged again. The new value then
                // equals the cache, so the revert happens once and does not loop.
                getModel().setValue("tradedetailno", getView().getPageCache().get("tradedetailno"));
            }
        }
    }

    /**
     * Runs after every data load or refresh. Most header visibility and derived values are
     * recomputed here, so the same steps repeat on each refresh.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel dataModel = this.getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();

        if (dataEntity != null) {
            DynamicObject recType = (DynamicObject) dataModel.getValue("recpaytype"); // 收付类型
            if(recType != null) {
                String bizType = recType.getString("biztype");
                // The inner account fields are shown only when the receiving type's biztype equals
                // the SETTLCENTER_COLLECT value. When the type is null, their visibility is left
                // as it was.
                if(PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(bizType)) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"inneraccount"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"inneraccountname"});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"inneraccount"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"inneraccountname"});
                }
                // The receiving type's ispartreceivable flag shows or hides six entry columns
                // together: settle org, item name, material, core bill entry sequence, discount
                // amount and salesman.
                boolean ispartreceivable = recType.getBoolean("ispartreceivable");
                if(!ispartreceivable){
                    this.getView().setVisible(false, new String[]{"e_settleorg", "e_itemname", "e_material", "e_corebillentryseq", "e_discountamt", "e_saleman"});
                } else {
                    this.getView().setVisible(true, new String[]{"e_settleorg", "e_itemname", "e_material", "e_corebillentryseq", "e_discountamt", "e_saleman"});
                }
            }

            // 付款人展示特殊处理
            Boolean flag = false;
            // Payer display: when paymenttype is set and is not "other", the header payer value is
            // copied into the basedata payer field and its name goes into payertext. Otherwise
            // payertext takes the raw recpayer value. The flag then shows exactly one of
            // recbasepayer or recpayer.
            String payment = (String)dataModel.getValue("paymenttype");
            Object value = dataModel.getValue("recpayer");
            if (EmptyUtil.isNotEmpty(payment) && !StringUtils.equals(payment, "other")){
                dataModel.setValue("paymentbasetype", payment);
                dataModel.setValue("recbasepayer", value);
                DynamicObject recbasepayer = (DynamicObject)dataModel.getValue("recbasepayer");
                // Guards against a basedata payer that resolves to nothing, which would otherwise
                // fail on reading its name.
                if(EmptyUtil.isNoEmpty(recbasepayer)) {
                    dataModel.setValue("payertext", (recbasepayer.getString("name")));
                }
                flag = true;
            } else {
                dataModel.setValue("payertext", value);
            }
            this.getView().setVisible(flag, "recbasepayer");
            this.getView().setVisible(!flag, "recpayer");

            // The helper fields that hold the copied payment type and payer text stay hidden in
            // both branches; they only carry data.
            this.getView().setVisible(false, "paymentbasetype","payertext");

            // 消息提示
            Object chargereason = this.getModel().getValue("chargereason");
            // The return-reason message is shown at most once per page. The "chargereason" cache
            // entry is set to "yes" after the first display, so refreshes that rerun afterBindData
            // stay silent.
            if (chargereason != null && !"".equals(chargereason) && this.getPageCache().get("chargereason") == null) {
                String msg = String.format(ResManager.loadKDString("收款认领通知单（%1$s）已退单，退单原因：%2$s。", "ClaimNoticeEditPlugin_12", "fi-cas-formplugin"), this.getModel().getValue("billno"), chargereason);
                this.getView().showMessage(msg);
                this.getPageCache().put("chargereason", "yes");
            }

            // Panels added on an earlier bind are deleted first, using the comma-joined keys
            // stored in "addContainerCache". Without this, every refresh would add another set of
            // sub-form panels.
            Container flexPanel = this.getControl("flexpanelap");
            String addContainerCache = this.getPageCache().get("addContainerCache");
            if (EmptyUtil.isNotEmpty(addContainerCache)) {
                flexPanel.deleteControls(addContainerCache.split(","));
            }

            String claimstatus = (String) dataModel.getValue("claimstatus");
            // The appeal panel is visible only while the claim status is APPEAL or CHANGE. Any
            // other status hides it, and no claim bills are queried.
            if (!StringUtils.equals(claimstatus, ClaimStatusEnum.APPEAL.getValue()) && !StringUtils.equals(claimstatus, ClaimStatusEnum.CHANGE.getValue())) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
            } else {
                String claimNo = (String) dataModel.getValue("billno");
                // Finds this notice's claim bills of type APPEAL or CHANGE whose billstatus is "C"
                // and whose handle status is NOTCLAIM, matched through claimno against this bill's
                // number.
                QFilter qFilter = new QFilter("claimno", "=", claimNo);
                qFilter.and(new QFilter("claimtype", "in", new String[]{ClaimTypeEnum.APPEAL.getValue(), ClaimTypeEnum.CHANGE.getValue()}));
                qFilter.and(new QFilter("billstatus", "=", "C"));
                qFilter.and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue()));
                DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimbill", "id", new QFilter[]{qFilter});
                if (EmptyUtil.isNoEmpty(colls)) {
                    FlexPanelAp flex = null;
                    BillShowParameter showParameter = null;
                    StringBuilder flexNumber = new StringBuilder();
                    List<String> lst = new ArrayList<>(colls.length);
                    // Each matching claim bill gets its own new flex panel, keyed flexpanelaptemp
                    // plus the loop index, with a cas_claimappeal form shown inside it. For
                    // example, two bills create flexpanelaptemp0 and flexpanelaptemp1, and
                    // "flexpanelaptemp0,flexpanelaptemp1" is cached for deletion on the next bind.
                    for (int i = 0; i < colls.length; i++) {
                        // The builder is reused, so it is cleared before each key is built.
                        flexNumber.setLength(0);
                        flexNumber.append("flexpanelaptemp").append(i);
                        flex = new FlexPanelAp();
                        flex.setKey(flexNumber.toString());
                        flexPanel.addControls(Collections.singletonList(flex.createControl()));
                        showParameter = new BillShowParameter();
                        showParameter.setFormId("cas_claimappeal");
                        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                        showParameter.getOpenStyle().setTargetKey(flexNumber.toString());
                        lst.add(flexNumber.toString());
                        showParameter.setPkId(colls[i].getLong("id"));
                        this.getView().showForm(showParameter);
                    }
                    // Stores the keys only when at least one panel was added. If no claim bills
                    // match, the panel container stays in whatever visibility it had.
                    this.getPageCache().put("addContainerCache", String.join(",", lst));
                    this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap"});
                }
            }

            // 分单 数据删除
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // Removes main-entry rows whose e_claimtype is APPEAL or CHANGE and whose
            // e_handlestatus is false. All indexes are collected first and deleted in one call, so
            // earlier deletions cannot shift the positions of later ones.
            if (EmptyUtil.isNoEmpty(entryEntity)) {
                List<Integer> deleteindex = new ArrayList<>(entryEntity.size());
                for (int j = 0; j < entryEntity.size(); j++) {
                    if ((StringUtils.equals(entryEntity.get(j).getString("e_claimtype"), ClaimTypeEnum.APPEAL.getValue()) || StringUtils.equals(entryEntity.get(j).getString("e_claimtype"), ClaimTypeEnum.CHANGE.getValue())) && !entryEntity.get(j).getBoolean("e_handlestatus")) {
                        deleteindex.add(j);
                    }
                }
                if (!deleteindex.isEmpty()) {
                    int[] index = new int[deleteindex.size()];
                    for (int i = 0; i < deleteindex.size(); i++) {
                        index[i] = deleteindex.get(i);
                    }
                    getModel().deleteEntryRows("entryentity", index);
                }

            }

            // 更换标题
            changeCaption();

            //判断是否已合单，如合单变为全部可查看
            String mergestatus = (String) getModel().getValue("mergestatus");
            // A merged bill shows its child bills as rows in the detail or ticket grid, depending
            // on the business type. A bill that is not merged hides both of those grids.
            if (MergeStatusEnum.ALMARGE.getValue().equals(mergestatus)) {
                // 获取子单数据
                getDataToEntry();
            } else {
                getView().setVisible(false, new String[]{"detailentry", "ticketdetail"});
            }

            DynamicObjectCollection detailentryentity = getModel().getEntryEntity("detailentryentity");

            // 分录交易人
            Map<String, List<DynamicObject>> oppBankNumberMap = detailentryentity.stream().collect(Collectors.groupingBy(c -> c.getString("e_oppunit")));

            // Groups the detail rows by counterparty name. More than one distinct name hides the
            // header counterparty, shows the per-row column and clears the basedata payer. Zero or
            // one group keeps the header field instead, which also covers an empty grid.
            if(oppBankNumberMap.size() > 1){
                getView().setVisible(Boolean.FALSE,new String[]{"oppunit"});
                getView().setVisible(Boolean.TRUE,new String[]{"e_oppunit"});
                dataModel.setValue("recbasepayer", null);
            }else{
                getView().setVisible(Boolean.TRUE,new String[]{"oppunit"});
                getView().setVisible(Boolean.FALSE,new String[]{"e_oppunit"});
            }
        }


        // Only the first bind stores the trade detail number. Later refreshes keep that value,
        // which propertyChanged uses as the value to restore.
        if (getView().getPageCache().get("tradedetailno") == null) {
            getView().getPageCache().put("tradedetailno", (String) getModel().getValue("tradedetailno"));
        }
        // A nonzero pay amount marks a payment claim, so panel flexpanelap1 is relabelled through
        // a metadata update with the payment-result caption.
        BigDecimal payAmount = (BigDecimal) getModel().getValue("payamount");
        if (payAmount.compareTo(BigDecimal.ZERO) != 0) {//付款认领
            Map<String, Object> props = new HashMap<>(1);
            props.put("text", new LocaleString(ResManager.loadKDString("付款认领结果", "ClaimAppealEditPlugin_2", "fi-cas-formplugin")));
            getView().updateControlMetadata("flexpanelap1", props);
        }
        // 收款、付款类型取明细中未生成单据的类型，多种时取默认类型
        QFilter qFilter = new QFilter("biztype", "=", "110").and("default", "=", "1").and("enable", "=", "1");
        // The same filter (biztype "110", default and enabled) is used for both the payment and
        // the receiving bill type tables. The first loaded row is the fallback when the entries
        // mix several types.
        DynamicObject[] paymentBillType = BusinessDataServiceHelper.load("cas_paymentbilltype", "id,biztype,ispartpayment", new QFilter[]{qFilter});
        DynamicObject[] receivingBillType = BusinessDataServiceHelper.load("cas_receivingbilltype", "id,biztype,ispartreceivable", new QFilter[]{qFilter});
        String businessType = (String) getModel().getValue("businesstype");
        // The business type is matched against both the name and the value of the PAY enum, so
        // either stored form selects the payment branch.
        if (Arrays.asList(new String[]{BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()}).contains(businessType)) {
            DynamicObjectCollection payentity = this.getModel().getEntryEntity("payentity");
            // Counts distinct payment types among rows not yet turned into bills (e_paybillstatus
            // false). For example, types A, A and B with the B row already billed gives 1, so
            // paytype becomes A from the first unbilled row.
            long disTypeNum = payentity.stream().filter(payEntry -> !(payEntry.getBoolean("e_paybillstatus"))).map(payEntry -> payEntry.getDynamicObject("e_paymenttype")).distinct().count();

            if (disTypeNum == 1) {
                this.getModel().setValue("multipaymenttype", false);
                DynamicObject ePaymentType = null;
                for (DynamicObject entry : payentity) {
                    if (!entry.getBoolean("e_paybillstatus")) {
                        ePaymentType = entry.getDynamicObject("e_paymenttype");
                        break;
                    }
                }
                this.getModel().setValue("paytype",ePaymentType);
            } else if (disTypeNum > 1) {
                this.getModel().setValue("multipaymenttype", true);
                if(paymentBillType!=null&&paymentBillType.length != 0){
                    this.getModel().setValue("paytype", paymentBillType[0]);
                }
            } else if (disTypeNum == 0) {
                this.getModel().setValue("multipaymenttype", false);
                this.getModel().setValue("paytype", null);
            }
        } else {

            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // Same rule for receipts: counts distinct e_receivingtype values among rows whose
            // e_billstatus is false, then sets recpaytype and the multireceivingtype flag the same
            // way as the payment branch.
            long disTypeNum = entryentity.stream().filter(o ->!(o.getBoolean("e_billstatus"))).map(o -> o.getDynamicObject("e_receivingtype")).distinct().count();
            if (disTypeNum == 1) {
                this.getModel().setValue("multireceivingtype", false);
                DynamicObject eReceivingType = null;
                for (DynamicObject entry : entryentity) {
                    if (!entry.getBoolean("e_billstatus")) {
                        eReceivingType = entry.getDynamicObject("e_receivingtype");
                        break;
                    }
                }
                this.getModel().setValue("recpaytype", eReceivingType);

            } else if (disTypeNum > 1) {
                this.getModel().setValue("multireceivingtype", true);
                if(receivingBillType != null && receivingBillType.length != 0){

                    this.getModel().setValue("recpaytype", receivingBillType[0]);
                }
            } else if (disTypeNum == 0) {
                this.getModel().setValue("multireceivingtype", false);
                this.getModel().setValue("recpaytype", null);
            }
        }
        // Runs last, so the progress bar reads the data entity after all the header values above
        // have been set.
        processProgressBarPanel();
    }

    /**
     * Shows claim progress as a four- or five-node status chain plus a percentage bar. Chains of
     * any other length leave the panel untouched.
     */
    private void processProgressBarPanel() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        BigDecimal confirmedAmount = dataEntity.getBigDecimal("confirmedamount");
        // The bill counts as a receipt when reamount is above zero. The base amount is then
        // reamount; otherwise it is payamount.
        boolean rec = BigDecimal.ZERO.compareTo(dataEntity.getBigDecimal("reamount")) < 0;
        BigDecimal amount = rec ? dataEntity.getBigDecimal("reamount") : dataEntity.getBigDecimal("payamount");

        List<NoticeClaimProgressBarNode> progressStatusChain = RecClaimHelper.getAppealOrChangeProgressBarNodeChain(dataEntity);
        int nodeCount = progressStatusChain.size();
        // A five-node chain shows line4 and node4, and a four-node chain hides them. Nodes fill
        // controls nodeimg0..n and nodetext0..n in chain order.
        if (nodeCount == 4 || nodeCount == 5) {
            this.getView().setVisible(nodeCount == 5, "line4", "node4");
            int count = 0;
            for (NoticeClaimProgressBarNode node : progressStatusChain) {
                ((Image) (this.getView().getControl("nodeimg" + count)))
                        .setUrl(NoticeClaimProgressBarNode.getClaimBarImgByIndex(node.getImgIndex()));
                ((Label) (this.getView().getControl("nodetext" + count))).setText(ClaimStatusEnum.getName(node.getClaimStatus()));
                count++;
            }
            ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
            // Percent = confirmedamount / amount, rounded HALF_UP to 2 decimals, times 100,
            // truncated to int. For example, 250/1000 gives 0.25, so 25; 1/3 gives 0.33, so 33. A
            // zero or negative base gives 0 and avoids dividing by zero.
            bar.setPercent(BigDecimal.ZERO.compareTo(amount) < 0 ? confirmedAmount.divide(amount, 2, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).intValue() : 0);
            bar.start();
            // Both the panel and the bar are refreshed so the new images, texts and percent reach
            // the client.
            this.getView().updateView("progresspanelflex");
            this.getView().updateView("progressbarap");
        }
    }

    /**
     * Adapts captions to the business type. "recticket" relabels four fields for a draft bill,
     * copies tradetime into registtime, and hides the bank fields and tradetime. Every other type
     * hides the three draft-bill fields instead.
     */
    private void changeCaption() {
        String businesstype = (String) getModel().getValue("businesstype");
        if ("recticket".equals(businesstype)) {
            FieldEdit tradedetailno = (FieldEdit) getView().getControl("tradedetailno");
            tradedetailno.setCaption(new LocaleString(ResManager.loadKDString("票据号", "ClaimNoticeEditPlugin_17", "fi-cas-formplugin")));
            FieldEdit oppunit = (FieldEdit) getView().getControl("oppunit");
            oppunit.setCaption(new LocaleString(ResManager.loadKDString("交票人全称", "ClaimNoticeEditPlugin_18", "fi-cas-formplugin")));
            FieldEdit tradetime = (FieldEdit) getView().getControl("tradetime");
            tradetime.setCaption(new LocaleString(ResManager.loadKDString("登记日期", "ClaimNoticeEditPlugin_19", "fi-cas-formplugin")));
            getModel().setValue("registtime", getModel().getValue("tradetime"));
            FieldEdit detailid = (FieldEdit) getView().getControl("detailid");
            detailid.setCaption(new LocaleString(ResManager.loadKDString("承兑人名称", "ClaimNoticeEditPlugin_20", "fi-cas-formplugin")));
            this.getView().setVisible(false, "accountbank", "bank", "oppbanknumber", "oppbank", "tradetime");

        } else {
            this.getView().setVisible(false, "draftbilltype", "draftbillexpiredate", "drawername");

        }
    }

    /**
     * Fills the grid for a merged bill from its child notice bills. Single-bill header fields are
     * hidden because each child row carries its own values.
     */
    private void getDataToEntry() {
        this.getView().setVisible(false, "tradedetailno", "accountbank", "bank",
                "tradetime", "oppbanknumber", "oppbank", "detailid", "datasource",
                "draftbilltype", "draftbillexpiredate", "drawername", "description");

        List<DynamicObject> margeBills = RecClaimHelper.getAllChildNoticeBill(getModel().getDataEntity().getPkValue());

        String type = (String) getModel().getValue("businesstype");
        // Any business type other than "rec" or "pay" uses the ticket grid; "rec" and "pay" use
        // the detail grid. Only the chosen grid stays visible.
        if (!"rec".equals(type) && !"pay".equals(type)) {
            this.getView().setVisible(false, "detailentry");

            // 收款类型为电票
            DynamicObjectCollection ticketentryentity = (DynamicObjectCollection)this.getModel().getValue("ticketentryentity");
            BigDecimal sumreamount = BigDecimal.ZERO;
            for (DynamicObject margeBill : margeBills) {
                // Rows are appended with addNew straight into the model collection. The ticket id
                // comes from the child's sourceid, and hyperLinkClick later uses it to open the
                // receivable bill.
                DynamicObject ticketRow = ticketentryentity.addNew();
                ticketRow.set("e_ticketid", margeBill.get("sourceid"));
                ticketRow.set("e_ticketbillno", margeBill.getString("tradedetailno"));
                ticketRow.set("e_ticketamount", margeBill.getBigDecimal("reamount"));
                // A missing draft bill type gives an empty-string name instead of failing on a
                // null object.
                String name = margeBill.getDynamicObject("draftbilltype") == null ? "":margeBill.getDynamicObject("draftbilltype").getString("name");
                ticketRow.set("e_draftbilltype", name);// 票据类型
                ticketRow.set("e_ticketdescription", margeBill.getString("description"));
                ticketRow.set("e_ticketdate", margeBill.getDate("tradetime"));
                ticketRow.set("e_draftbillexpiredate", margeBill.getDate("draftbillexpiredate"));// 汇票到期日
                ticketRow.set("e_drawername", margeBill.getString("drawername"));// 出票人名称
                ticketRow.set("e_ticketname", margeBill.getString("detailid"));
                ticketRow.set("e_ticketsource", margeBill.getString("datasource"));// 票据来源
                sumreamount = sumreamount.add(margeBill.getBigDecimal("reamount"));
            }

            // The rows were added to the model collection directly, so the grid is refreshed
            // explicitly to display them.
            this.getView().updateView("ticketentryentity");
        }else {
            this.getView().setVisible(false, "ticketdetail");

            // 收款类型为非电票
            DynamicObjectCollection detailentryentity = (DynamicObjectCollection)this.getModel().getValue("detailentryentity");
            for (DynamicObject margeBill : margeBills) {
                DynamicObject detailRow = detailentryentity.addNew();
                detailRow.set("e_billno", margeBill.getString("tradedetailno"));// 交易流水
                detailRow.set("e_tracebillno", margeBill. getString("detailid"));// 交易单号
                detailRow.set("e_bankaccount", margeBill.get("accountbank"));// 银行账号
                detailRow.set("e_tracedate", margeBill.getDate("tradetime"));// 交易日期
                // A missing bank gives a null bank name for that row.
                String bankName = margeBill.getDynamicObject("bank") == null ? null : margeBill.getDynamicObject("bank").getString("name");
                detailRow.set("e_opeanbank", bankName);// 开户银行
                // The transaction amount column takes reamount for "rec" and payamount for "pay".
                detailRow.set("e_reamount", "rec".equals(type) ? margeBill.getBigDecimal("reamount") : margeBill.getBigDecimal("payamount"));// 交易金额
                detailRow.set("e_oppunit", margeBill. getString("oppunit"));// 交易人全称
                detailRow.set("e_oppbanknumber", margeBill.getString("oppbanknumber"));// 交易人账号
                detailRow.set("e_oppbank", margeBill.getString("oppbank"));// 交易人开户行
                detailRow.set("e_datasource", margeBill.getString("datasource"));// 数据来源
                detailRow.set("e_description", margeBill.getString("description"));// 摘要
            }
            this.getView().updateView("detailentryentity");
        }

    }

    /**
     * Intercepts operations before they run. Some branches cancel the operation and open a dialog
     * or a bill instead; others start a follow-up operation.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Closing clears the data-changed flag, so the close does not stop to ask about unsaved
        // edits.
        if("close".equals(operateKey)) {
            getModel().setDataChanged(false);
        } else if ("mytrackdown".equals(operateKey)) {
            Object primaryKeyValue = this.getModel().getDataEntity().getPkValue();
            // Reloads the notice by its primary key, then finds every claim bill whose claimno
            // equals the notice bill number.
            DynamicObject claimNoticeBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cas_claimcenterbill");
            //获取对应的认领单
            QFilter qFilter = new QFilter("claimno", "=", claimNoticeBill.getString("billno"));
            DynamicObject[] ids = BusinessDataServiceHelper.load("cas_claimbill", "id", new QFilter[]{qFilter});
            if (ids.length < 1) {
                getView().showTipNotification(ResManager.loadKDString("未找到相应的认领单，请检查数据是否已被删除。", "ClaimNoticeEditPlugin_0", "fi-cas-formplugin", new Object[0]));
                return;
            }
            // Exactly one claim bill opens as a bill in a new tab. Two or more open a
            // cas_claimbill list filtered to their ids. None shows a tip and returns.
            if (ids.length == 1) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("cas_claimbill");
                showParameter.setPkId(ids[0].getPkValue());
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(showParameter);
            } else {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("cas_claimbill");
                List<QFilter> qFilters = new ArrayList<>();
                Set<Object> pks = new HashSet(ids.length);
                for (DynamicObject targetBill : ids) {
                    pks.add(targetBill.getPkValue());
                }
                qFilters.add(new QFilter("id", "in", pks.toArray()));
                showParameter.getListFilterParameter().setQFilters(qFilters);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(showParameter);
            }
        } else if ("rejectclaim".equals(operateKey)) {
            String claimstatus = (String) getModel().getValue("claimstatus");
            // Rejection is blocked when the claim status is SURE: a tip is shown and the operation
            // is cancelled.
            if (ClaimStatusEnum.SURE.getValue().equals(claimstatus)) {
                getView().showTipNotification(ResManager.loadKDString("已入账的数据无法执行驳回操作。", "ClaimNoticeEditPlugin_1", "fi-cas-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("beforeaccount".equals(operateKey)) {
            Object primaryKeyValue = getModel().getDataEntity().getPkValue();
            // Runs the pre-check for accounting. On failure the operation is always cancelled: a
            // "showMessge" entry shows the message and refreshes, and a "showConfirm" entry asks
            // for confirmation, which is handled in confirmCallBack. On success, claimaccount is
            // invoked directly.
            InvokeResult ret = CommonOperationHandler.beforeAccount(primaryKeyValue);
            if (!ret.isSuccess()) {
                if (ret.get("showMessge") != null) {
                    getView().showMessage(ret.getMsg());
                    getView().invokeOperation("refresh");
                } else if (ret.get("showConfirm") != null) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("beforeaccount", this);
                    getView().showConfirm(ret.getMsg(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                }
                args.setCancel(true);
                return;
            }
            getView().invokeOperation("claimaccount");
        } else if ("claimaccount".equals(operateKey)) {
            OperateOption option = operate.getOption();
            // "claimPartConfirm" defaults to "0" on the first pass. closedCallBack sets it to "1"
            // when it re-invokes claimaccount, which skips the whole selection branch below.
            String partConfirmVerify = option.getVariableValue("claimPartConfirm", "0");

            Object primaryKeyValue = getModel().getDataEntity().getPkValue();
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // Partial confirmation applies when the org's system parameter claimpartconfirm is on,
            // or when the bill's own partconfirmflag is set.
            boolean claimPartConfirm = SystemParameterHelper.getParameterBoolean(this.getDynamicObject("org").getLong("id"), "claimpartconfirm");
            String businessType = dataEntity.getString("businesstype");
            BigDecimal unClaimAmount = dataEntity.getBigDecimal("unclaimamount");
            String claimStatus = dataEntity.getString("claimstatus");
            // The selection dialog is considered only for REC bills on the first pass that are not
            // merged and not in APPEAL status.
            if (StringUtils.equals(partConfirmVerify, "0")
                    && StringUtils.equals(businessType, BusinessTypeEnum.REC.getValue())
                    && !StringUtils.equals(MergeStatusEnum.ALMARGE.getValue(), dataEntity.getString("mergestatus"))
                    && !StringUtils.equals(claimStatus, ClaimStatusEnum.APPEAL.getValue())
                    && (claimPartConfirm || dataEntity.getBoolean("partconfirmflag"))) {
                DynamicObjectCollection recClaimEntries = dataEntity.getDynamicObjectCollection("entryentity");
                Set<Long> recOrgIdSet = recClaimEntries.stream().filter(recClaim -> EmptyUtil.isNoEmpty(recClaim.getDynamicObject("e_recorg"))).map(recClaim -> recClaim.getDynamicObject("e_recorg").getLong("id")).collect(Collectors.toSet());
                // The test reads as: unclaimed amount not zero, OR more than one distinct
                // receiving org among the entry rows. A fully claimed bill with one org passes
                // straight through to the operation.
                if (BigDecimal.ZERO.compareTo(unClaimAmount) != 0 || EmptyUtil.isNoEmpty(recOrgIdSet) && recOrgIdSet.size() > 1) {
                    QFilter filter = new QFilter("sourcetype", "=", "cas_claimcenterbill")
                            .and(new QFilter("sourceid", "=", primaryKeyValue.toString()))
                            .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
                            .and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue()));
                    // 操作的是变更通知单，取到的合计单据也必须是变更类型进行判断是否需要弹框选择
                    boolean isChange = StringUtils.equals(claimStatus, ClaimStatusEnum.CHANGE.getValue());
                    // For a CHANGE notice, only CHANGE-type claim bills count; the query otherwise
                    // takes audited, NOTCLAIM claim bills sourced from this notice.
                    if (isChange)
                        filter.and(new QFilter("claimtype", "=", ClaimTypeEnum.CHANGE.getValue()));
                    // Opens the dialog when a change notice has at least one such claim bill, or
                    // any other notice has at least two. For example, an ordinary notice with a
                    // single claim bill proceeds with no dialog.
                    DynamicObjectCollection claimList = QueryServiceHelper.query("cas_claimbill", "id,billno", new QFilter[]{filter});
                    if (EmptyUtil.isNoEmpty(claimList)
                            && (isChange ? claimList.size() > 0 : claimList.size() > 1)
                            ) {
                        // Claim bill numbers are deduplicated through a set and passed as a JSON
                        // list. The close callback id "cas_claimconfirmres" routes the user's
                        // choice back to closedCallBack.
                        Set<String> claimBillNoSet = claimList.stream().map(c -> c.getString("billno")).collect(Collectors.toSet());
                        FormShowParameter showParameter = new FormShowParameter();
                        showParameter.setFormId("cas_claimconfirmres");
                        showParameter.getOpenStyle().setShowType(ShowType.Modal);
                        showParameter.setCaption(ResManager.loadKDString("确认认领结果", "ClaimNoticeEditPlugin_48", "fi-cas-formplugin", new Object[0]));
                        showParameter.setCustomParam("claimBillNoList", SerializationUtils.toJsonString(new ArrayList<>(claimBillNoSet)));
                        showParameter.setCustomParam("id", primaryKeyValue);
                        showParameter.setCloseCallBack(new CloseCallBack(this, "cas_claimconfirmres"));
                        this.getView().showForm(showParameter);
                        args.setCancel(true);
                        return;
                    }
                }
            }
            // 完全认领 直接放行
        } else if (StringUtils.equals("cancelaccount", operateKey)) {
            OperateOption option = operate.getOption();
            // "cancelConfirmFlag" plays the same first-pass/second-pass role for cancelaccount
            // that claimPartConfirm plays for claimaccount.
            String cancelConfirmFlag = option.getVariableValue("cancelConfirmFlag", "0");

            Object primaryKeyValue = getModel().getDataEntity().getPkValue();
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            boolean partConfirmFlag = dataEntity.getBoolean("partconfirmflag");
            String businessType = dataEntity.getString("businesstype");
            // 仅处理收款且标记为部分确认的单据
            if (StringUtils.equals(cancelConfirmFlag, "0") && partConfirmFlag && StringUtils.equals(businessType, BusinessTypeEnum.REC.getValue())) {
                // 此类可选择的数据必须是下游暂存且处于已确认可认领状态
                InvokeResult invokeResult = ClaimValidateHelper.beforeCancelConfirmClaim(dataEntity);
                // A failed validation with a message cancels the operation. A failure that has no
                // message lets processing continue.
                if(!invokeResult.isSuccess() && EmptyUtil.isNotEmpty(invokeResult.getMsg())) {
                    getView().showTipNotification(invokeResult.getMsg());
                    args.setCancel(true);
                    return;
                }

                QFilter qFilter = new QFilter("sourcebilltype", "=", "cas_claimcenterbill").and("sourcebillid", "=", primaryKeyValue)
                        .and("billstatus", "=", BillStatusEnum.SAVE.getValue())
                        .and("isunclaim", "=", false);
                // Queries saved, not-unclaimed downstream receipt bills sourced from this notice.
                // The entry-level field means the query returns one row per downstream entry, so
                // one bill id can appear several times.
                DynamicObjectCollection relaRecBills = QueryServiceHelper.query("cas_recbill", "id,entry.e_sourcebillentryid", new QFilter[]{qFilter});
                if(!EmptyUtil.isNoEmpty(relaRecBills)){
                    getView().showTipNotification(ResManager.loadKDString("认领通知单：{0}下游不存在暂存的收款单，不允许取消确认认领结果。", "ClaimNoticeEditPlugin_53", "fi-cas-formplugin", dataEntity.getString("billno")));
                    args.setCancel(true);
                    return;
                }
                Set<String> canSelectClaimNoticeNoSet = new HashSet<>(16);
                DynamicObjectCollection recClaimEntries = dataEntity.getDynamicObjectCollection("entryentity");
                for(DynamicObject entry : recClaimEntries) {
                    // An entry is selectable when it is confirmed, not yet billed, and referenced
                    // by at least one downstream entry's source entry id; its claim bill number is
                    // collected.
                    if(entry.getBoolean("e_confirmed") && !entry.getBoolean("e_billstatus") && relaRecBills.stream().anyMatch(relaRec -> (relaRec.getLong("entry.e_sourcebillentryid") == entry.getLong("id"))) ) {
                        canSelectClaimNoticeNoSet.add(entry.getString("e_claimbill"));
                    }
                }
                // 按下游收款单分组，多张时弹框选择
                Map<Long, List<DynamicObject>> idGroupMap = relaRecBills.stream().collect(Collectors.groupingBy(relaRec -> relaRec.getLong("id")));
                // The row rows are grouped by receipt bill id. Only when more than one downstream
                // bill exists and some entry is selectable does a modal open for choosing;
                // otherwise cancelaccount runs directly.
                if(idGroupMap.size() > 1 && canSelectClaimNoticeNoSet.size() > 0) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("cas_claimconfirmres");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCaption(ResManager.loadKDString("取消确认认领结果", "ClaimNoticeEditPlugin_49", "fi-cas-formplugin", new Object[0]));
                    showParameter.setCustomParam("claimBillNoList", SerializationUtils.toJsonString(new ArrayList<>(canSelectClaimNoticeNoSet)));
                    showParameter.setCustomParam("id", primaryKeyValue);
                    // The callback id "cas_claimconfirmres_cancel" keeps this dialog's result
                    // apart from the confirm dialog, although both open the same form.
                    showParameter.setCloseCallBack(new CloseCallBack(this, "cas_claimconfirmres_cancel"));
                    this.getView().showForm(showParameter);
                    args.setCancel(true);
                    return;
                }

            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getCallBackId().equals("beforeaccount") && e.getResult() == MessageBoxResult.Yes) {
            getView().invokeOperation("claimaccount");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        switch (operateKey) {
            case "claim":
                if (result.isSuccess()) {
                    // The status is set to SURE in the model before the refresh reloads the bill.
                    getModel().setValue("claimstatus", ClaimStatusEnum.SURE.getValue());
                    getView().invokeOperation("refresh");
                }
                break;
            case "claimaccount":
                if (result.isSuccess())
                    getView().invokeOperation("refresh");
                break;
            case "transpond":
                // After a successful transpond, the user picker opens; the picked users are
                // handled in closedCallBack under "usercard_add".
                if (result.isSuccess())
                    userCardAdd();
                break;
            case "rejectclaim":
                if (result.isSuccess()) {
                    String billNo = (String) getModel().getValue("billno");
                    // After a successful reject, the claims that can be rejected are fetched. A
                    // failure shows its message through a success-style notification and stops
                    // there.
                    InvokeResult ret = CommonOperationHandler.beforeRejectClaim(billNo);
                    if (!ret.isSuccess()) {
                        getView().showSuccessNotification(ret.getMsg());
                        return;
                    }
                    List<Object[]> rejectDataRet = (List<Object[]>) ret.get("rejectData");
                    Map rejectData = new HashMap(rejectDataRet.size());
                    for (Object[] arr : rejectDataRet) {
                        Object e_claimbill = arr[0];
                        Object e_claimperson = arr[1];
                        // Each map key joins the claim bill and claim person with four spaces, and
                        // the value is the claim bill. The same bill with two persons gives two
                        // entries, and a repeated bill-person pair collapses into one.
                        rejectData.put(e_claimbill + "    " + e_claimperson, e_claimbill);
                    }
                    String json = SerializationUtils.toJsonString(rejectData);
                    showForm("cas_rejectclaimres", "cas_rejectclaim", json);
                }
                break;
            // cancelaccount and cancelclaim refresh whether or not the operation succeeded.
            case "cancelaccount":
            case "cancelclaim":
                getView().invokeOperation("refresh");
                break;
            case "mytrackdownrec":
                if (result.isSuccess())
                    getView().invokeOperation("trackdown");
        }
    }

    /**
     * Opens a modal, multi-select user lookup list of 960 by 580 with quick filter, org isolation
     * and permission checks. The selection returns under callback id "usercard_add".
     */
    private void userCardAdd() {

        ListShowParameter para = new ListShowParameter();
        para.setHasRight(true);
        para.setLookUp(true);
        para.setBillFormId("bos_user");
        para.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setMultiSelect(true);
        para.setShowUsed(true);
        para.setShowTitle(false);
        para.setStatus(OperationStatus.ADDNEW);
        para.setShowQuickFilter(true);
        para.setIsolationOrg(true);
        para.setCloseCallBack(new CloseCallBack(this, "usercard_add"));
        getView().showForm(para);
    }

    /**
     * Dispatches grid hyperlinks by field name. A negative row index is ignored in every branch.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String key = evt.getFieldName();
        // e_claimbill is read from the main entry and e_payclaimbill from the pay entry. Both are
        // looked up as cas_claimbill bill numbers, and the first match opens with onlyView "yes".
        boolean temp = StringUtils.equals(key, "e_claimbill") || StringUtils.equals(key, "e_payclaimbill");
        if (rowIndex > -1 && temp) {
            String e_claimbill = null;
            if (StringUtils.equals(key, "e_claimbill")) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
                e_claimbill = entryRowEntity.getString(key);
            } else {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("payentity", rowIndex);
                e_claimbill = entryRowEntity.getString(key);
            }

            QFilter billno = new QFilter("billno", "=", e_claimbill);
            DynamicObject[] ids = BusinessDataServiceHelper.load("cas_claimbill", "id", new QFilter[]{billno});
            if (ids.length < 1) {
                getView().showTipNotification(ResManager.loadKDString("认领单数据未找到，请检查是否已删除。", "ClaimNoticeEditPlugin_2", "fi-cas-formplugin", new Object[0]));
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("cas_claimbill");
            showParameter.setPkId(ids[0].getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("onlyView", "yes");
            this.getView().showForm(showParameter);
        }

        // A detail-row trade number opens the matching bei_transdetail_cas bill read-only, or
        // shows a not-found tip.
        if (rowIndex > -1 && StringUtils.equals(key, "e_billno")) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("detailentryentity", rowIndex);
            String e_billno = entryRowEntity.getString("e_billno");

            QFilter billno = new QFilter("billno", "=", e_billno);
            DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id", new QFilter[]{billno});
            if (ids.length < 1) {
                getView().showTipNotification(ResManager.loadKDString("该银行收付处理单未找到，请检查该单是否已被删除。", "ClaimNoticeEditPlugin_21", "fi-cas-formplugin", new Object[0]));
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("bei_transdetail_cas");
            showParameter.setCustomParam("onlyView", "onlyView");
            showParameter.setPkId(ids[0].getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }

        // A ticket number opens cdm_receivablebill straight from the stored e_ticketid, which
        // getDataToEntry filled from the child bill's sourceid.
        if (rowIndex > -1 && StringUtils.equals(key, "e_ticketbillno")) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("ticketentryentity", rowIndex);
            Long ticketId = entryRowEntity.getLong("e_ticketid");

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("cdm_receivablebill");
            showParameter.setPkId(ticketId);
            showParameter.setCustomParam("onlyView", "onlyView");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
        // Core bill links are handed to CasShowBillUtil together with the view, model and row
        // index.
        if (rowIndex > -1 && StringUtils.equals(key, "e_corebillno")) {
            CasShowBillUtil.claimEditShowCoreBill(this.getView(), this.getModel(), rowIndex);
        }
    }

    /**
     * Opens formId as a modal with the serialized reject data as a custom parameter. The close
     * callback is tagged with callBackBtn so closedCallBack can tell which form closed.
     */
    private void showForm(String formId, String callBackBtn, String rejectData) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        fsp.setCustomParam("rejectData", rejectData);
        CloseCallBack callBack = new CloseCallBack(this, callBackBtn);
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(fsp);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the changed flag after the base handling, so closing the form is not treated as
        // leaving unsaved edits.
        getModel().setDataChanged(false);
    }

    /**
     * Routes results from the modal forms by action id. The confirm and cancel-confirm results
     * re-invoke the operation they interrupted.
     */
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        String actionId = args.getActionId();
        if ("cas_rejectclaim".equals(actionId)) {
            Map returnDataMap = (HashMap) args.getReturnData();
            // An empty return from the reject form ends the handling, with no reject and no
            // refresh.
            if (CasHelper.isEmpty(returnDataMap))
                return;
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            String rejectbill = (String) returnDataMap.get("rejectbill");
            // Drops the first and last characters of rejectbill. For example, "[X]" becomes "X"
            // before the map goes to rejectClaim.
            String substring = rejectbill.substring(1, rejectbill.length() - 1);
            returnDataMap.put("rejectbill", substring);
            CommonOperationHandler.rejectClaim(returnDataMap, pkValue);
            getView().invokeOperation("refresh");
            getView().showSuccessNotification(ResManager.loadKDString("驳回认领结果已成功。", "ClaimNoticeEditPlugin_3", "fi-cas-formplugin", new Object[0]));
        } else if ("usercard_add".equals(actionId)) {
            if (args.getReturnData() == null)
                return;
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) args.getReturnData();
            Map<Object, String> userIdNames = new HashMap<>();
            //将返回的人员按主键和名称拼成MAP
            if (!EmptyUtil.isEmpty(returnData)) {
                // Builds a map from primary key to user name. On a duplicate key the later name
                // wins. An empty selection leaves the map empty, and transpond is still called.
                userIdNames = returnData.stream().collect(Collectors.toMap(ListSelectedRow::getPrimaryKeyValue, ListSelectedRow::getName, (e1, e2) -> e2));
            }

            Object id = this.getModel().getDataEntity().getPkValue();
            Object[] selectids = {id};
            // Transponds only this one bill, passed as a one-element id array.
            CommonOperationHandler.transpond(userIdNames, selectids);
            getView().showSuccessNotification(
                    ResManager.loadKDString("操作成功", "ClaimRecWorkbenchPlugin_2", "fi-cas-formplugin")
            );
        } else if (StringUtils.equals(actionId, "cas_claimconfirmres")) {
            Map<String, Object> map = (Map<String, Object>) args.getReturnData();
            if (map != null) {
                // A non-empty selection re-invokes claimaccount with claimPartConfirm "1" and the
                // chosen claim numbers. Closing without a choice leaves the original operation
                // cancelled.
                String claimNos = (String) map.get("selectedClaimNoList");
                if (EmptyUtil.isNoEmpty(claimNos)) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("claimPartConfirm", "1");
                    option.setVariableValue("selectedClaimNoList", claimNos);
                    getView().invokeOperation("claimaccount", option);
                }
            }
        } else if (StringUtils.equals(actionId, "cas_claimconfirmres_cancel")) {
            Map<String, Object> map = (Map<String, Object>) args.getReturnData();
            if (map != null) {
                String claimNos = (String) map.get("selectedClaimNoList");
                // Same pattern for cancelling: cancelConfirmFlag "1" makes beforeDoOperation skip
                // its dialog, and selectedClaimNoList carries the choice.
                if (EmptyUtil.isNoEmpty(claimNos)) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("cancelConfirmFlag", "1");
                    option.setVariableValue("selectedClaimNoList", claimNos);
                    getView().invokeOperation("cancelaccount", option);
                }
            }
        }
    }

    /**
     * Shades main-entry rows that are already billed (e_billstatus true) with #EFEFEF and resets
     * every other row's color to null.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        EntryGridBindDataListener.super.entryGridBindData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (EmptyUtil.isNoEmpty(entryEntity)) {
            List<Integer> rowindex = new ArrayList<>(entryEntity.size());
            List<Integer> norowindex = new ArrayList<>(entryEntity.size());
            for (int j = 0; j < entryEntity.size(); j++) {
                if (entryEntity.get(j).getBoolean("e_billstatus")) {
                    rowindex.add(j);
                } else {
                    norowindex.add(j);
                }
            }
            // Colors are set only when at least one row is billed. If none is, neither the shading
            // nor the reset runs, and any earlier row colors are left unchanged.
            if (!rowindex.isEmpty()) {
                int[] index = new int[rowindex.size()];
                for (int i = 0; i < rowindex.size(); i++) {
                    index[i] = rowindex.get(i);
                }
                String redColor = "#EFEFEF";
                EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
                entryGrid.setRowBackcolor(redColor, index);
                int[] noindex = new int[norowindex.size()];
                for (int i = 0; i < norowindex.size(); i++) {
                    noindex[i] = norowindex.get(i);
                }
                entryGrid.setRowBackcolor(null, noindex);
            }
        }
    }
}
