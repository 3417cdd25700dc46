package kd.fi.cas.formplugin.recclaim.claimhandle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimPaymentTypeEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.enums.RecBizTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.util.EmptyUtil;

public class ClaimHandleEditPlugin extends BillEditPlugin implements HyperLinkClickListener, EntryGridBindDataListener {

    private static Log logger = LogFactory.getLog(ClaimHandleEditPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //新建后不设置为修改状态
        this.getView().getModel().setDataChanged(false);
    }

    /**
     * 数据绑定前赋值
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //设置收款人信息
        IDataModel iDataModel = this.getModel();
        String billstatus = (String) iDataModel.getValue("billstatus");
        String claimNo = (String) iDataModel.getValue("claimno");
        String claimtype = (String) iDataModel.getValue("claimtype");
        DynamicObject org = (DynamicObject) iDataModel.getValue("org");
        DynamicObject recbasepayee = (DynamicObject) iDataModel.getValue("recbasepayee");
        if (CasHelper.isEmpty(recbasepayee)) {
            setRecInfo(iDataModel);
        }
        String businesstype = (String) iDataModel.getValue("businesstype");
        // Business type is matched against both the name and the value of PAY, so either stored
        // form selects the pay layout.
        if (Arrays.asList(new String[]{BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()}).contains(businesstype)){
            ((FieldEdit) this.getView().getControl("paytype")).setMustInput(true);
            ((FieldEdit) this.getView().getControl("payeetype")).setMustInput(true);
            ((FieldEdit) this.getView().getControl("recpayee")).setMustInput(true);
            ((FieldEdit) this.getView().getControl("recbasepayee")).setMustInput(true);
            ((FieldEdit) this.getView().getControl("e_paymenttype")).setMustInput(true);
            this.getView().setVisible(false, new String[]{"multireceivingtype"});
        }else {
            ((FieldEdit) this.getView().getControl("recpaytype")).setMustInput(true);
            ((FieldEdit) this.getView().getControl("paymenttype")).setMustInput(true);
            ((FieldEdit) this.getView().getControl("recpayer")).setMustInput(true);
            ((FieldEdit) this.getView().getControl("recbasepayer")).setMustInput(true);
            ((FieldEdit) this.getView().getControl("e_receivingtype")).setMustInput(true);
            this.getView().setVisible(false, new String[]{"multipaymenttype"});
        }
        QFilter claimNoQ = null;
        boolean isNeedUpdate = true;

        // Only saved, submitted or audited bills are synchronised with earlier claims. Every other
        // status skips it.
        if (StringUtils.equals(billstatus, BillStatusEnum.SAVE.getValue()) ||
                StringUtils.equals(billstatus, BillStatusEnum.SUBMIT.getValue()) ||
                StringUtils.equals(billstatus, BillStatusEnum.AUDIT.getValue())
        ) {
            //保存、提交、审核状态更新收款人信息
            if (StringUtils.equals(claimtype, ClaimTypeEnum.ADJUST.getValue()) ||
                    StringUtils.equals(claimtype, ClaimTypeEnum.CHANGE.getValue())) {
                //已保存的调整单\变更单，无需更新
                claimNoQ = new QFilter("id", "=", getModel().getValue("id"));
                // This load only tests whether the adjustment or change bill already exists in
                // storage. An unsaved one finds no row and still gets updated.
                DynamicObject[] load = BusinessDataServiceHelper.load("cas_claimbill", "id", new QFilter[]{claimNoQ});
                if (EmptyUtil.isNoEmpty(load)) {
                    isNeedUpdate = false;
                }
            }
        } else {
            isNeedUpdate = false;
        }
        // This stays true unless an earlier audited claim bill was found. The clearing step at the
        // end of this method reads it.
        boolean isRecpayer = true;
        if (isNeedUpdate) {
            claimNoQ = new QFilter("claimNo", "=", claimNo);
            claimNoQ.and(new QFilter("billstatus", "=", "C"))
                    .and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue()))
                    .and(new QFilter("claimtype", "!=", ClaimTypeEnum.ADJUST.getValue())); //排除调整单
            DynamicObjectCollection colls = QueryServiceHelper.query("cas_claimbill", "multireceivingtype,multipaymenttype,recpaytype,paytype,payeetype,recbasetype,recbasepayee," +
                            "recpayee,recviewpayee,paymenttype,recpayer,bizdate,inneraccount",
                    new QFilter[]{claimNoQ}, " auditdate asc ");
            if (!EmptyUtil.isEmpty(colls)) {
                isRecpayer = false;
                boolean updateFlag = false;
                // Rows are sorted by audit date ascending, so index 0 is the earliest audited,
                // unclaimed, non-adjustment claim bill with the same claim number. Its payee,
                // payer and business date become the reference values for this bill.
                DynamicObject claimbill = colls.get(0); //取最早审核的数据
                //收款类型,付款类型,收款人,业务日期
                Long recpaytypeDy = claimbill.getLong("recpaytype");
                String paymenttypeStr = claimbill.getString("paymenttype");
                String recpayerDy = claimbill.getString("recpayer");
                Date biz = claimbill.getDate("bizdate");
                //界面是否变更，若变更则需要重新赋值更新
                Object recpaytypeObj = iDataModel.getValue("recpaytype");
                String paymenttype = (String) iDataModel.getValue("paymenttype");
                Object recpayerObj = iDataModel.getValue("recpayer");
                Date bizDate = (Date) iDataModel.getValue("bizdate");
                // If any payer field on the form is empty, the stored values are taken without
                // comparing.
                if (EmptyUtil.isEmpty(recpaytypeObj) || EmptyUtil.isEmpty(paymenttype) || EmptyUtil.isEmpty(recpayerObj)) {
                    //若界面收款信息有空的，直接从认领单获取付款收款信息
                    updateFlag = true;
                } else {
                    Long recpaytype = null;
                    String recpayer = null;
                    //收款类型可能从'0'切到其他，需判断class类型
                    if (recpaytypeObj instanceof Long) {
                        recpaytype = (Long) recpaytypeObj;
                    }
                    if (recpaytypeObj instanceof DynamicObject) {
                        recpaytype = ((DynamicObject) recpaytypeObj).getLong("id");
                    }
                    //收款人可能从0切换到其他，需判断class类型
                    if (recpayerObj instanceof Long) {
                        recpayer = String.valueOf(recpayerObj);
                    }
                    if (recpayerObj instanceof DynamicObject) {
                        recpayer = String.valueOf(((DynamicObject) recpayerObj).getLong("id"));
                    }
                    if (recpayerObj instanceof String) {
                        recpayer = (String) recpayerObj;
                    }
                    //收款类型，付款类型，收款人，业务日期判断
                    if (recpaytypeDy.compareTo(recpaytype) != 0 ||
                            !StringUtils.equals(paymenttypeStr, paymenttype) ||
                            !StringUtils.equals(recpayerDy, recpayer) ||
                            biz.compareTo(bizDate) != 0) {
                        updateFlag = true;
                    }
                }
                BigDecimal payAmount = (BigDecimal) (iDataModel.getValue("payamount"));
                // 表头还原，金额不等于0需要刷新收款人信息、业务日期
                if (payAmount.compareTo(BigDecimal.ZERO) != 0 && !StringUtils.equals(billstatus, BillStatusEnum.AUDIT.getValue())) {
                    // The copied values are written between beginInit and endInit as part of
                    // loading rather than as user edits.
                    iDataModel.beginInit();
                    iDataModel.setValue("payeetype", claimbill.get("payeetype"));
                    iDataModel.setValue("recbasetype", claimbill.get("recbasetype"));
                    // The stored payee base is copied only when its id is non-empty, so an
                    // existing value is not overwritten with nothing.
                    if (CasHelper.isNotEmpty(claimbill.getLong("recbasepayee"))) {
                        iDataModel.setValue("recbasepayee", claimbill.get("recbasepayee"));
                    }
                    iDataModel.setValue("recpayee", claimbill.get("recpayee"));
                    iDataModel.setValue("recviewpayee", claimbill.get("recviewpayee"));
                    iDataModel.setValue("bizdate", biz);
                    iDataModel.endInit();
                    this.getView().showTipNotification(ResManager.loadKDString("通知单下已存在审核的认领信息，将使用已审核认领单的收款人类型、收款人信息、业务日期",
                            "ClaimHandleEditPlugin_0", "fi-cas-formplugin",
                            new Object[]{}), 8000);
                }

                //领款时更新付款人
                if (!ExtendConfigHelper.claimConfirmConsistent() && updateFlag && payAmount.compareTo(BigDecimal.ZERO) == 0 &&
                        !StringUtils.equals(billstatus, BillStatusEnum.AUDIT.getValue())) {
                    // The payer is copied only when the form differs from the stored claim, the
                    // amount is zero, the bill is not audited and the consistency setting is off.
                    iDataModel.beginInit();
                    iDataModel.setValue("paymenttype", paymenttypeStr);
                    iDataModel.setValue("recpayer", recpayerDy);
                    iDataModel.setValue("bizdate", biz);
                    iDataModel.setValue("inneraccount", claimbill.get("inneraccount"));
                    iDataModel.endInit();
                    this.getView().showTipNotification(ResManager.loadKDString("通知单下已存在审核的认领信息，将使用已审核认领单的付款人类型、付款人信息、业务日期。", "ClaimHandleEditPlugin_0_1", "fi-cas-formplugin", new Object[]{}), 8000);
                }
                //认领类型时锁定收款人信息、内部账户和业务日期
                if (StringUtils.equals(claimtype, ClaimTypeEnum.CLAIM.getValue())) {
                    // Locking depends only on the claim type. It applies even when nothing was
                    // copied above, for example on an audited bill.
                    this.getView().setEnable(false, new String[]{"payeetype", "recbasetype", "recbasepayee", "recpayee", "recviewpayee", "inneraccount", "bizdate"});
                }
                //认领类型且不要求认领确认一致时锁定付款人信息
                if (!ExtendConfigHelper.claimConfirmConsistent() && StringUtils.equals(claimtype, ClaimTypeEnum.CLAIM.getValue())) {
                    this.getView().setEnable(false, new String[]{"paymenttype", "recpayer", "recbasepayer"});
                }
            }
        }
        String payment = (String) iDataModel.getValue("paymenttype");

        Object recpaytypeObj = this.getModel().getValue("recpaytype");
        // This stays true when no receiving type is set, so the core bill type list then falls
        // back to the settle list.
        boolean ispartreceivable = true;
        Boolean multiReceivingType = (Boolean) this.getModel().getValue("multireceivingtype");
        if (!EmptyUtil.isEmpty(recpaytypeObj)) {
            DynamicObject recpaytype = (DynamicObject) recpaytypeObj;
            String bizType = recpaytype.getString("biztype");
            // 业务类型为结算中心归集且组织为财务机构时显示内部账户，否则隐藏
            QFilter typeFilter = new QFilter("finorgtype.type", "=", "1");
            QFilter orgFilter = new QFilter("org.id", "=", org.getPkValue());
            // This only checks whether the bill's org has a financial org record of type "1". Only
            // the ids are loaded.
            DynamicObject[] bdFinorginfo = BusinessDataServiceHelper.load("bd_finorginfo", "id", new QFilter[]{typeFilter.and(orgFilter)});
            if (PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(bizType) && bdFinorginfo.length > 0) {
                this.getView().setVisible(true, new String[]{"inneraccount"});
                this.getView().setVisible(true, new String[]{"inneraccountname"});
            } else {
                this.getView().setVisible(false, new String[]{"inneraccount"});
                this.getView().setVisible(false, new String[]{"inneraccountname"});
            }
            //设置收款类型联动
            //默认值
            String paymenttype = "";
            List<ComboItem> comboItem = new ArrayList<>();
            //配置值
            comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.CUSTOMER.getName()), ClaimPaymentTypeEnum.CUSTOMER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.SUPPLIER.getName()), ClaimPaymentTypeEnum.SUPPLIER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.USER.getName()), ClaimPaymentTypeEnum.USER.getValue()));
            // 多收款类型单据逻辑同支持部分收款逻辑
            if (multiReceivingType || recpaytype.getBoolean("ispartreceivable")) {
                this.getView().setVisible(true, new String[]{"e_settleorg", "e_corebillentryseq", "e_itemname", "e_material", "e_discountamt",  "e_saleman"});
                // Partial and multi-type bills default the payer type to customer. Other bills
                // default to "other" and additionally offer the org and other options.
                paymenttype = "bd_customer";
                this.getView().setVisible(Boolean.FALSE, new String[]{"e_corebillnoinput"});
            } else {
                ispartreceivable = false;//不支持部分收款
                this.getView().setVisible(false, new String[]{"e_settleorg", "e_corebillentryseq", "e_itemname", "e_material", "e_discountamt",  "e_saleman"});//若收款类型不支持部分收款，收款结算组织+设置框要隐藏
                //清空分录数据
                if (!EmptyUtil.isEmpty(this.getModel().getEntryEntity("entryentity"))) {
                    int entryRowCount = this.getModel().getEntryRowCount("entryentity");
                    for (int i = 0; i < entryRowCount; i++) {
                        this.getModel().setValue("e_corebillentryseq", null, i);
                        this.getModel().setValue("e_itemname", null, i);
                        this.getModel().setValue("e_material", null, i);
                        this.getModel().setValue("e_discountamt", null, i);
                        this.getModel().setValue("e_saleman", null, i);
                        this.getModel().setValue("e_corebillnoinput", this.getModel().getValue("e_corebillno", i), i);
                    }
                }
                paymenttype = "other";
                //增加组织，其他
                comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.ORG.getName()), ClaimPaymentTypeEnum.ORG.getValue()));
                comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.OTHER.getName()), ClaimPaymentTypeEnum.OTHER.getValue()));
                this.getView().setVisible(Boolean.FALSE, new String[]{"e_corebillno"});//单号+框
            }
            //设置代理收款+设置框
            if (RecBizTypeEnum.AGENT_RECEIVING.getValue().equals(recpaytype.getString("biztype"))) {
                this.getView().setVisible(true, new String[]{"e_settleorg"});
            }
            ComboEdit recpaytypeCbo = this.getView().getControl("paymenttype");
            recpaytypeCbo.setComboItems(comboItem);
            //默认值
            if (EmptyUtil.isEmpty(payment)) {
                this.getModel().beginInit();
                this.getModel().setValue("paymenttype", paymenttype);
                this.getModel().setValue("paymentbasetype", StringUtils.equals("other", paymenttype) ? "" : paymenttype);
                this.getModel().endInit();
            }
        } else {
            this.getView().setVisible(false, new String[]{"inneraccount"});
            this.getView().setVisible(false, new String[]{"inneraccountname"});
            this.getView().setVisible(false, new String[]{"e_corebillnoinput"});//单号+框
        }

        //赋值付款人基类信息
        if (EmptyUtil.isNotEmpty(payment) && !StringUtils.equals(payment, "other")) {
            iDataModel.setValue("paymentbasetype", payment); //赋值付款人基类型
            iDataModel.setValue("recbasepayer", iDataModel.getValue("recpayer"));

            Object recbasepayerDy = this.getModel().getValue("recbasepayer");
            if (EmptyUtil.isEmpty(recbasepayerDy)) {
                this.getModel().setValue("recviewpayer", null);
            } else {
                this.getModel().setValue("recviewpayer", ((DynamicObject) recbasepayerDy).getString("name"));
            }
        } else {
            iDataModel.setValue("recviewpayer", iDataModel.getValue("recpayer")); //赋值付款人name
        }

        refreshNoticeBillInfo();

        rebuildCoreBillType(multiReceivingType, ispartreceivable);

        this.getView().setVisible(Boolean.FALSE, new String[]{"recviewpayer"});

        //动态标题
        changeCaption();

        //来源认领中心单据已合并时加载明细
        Object sourceid = getModel().getValue("sourceid");
        // A source id is treated as absent when it is null or an empty string.
        if (sourceid != null && !"".equals(sourceid)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(sourceid, "cas_claimcenterbill");
            String mergestatus = dynamicObject.getString("mergestatus");
            // Detail entries are loaded only when the source claim center bill is merged.
            // Otherwise the detail panels are hidden.
            if (MergeStatusEnum.ALMARGE.getValue().equals(mergestatus)) {
                getDataToEntry();
            } else {
                this.getView().setVisible(false, "detailentry", "ticketdetail");
            }
        }
        // The flag is reset after all the programmatic writes above, so the opened bill does not
        // count as modified.
        this.getView().getModel().setDataChanged(false);
        BigDecimal payAmount = (BigDecimal) this.getModel().getValue("payamount");
        // A non-zero pay amount retitles the content panel as a payment claim result.
        if (payAmount.compareTo(BigDecimal.ZERO) != 0) {
            Map<String, Object> props = new HashMap<>(1);
            props.put("text", new LocaleString(ResManager.loadKDString("付款认领结果", "ClaimAppealEditPlugin_2", "fi-cas-formplugin", new Object[0])));
            this.getView().updateControlMetadata("contentpanel", props);
        }
        DynamicObjectCollection detailentryentity = this.getModel().getEntryEntity("detailentryentity");
        // Detail rows are grouped by e_oppunit. The map size is the number of distinct counterpart
        // units. For example, rows for units A, A and B give a size of 2.
        Map<String, List<DynamicObject>> oppBankNumberMap = detailentryentity.stream().collect(Collectors.groupingBy(c -> c.getString("e_oppunit")));
        Boolean boolTemp = true;
        // Any showTips value suppresses the clearing below, because only the key's presence is
        // checked.
        if (null != this.getView().getFormShowParameter().getCustomParams().get("showTips")) {
            boolTemp =false;
        }
        boolean addnew=this.getView().getFormShowParameter().getStatus().toString().equals("ADDNEW");
        // Payer and payee are cleared only when all four hold: the form opens as ADDNEW, the
        // detail rows name more than one distinct counterpart unit, no earlier audited claim bill
        // supplied the parties, and no showTips parameter was passed. If any one fails, the
        // current values stay.
        if(addnew&&oppBankNumberMap.size()>1&& isRecpayer&&boolTemp){
            this.getModel().setValue("recbasepayer", null);//付款人
            this.getModel().setValue("recviewpayer", null);//付款人
            this.getModel().setValue("recpayer", null);
            this.getModel().setValue("recpayee", null);
            this.getModel().setValue("recbasepayee", null);
            this.getModel().setValue("recviewpayer", null);
        }
    }

    /**
     * 重新设置核心单据类型下拉框值
     *
     * @param multiType
     * @param ispartreceivable
     */
    private void rebuildCoreBillType(boolean multiType, boolean ispartreceivable) {
        //重新设置下拉框值
        List<ComboItem> coreComboItem = new ArrayList<>();
        // The multi-type flag takes precedence. For example, (true, any) gives multicorebilltype,
        // (false, true) gives settlecorebilltype and (false, false) gives unsettlecorebilltype.
        String selectType = multiType ? "multicorebilltype" : (ispartreceivable ? "settlecorebilltype" : "unsettlecorebilltype");
        ComboProp property = (ComboProp) EntityMetadataCache.getDataEntityType("cas_claimbill").getProperty(selectType);
        if (EmptyUtil.isNoEmpty(property)) {
            List<ValueMapItem> comboItems = property.getComboItems();
            if (EmptyUtil.isNoEmpty(comboItems)) {
                for (ValueMapItem valueMapItem : comboItems) {
                    ComboItem comboItem = new ComboItem(valueMapItem.getName(), valueMapItem.getValue());
                    coreComboItem.add(comboItem);
                }
            }
        }
        // The helper receives the list after the metadata items have been added, and the control
        // then shows whatever list results.
        CoreBillSettingHelper.setCoreBillTypeComboItem("cas_claimbill", multiType, ispartreceivable, coreComboItem);
        ComboEdit coreCbo = this.getView().getControl("e_corebilltype");
        coreCbo.setComboItems(coreComboItem);
    }

}
