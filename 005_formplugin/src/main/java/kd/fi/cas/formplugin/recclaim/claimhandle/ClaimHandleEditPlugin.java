/*
 * Backs the edit form of a claim bill, which records who paid or received the money behind a claim
 * notice (cas_claimcenterbill, matched by claim number) and which core bills it settles. While the
 * form binds, it reads the notice and the earliest audited sibling claim bill to prefill or lock
 * payer and payee fields. It also shows or hides fields by business type (pay versus receive) and
 * by single versus multiple receiving or payment type, and rebuilds the matching combo items.
 * Change handlers keep entry amounts, fund flow items and core-bill references consistent as the
 * user edits. showCoreBillF7 opens a filtered core-bill list and caches the chosen setting under
 * CORE_BILL_SETTING, and closedCallBack writes the picked bills, or rows from the import dialog,
 * into entryentity. The page cache also carries tradedetailno, firstTip and cach_callback between
 * these steps.
 */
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
import java.util.function.Function;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.fi.cas.formplugin.recclaim.CommonOperationHandler;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.result.InvokeResult;
import kd.fi.cas.util.PropertyEqualChecker;
import java.math.RoundingMode;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.fi.cas.enums.AsstActTypeEnum;
import java.util.Set;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.ViewInputHelper;
import kd.sdk.annotation.SdkDeprecated;
import java.util.HashSet;
import java.util.stream.Stream;
import kd.bos.bill.OperationStatus;
import kd.bos.list.ListFilterParameter;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.formplugin.xnyos.XnyosClaimHandleEditUtils;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.SerializeHelper;
import kd.fi.cas.util.xnyos.CasShowBillUtil;
import kd.fi.cas.xnyos.BillTransXnyosCommon;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.fi.cas.extpoint.claimbill.IClaimHandlePluginSDK;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.fi.cas.enums.RecAmtTypeEnum;
import kd.fi.cas.helper.RecClaimHelper;
import kd.sdk.fi.cas.extpoint.claimbill.IClaimbillFilter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

/**
 * 认领处理单
 * Edit plugin for claim handling. It opens the core bill F7 from an entry row, opens the source
 * document from the trade detail link, and restricts several base data F7s.
 * Edit-form plugin for the claim handling bill. It fills the detail or ticket entry from the
 * merged notice bills, sets captions and visibility by business type, derives entry amounts, and
 * opens linked bills from hyperlinks.
 */
public class ClaimHandleEditPlugin extends BillEditPlugin implements HyperLinkClickListener, EntryGridBindDataListener {

    /**
     * Shared by the core-bill F7, the close callback, the entry import, the customer number lookup
     * and the extension filter step, which log the filters and data they handle.
     */
    private static Log logger = LogFactory.getLog(ClaimHandleEditPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // Calls the base class first so its defaults are in place before the dirty flag is reset
        // below.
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
        // Runs the base binding first; everything below reads the model it prepared.
        super.beforeBindData(e);
        //设置收款人信息
        IDataModel iDataModel = this.getModel();
        // Header values read once here decide whether the payer and payee data should be synced
        // from an already audited claim bill of the same notice.
        String billstatus = (String) iDataModel.getValue("billstatus");
        String claimNo = (String) iDataModel.getValue("claimno");
        String claimtype = (String) iDataModel.getValue("claimtype");
        DynamicObject org = (DynamicObject) iDataModel.getValue("org");
        DynamicObject recbasepayee = (DynamicObject) iDataModel.getValue("recbasepayee");
        // With no payee yet, setRecInfo tries to find one customer, or failing that one supplier,
        // whose name equals the opposing unit.
        if (CasHelper.isEmpty(recbasepayee)) {
            setRecInfo(iDataModel);
        }
        String businesstype = (String) iDataModel.getValue("businesstype");
        // The business type may hold either the enum name or its value, so both are tested. The
        // pay side makes payee fields and the row payment type mandatory; any other type makes
        // payer fields and the row receiving type mandatory. Each branch hides the other side's
        // multi-type checkbox.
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
        // Reused: first as a lookup of this bill by id, then as the sibling query on the claim
        // number.
        QFilter claimNoQ = null;
        // Starts true and is cleared for statuses outside save, submit and audit, and for adjust
        // or change bills that are already stored.
        boolean isNeedUpdate = true;

        // Only saved, submitted or audited bills take part in the sync; any other status skips it.
        if (StringUtils.equals(billstatus, BillStatusEnum.SAVE.getValue()) ||
                StringUtils.equals(billstatus, BillStatusEnum.SUBMIT.getValue()) ||
                StringUtils.equals(billstatus, BillStatusEnum.AUDIT.getValue())
        ) {
            //保存、提交、审核状态更新收款人信息
            if (StringUtils.equals(claimtype, ClaimTypeEnum.ADJUST.getValue()) ||
                    StringUtils.equals(claimtype, ClaimTypeEnum.CHANGE.getValue())) {
                //已保存的调整单\变更单，无需更新
                claimNoQ = new QFilter("id", "=", getModel().getValue("id"));
                // An adjust or change bill whose id is already in the database keeps its own
                // values. A new one, not yet stored, still syncs from the audited sibling.
                DynamicObject[] savedBills = BusinessDataServiceHelper.load("cas_claimbill", "id", new QFilter[]{claimNoQ});
                if (EmptyUtil.isNoEmpty(savedBills)) {
                    // A non-empty load means the bill was saved before, so its own header values
                    // stay as they are.
                    isNeedUpdate = false;
                }
            }
        } else {
            // Statuses other than save, submit and audit never sync.
            isNeedUpdate = false;
        }
        // Stays true only when no matching sibling bill is found; the end of this method clears
        // payer and payee on a new bill only in that case.
        boolean isRecpayer = true;
        if (isNeedUpdate) {
            // Matches other claim bills of the same claim number with billstatus literal C and
            // handle status NOTCLAIM, leaving adjust bills out.
            claimNoQ = new QFilter("claimNo", "=", claimNo);
            claimNoQ.and(new QFilter("billstatus", "=", "C"))
                    .and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue()))
                    .and(new QFilter("claimtype", "!=", ClaimTypeEnum.ADJUST.getValue())); //排除调整单
            // Sorted by audit date ascending, so get(0) below is the earliest audited match.
            DynamicObjectCollection colls = QueryServiceHelper.query("cas_claimbill", "multireceivingtype,multipaymenttype,recpaytype,paytype,payeetype,recbasetype,recbasepayee," +
                            "recpayee,recviewpayee,paymenttype,recpayer,bizdate,inneraccount",
                    new QFilter[]{claimNoQ}, " auditdate asc ");
            // A match exists, so payer data will come from it rather than being cleared later.
            if (!EmptyUtil.isEmpty(colls)) {
                isRecpayer = false;
                // Set when the form's payer fields are empty or differ from the sibling; it gates
                // the payer refresh further down.
                boolean updateFlag = false;
                // Earliest audited sibling; its receiving type, payer type, payer and business
                // date are the reference values.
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
                // Any empty payer field on the form is enough to take all payer data from the
                // sibling.
                if (EmptyUtil.isEmpty(recpaytypeObj) || EmptyUtil.isEmpty(paymenttype) || EmptyUtil.isEmpty(recpayerObj)) {
                    //若界面收款信息有空的，直接从认领单获取付款收款信息
                    updateFlag = true;
                } else {
                    // Both are normalised to the sibling's form (a Long id and a String id) before
                    // comparing.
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
                        // The payer can be an id, a base data object or a plain string, so each
                        // shape is reduced to a String id for comparison with the stored value.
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
                        // A difference in receiving type, payer type, payer id or business date
                        // means the form is out of step with the audited sibling.
                        updateFlag = true;
                    }
                }
                // A non-zero pay amount takes the payee branch below; a zero amount takes the
                // payer branch.
                BigDecimal payAmount = (BigDecimal) (iDataModel.getValue("payamount"));
                // 表头还原，金额不等于0需要刷新收款人信息、业务日期
                if (payAmount.compareTo(BigDecimal.ZERO) != 0 && !StringUtils.equals(billstatus, BillStatusEnum.AUDIT.getValue())) {
                    // beginInit and endInit suppress change events, so the payeetype and
                    // recbasepayee handlers do not fire and wipe the values being copied.
                    iDataModel.beginInit();
                    iDataModel.setValue("payeetype", claimbill.get("payeetype"));
                    iDataModel.setValue("recbasetype", claimbill.get("recbasetype"));
                    // The base payee is copied only when the sibling has one, so an existing value
                    // is not replaced by an empty one.
                    if (CasHelper.isNotEmpty(claimbill.getLong("recbasepayee"))) {
                        iDataModel.setValue("recbasepayee", claimbill.get("recbasepayee"));
                    }
                    iDataModel.setValue("recpayee", claimbill.get("recpayee"));
                    iDataModel.setValue("recviewpayee", claimbill.get("recviewpayee"));
                    iDataModel.setValue("bizdate", biz);
                    iDataModel.endInit();
                    // Shown for 8000 ms.
                    this.getView().showTipNotification(ResManager.loadKDString("通知单下已存在审核的认领信息，将使用已审核认领单的收款人类型、收款人信息、业务日期",
                            "ClaimHandleEditPlugin_0", "fi-cas-formplugin",
                            new Object[]{}), 8000);
                }

                //领款时更新付款人
                if (!ExtendConfigHelper.claimConfirmConsistent() && updateFlag && payAmount.compareTo(BigDecimal.ZERO) == 0 &&
                        !StringUtils.equals(billstatus, BillStatusEnum.AUDIT.getValue())) {
                    // Same event suppression; without it the paymenttype handler would clear
                    // recpayer right after it is copied.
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
                    // A claim-type bill may not diverge from the audited sibling in payee, inner
                    // account or business date.
                    this.getView().setEnable(false, new String[]{"payeetype", "recbasetype", "recbasepayee", "recpayee", "recviewpayee", "inneraccount", "bizdate"});
                }
                //认领类型且不要求认领确认一致时锁定付款人信息
                if (!ExtendConfigHelper.claimConfirmConsistent() && StringUtils.equals(claimtype, ClaimTypeEnum.CLAIM.getValue())) {
                    // Payer fields are locked only when the confirm-consistent setting is off,
                    // which is also the only case where they were copied above.
                    this.getView().setEnable(false, new String[]{"paymenttype", "recpayer", "recbasepayer"});
                }
            }
        }
        // Read after the possible refresh, so it reflects the sibling's payer type when one was
        // copied.
        String payment = (String) iDataModel.getValue("paymenttype");

        Object recpaytypeObj = this.getModel().getValue("recpaytype");
        // Stays true when no receiving type is set; it chooses the core-bill type list passed to
        // rebuildCoreBillType.
        boolean ispartreceivable = true;
        Boolean multiReceivingType = (Boolean) this.getModel().getValue("multireceivingtype");
        // Receiving-type dependent layout applies only when a receiving type is present.
        if (!EmptyUtil.isEmpty(recpaytypeObj)) {
            DynamicObject recpaytype = (DynamicObject) recpaytypeObj;
            String bizType = recpaytype.getString("biztype");
            // 业务类型为结算中心归集且组织为财务机构时显示内部账户，否则隐藏
            QFilter typeFilter = new QFilter("finorgtype.type", "=", "1");
            QFilter orgFilter = new QFilter("org.id", "=", org.getPkValue());
            // The inner account fields are shown only when the type's biztype is settlement-center
            // collection and at least one bd_finorginfo row links this org with finorgtype.type 1.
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
            // Customer, supplier and user are always offered; org and other are added only for
            // single, non-partial receiving types.
            List<ComboItem> comboItem = new ArrayList<>();
            //配置值
            comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.CUSTOMER.getName()), ClaimPaymentTypeEnum.CUSTOMER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.SUPPLIER.getName()), ClaimPaymentTypeEnum.SUPPLIER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.USER.getName()), ClaimPaymentTypeEnum.USER.getValue()));
            // 多收款类型单据逻辑同支持部分收款逻辑
            if (multiReceivingType || recpaytype.getBoolean("ispartreceivable")) {
                this.getView().setVisible(true, new String[]{"e_settleorg", "e_corebillentryseq", "e_itemname", "e_material", "e_discountamt",  "e_saleman"});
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
                // Default payer type for non-partial receiving types.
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
            // Replaces the payer-type combo list on every bind.
            recpaytypeCbo.setComboItems(comboItem);
            //默认值
            if (EmptyUtil.isEmpty(payment)) {
                this.getModel().beginInit();
                this.getModel().setValue("paymenttype", paymenttype);
                this.getModel().setValue("paymentbasetype", StringUtils.equals("other", paymenttype) ? "" : paymenttype);
                this.getModel().endInit();
            }
        } else {
            // With no receiving type, inner account and manual bill number fields stay hidden.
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

        // Copies claim status and amounts from the notice, and locks the fee column when the
        // notice has a fee added.
        refreshNoticeBillInfo();

        // ispartreceivable is still true here when no receiving type is set, so the settle list is
        // chosen by default.
        rebuildCoreBillType(multiReceivingType, ispartreceivable);

        // recviewpayer was filled above only as a derived value; it is never shown.
        this.getView().setVisible(Boolean.FALSE, new String[]{"recviewpayer"});

        //动态标题
        changeCaption();

        //来源认领中心单据已合并时加载明细
        Object sourceid = getModel().getValue("sourceid");
        // sourceid points to the claim notice. A merged notice lists its child notices in the
        // detail or ticket entry; otherwise both panels are hidden.
        if (sourceid != null && !"".equals(sourceid)) {
            DynamicObject claimCenterBill = BusinessDataServiceHelper.loadSingle(sourceid, "cas_claimcenterbill");
            String mergestatus = claimCenterBill.getString("mergestatus");
            if (MergeStatusEnum.ALMARGE.getValue().equals(mergestatus)) {
                getDataToEntry();
            } else {
                this.getView().setVisible(false, "detailentry", "ticketdetail");
            }
        }
        // All writes during binding are counted as unchanged, so closing the form right after
        // opening does not ask to save.
        this.getView().getModel().setDataChanged(false);
        BigDecimal payAmount = (BigDecimal) this.getModel().getValue("payamount");
        // A non-zero pay amount marks a pay claim, so the result panel gets the pay caption.
        if (payAmount.compareTo(BigDecimal.ZERO) != 0) {
            Map<String, Object> props = new HashMap<>(1);
            props.put("text", new LocaleString(ResManager.loadKDString("付款认领结果", "ClaimAppealEditPlugin_2", "fi-cas-formplugin", new Object[0])));
            this.getView().updateControlMetadata("contentpanel", props);
        }
        DynamicObjectCollection detailentryentity = this.getModel().getEntryEntity("detailentryentity");
        // Detail rows grouped by opposing unit; more than one group means the merged notices come
        // from several counterparties.
        Map<String, List<DynamicObject>> oppBankNumberMap = detailentryentity.stream().collect(Collectors.groupingBy(c -> c.getString("e_oppunit")));
        Boolean noShowTips = true;
        if (null != this.getView().getFormShowParameter().getCustomParams().get("showTips")) {
            noShowTips =false;
        }
        // The status is compared through its string form, ADDNEW.
        boolean addnew=this.getView().getFormShowParameter().getStatus().toString().equals("ADDNEW");
        // On a new bill with several counterparties, no audited sibling to copy from and no
        // showTips hint, payer and payee are cleared because no single counterparty fits the whole
        // bill.
        if(addnew&&oppBankNumberMap.size()>1&& isRecpayer&&noShowTips){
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
        // Picks the combo property on cas_claimbill that lists the core-bill types: multi type
        // uses multicorebilltype, otherwise partial receivable uses settlecorebilltype and
        // non-partial uses unsettlecorebilltype. Example: multiType false and ispartreceivable
        // true select settlecorebilltype.
        String selectType = multiType ? "multicorebilltype" : (ispartreceivable ? "settlecorebilltype" : "unsettlecorebilltype");
        // The items come from entity metadata, not from the form, so the list follows the
        // designer's definition for that property.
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
        // The helper receives the metadata items and the same two flags before they reach the
        // control, so configured core-bill settings can shape the final list.
        CoreBillSettingHelper.setCoreBillTypeComboItem("cas_claimbill", multiType, ispartreceivable, coreComboItem);
        ComboEdit coreCbo = this.getView().getControl("e_corebilltype");
        // The row-level e_corebilltype column shows the resulting list.
        coreCbo.setComboItems(coreComboItem);
    }

    /**
     * Pulls status and amount totals from the claim notice whose bill number equals this bill's
     * claim number; nothing changes when no notice matches.
     */
    private void refreshNoticeBillInfo(){
        IDataModel iDataModel = this.getModel();
        String claimNo = (String)iDataModel.getValue("claimno");
        QFilter claimNoQ = new QFilter("billno","=",claimNo);
        DynamicObjectCollection colls = QueryServiceHelper.query("cas_claimcenterbill","claimstatus,claimedamount,unclaimamount,isaddfee",new QFilter[]{claimNoQ});
        if(!EmptyUtil.isEmpty(colls)){
            // get(0) is used because the claim number identifies one notice.
            iDataModel.setValue("claimstatus",colls.get(0).get("claimstatus"));
            iDataModel.setValue("claimedamount",colls.get(0).get("claimedamount"));
            iDataModel.setValue("unclaimamount",colls.get(0).get("unclaimamount"));
            // claimstatus is refreshed explicitly so the new value shows at once.
            this.getView().updateView("claimstatus");
            // When the notice already has a fee added, the row fee cells are locked so the fee
            // cannot be entered twice.
            Boolean feeEnable = !colls.get(0).getBoolean("isaddfee");
            if(!EmptyUtil.isEmpty(this.getModel().getEntryEntity("entryentity"))){
                int entryRowCount = this.getModel().getEntryRowCount("entryentity");
                for(int i=0;i<entryRowCount;i++){
                    this.getView().setEnable(feeEnable,i,"e_fee");
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after the controls have their data, so the view calls below act on the final
        // layout.
        super.afterBindData(e);
        this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        DynamicObject claim = this.getModel().getDataEntity();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object showConer = customParams.get("showConer");
        // The approval side panel collapses when the bill has no approval records or the caller
        // did not pass showConer.
        List<IApprovalRecordGroup> workflowlist = WorkflowServiceHelper.getAllApprovalRecord(claim.getPkValue().toString());
        if (CollectionUtils.isEmpty(workflowlist) || CasHelper.isEmpty(showConer)) {
            SplitContainer control = (SplitContainer) this.getControl("splitcontainerap");
            control.hidePanel(SplitDirection.right, true);
            control.setCollapse("splitpanelap1", true);
        }
        // firstTip in the page cache makes the reject reason, showTips and merge notices appear
        // once per page, not again on each rebind such as a refresh.
        if(EmptyUtil.isEmpty(this.getPageCache().get("firstTip"))) {
            Object rejectreason = this.getModel().getValue("rejectreason");
            // Only a non-blank reject reason is reported.
            if (rejectreason != null && !"".equals(String.valueOf(rejectreason))) {
                String msg = String.format(ResManager.loadKDString("认领单驳回原因：%s。", "ClaimHandleEditPlugin_1", "fi-cas-formplugin", new Object[0]), rejectreason);
                this.getView().showMessage(msg);
            }
            // Callers such as the adjust and change redirects in beforeDoOperation pass their
            // message through showTips.
            Object showTips = this.getView().getFormShowParameter().getCustomParam("showTips");
            if (showTips != null) {
                this.getView().showTipNotification((String) showTips);
            }
            Boolean isnoticemerge = (Boolean)this.getModel().getValue("isnoticemerge");
            String billStatus = (String)this.getModel().getValue("billstatus");
            // For a bill whose notice was merged and whose status is not C, the user is told who
            // created the merged notice and its number.
            if(isnoticemerge && !StringUtils.equals("C", billStatus)){
                String claimNo = (String)this.getModel().getValue("claimno");
                QFilter claimNoQ = new QFilter("billno","=",claimNo);
                DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimcenterbill","id,creator",new QFilter[]{claimNoQ});
                String userName = "";
                // userName stays empty when the notice or its creator cannot be found.
                if(EmptyUtil.isNoEmpty(colls) && EmptyUtil.isNoEmpty(colls[0].getDynamicObject("creator"))){
                    userName=  colls[0].getDynamicObject("creator").getString("name");
                }
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("该认领单所属的通知单已被合并人%1$s合并成编号%2$s的认领通知单。",
                                "ClaimHandleEditPlugin_15", "fi-cas-formplugin", new Object[0]), userName, claimNo), 8000);
            }
            // Marks the one-time messages as shown for this page.
            this.getPageCache().put("firstTip", "yes");
        }

        // A read-only opening hides the unsubmit-audit and change buttons.
        if(this.getView().getFormShowParameter().getCustomParam("onlyView") != null){
            this.getView().setVisible(Boolean.FALSE,"unsubmitaudit","change");
        }
        // Sets the caption of the payable column from the current payment type.
        setEntryAmountCaption();

        // The first bound value is kept so the tradedetailno change handler can put it back
        // whenever it is edited.
        if (this.getView().getPageCache().get("tradedetailno") == null) {
            this.getView().getPageCache().put("tradedetailno", (String) this.getModel().getValue("tradedetailno"));
        }

        DynamicObjectCollection detailentryentity = getModel().getEntryEntity("detailentryentity");
        Map<String, List<DynamicObject>> oppBankNumberMap = detailentryentity.stream().collect(Collectors.groupingBy(c -> c.getString("e_oppunit")));
        // Several counterparties: the header opposing unit is hidden and each detail row shows its
        // own; a single counterparty uses the header field.
        if (oppBankNumberMap.size() > 1) {
            this.getView().setVisible(Boolean.FALSE, "oppunit");
            this.getView().setVisible(Boolean.TRUE, "e_oppunit");
        } else {
            this.getView().setVisible(Boolean.TRUE, "oppunit");
            this.getView().setVisible(Boolean.FALSE, "e_oppunit");
        }
        // Enable states must be set before calculateRecAmt derives the locked amount from the
        // editable one.
        controlRecAmt();
        controlPayAmt();
        calculateRecAmt();
        String businessType = (String)getModel().getValue("businesstype");
        DynamicObject recType = (DynamicObject)getModel().getValue("recpaytype");
        DynamicObject payType = (DynamicObject)getModel().getValue("paytype");
        Boolean multiType;
        // Pay-side bills work on payentity and the row payment type; every other business type
        // works on entryentity and the row receiving type.
        if (Arrays.asList(BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()).contains(businessType)) {
            multiType = (Boolean)getModel().getValue("multipaymenttype");
            DynamicObjectCollection entries = getModel().getDataEntity().getDynamicObjectCollection("payentity");
            // In single payment-type mode, empty rows take the header payment type and the column
            // is locked, so all rows share one type.
            if (!multiType) {
                for (int i = 0; i < entries.size(); i++) {
                    if (getModel().getValue("e_paymenttype", i) == null) {
                        getModel().setValue("e_paymenttype", payType, i);
                    }
                }
                DynamicObjectCollection payEntries = getModel().getEntryEntity("payentity");
                for (int i = 0; i <payEntries.size(); i++) {
                    getView().setEnable(Boolean.valueOf(false), i, new String[] { "e_paymenttype" });
                }
            }
            // Rows that have a payment type but no fund flow item get the type's default, with
            // events suppressed so nothing else reacts. A type without a default writes null.
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                DynamicObject ePaymentType = entry.getDynamicObject("e_paymenttype");
                Object payFundFlowItem = getModel().getValue("e_payfundflowitem", i);
                if (ePaymentType != null && CasHelper.isEmpty(payFundFlowItem)) {
                    DynamicObject defaultFundFlow = ePaymentType.getDynamicObject("fundflowitem");
                    getModel().beginInit();
                    getModel().setValue("e_payfundflowitem", (defaultFundFlow == null) ? null : Long.valueOf(defaultFundFlow.getLong("id")), i);
                    getModel().endInit();
                }
            }
        } else {
            multiType = (Boolean)getModel().getValue("multireceivingtype");
            DynamicObjectCollection entries = getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            // Single receiving-type mode mirrors the pay branch: empty rows inherit the header
            // type and the column is locked.
            if (!multiType) {
                for (int i = 0; i < entries.size(); i++) {
                    if (getModel().getValue("e_receivingtype", i) == null)
                        getModel().setValue("e_receivingtype", recType, i);
                }
                DynamicObjectCollection recEntries = getModel().getDataEntity().getDynamicObjectCollection("entryentity");
                for (int i = 0; i < recEntries.size(); i++)
                    getView().setEnable(Boolean.valueOf(false), i, new String[] { "e_receivingtype" });
            }
            // Fills a missing fund flow item from each row's receiving type, with events
            // suppressed.
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                DynamicObject eReceivingType = entry.getDynamicObject("e_receivingtype");
                Object fundFlowItem = getModel().getValue("e_fundflowitem", i);
                if (eReceivingType != null && CasHelper.isEmpty(fundFlowItem)) {
                    DynamicObject defaultFundFlow = eReceivingType.getDynamicObject("fundflowitem");
                    getModel().beginInit();
                    getModel().setValue("e_fundflowitem", (defaultFundFlow == null) ? null : Long.valueOf(defaultFundFlow.getLong("id")), i);
                    getModel().endInit();
                }
            }
        }
        // multiType is the pay-side or receive-side flag chosen above; it drives the payer or
        // payee type combo items.
        multiTypeSelect(multiType);
        // The receiving org applies to receive bills only and defaults to the bill's org.
        if ( StringUtils.equals(businessType, BusinessTypeEnum.REC.getValue())){
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            if(EmptyUtil.isEmpty(claim.getDynamicObject("recorg"))){
                getModel().setValue("recorg",org);
            }
            // On a saved bill the receiving org is editable only when claimpartconfirm is on for
            // the org, the notice is not merged and the bank account has ctrlstrategy 2.
            if (StringUtils.equals(claim.getString("billstatus"), BillStatusEnum.SAVE.getValue())){
                if(!SystemParameterHelper.getParameterBoolean(org.getLong("id"),"claimpartconfirm")){
                    getView().setEnable(Boolean.valueOf(false), "recorg");
                } else {
                    String claimNo = claim.getString("claimno");
                    QFilter qFilter = new QFilter("billno", "=", claimNo);
                    // The merge state of the notice is read again from the database instead of
                    // from the form.
                    DynamicObject claimNoticeBill = QueryServiceHelper.queryOne("cas_claimcenterbill", "id,mergestatus", new QFilter[]{qFilter});
                    // 合并认领状态是已合并
                    boolean isNoticeMerge =
                            EmptyUtil.isNoEmpty(claimNoticeBill) &&
                                    StringUtils.equals(MergeStatusEnum.ALMARGE.getValue(), claimNoticeBill.getString("mergestatus"));
                    if (isNoticeMerge) {
                        getView().setEnable(Boolean.valueOf(false), "recorg");
                    } else {
                        DynamicObject account = claim.getDynamicObject("accountbank");
                        getView().setEnable(Boolean.valueOf(EmptyUtil.isNoEmpty(account) && StringUtils.equals(account.getString("ctrlstrategy"),"2")), "recorg");
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key decides which checks run; a cancelled event stops the operation.
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        DynamicObject dataEntity = getModel().getDataEntity();

        // Before these state-changing operations the notice must still exist and must not be in
        // the MARFED merge state; otherwise the operation is cancelled.
        if (Arrays.asList("save", "submit", "unsubmit", "audit", "unsubmitaudit").contains(operateKey)) {
            //请求拦截，目标：校验认领单关联的认领通知单是否被进行了合并认领，如果合并则更新界面
            DynamicObject claimNoticeBil =
                    QueryServiceHelper.queryOne("cas_claimcenterbill", "id,mergestatus",
                            new QFilter[]{new QFilter("billno", "=", dataEntity.getString("claimno"))});
            if (EmptyUtil.isEmpty(claimNoticeBil)) {
                getView().showTipNotification(ResManager.loadKDString("当前认领处理单关联的认领通知单数据已不存在，请关闭页面后重新操作。", "ClaimNoticeEditPlugin_55", "fi-cas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // A MARFED notice cancels the operation and starts a refresh, so the form reloads the
            // merged notice data before the user tries again.
            if (StringUtils.equals(MergeStatusEnum.MARFED.getValue(), claimNoticeBil.getString("mergestatus"))) {
                getView().showTipNotification(ResManager.loadKDString("当前认领处理单关联的认领通知单进行了合并认领操作，当前操作后将会自动更新认领通知信息。", "ClaimNoticeEditPlugin_54", "fi-cas-formplugin", new Object[0]));
                args.setCancel(true);
                getView().invokeOperation("refresh");
                return;
            }
        }

        switch (operateKey){
            // Unsubmit-audit is allowed only when the stored handle status still equals the one on
            // the page, so a bill changed elsewhere since opening is not reverted.
            case "unsubmitaudit":{
                List<Function<DynamicObject, Object>> extractors = new ArrayList<>(10);
                // Only handlestatus is compared; more extractors would widen the check.
                extractors.add(dy -> dy.getString("handlestatus"));
                // 获取数据库中的DynamicObject数据
                DynamicObject dbClaimBill =
                        QueryServiceHelper.queryOne("cas_claimbill", "id,handlestatus",
                                new QFilter[]{new QFilter("id", "=", dataEntity.getPkValue())});
                List<DynamicObject> compareList = new ArrayList<>(10);
                compareList.add(dbClaimBill);
                // getDataEntity(true) is the model's current entity, compared against the row just
                // read from the database.
                compareList.add(getModel().getDataEntity(true));
                boolean equalResult = PropertyEqualChecker.areAllPropertiesEqual(compareList, extractors);
                if (!equalResult) {
                    getView().showTipNotification(ResManager.loadKDString("当前认领处理单页面数据已被更新，请关闭页面后重新操作。", "ClaimNoticeEditPlugin_57", "fi-cas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            break;
            default:break;
        }
        // Opens the import dialog modally; its return data arrives in closedCallBack under the
        // action id cas_entryimport.
        if ("entryimport".equals(operateKey)) {
            FormShowParameter showForm = new FormShowParameter();
            //付款方类型
            Object payeetype = this.getModel().getValue("paymenttype");
            showForm.setFormId("cas_entryimport");
            showForm.getOpenStyle().setShowType(ShowType.Modal);
            String billFormId = this.getModel().getDataEntityType().getName();
            Map<String, Object> params = new HashMap<>();
            // The dialog gets the payer type, this form id and the target entry key entryentity.
            params.put("payeetype", payeetype);
            params.put("BillFormId", billFormId);
            params.put("BillEntryId", "entryentity");
            showForm.setCustomParams(params);
            showForm.setCloseCallBack(new CloseCallBack(this, "cas_entryimport"));
            this.getView().showForm(showForm);
        }else if (StringUtils.equals(operateKey,"adjust")){
            Object id = this.getModel().getValue("id");
            InvokeResult ret = CommonOperationHandler.beforeAdjust(id);
            if(!ret.isSuccess()){
                if(ret.get("recentDateId") != null){
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("cas_claimbill");
                    showParameter.setPkId(ret.get("recentDateId"));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("showTips",ret.getMsg());
                    this.getView().showForm(showParameter);
                    args.setCancel(true);
                }else{
                    this.getView().showTipNotification(ret.getMsg());
                    args.setCancel(true);
                }
            }
        }else if (StringUtils.equals(operateKey,"change")){
            // Change needs a stored bill; a bill without a primary key cancels the operation.
            Object pkValue = getModel().getDataEntity().getPkValue();
            if(CasHelper.isEmpty(pkValue)){
                args.setCancel(true);
            }
            // beforeChangeClaimBill decides whether the change may go on and whether the core
            // bills still have unsettled amounts.
            InvokeResult ret = CommonOperationHandler.beforeChangeClaimBill(getModel().getDataEntity().getPkValue());
            if(!ret.isSuccess()){
                if(ret.get("recentDateId") != null){
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("cas_claimbill");
                    showParameter.setPkId(ret.get("recentDateId"));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("showTips",ret.getMsg());
                    this.getView().showForm(showParameter);
                }else{
                    this.getView().showTipNotification(ret.getMsg());
                }
                // Any refusal cancels the change, whether or not a newer bill was opened.
                args.setCancel(true);
            } else {
                // A non-zero unsettled amount sends the user to the cas_unsettleconfirm dialog
                // with the unsettled bill set and cancels this run of the operation.
                boolean flag = ret.isSettleAmtIsZero();
                if(!flag){//未发生单据未结金额不等于0
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("cas_unsettleconfirm");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCustomParam("unSetBillSet",ret.getUnSetBillSet());
                    showParameter.setCustomParam("operation","change");
                    this.getView().showForm(showParameter);
                    args.setCancel(true);
                }
            }
        }
    }
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Runs after the base class added the rows; the row indexes in the event are final here.
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        // New rows need the same enable states as existing ones, per entry.
        if ("entryentity".equals(entryName))// 如果单据体标识是entryentity
        {
            controlRecAmt();
        } else if ("payentity".equals(entryName)) {
            controlPayAmt();
        }
        if ("entryentity".equals(entryName) || "payentity".equals(entryName))// 如果单据体标识是entryentity或者是payentity
        {
            IDataModel iDataModel = this.getModel();
            RowDataEntity[] rowDatas = e.getRowDataEntities();
            if (!EmptyUtil.isEmpty(rowDatas)) {
                // Each new row takes the header type and has that column locked when the bill is
                // not in multi-type mode, on the pay or receive side.
                for (int j = 0; j < rowDatas.length; j++) {
                    int insertIndex = rowDatas[j].getRowIndex();
                    String businessType = (String) this.getModel().getValue("businesstype");
                    if (Arrays.asList(new String[]{BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()}).contains(businessType)) {
                        //付款
                        Boolean multiPaymentType = (Boolean) this.getModel().getValue("multipaymenttype");
                        if (!multiPaymentType) {
                            DynamicObject payType = (DynamicObject) this.getModel().getValue("paytype");
                            iDataModel.setValue("e_paymenttype", payType, insertIndex);
                            this.getView().setEnable(false, insertIndex, new String[]{"e_paymenttype"});
                        }
                    } else {
                        //收款
                        Boolean multiReceivingType = (Boolean) this.getModel().getValue("multireceivingtype");
                        if (!multiReceivingType) {
                            DynamicObject recType = (DynamicObject) this.getModel().getValue("recpaytype");
                            iDataModel.setValue("e_receivingtype", recType, insertIndex);
                            this.getView().setEnable(false, insertIndex, new String[]{"e_receivingtype"});
                        }
                    }
                }
            }
            // A non-zero pay amount ends here, so settle org and fund flow defaults below apply
            // only to receiving claims.
            BigDecimal payAmount = (BigDecimal) this.getModel().getValue("payamount");
            if (payAmount.compareTo(BigDecimal.ZERO) != 0) {
                return;
            }
            // The default settle org is the bill's org when it is an accounting org. The bank
            // account's opening org replaces it when that org is an accounting org too, so the
            // opening org wins when both qualify.
            DynamicObject recOrg = (DynamicObject) iDataModel.getValue("org");
            DynamicObject settOrg = null;
            if (EmptyUtil.isNoEmpty(recOrg)) {
                DynamicObject centerOrg = BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(), recOrg.getDynamicObjectType().getName(), "fisaccounting");
                if (EmptyUtil.isNoEmpty(centerOrg) && centerOrg.getBoolean("fisaccounting")) {
                    settOrg = recOrg;
                }
                DynamicObject recAccount = (DynamicObject) iDataModel.getValue("accountbank");
                if (recAccount != null) {
                    DynamicObject openOrg = recAccount.getDynamicObject("openorg");
                    DynamicObject openOrgObj = BusinessDataServiceHelper.loadSingle(openOrg.getPkValue(), openOrg.getDynamicObjectType().getName(), "fisaccounting");
                    if (!EmptyUtil.isEmpty(openOrgObj) && openOrgObj.getBoolean("fisaccounting")) {
                        settOrg = openOrg;
                    }
                }
            }
            if (!EmptyUtil.isEmpty(rowDatas)) {
                for (RowDataEntity rowData : rowDatas) {
                    int insertIndex = rowData.getRowIndex();
                    // A new row copies the previous row's settle org; row 0 reads itself. Example:
                    // inserting at index 3 reads row 2, and an empty value there falls back to the
                    // computed default.
                    DynamicObject settleorg = (DynamicObject) iDataModel.getValue("e_settleorg", insertIndex > 0 ? insertIndex - 1 : insertIndex);
                    if (EmptyUtil.isEmpty(settleorg)) {
                        settleorg = settOrg;
                    }
                    iDataModel.setValue("e_settleorg", settleorg, insertIndex);

                    // The fund flow item follows the row's receiving type, as in afterBindData.
                    DynamicObject eReceivingType = iDataModel.getEntryRowEntity("entryentity", insertIndex).getDynamicObject("e_receivingtype");
                    if (eReceivingType != null) {
                        DynamicObject defaultFundFlow = eReceivingType.getDynamicObject("fundflowitem");
                        iDataModel.setValue("e_fundflowitem", defaultFundFlow == null ? null : defaultFundFlow.getLong("id"), insertIndex);
                    }
                }
                // Called again so the fee lock from the notice also reaches the new rows.
                refreshNoticeBillInfo();
            }
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // The grid rebind resets cell states, so the amount locks are applied again.
        EntryGridBindDataListener.super.entryGridBindData(e);
        controlRecAmt();
        controlPayAmt();
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        super.afterDeleteRow(args);
        // Removing a receiving row only re-applies locks; removing a payment row recalculates the
        // pay totals.
        if (StringUtils.equals(args.getEntryProp().getName(), "entryentity")) {
            // 控制收款金额
            controlRecAmt();
        } else if (StringUtils.equals(args.getEntryProp().getName(), "payentity")) {
            // 计算付款金额
            calculatePayAmt();
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatches on the changed field; the shared block at the end refreshes payer display
        // fields after any payer-related change.
        super.propertyChanged(e);
        IDataEntityProperty iDataEntityProperty = e.getProperty();
        String propertyName = iDataEntityProperty.getName();
        if (StringUtils.equals(propertyName, "recpaytype")) {
            // Visibility, row types, combo items and defaults all follow the new receiving type.
            recPayTypeChange(e);
        } else if (StringUtils.equals(propertyName, "e_receivableamt") || StringUtils.equals(propertyName, "e_discountamt")
                || StringUtils.equals(propertyName, "e_fee") || StringUtils.equals(propertyName, "e_actamt")) {
            DynamicObjectCollection entryDyColl = getModel().getEntryEntity("entryentity");
            String claimtype = (String) getModel().getValue("claimtype");
            // On a change bill whose notice has a fee added, editing a row's receivable amount
            // spreads the source claim's total fee over the rows in proportion to their receivable
            // amounts.
            if (StringUtils.equals(claimtype, ClaimTypeEnum.CHANGE.getValue()) && StringUtils.equals(propertyName, "e_receivableamt")) {
                //变更款项金额变化,手续费分摊金额变化,
                String claimNo = (String) getModel().getValue("claimno");
                QFilter claimNoQ = new QFilter("billno", "=", claimNo);
                DynamicObjectCollection colls = QueryServiceHelper.query("cas_claimcenterbill", "isaddfee", new QFilter[]{claimNoQ});
                if (EmptyUtil.isNoEmpty(colls)) {
                    boolean isaddfee = colls.get(0).getBoolean("isaddfee");
                    if (isaddfee) {
                        Long sourceclaimid = (Long) getModel().getValue("sourceclaimid");
                        DynamicObject[] sourceclaims = BusinessDataServiceHelper.load("cas_claimbill", "entryentity.e_receivableamt,entryentity.e_fee", new QFilter[]{new QFilter("id", "=", sourceclaimid)});
                        if (EmptyUtil.isNoEmpty(sourceclaims)) {
                            DynamicObject sourceclaim = sourceclaims[0];
                            DynamicObjectCollection entrys = sourceclaim.getDynamicObjectCollection("entryentity");
                            // 当前款项金额合计按比例分摊原单手续费合计
                            BigDecimal oldsumrec = entryDyColl.stream().map(dy -> dy.getBigDecimal("e_receivableamt")).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
                            BigDecimal oldsumfee = entrys.stream().map(dy -> dy.getBigDecimal("e_fee")).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
                            BigDecimal totolfee = BigDecimal.ZERO;
                            int amtprecision = ((DynamicObject) getModel().getValue("currency")).getInt("amtprecision");
                            // Skipped when either total is zero, which also avoids dividing by
                            // zero.
                            if (oldsumrec.compareTo(BigDecimal.ZERO) != 0 && oldsumfee.compareTo(BigDecimal.ZERO) != 0) {
                                for (int i = 0; i < entryDyColl.size(); i++) {
                                    // Each share is rounded down to the currency's amount
                                    // precision, and the last row takes the remainder so the
                                    // shares add up exactly. Example: rows 100 and 300, fee 10,
                                    // precision 2: row 0 gets 2.50 and row 1 gets 10 - 2.50 =
                                    // 7.50.
                                    BigDecimal tempfee = entryDyColl.get(i).getBigDecimal("e_receivableamt").multiply(oldsumfee).divide(oldsumrec, amtprecision, RoundingMode.DOWN);
                                    if (i == entryDyColl.size() - 1) {
                                        tempfee = oldsumfee.subtract(totolfee);
                                    } else {
                                        totolfee = totolfee.add(tempfee);
                                    }
                                    // The fee is written with events suppressed so it does not
                                    // trigger this handler again.
                                    getModel().beginInit();
                                    getModel().setValue("e_fee", tempfee, i);
                                    getModel().endInit();
                                    getView().updateView("e_fee", i);
                                }
                            }
                        }
                    }
                }
            }
            // Derived amounts and the claim total are recomputed from the edited row values.
            calculateRecAmt();
        } else if (StringUtils.equals(propertyName, "e_corebilltype")) {
            //核心单据类型
            //联动清空核心单据,合同单,合同条目,关联类型
            int entryInd = e.getChangeSet()[0].getRowIndex();
            getModel().setValue("e_corebillno", null, entryInd);
            getModel().setValue("e_corebillnoinput", null, entryInd);
            getModel().setValue("e_corebillid", null, entryInd);
            getModel().setValue("e_corebillentryid", null, entryInd);
            getModel().setValue("e_corebillentryseq", null, entryInd);
            getModel().setValue("conbillentity", null, entryInd);
            getModel().setValue("conbillnumber", null, entryInd);
            getModel().setValue("conbillrownum", null, entryInd);
            getModel().setValue("conbillid", null, entryInd);
            getModel().setValue("conbillentryid", null, entryInd);
            //维度和管控
            Object coreBilltype = getModel().getValue("e_corebilltype", entryInd);
            // The financial receivable type takes its claim dimension and control flag from the
            // first entry of the first cas_claimcontrol record; other types reset them.
            if (("ar_finarbill").equals(coreBilltype)) {
                DynamicObject[] claimControls = BusinessDataServiceHelper.load("cas_claimcontrol", "id,entry.claimdimension,entry.claimcomtrol", new QFilter[]{});
                if (CasHelper.isNotEmpty(claimControls) && claimControls.length > 0) {
                    DynamicObject claimControl = claimControls[0];
                    if (claimControl.getDynamicObjectCollection("entry").size() > 0) {
                        DynamicObject entry = claimControl.getDynamicObjectCollection("entry").get(0);
                        String dimensionStr = entry.getString("claimdimension");
                        Boolean comTrolBool = entry.getBoolean("claimcomtrol");
                        getModel().setValue("claimdimension", dimensionStr, entryInd);
                        getModel().setValue("claimcomtrol", comTrolBool, entryInd);
                    }
                }
            } else {
                getModel().setValue("claimdimension", null, entryInd);
                getModel().setValue("claimcomtrol", false, entryInd);
            }
        } else if (StringUtils.equals(propertyName, "paymenttype")) {
            // Switching payer type clears the chosen payer. The base type follows the new value,
            // except other, which has no base data entity and gets an empty string.
            Object newValueObj = e.getChangeSet()[0].getNewValue();
            String newValue = newValueObj == null ? null : newValueObj.toString();
            if ("other".equals(newValue)) {
                getModel().setValue("recpayer", "");
                getModel().setValue("recbasepayer", "");
                getModel().setValue("paymentbasetype", "");
            } else {
                getModel().setValue("recpayer", "");
                getModel().setValue("recbasepayer", "");
                getModel().setValue("paymentbasetype", newValue);
            }
        } else if (StringUtils.equals(propertyName, "recbasepayer")) {
            // recpayer stores the chosen base payer's id, or an empty string when cleared.
            Object payerid = getModel().getValue("recbasepayer");
            if (payerid != null) {
                getModel().setValue("recpayer", ((DynamicObject) payerid).getPkValue());
            } else {
                getModel().setValue("recpayer", "");
            }

        } else if (StringUtils.equals(propertyName, "e_corebillno")) {
            coreBillNoChange(e);
        } else if ("tradedetailno".equals(propertyName)) {
            // The trade detail number cannot be edited: any new value differing from the one
            // cached at first bind is overwritten with the cached value.
            ChangeData[] changeSet = e.getChangeSet();
            String newValue = String.valueOf(changeSet[0].getNewValue());
            if ((!getView().getPageCache().get("tradedetailno").equals(newValue))) {
                getModel().setValue("tradedetailno", getView().getPageCache().get("tradedetailno"));
            }
        } else if ("recbasepayee".equals(propertyName)) {
            // The payee name follows the chosen base payee; clearing the base payee leaves the
            // name as it was.
            Object recbasepayeeDy = getModel().getValue("recbasepayee");
            if (!EmptyUtil.isEmpty(recbasepayeeDy)) {
                getModel().setValue("recpayee", ((DynamicObject) recbasepayeeDy).getString("name"));
            }
        } else if (StringUtils.equals(propertyName, "payeetype")) {
            // Same pattern as paymenttype on the payee side: the payee is cleared and the base
            // type follows the new value, except for other.
            Object newValueObj = e.getChangeSet()[0].getNewValue();
            String newValue = newValueObj == null ? null : newValueObj.toString();
            if ("other".equals(newValue)) {
                getModel().setValue("recpayee", "");
                getModel().setValue("recbasepayee", "");
                getModel().setValue("recbasetype", "");
            } else {
                getModel().setValue("recpayee", "");
                getModel().setValue("recbasepayee", "");
                getModel().setValue("recbasetype", newValue);
            }

        } else if (StringUtils.equals(propertyName, "paytype")) {
            // Payment-type changes can clear the payment rows and rebuild the payee type list.
            payTypeChange(e);
        } else if (StringUtils.equals(propertyName, "e_payactamt") || StringUtils.equals(propertyName, "e_payableamt") ||
                StringUtils.equals(propertyName, "e_paydiscountamt")) {
            // Payable or discount edits recompute the row actual amount and the claim total.
            calculatePayAmt();

        } else if ("multireceivingtype".equals(propertyName)) {
            // Turning multi receiving type on or off rebuilds the payer type list, asks about or
            // applies row type changes, and rebuilds the core-bill type list. Partial receiving
            // counts as false when no receiving type is set.
            Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
            this.multiTypeSelect(newValue);
            this.multiTypeChange(newValue);
            // 核心单据类型
            DynamicObject recpaytype = (DynamicObject) getModel().getValue("recpaytype");
            boolean ispartreceivable = recpaytype != null && recpaytype.getBoolean("ispartreceivable");
            this.rebuildCoreBillType(newValue, ispartreceivable);
        } else if ("e_receivingtype".equals(propertyName)) {
            DynamicObject eReceivingType = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject defaultFundFlow = eReceivingType != null ? eReceivingType.getDynamicObject("fundflowitem") : null;
            if (defaultFundFlow != null) {
                long defaultFundFlowId = defaultFundFlow.getLong("id");
                // The default fund flow item is written to the row index carried by the change.
                this.getModel().setValue("e_fundflowitem", defaultFundFlowId, e.getChangeSet()[0].getRowIndex());
            }
        } else if ("multipaymenttype".equals(propertyName)) {
            // The pay-side flag updates the payee type list and row payment types; the core-bill
            // type list is not rebuilt here.
            Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
            this.multiTypeSelect(newValue);
            this.multiTypeChange(newValue);
        } else if ("e_paymenttype".equals(propertyName)) {
            // A new row payment type writes its default fund flow item into the same row; a type
            // without a default leaves the item unchanged.
            DynamicObject ePaymentType = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject defaultFundFlow = ePaymentType != null ? ePaymentType.getDynamicObject("fundflowitem") : null;
            if (defaultFundFlow != null) {
                long defaultFundFlowId = defaultFundFlow.getLong("id");
                this.getModel().setValue("e_payfundflowitem", defaultFundFlowId, e.getChangeSet()[0].getRowIndex());
            }
        } else if ("e_settleorg".equals(propertyName)) {
            // Any real change of a row's settle org clears that row's core-bill data, because the
            // bill was chosen for the old org. Example: org A to org B clears the row, and so does
            // a change from or to empty.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (null == newValue || null == oldValue || newValue.getLong("id") != oldValue.getLong("id")) {
                getModel().setValue("e_corebilltype", null, rowIndex);
                getModel().setValue("e_corebillno", null, rowIndex);
                getModel().setValue("e_corebillnoinput", null, rowIndex);
                getModel().setValue("e_corebillentryid", null, rowIndex);
                getModel().setValue("e_corebillid", null, rowIndex);
                getModel().setValue("e_corebillentryseq", null, rowIndex);
            }
        }
        // After any payer-related change, recbasepayer and recviewpayer are aligned with recpayer:
        // for a base-data payer type the object and its name, for other the free text.
        if (StringUtils.equals(propertyName, "recpaytype") || StringUtils.equals(propertyName, "paymenttype") || StringUtils.equals(propertyName, "recbasepayer")
                || StringUtils.equals(propertyName, "recpayer")) {
            String payment = (String) getModel().getValue("paymenttype");
            if (EmptyUtil.isNotEmpty(payment) && !StringUtils.equals(payment, "other")) {
                getModel().setValue("paymentbasetype", payment);
                getModel().setValue("recbasepayer", getModel().getValue("recpayer"));
                Object recbasepayerDy = getModel().getValue("recbasepayer");
                if (EmptyUtil.isEmpty(recbasepayerDy)) {
                    getModel().setValue("recviewpayer", null);
                } else {
                    getModel().setValue("recviewpayer", ((DynamicObject) recbasepayerDy).getString("name"));
                }
            } else {

                getModel().setValue("recviewpayer", getModel().getValue("recpayer"));
            }
        }
    }

    /**
     * The new and old payment types come from the change set; multipaymenttype decides whether the
     * rows follow the header type.
     */
    private void payTypeChange(PropertyChangedArgs e) {
        DynamicObject newValueObj = (DynamicObject) (e.getChangeSet()[0].getNewValue());
        DynamicObject oldValue = (DynamicObject) (e.getChangeSet()[0].getOldValue());
        Boolean multiPaymentType = (Boolean) getModel().getValue("multipaymenttype");
        // In single mode, a switch between partial and non-partial payment types clears all
        // payment rows, since their amounts mean different things in the two modes. Example: old
        // ispartpayment false and new true empties payentity.
        if (null != newValueObj && null != oldValue && !multiPaymentType) {
            if (newValueObj.getBoolean("ispartpayment") && !oldValue.getBoolean("ispartpayment")) {
                // 之前付款类型不是部分付款,现在是部分付款,要清空付款分录
                getModel().deleteEntryData("payentity");
            }
            if (!newValueObj.getBoolean("ispartpayment") && oldValue.getBoolean("ispartpayment")) {
                // 之前付款类型是部分付款,现在是非部分付款,要清空付款分录
                getModel().deleteEntryData("payentity");
            }
        }
        // The payable column caption depends on the new type.
        setEntryAmountCaption();
        //收款人类型控制
        DynamicObject paytype = (DynamicObject) getModel().getValue("paytype");
        ComboEdit paytypeCom = (ComboEdit) this.getView().getControl("payeetype");
        // Supplier, customer and employee are always offered as payee types.
        List<ComboItem> comboItem = new ArrayList<>();
        comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()), AsstActTypeEnum.SUPPLIER.getValue()));
        comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()), AsstActTypeEnum.CUSTOMER.getValue()));
        comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()), AsstActTypeEnum.EMPLOYEE.getValue()));
        // In single mode every payment row takes the header type; the row type handler then fills
        // each fund flow item.
        if (!multiPaymentType) {
            DynamicObjectCollection payEntries = getModel().getDataEntity().getDynamicObjectCollection("payentity");
            fillEntryType(payEntries, "e_paymenttype", newValueObj);
        }
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        // selectallpayeetype is an org-level parameter.
        Boolean selectAllType = SystemParameterHelper.getParameterBoolean((Long) org.getPkValue(), "selectallpayeetype");
        // Org and other are offered as payee types when the bill is multi-type, no payment type is
        // set, the type is not partial, or the parameter is on.
        if (multiPaymentType || null == paytype || !paytype.getBoolean("ispartpayment") || selectAllType) {
            comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.ORG.getName()), ClaimPaymentTypeEnum.ORG.getValue()));
            comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.OTHER.getName()), ClaimPaymentTypeEnum.OTHER.getValue()));
            paytypeCom.setComboItems(comboItem);
        } else {
            paytypeCom.setComboItems(comboItem);
            Object payeeType = getModel().getValue("payeetype");
            // With the short list, a payee type of bos_org or other is no longer offered, so the
            // matching payee values are cleared.
            if ("bos_org".equals(payeeType)) {
                getModel().setValue("recpayee", "");
                getModel().setValue("recbasepayee", "");
            }
            if ("other".equals(payeeType)) {
                getModel().setValue("recpayee", "");
                getModel().setValue("recviewpayee", "");
            }
        }

    }

    private void recPayTypeChange(PropertyChangedArgs e) {
        // 收付类型业务类型 = 企业间代收款 且 结算中心管控，则显示 入账账户
        Object recpaytypeObj = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        DynamicObject newobject = (DynamicObject) recpaytypeObj;
        DynamicObject oldobject = (DynamicObject) oldValue;
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if(newobject != null) {

            String bizType = newobject.getString("biztype");
            QFilter typeFilter = new QFilter("finorgtype.type", "=", "1");
            QFilter orgFilter = new QFilter("org.id", "=", org.getPkValue());
            // Same inner-account rule as in beforeBindData, except that the hidden account is also
            // cleared here so no stale value is kept.
            DynamicObject[] bdFinorginfo = BusinessDataServiceHelper.load("bd_finorginfo", "id",
                    new QFilter[]{typeFilter.and(orgFilter)});
            if (PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(bizType) && bdFinorginfo.length > 0) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"inneraccount"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"inneraccountname"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {"inneraccount"});
                this.getView().setVisible(Boolean.FALSE, new String[] {"inneraccountname"});
                this.getModel().setValue("inneraccount", null);
            }
        } else {
            // Clearing the receiving type hides and clears the inner account.
            this.getView().setVisible(Boolean.FALSE, new String[] {"inneraccount"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"inneraccountname"});
            this.getModel().setValue("inneraccount", null);
        }
        Boolean multiReceivingType = (Boolean) this.getModel().getValue("multireceivingtype");
        DynamicObject recpaytype = (DynamicObject) recpaytypeObj;
        // In single mode every receiving row takes the header type, and the row type handler fills
        // each fund flow item.
        if (!multiReceivingType) {
            // 当主界面的多收款类型为否的时候，要给分录的所有行的收款类型赋值
            DynamicObjectCollection recEntries = this.getModel().getEntryEntity("entryentity");
            this.fillEntryType(recEntries, "e_receivingtype", recpaytype);
        }

        // Nothing further is rebuilt when the partial-receivable flag is the same before and after
        // and neither type is agent receiving, since the layout would not change. Example: two
        // non-partial, non-agent types return here.
        if (newobject != null && oldobject != null && newobject.getBoolean("ispartreceivable") == oldobject.getBoolean("ispartreceivable")
                && !RecBizTypeEnum.AGENT_RECEIVING.getValue().equals(newobject.getString("biztype"))
                && !RecBizTypeEnum.AGENT_RECEIVING.getValue().equals(oldobject.getString("biztype"))) {
            // 新旧收款类型的部分收款标识相同且都不是代收款时，无需重建，直接退出
            return;
        }

        // 重建付款人类型下拉项
        List<ComboItem> comboItem = new ArrayList();
        comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.CUSTOMER.getName()), ClaimPaymentTypeEnum.CUSTOMER.getValue()));
        comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.SUPPLIER.getName()), ClaimPaymentTypeEnum.SUPPLIER.getValue()));
        comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.USER.getName()), ClaimPaymentTypeEnum.USER.getValue()));
        String paymenttype = "";
        // selectallpayertype is an org-level parameter that makes the full payer type list always
        // available.
        boolean selectAllType = SystemParameterHelper.getParameterBoolean((Long) org.getPkValue(), "selectallpayertype");
        if (!EmptyUtil.isEmpty(recpaytypeObj)) {
            boolean ispartreceivable = true;
            ComboEdit recpaytypeCbo = this.getView().getControl("paymenttype");
            // Org and other are offered for multi-type bills, non-partial types, or when the
            // parameter is on.
            if (multiReceivingType || recpaytype == null || !recpaytype.getBoolean("ispartreceivable") || selectAllType) {
                comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.ORG.getName()), ClaimPaymentTypeEnum.ORG.getValue()));
                comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.OTHER.getName()), ClaimPaymentTypeEnum.OTHER.getValue()));
                recpaytypeCbo.setComboItems(comboItem);
            } else {
                recpaytypeCbo.setComboItems(comboItem);
            }
            // A single non-partial receiving type hides the detail columns, clears their values
            // and the row type, defaults the payer type to other, and switches the bill number to
            // the manual input column.
            if (!multiReceivingType && !recpaytype.getBoolean("ispartreceivable")) {
                ispartreceivable = false;
                this.getView().setVisible(false, new String[] {"e_settleorg", "e_corebillentryseq", "e_itemname", "e_material",
                        "e_discountamt", "e_saleman"});
                if (!EmptyUtil.isEmpty(this.getModel().getEntryEntity("entryentity"))) {
                    int entryRowCount = this.getModel().getEntryRowCount("entryentity");

                    for (int i = 0; i < entryRowCount; ++i) {
                        this.getModel().setValue("e_corebillentryseq", null, i);
                        this.getModel().setValue("e_itemname", null, i);
                        this.getModel().setValue("e_material", null, i);
                        this.getModel().setValue("e_discountamt", null, i);
                        this.getModel().setValue("e_saleman", null, i);
                        this.getModel().setValue("e_corebilltype", null, i);
                    }
                }
                paymenttype = ClaimPaymentTypeEnum.OTHER.getValue();
                this.getView().setVisible(Boolean.FALSE, new String[] {"e_corebillno"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"e_corebillnoinput"});
            } else {
                this.getView().setVisible(true, new String[] {"e_settleorg", "e_corebillentryseq", "e_itemname", "e_material",
                        "e_discountamt", "e_saleman"});
                paymenttype = ClaimPaymentTypeEnum.CUSTOMER.getValue();
                this.getView().setVisible(Boolean.TRUE, new String[] {"e_corebillno"});
                this.getView().setVisible(Boolean.FALSE, new String[] {"e_corebillnoinput"});
            }
            // Agent receiving shows the settle org column in single mode.
            if (!multiReceivingType && RecBizTypeEnum.AGENT_RECEIVING.getValue().equals(recpaytype.getString("biztype"))) {
                this.getView().setVisible(true, new String[] {"e_settleorg"});
            }
            // 当收款类型修改之后，单据体下面的核心单据类型要重新构建
            if (!EmptyUtil.isEmpty(this.getModel().getEntryEntity("entryentity"))) {
                // 确定分录默认的结算组织
                DynamicObject recOrg = (DynamicObject) this.getModel().getValue("org");
                DynamicObject settOrg = null;
                if (EmptyUtil.isNoEmpty(recOrg)) {
                    DynamicObject centerOrg = BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(),
                            recOrg.getDynamicObjectType().getName(), "fisaccounting");
                    if (EmptyUtil.isNoEmpty(centerOrg) && centerOrg.getBoolean("fisaccounting")) {
                        settOrg = recOrg;
                    }

                    DynamicObject recAccount = (DynamicObject) this.getModel().getValue("accountbank");
                    if (recAccount != null) {
                        // 资金账户的开户组织为核算组织时，取开户组织
                        DynamicObject openOrg = recAccount.getDynamicObject("openorg");
                        DynamicObject openOrgObj = BusinessDataServiceHelper.loadSingle(openOrg.getPkValue(),
                                openOrg.getDynamicObjectType().getName(), "fisaccounting");

                        if (!EmptyUtil.isEmpty(openOrgObj) && openOrgObj.getBoolean("fisaccounting")) {
                            settOrg = openOrg;
                        }
                    }
                }
                // 修改收款类型时，清空/赋值分录的核心类型
                int entryRowCount = this.getModel().getEntryRowCount("entryentity");
                // Core-bill and contract references on every row are cleared because they were
                // chosen under the old type. Rows without a settle org get the default.
                for (int i = 0; i < entryRowCount; ++i) {
                    this.getModel().setValue("e_corebilltype", null, i);
                    this.getModel().setValue("e_corebillno", null, i);
                    this.getModel().setValue("e_corebillnoinput", null, i);
                    this.getModel().setValue("e_corebillid", null, i);
                    this.getModel().setValue("e_corebillentryid", null, i);
                    this.getModel().setValue("e_corebillentryseq", null, i);
                    // 清空关联合同信息
                    this.getModel().setValue("conbillentity", null, i);
                    this.getModel().setValue("conbillnumber", null, i);
                    this.getModel().setValue("conbillrownum", null, i);
                    this.getModel().setValue("conbillid", null, i);
                    this.getModel().setValue("conbillentryid", null, i);
                    if (EmptyUtil.isNoEmpty(settOrg) && EmptyUtil.isEmpty(this.getModel().getValue("e_settleorg", i))) {
                        this.getModel().setValue("e_settleorg", settOrg, i);
                    }
                }
            }
            // 构建核心单据类型
            rebuildCoreBillType(multiReceivingType, ispartreceivable);
        }


        // Unless selectallpayertype is on or the payer type is already customer or supplier, the
        // default payer type chosen above is applied.
        String oldpaymenttype = (String) this.getModel().getValue("paymenttype");
        if (!selectAllType && !StringUtils.equals(ClaimPaymentTypeEnum.CUSTOMER.getValue(), oldpaymenttype)
                && !StringUtils.equals(ClaimPaymentTypeEnum.SUPPLIER.getValue(), oldpaymenttype)) {

            this.getModel().beginInit();
            // The payer is cleared when the receiving type was removed or replaced; a first
            // selection (old empty, new set) keeps any payer already entered.
            if (newobject == null || oldobject != null) {
                this.getModel().setValue("recpayer", "");
                this.getModel().setValue("recbasepayer", "");
            }
            this.getModel().setValue("paymentbasetype",
                    StringUtils.equals("other", paymenttype) ? "" : paymenttype);
            this.getModel().endInit();

            // Set outside init on purpose, so the paymenttype handler fires and realigns recpayer,
            // recbasepayer and paymentbasetype.
            this.getModel().setValue("paymenttype", paymenttype);
            this.getView().updateView("recpayer");
            this.getView().updateView("recbasepayer");
            this.getView().updateView("paymenttype");
            this.getView().updateView("paymentbasetype");
        }
    }

    /**
     * Runs when a row's core-bill number changes, typed in or cleared.
     */
    private void coreBillNoChange(PropertyChangedArgs e) {
        Object newValueObj = e.getChangeSet()[0].getNewValue();
        int entryIndex = e.getChangeSet()[0].getRowIndex();
        // An empty number clears ids, sequence and linked contract data on the row.
        if (EmptyUtil.isEmpty(newValueObj)) {
            this.getModel().setValue("e_corebillid", null, entryIndex);
            this.getModel().setValue("e_corebillentryid", null, entryIndex);
            this.getModel().setValue("e_corebillentryseq", null, entryIndex);
            // 清空关联合同信息
            this.getModel().setValue("conbillentity", null, entryIndex);
            this.getModel().setValue("conbillnumber", null, entryIndex);
            this.getModel().setValue("conbillrownum", null, entryIndex);
            this.getModel().setValue("conbillid", null, entryIndex);
            this.getModel().setValue("conbillentryid", null, entryIndex);
        } else {
            // The old ids are dropped without change events before the new number is resolved, so
            // no handler reacts to the interim empty values.
            ViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "e_corebillid", null, entryIndex);
            ViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "e_corebillentryid", null, entryIndex);
            ViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "e_corebillentryseq", null, entryIndex);
            // 收款核心单据类型
            String corebilltype = (String) this.getModel().getValue("e_corebilltype", entryIndex);
            DynamicObject recPayType = (DynamicObject) this.getModel().getValue("recpaytype");
            boolean isPartReceivable = false;
            if (recPayType != null) {
                isPartReceivable = recPayType.getBoolean("ispartreceivable");
            }
            // Without a core-bill type the number cannot be resolved, so it is cleared and the
            // user is asked for the type first.
            if (StringUtils.isEmpty(corebilltype)) {
                this.getModel().setValue("e_corebillno", null, entryIndex);
                this.getView().showTipNotification(ResManager.loadKDString("请先指定核心单据类型。",
                        "ClaimHandleEditPlugin_2", "fi-cas-formplugin", new Object[0]));
                return;
            }
            boolean isMultiReceivingType = (boolean) this.getModel().getValue("multireceivingtype");
            // Settings are looked up for this form with the multi-type and partial-receivable
            // flags, then narrowed to the row's type.
            List<DynamicObject> coreBillSettings = CoreBillSettingHelper.loadCoreBillSetting(  "cas_claimbill", isMultiReceivingType, isPartReceivable);
            DynamicObject coreBillSetting = CoreBillSettingHelper.filterCoreBillSetting(coreBillSettings, corebilltype);
            if (CasHelper.isNotEmpty(coreBillSetting)) {
                boolean isHandInput = coreBillSetting.getBoolean("handinput");
                // Only settings marked handinput accept a typed number; those need a settle org,
                // and then the helper resolves the bill from billno and entitynumber.
                if (isHandInput) {
                    DynamicObject settleorg = (DynamicObject) this.getModel().getValue("e_settleorg", entryIndex);
                    if (EmptyUtil.isEmpty(settleorg)) {
                        this.getModel().setValue("e_corebillno", null, entryIndex);
                        this.getView().showTipNotification(ResManager.loadKDString("请先指定结算组织", "ClaimHandleEditPlugin_3", "fi-cas-formplugin", new Object[0]));
                        return;
                    } else {
                        Map<String, Object> showParams = CoreBillSettingHelper.dealShowF7CustomParams(coreBillSetting, this.getModel(), false);
                        showParams.put("billno", newValueObj);
                        showParams.put("entitynumber", corebilltype);
                        CoreBillSettingHelper.setCoreBillInfo(coreBillSetting, showParams, this.getView(), entryIndex, false);
                    }
                }
            }
        }
    }

    @Override
    @SdkDeprecated
    public void registerListener(EventObject e) {
        // Registers click handling for the trade detail number and both core-bill number fields,
        // then attaches F7 filters and hyperlink listeners.
        super.registerListener(e);
        this.addClickListeners(new String[]{"tradedetailno"});
        this.addClickListeners(new String[]{"e_corebillno", "e_corebillnoinput"});
        // The filters added here read some model values when they are registered, not when the F7
        // opens.
        this.initF7();
        this.setFinAccF7Filter();

        Control detailEntryControl = this.getView().getControl("detailentryentity");
        Control ticketEntryControl = this.getView().getControl("ticketentryentity");
        EntryGrid detailEntryGrid = (EntryGrid) detailEntryControl;
        EntryGrid ticketEntryGrid = (EntryGrid) ticketEntryControl;
        // Hyperlinks in the detail and ticket grids open the bank transaction or the receivable
        // bill; hyperlinks in entryentity open the core bill.
        detailEntryGrid.addHyperClickListener(this);
        ticketEntryGrid.addHyperClickListener(this);

        Control entryentity = this.getView().getControl("entryentity");
        EntryGrid entry = (EntryGrid) entryentity;
        entry.addHyperClickListener(this);
    }

    /**
     * Attaches the before-select filters of the settle org, receiving type, payer, receiving org
     * and row type F7 fields.
     */
    private void initF7() {
        this.fillSettleOrg();
        this.fillRecPayType();
        this.fillPayOrg();
        this.fillRecBasePayer();
        this.fillReceivingPayType();
        this.addRecOrgF7Listener();
    }

    /**
     * On receive bills only, the receiving org F7 is limited to the orgs authorized for the bill's
     * bank account. Without an account or with no authorized orgs, no filter is added.
     */
    private void addRecOrgF7Listener() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String businessType = (String) model.getValue("businesstype");

        if (StringUtils.equals(businessType, BusinessTypeEnum.REC.getValue())) {
            BasedataEdit recOrg = (BasedataEdit) this.getControl("recorg");
            if (EmptyUtil.isNoEmpty(recOrg)) {
                DynamicObject account = dataEntity.getDynamicObject("accountbank");
                if (EmptyUtil.isEmpty(account)) {
                    return;
                }
                Set<Long> userAuthorityOrgIdSet = AccountBankHelper.getUserAuthorityOrgs(account.getLong("id"));
                if (EmptyUtil.isEmpty(userAuthorityOrgIdSet)) {
                    return;
                }
                // The set of authorized orgs is read once at registration and reused each time the
                // F7 opens.
                recOrg.addBeforeF7SelectListener(evt -> {
                    // 资金账户未授权的组织排除掉
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter qFilter = new QFilter("id", "in", userAuthorityOrgIdSet);
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                });
            }
        }
    }

    private void fillReceivingPayType() {
        String businessType = (String) this.getModel().getValue("businesstype");
        // The multi-type flag is read here and captured by the lambdas, so toggling it later does
        // not change these filters until listeners are registered again.
        if (Arrays.asList(BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()).contains(businessType)) {
            Boolean multiPaymentType = (Boolean) this.getModel().getValue("multipaymenttype");
            BasedataEdit payType = (BasedataEdit) this.getControl("paytype");
            BasedataEdit ePaymentType = (BasedataEdit) this.getControl("e_paymenttype");
            payType.addBeforeF7SelectListener(evt -> {
                // 控制付款类型
                if (!multiPaymentType) {
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter qFilter = new QFilter("biztype", "!=", "110");
                    showParameter.getListFilterParameter().setFilter(qFilter);
                } else {
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter qFilter = new QFilter("biztype", "=", "110");
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            });
            ePaymentType.addBeforeF7SelectListener(evt -> {
                // In multi mode the row type list excludes biztype 110; in single mode the row
                // column is locked anyway.
                if (multiPaymentType) {
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter qFilter = new QFilter("biztype", "!=", "110");
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            });
        } else {
            Boolean multiReceivingType = (Boolean) this.getModel().getValue("multireceivingtype");
            BasedataEdit recPayType = (BasedataEdit) this.getControl("recpaytype");
            BasedataEdit eReceivingType = (BasedataEdit) this.getControl("e_receivingtype");
            // Receive-side counterpart of the payment type filters, with the same biztype 110
            // split between header and rows.
            recPayType.addBeforeF7SelectListener(evt -> {
                // 控制收款类型
                if (!multiReceivingType) {
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter qFilter = new QFilter("biztype", "!=", "110");
                    showParameter.getListFilterParameter().setFilter(qFilter);
                } else {
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter qFilter = new QFilter("biztype", "=", "110");
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            });
            eReceivingType.addBeforeF7SelectListener(evt -> {
                if (multiReceivingType) {
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter qFilter = new QFilter("biztype", "!=", "110");
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            });
        }
    }

    /**
     * 未选择付款人类型时，不允许选择付款人
     */
    private void fillRecBasePayer() {
        // Shares this control with fillPayOrg; both listeners run when the payer F7 opens.
        BasedataEdit recbasepayer = (BasedataEdit) this.getControl("recbasepayer");
        recbasepayer.addBeforeF7SelectListener(evt -> {
            String paymenttype = this.getString("paymenttype");
            // A blank payer type cancels the F7, since there is no base data entity to pick from.
            if (StringUtils.isBlank(paymenttype)) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择付款人类型",
                        "ClaimNoticeEditPlugin_38", "fi-cas-formplugin", new Object[0]));
                return;
            }
        });
    }

    /**
     * 付款人类型为组织时，只能选择已启用的资金组织
     */
    private void fillPayOrg() {
        BasedataEdit orgF7 = (BasedataEdit) this.getControl("recbasepayer");
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            Object paymentbasetype = this.getModel().getValue("paymentbasetype");
            if (EmptyUtil.isNoEmpty(paymentbasetype)) {
                // For an org payer, only enabled orgs with fisbankroll set are listed. setFilter
                // replaces any earlier filter on the list.
                if (StringUtils.equals("bos_org", paymentbasetype.toString())) {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    QFilter qFilter = new QFilter("enable", "=", "1");
                    qFilter.and(new QFilter("fisbankroll", "=", "1"));
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            }
        });
    }

    /**
     * 收款类型控制（业务类型为应收票据时不能选结算中心往来）
     */
    private void fillRecPayType() {
        BasedataEdit orgF7 = this.getControl("recpaytype");
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            Object businessType = this.getModel().getValue("businesstype");
            // Receivable ticket bills may not use the settlement-center collection type.
            if (EmptyUtil.isNoEmpty(businessType) && "recticket".equals(businessType.toString())){
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                QFilter qFilter = new QFilter("biztype", "!=",PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue());
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        });
    }
    /**
     * 结算组织F7设置组织职能参数
     */
    private void fillSettleOrg() {
        BasedataEdit settleorg = this.getControl("e_settleorg");
        // Each settle org F7 gets orgFuncId 10 as a custom parameter.
        settleorg.addBeforeF7SelectListener(select -> {
            ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
            showParam.setCustomParam("orgFuncId", "10");
        });
    }
    /**
     * 内部账户过滤
     */
    private void setFinAccF7Filter() {
        BasedataEdit finAcc = this.getControl("inneraccount");
        finAcc.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Inner accounts are limited to acctclassify I, not closed, in the bill's currency and
            // under the bill's org when these are set.
            QFilter innerAccQFilter = new QFilter("acctclassify", "=", "I");
            innerAccQFilter.and(new QFilter("acctstatus", "!=", "closed"));

            DynamicObject currency = (DynamicObject)(this.getModel().getValue("currency"));
            if(currency !=null) {
                innerAccQFilter.and(new QFilter("currency.fbasedataid.id", "in", currency.getPkValue()));
            }

            DynamicObject orgId = (DynamicObject)(this.getModel().getValue("org"));
            if(orgId !=null) {
                innerAccQFilter.and(new QFilter("bank.org.id", "=", orgId.getPkValue()));
            }

            //获取F7列表参数
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (CasHelper.isNotEmpty(showPara)){
                //标记不清除核心过滤
                showPara.setCustomParam("isclearcorefilter","true");
                showPara.getListFilterParameter().setFilter(innerAccQFilter);
            }

        });
    }

    @Override
    public void click(EventObject evt) {

        // Base click handling runs first; the control key then picks the action.
        super.click(evt);

        Control c =(Control)evt.getSource();
        String key = c.getKey();
        // Either core-bill number field opens the core-bill selection list.
        if (StringUtils.equals("e_corebillno",key)||StringUtils.equals("e_corebillnoinput",key)){
            showCoreBillF7();
        }else if (StringUtils.equals("tradedetailno",key)){
            String businesstype = (String) this.getModel().getValue("businesstype");
            String billno = (String) this.getModel().getValue("tradedetailno");
            // Receivable tickets are searched by draft bill number in cdm_receivablebill; other
            // types by bill number in bei_transdetail_cas.
            QFilter billnoQf = new QFilter("recticket".equals(businesstype)?"draftbillno":"billno", "=", billno);
            String entity = "recticket".equals(businesstype)?"cdm_receivablebill":"bei_transdetail_cas";
            DynamicObject[] ids = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{billnoQf});
            //未找到票据或者银行该笔单据，提示
            if ("recticket".equals(businesstype)){
                if (ids.length<1) {
                    this.getView().showTipNotification(ResManager.loadKDString("未找到此应收票据，请检查该单是否已删除。",
                            "ClaimNoticeEditPlugin_22", "fi-cas-formplugin", new Object[0]));
                    return;
                }
            }else {
                if (ids.length<1) {
                    this.getView().showTipNotification(ResManager.loadKDString("该银行收付处理单未找到，请检查该单是否已被删除。",
                            "ClaimNoticeEditPlugin_21", "fi-cas-formplugin", new Object[0]));
                    return;
                }
            }
            String claimNo = (String) this.getModel().getValue("claimno");
            QFilter claimNoQ = new QFilter("billno", "=", claimNo);
            // The lookup above only confirms the document exists; the tab opens the notice's
            // sourceid in that entity, read-only and in view state.
            DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,sourceid",  new QFilter[]{claimNoQ});
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(entity);
            showParameter.setPkId(colls[0].get("sourceid"));
            showParameter.setCustomParam("onlyView","onlyView");
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    private void showCoreBillF7() {
        // Everything below works on the focused receiving row; closedCallBack later writes to the
        // row focused then.
        int currrow = getModel().getEntryCurrentRowIndex("entryentity");
        String corebilltype = (String) getModel().getValue("e_corebilltype", currrow);
        String businessType=(String)getModel().getValue("businesstype");
        DynamicObject recPayType = (DynamicObject)this.getModel().getValue("recpaytype");
        boolean isPartReceivable = false;
        if(recPayType != null)
            isPartReceivable=recPayType.getBoolean("ispartreceivable");
        // Without a core-bill type there is nothing to list, so the user is asked for the type.
        if (StringUtils.isEmpty(corebilltype)){
            getView().showTipNotification(ResManager.loadKDString("请先指定核心单据类型。", "ClaimHandleEditPlugin_2", "fi-cas-formplugin", new Object[0]));
            return;
        }
        // 是否多对多认领类型
        boolean isMultiReceivingType = (Boolean)this.getModel().getValue("multireceivingtype");
        // 查找认领单关联核心单据类型配置
        final List<DynamicObject> coreBillSettings = CoreBillSettingHelper.loadCoreBillSetting("cas_claimbill", isMultiReceivingType, isPartReceivable);
        // Entity numbers of all configured core-bill settings for this form and mode.
        final Set<String> coreNumbers = CoreBillSettingHelper.getNumberBySetting(coreBillSettings);
        // A type that is neither a known enum value nor configured opens nothing and shows no
        // message.
        if (EmptyUtil.isEmpty(ClaimCoreBillTypeEnum.getName(corebilltype))
            && !coreNumbers.contains(corebilltype)) {
            return;
        }
        //以下单据需先指定结算组织才能选择
        Set<String> billList = Stream.of(ClaimCoreBillTypeEnum.FINARBILL.getValue(),
                ClaimCoreBillTypeEnum.SALORDER.getValue(),
                ClaimCoreBillTypeEnum.GLREIMBILL.getValue(),
                ClaimCoreBillTypeEnum.GLREIMRECBILL.getValue(),
                ClaimCoreBillTypeEnum.SALCONTRACT.getValue(),
                ClaimCoreBillTypeEnum.MSCON_PERFORMPLANIN.getValue()
        ).collect(Collectors.toSet());
        billList.addAll(coreNumbers);
        // 获取结算组织
        DynamicObject settleorg = (DynamicObject) getModel().getValue("e_settleorg", currrow);
        // A missing settle org also blocks the payment bill type on rec and recticket bills with
        // partial receiving.
        if (EmptyUtil.isEmpty(settleorg)
            && (billList.contains(corebilltype)
            || (Arrays.asList("recticket", "rec").contains(businessType) && isPartReceivable && StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.PAYBILL.getValue())))){
            getView().showTipNotification(ResManager.loadKDString("请先指定结算组织", "ClaimHandleEditPlugin_3", "fi-cas-formplugin", new Object[0]));
            return;
        }
        // 开启认领预占控制时，校验认领维度与应收结算模型是否一致
        Boolean claimComtrol = (Boolean)getModel().getValue("claimcomtrol", currrow);
        String claimDimenSion = (String)getModel().getValue("claimdimension",currrow);
        if (claimComtrol && CasHelper.isNotEmpty(claimDimenSion)) {
            QFilter qFilter = new QFilter("org.id", "=", settleorg.getPkValue());
            DynamicObject[] arInit = BusinessDataServiceHelper.load("ar_init", "id,org,settlemodel", new QFilter[]{qFilter});
            Boolean dsBool = false;
            if (CasHelper.isNotEmpty(arInit) && arInit.length>0) {
                String settleModel = arInit[0].getString("settlemodel");
                if (("ar_finarbill_planlayout".equals(claimDimenSion) && "1".equals(settleModel)) || ("ar_finarbill_detaillayout".equals(claimDimenSion) && "2".equals(settleModel))) {
                    dsBool = true;
                }
            }else {
                dsBool = true;
            }
            if (dsBool) {
                getView().showTipNotification(ResManager.loadKDString("请修改认领维度或关闭认领预占控制，以解决认领维度与应收结算模型不一致的问题。", "ClaimHandleEditPlugin_19", "fi-cas-formplugin", new Object[0]));
                return;
            }
        }
        // 有认领维度时以认领维度作为核心单据类型
        if (CasHelper.isNotEmpty(claimDimenSion)){
            corebilltype = claimDimenSion;
        }
        // The list form is normally the type itself; the performance plan type uses its own list
        // form.
        String showFormId = corebilltype;
        if (ClaimCoreBillTypeEnum.MSCON_PERFORMPLANIN.getValue().equals(corebilltype)) {
            showFormId = "mscon_performin_casf7";
        }
        // 从核心单据设置中找到对应的设置信息
        final DynamicObject coreBillSetting = CoreBillSettingHelper.filterCoreBillSetting(coreBillSettings, corebilltype);
        // A matching setting supplies the list form id; without one the cached setting is removed
        // so closedCallBack uses the default handling.
        if (CasHelper.isNotEmpty(coreBillSetting)) {
            // The draft trade bill setting is not cached, but its formid is still used. The cache
            // is cleared for it, as in the else branch, so a setting from an earlier row is not reused.
            if(!ClaimCoreBillTypeEnum.CDM_DRAFTTRADEBILL.getValue().equals(corebilltype)){
                // The cached setting tells closedCallBack to write results through the configured
                // mapping.
                getPageCache().put("CORE_BILL_SETTING", SerializeHelper.serializeDynamicObj(coreBillSetting));
            } else {
                getPageCache().remove("CORE_BILL_SETTING");
            }
            showFormId = coreBillSetting.getString("formid");
        } else {
            getPageCache().remove("CORE_BILL_SETTING");
        }

        // A missing settle org is passed as 0 to the tenant check and list builder.
        final Long orgId = settleorg == null ? 0L : settleorg.getLong("id");
        boolean isMultiTenant = BillTransXnyosCommon.isMultiTenant(orgId);
        // 使用公共类创建列表参数
        ListShowParameter lsp = XnyosClaimHandleEditUtils.createListShowParam(this, isMultiTenant, showFormId, orgId, true);

        ListFilterParameter lfp = new ListFilterParameter();
        // 从单据中获取币别信息
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        // 从核心单据配置中获取过滤信息，如果有进行过滤
        List<QFilter> coreBillFilters = getCoreBillFilter(corebilltype,settleorg, currency);
        if (!coreBillFilters.isEmpty()) {
            lfp.setQFilters(coreBillFilters);
        }
        //差旅相关单据认领，核心单据弹框按核算组织过滤，且castorecamount>=0
        if(StringUtils.equals(corebilltype,ClaimCoreBillTypeEnum.GLREIMBILL.getValue())||StringUtils.equals(corebilltype,ClaimCoreBillTypeEnum.GLREIMRECBILL.getValue())){
            lfp.setFilter(new QFilter("accountingorg","=",settleorg.getPkValue()));
            lfp.setFilter(new QFilter("castorecamount",">=",0));
        }
        if(!(StringUtils.equals(corebilltype,ClaimCoreBillTypeEnum.GLREIMBILL.getValue())||StringUtils.equals(corebilltype,ClaimCoreBillTypeEnum.GLREIMRECBILL.getValue()))){
            // Repayment bills require billstatus E.
            if (StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.REPAYMENTBILL.getValue())) {
                lfp.setFilter(new QFilter("billstatus", "=", "E"));
            } else {
                // Agent payment bills are listed per entry and limited to the bill's bank account
                // and currency, business dates before the date DateUtils derives from the day
                // after the trade time, paid status, and entries that succeeded and were neither
                // refunded nor repaid.
                if (ClaimCoreBillTypeEnum.CAS_AGENT_PAY_BILL.getValue().equals(corebilltype)) {
                    //代付认领情况下
                    lfp.setSelectEntity("entry");
                    lsp.setCustomParam("isEntryMain", Boolean.TRUE);
                    lsp.addCustPlugin("kd.fi.cas.formplugin.agentpay.AgentCoreBillF7ListPlugin");
                    IDataModel model = this.getModel();
                    lfp.setFilter(new QFilter("payeracctbank", "=", this.getPk("accountbank")));
                    lfp.setFilter(new QFilter("currency", "=", this.getPk("currency")));
                    Date tradeTime = (Date)model.getValue("tradetime");
                    Date nextDay = DateUtils.getNextDay(tradeTime, 1);
                    Date nextDayZero = DateUtils.getDataFormat(nextDay, true);
                    lfp.setFilter(new QFilter("bizdate", "<", nextDayZero));
                    lfp.setFilter(new QFilter("billstatus", "=", BillStatusEnum.PAY.getValue()));
                    lfp.setFilter(new QFilter("entry.e_isrefund", "=", "0"));
                    lfp.setFilter(new QFilter("entry.e_issuccess", "=", "1"));
                    lfp.setFilter(new QFilter("entry.e_isrepaid", "=", "0"));
                } else if (!ClaimCoreBillTypeEnum.MSCON_PERFORMPLANIN.getValue().equals(corebilltype)
                        && !coreNumbers.contains(corebilltype)){

                    lfp.setFilter(new QFilter("billstatus", "=", "C"));

                } else if (ClaimCoreBillTypeEnum.CDM_DRAFTTRADEBILL.getValue().equals(corebilltype)){
                    lfp.setFilter(new QFilter("billstatus", "=", "C"));
                    lfp.setFilter(new QFilter("draftbilltranstatus", "=", "success"));
                    Set<String> tradeTypeSet = new HashSet<>(16);
                    tradeTypeSet.add("discount");
                    tradeTypeSet.add("collect");
                    lfp.setFilter(new QFilter("tradetype", "in", tradeTypeSet));
                    lfp.setFilter(new QFilter("company", "=", this.getPk("org")));
                    lfp.setFilter(new QFilter("currency", "=", this.getPk("currency")));
                    lfp.setFilter(new QFilter("drafttype", "=", this.getPk("draftbilltype")));
                }
            }
        }else {
            lfp.setFilter(new QFilter("billstatus", "=", "D"));
        }
        // Extension plugins may add or replace list filters.
        setIFilters(lfp,getModel());

        // 过滤条件处理
        if (CasHelper.isNotEmpty(coreBillSetting)) {
            // 根据核心单据配置设置F7自定义参数
            Map<String, Object> showParams = CoreBillSettingHelper.dealShowF7CustomParams(coreBillSetting, getModel(), false);
            lsp.setCustomParams(showParams);
        }

        // 履约计划传入结算组织和付款方
        if (ClaimCoreBillTypeEnum.MSCON_PERFORMPLANIN.getValue().equals(corebilltype)) {
            lsp.setCustomParam("settleOrg", settleorg.getPkValue());
            lsp.setCustomParam("payer", this.getPk("recbasepayer"));
        }
        // 不合并行
        lsp.setCustomParam("ismergerows", Boolean.FALSE);
        lsp.setListFilterParameter(lfp);
        //按核心单据类型指定显示的分录
        if (ClaimCoreBillTypeEnum.SALCONTRACT.getValue().equals(corebilltype)) {
            lfp.setSelectEntity("payentry");
        } else if (ClaimCoreBillTypeEnum.SALORDER.getValue().equals(corebilltype)) {
            lfp.setSelectEntity("recplanentry");
        } else if (ClaimCoreBillTypeEnum.FINARBILL.getValue().equals(corebilltype)) {
            lfp.setSelectEntity("entry");
        } else if("ar_finarbill_planlayout".equals(corebilltype)){
            //应收计划维度选择计划分录
            lsp.setSelectedEntity("planentity");
        }

        // Logs the final base filters.
        logger.info("showTenantBillFilter:{}.", lfp.getQFilters().toString());
        // 不合并行
        lsp.setCustomParam("ismergerows", Boolean.FALSE);
        lsp.setListFilterParameter(lfp);
        //多租户时增加多ERP过滤
        if (isMultiTenant && EmptyUtil.isNoEmpty(corebilltype) &&
            CasShowBillUtil.needMulti(corebilltype)){
            XnyosClaimHandleEditUtils.setIFiltersByMuiltyERP(lfp,getModel());
        }
        // The action id e_corebillno routes the selection to closedCallBack.
        String keyWord = "e_corebillno";
        final CloseCallBack closeCallBack = XnyosClaimHandleEditUtils.createCloseCallBack(this, corebilltype, isMultiTenant, lsp, keyWord);
        lsp.setCloseCallBack(closeCallBack);
        getView().showForm(lsp);
    }

    /**
     * 按核心单据类型构建核心单据查询过滤条件（多租户下按编码过滤）
     */
    private List<QFilter> getCoreBillFilter(String coreBillType, DynamicObject settleorg, DynamicObject currency) {
        // The login tenant decides whether filters match on numbers or ids.
        List<QFilter> list = new ArrayList<>(8);
        CtsyTenant login_tenant = BillTransXnyosCommon.getLoginTenant();
        boolean isMultiTenant = BillTransXnyosCommon.isMultiTenant(login_tenant);
        boolean isMainTenant = false;
        // isMainTenant simply mirrors isMultiTenant: in multi-tenant mode org, currency and
        // customer are matched by number instead of by id.
        if (isMultiTenant) {
            isMainTenant = true;
        }
        // 应收单
        if (coreBillType.startsWith(ClaimCoreBillTypeEnum.FINARBILL.getValue())) { //支持应收单及其子单据类型
            // Only unsettled or partly settled receivables are listed.
            list.add(new QFilter("settlestatus", "in", new String[]{"unsettle", "partsettle"}));
            if (isMainTenant) {
                list.add(new QFilter("org.number", "=", settleorg.getString("number")));
                list.add(new QFilter("currency.number", "=", currency.getString("number")));
            } else {
                list.add(new QFilter("org", "=", settleorg.getPkValue()));
                list.add(new QFilter("currency", "=", currency.getPkValue()));
            }

            // The plan layout needs unlocked plan amounts; the detail layout needs unlocked entry
            // amounts.
            if ("ar_finarbill_planlayout".equals(coreBillType)) {
                list.add(new QFilter("planentity.unplanlockamt", "!=", BigDecimal.ZERO));
            } else if ("ar_finarbill_detaillayout".equals(coreBillType)) {
                list.add(new QFilter("entry.e_unlockamt", "!=", BigDecimal.ZERO));
            }
        }
        if (StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.SALORDER.getValue())) {
            String appId = AppMetadataCache.getAppInfo("ar").getId();
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // Parameter ar_011 of the receivables app, per org, decides whether sales orders are
            // limited to CREDIT or allow CREDIT and CASH.
            boolean isAutoCreateBill = (Boolean) SystemParamServiceHelper.getAppParameter(appId, "10", org.getLong("id"), "ar_011");
            // 销售订单根据是否启用自动生成应收单参数来控制付款方式
            if (isAutoCreateBill) {
                list.add(new QFilter("paymode", "=", "CREDIT"));
            } else {
                list.add(new QFilter("paymode", "in", new String[]{"CREDIT", "CASH"}));
            }
            if (!isMainTenant) {
                list.add(new QFilter("billentry.entrysettleorg", "=", settleorg.getPkValue()));
            } else {
                list.add(new QFilter("billentry.entrysettleorg.number", "=", settleorg.getString("number")));
            }
            Object recpayer = getModel().getValue("recpayer");
            // A missing or blank payer becomes id 0.
            Long recpayer_id = !ObjectUtils.isEmpty(recpayer) && !StringUtils.isBlank(recpayer.toString()) ? Long.parseLong(recpayer.toString()) : 0L;
            if (!isMainTenant) {
                list.add(new QFilter("customer", "=", !ObjectUtils.isEmpty(recpayer) ? Long.parseLong(recpayer.toString()) : 0L));
            } else {
                list.add(new QFilter("customer.number", "=", getCustomerNumber(recpayer_id)));
            }
            //【单据状态】已审核，【变更状态】非【B：变更终止】，【未收款金额】>0
            list.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            list.add(new QFilter("changestatus", "<>", "B"));
            list.add(QFilter.of(" receiptamount < totalallamount "));
        }
        if (StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.SALCONTRACT.getValue())) {
            //结算组织
            if (!isMainTenant) {
                list.add(new QFilter("billentry.entrysettleorg", "=", settleorg.getPkValue()));
            } else {
                list.add(new QFilter("billentry.entrysettleorg.number", "=", settleorg.getString("number")));
            }
            Object recpayer = getModel().getValue("recpayer");
            Long recpayer_id = !ObjectUtils.isEmpty(recpayer) && !StringUtils.isBlank(recpayer.toString()) ? Long.parseLong(recpayer.toString()) : 0L;
            if (!isMainTenant) {
                list.add(new QFilter("customer", "=", recpayer_id));
            } else {
                list.add(new QFilter("customer.number", "=", getCustomerNumber(recpayer_id)));
            }
            //【作废状态】非【A：已作废】，【变更状态】非【B：变更终止】，【未收款金额】>0
            list.add(new QFilter("validstatus", "<>", "A"));
            list.add(new QFilter("changestatus", "<>", "B"));
            list.add(QFilter.of(" receiptallamount < totalallamount "));

        }
        return list;
    }

    /**
     * 核心单据选单及分录引入回调
     */
    @Override
    @SdkDeprecated
    public void closedCallBack(ClosedCallBackEvent e) {
        // cach_callback is read and removed at once so a stored value triggers core-bill handling
        // only for this one callback.
        super.closedCallBack(e);
        String cach_callback = getPageCache().get("cach_callback");
        getPageCache().remove("cach_callback");
        boolean isCallbyGroupCop = StringUtils.isNotBlank(cach_callback);

        // Core-bill picks arrive under either number field's action id or through the
        // cach_callback marker.
        if (("e_corebillno".equals(e.getActionId()) || "e_corebillnoinput".equals(e.getActionId()) || isCallbyGroupCop)) {

            Object returnData = e.getReturnData();
            // A list closed without a selection changes nothing.
            if (CasHelper.isEmpty(returnData)) {
                return;
            }

            IDataModel model = getModel();
            // Writing starts at the focused row, the one that opened the list.
            int currentRowIndex = model.getEntryCurrentRowIndex("entryentity");
            String coreBillType = (String) model.getValue("e_corebilltype", currentRowIndex);

            // 核查是否启用核心单据设置
            String coreBillSettingStr = getPageCache().get("CORE_BILL_SETTING");
            DynamicObject coreBillSetting = null;
            if (CasHelper.isNotEmpty(coreBillSettingStr)) {
                coreBillSetting = SerializeHelper.deserializeDynamicObj("cas_corebill_setting", coreBillSettingStr);
            }
            if (coreBillSetting != null) {
                coreBillSettingClosedCallBack(returnData, model, coreBillType, currentRowIndex, coreBillSetting);
            } else {
                srcDealClosedCallBack(returnData, model, coreBillType, currentRowIndex);
            }
        } else if ("cas_entryimport".equals(e.getActionId())) {
            // The import dialog returns a map with the import method and the row data.
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (returnData == null) {
                return;
            }
            logger.info("EntryImport >> Data>> {}", SerializationUtils.toJsonString(returnData));
            entryImportDataHandler(returnData);
        }
    }

    /**
     * 核心单据设置回调处理
     */
    private void coreBillSettingClosedCallBack(Object returnData, IDataModel model, String coreBillType, int currentRowIndex, DynamicObject coreBillSetting) {
        // Configured lists return one map per picked row.
        List<Map<String, Object>> coreBillCollection = (List<Map<String, Object>>) returnData;
        int entryRowCount = model.getEntryRowCount("entryentity");
        // followingRowCount counts existing rows after the current one. Example: 5 rows, current
        // row 3, 4 picks: followingRowCount 1, 3 > 1, so 2 rows are appended and rows 3 to 6 are
        // filled.
        int followingRowCount = entryRowCount - currentRowIndex - 1;
        // 多选生成多条单据索赔情况明细
        if (coreBillCollection.size() - 1 > followingRowCount) {
            model.appendEntryRow("entryentity", entryRowCount - 1, coreBillCollection.size() - 1 - followingRowCount);
        }
        //结算组织
        DynamicObject settleorg = (DynamicObject) model.getValue("e_settleorg", currentRowIndex);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // isSelectCoreBillNo is set on the form's show parameters.
        formShowParameter.setCustomParam("isSelectCoreBillNo", "true");

        for (int i = 0; i < coreBillCollection.size(); i++) {
            Map<String, Object> selectedRow = coreBillCollection.get(i);
            int rowIndex = currentRowIndex + i;

            // Row values are written without change events, so the settle org and type handlers do
            // not clear the data being filled.
            ViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "e_settleorg", settleorg, rowIndex);
            ViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "e_corebilltype", coreBillType, rowIndex);
            if (selectedRow.containsKey("e_corebillno")) {
                ViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "e_corebillnoinput", selectedRow.get("e_corebillno"), rowIndex);
            }
            /**
             * 设置核心单据设置指定值
             */
            CoreBillSettingHelper.setClosedCallBackInfo(selectedRow, coreBillSetting, getView(), getModel(), rowIndex);
        }
    }

    /**
     * 核心单据默认选单逻辑
     */
    private void srcDealClosedCallBack(Object returnData, IDataModel model, String coreBillType, int currentRowIndex) {
        // The current row's claim control and dimension are copied to every filled row.
        Boolean claimComtrol = (Boolean) getModel().getValue("claimcomtrol", currentRowIndex);
        String claimDimenSion = (String) getModel().getValue("claimdimension", currentRowIndex);
        ListSelectedRowCollection coreBillCollection = (ListSelectedRowCollection) returnData;
        int entryRowCount = model.getEntryRowCount("entryentity");
        int followingRowCount = entryRowCount - currentRowIndex - 1;
        // 多选生成多条单据索赔情况明细
        if (coreBillCollection.size() - 1 > followingRowCount) {
            model.appendEntryRow("entryentity", entryRowCount - 1, coreBillCollection.size() - 1 - followingRowCount);
        }

        //结算组织
        DynamicObject settleorg = (DynamicObject) model.getValue("e_settleorg", currentRowIndex);
        // Tenant mode is decided by the current row's settle org.
        boolean isMultiTenant = BillTransXnyosCommon.isMultiTenant(settleorg == null ? 0L : settleorg.getLong("id"));

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        formShowParameter.setCustomParam("isSelectCoreBillNo", "true");

        // 选单分录ID集合,核心单据分录字段
        Set<Long> actSet = new HashSet<>(coreBillCollection.size());
        Set<Long> entryIdSet = new HashSet<>();
        String entryEntityKey = "";
        // Collects the picked entry ids and bill ids; the entry key is taken from the last pick,
        // all picks being from one list.
        for (ListSelectedRow listSelectedRow : coreBillCollection) {
            // 核心单据分录实体标识
            entryEntityKey = listSelectedRow.getEntryEntityKey();
            // 核心单据分录ID
            Object entryPKValue = listSelectedRow.getEntryPrimaryKeyValue();
            if (entryPKValue != null) {
                entryIdSet.add((Long) entryPKValue);
            }
            actSet.add((Long) listSelectedRow.getPrimaryKeyValue());
        }

        // 扩展插件
        PluginProxy<IClaimHandlePluginSDK> pluginProxy = PluginProxy.create(IClaimHandlePluginSDK.class,
                "kd.sdk.fi.cas.extpoint.claimbill.IClaimHandlePluginSDK");
        // 核心单据分录序号
        Map<Long, Map<String, Object>> entryId_Seq = new HashMap<>();
        // Entry sequences, plus any extra fields an extension asks for, are read in one query
        // keyed by entry id.
        if (entryIdSet.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(entryEntityKey).append(".id,")
                    .append(entryEntityKey).append(".seq");
            String finalEntryEntityKey = entryEntityKey;
            String finalSelectField = sb.toString();
            Set<String> extFieldSet = new HashSet<>(10);
            List<Set<String>> extField = pluginProxy.callReplace(sdkPlugin ->
                    getSrcSelectFields(coreBillType, finalEntryEntityKey, finalSelectField, sdkPlugin));
            if (EmptyUtil.isNoEmpty(extField) && extField.size() > 0 && EmptyUtil.isNoEmpty(extField.get(0))) {
                extFieldSet.addAll(extField.get(0));
                for (String oneField : extField.get(0)) {
                    sb.append(',').append(oneField);
                }
            }
            QFilter[] filters = {new QFilter(entryEntityKey + ".id", "in", entryIdSet)};
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryEntry", coreBillType, sb.toString(), filters, null)) {
                Row row;
                while (ds.hasNext()) {
                    row = ds.next();
                    Long entryId = row.getLong(entryEntityKey + ".id");
                    Map<String, Object> value = new HashMap<>(2);
                    value.put(entryEntityKey + ".seq", row.getString(entryEntityKey + ".seq"));
                    for (String field : extFieldSet) {
                        value.put(field, row.get(field));
                    }
                    entryId_Seq.put(entryId, value);
                }
            }
        }

        // Extensions can add data to the entry map before rows are written.
        pluginProxy.callReplace(sdkPlugin ->
                fillSrcResult(coreBillType, actSet, entryId_Seq, sdkPlugin));

        for (int i = 0; i < coreBillCollection.size(); i++) {
            ListSelectedRow listSelectedRow = coreBillCollection.get(i);
            Long entryPKValue = (Long) listSelectedRow.getEntryPrimaryKeyValue();
            DynamicObject rowData = model.getEntryEntity("entryentity").get(currentRowIndex + i);
            rowData.set("e_settleorg", settleorg);
            rowData.set("e_corebilltype", coreBillType);
            // Number and id are set through the model, so their handlers run, and also on the row
            // object that is put back at the end.
            model.setValue("e_corebillno", listSelectedRow.getBillNo(), currentRowIndex + i);
            model.setValue("e_corebillnoinput", listSelectedRow.getBillNo(), currentRowIndex + i);
            model.setValue("e_corebillid", listSelectedRow.getPrimaryKeyValue(), currentRowIndex + i);
            rowData.set("e_corebillno", listSelectedRow.getBillNo());
            rowData.set("e_corebillnoinput", listSelectedRow.getBillNo());
            rowData.set("e_corebillid", listSelectedRow.getPrimaryKeyValue());
            rowData.set("claimcomtrol", claimComtrol);
            rowData.set("claimdimension", claimDimenSion);

            // In multi-tenant mode the helper supplies the core-bill data; null means local query
            // results are used.
            Map<String, Object> tenantCoreBill = XnyosClaimHandleEditUtils.getDyobj(listSelectedRow, coreBillType, isMultiTenant, settleorg);
            // The entry seq is set only when the entry was found by the query. A non-null
            // tenantCoreBill replaces the queried seq with its own seq.
            if (EmptyUtil.isNoEmpty(entryId_Seq.get(entryPKValue))) {
                String seq = (String) entryId_Seq.get(entryPKValue).get(entryEntityKey + ".seq");
                if (tenantCoreBill == null) {
                    if (EmptyUtil.isNoEmpty(seq)) {
                        model.setValue("e_corebillentryseq", seq, currentRowIndex + i);
                        rowData.set("e_corebillentryseq", seq);
                    }
                } else {
                    model.setValue("e_corebillentryseq", tenantCoreBill.get("seq"), currentRowIndex + i);
                    rowData.set("e_corebillentryseq", tenantCoreBill.get("seq"));
                }
            }
            // A pick without an entry key or entry id is a header-level pick, so entry id and
            // sequence are cleared.
            boolean isSelectEntry = !StringUtils.isEmpty(entryEntityKey) && !ObjectUtils.isEmpty(entryPKValue);
            if (isSelectEntry) {
                rowData.set("e_corebillentryid", entryPKValue);
            } else {
                rowData.set("e_corebillentryid", null);
                rowData.set("e_corebillentryseq", null);
            }

            //销售订单或销售合同给合同信息赋值
            if (ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType) || ClaimCoreBillTypeEnum.SALCONTRACT.getValue().equals(coreBillType)) {
                boolean isSalOrder = ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType);
                boolean isMaterialEntry = !StringUtils.isEmpty(entryEntityKey) && "billentry".equals(entryEntityKey);
                // A picked material line takes its contract from the line itself: the order's
                // contract columns, or the contract's own id, number and line number.
                if (isSelectEntry && isMaterialEntry) {
                    //选中的物料明细行
                    List<String> conGroupFields =
                            isSalOrder ? Arrays.asList(entryEntityKey + ".conbillnumber", entryEntityKey + ".conbillrownum", entryEntityKey + ".conbillid", entryEntityKey + ".conbillentryid")
                                    : Arrays.asList("id", "billno", entryEntityKey + ".lineno", entryEntityKey + ".id");
                    QFilter[] filters = {new QFilter(entryEntityKey + ".id", "=", entryPKValue)};
                    if (tenantCoreBill == null) {
                        DynamicObject queryInfo = QueryServiceHelper.queryOne(coreBillType, String.join(",", conGroupFields), filters);
                        if (queryInfo != null) {
                            rowData.set("conbillentity", "conm_salcontract");
                            rowData.set("conbillnumber", isSalOrder ? queryInfo.getString(entryEntityKey + ".conbillnumber") : queryInfo.getString("billno"));
                            rowData.set("conbillrownum", isSalOrder ? queryInfo.getString(entryEntityKey + ".conbillrownum") : queryInfo.getString(entryEntityKey + ".lineno"));
                            rowData.set("conbillid", isSalOrder ? queryInfo.getLong(entryEntityKey + ".conbillid") : queryInfo.getLong("id"));
                            rowData.set("conbillentryid", isSalOrder ? queryInfo.getLong(entryEntityKey + ".conbillentryid") : queryInfo.getLong(entryEntityKey + ".id"));
                        }
                    } else {
                        rowData.set("conbillentity", "conm_salcontract");
                        rowData.set("conbillnumber", isSalOrder ? tenantCoreBill.get("conbillnumber") : tenantCoreBill.get("billno"));
                        rowData.set("conbillrownum", isSalOrder ? tenantCoreBill.get("conbillrownum") : tenantCoreBill.get("lineno"));
                        rowData.set("conbillid", isSalOrder ? tenantCoreBill.get("conbillid") : tenantCoreBill.get("id"));
                        rowData.set("conbillentryid", isSalOrder ? tenantCoreBill.get("conbillentryid") : tenantCoreBill.get("entryid"));
                    }

                } else {
                    // 没有选择分录行或选择的不是物料明细，按单据头取合同信息
                    List<String> conGroupFields =
                            isSalOrder ? Arrays.asList("billentry.conbillnumber", "billentry.conbillrownum", "billentry.conbillid", "billentry.conbillentryid")
                                    : Arrays.asList("id", "billno", "billentry.id");
                    QFilter filter = new QFilter("id", "=", listSelectedRow.getPrimaryKeyValue());
                    if (tenantCoreBill == null) {
                        DynamicObject queryInfo = QueryServiceHelper.queryOne(coreBillType, String.join(",", conGroupFields), new QFilter[]{filter});
                        if (queryInfo != null) {
                            rowData.set("conbillnumber", isSalOrder ? queryInfo.getString("billentry.conbillnumber") : queryInfo.getString("billno"));
                            rowData.set("conbillid", isSalOrder ? queryInfo.getLong("billentry.conbillid") : queryInfo.getLong("id"));
                        }
                    } else {
                        rowData.set("conbillnumber", isSalOrder ? tenantCoreBill.get("conbillnumber") : tenantCoreBill.get("billno"));
                        rowData.set("conbillid", isSalOrder ? tenantCoreBill.get("conbillid") : tenantCoreBill.get("id"));
                    }
                    rowData.set("conbillentity", "conm_salcontract");
                    rowData.set("conbillrownum", "");
                    // For contracts the picked entry id is written as the contract entry id.
                    if (!isSalOrder) {
                        model.setValue("conbillentryid", entryPKValue, currentRowIndex + i);
                    }
                }
            }
            // Extensions adjust each row using the entry map.
            pluginProxy.callReplace(sdkPlugin ->
                    dealSrcResult(entryId_Seq, rowData, sdkPlugin));

            //多ERP处理
            if (isMultiTenant && EmptyUtil.isNoEmpty(coreBillType) && CasShowBillUtil.needMulti(coreBillType)) {
                XnyosClaimHandleEditUtils.setCoreIfoByMuiltyERP(listSelectedRow, rowData, coreBillType);
            }
            // The row object is put back and the entry cache refreshed, so direct set calls show
            // in the view.
            model.getEntryEntity("entryentity").set(currentRowIndex + i, rowData);
        }

        getModel().updateEntryCache(model.getEntryEntity("entryentity"));
        getView().updateView("entryentity");
    }

    /**
     * 导入数据
     * @param returnData
     */
    private void entryImportDataHandler(Map<String, Object> returnData) {
        // The cover method replaces all existing rows; any other method appends.
        Object imptMethod = returnData.get("imptmethod");//导入覆盖才删除数据
        if (imptMethod != null && "cover".equals(imptMethod)) {
            getModel().deleteEntryData("entryentity");
        }
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        String businessType = (String) getModel().getValue("businesstype");
        // Stays true for pay bills, so the receiving-type lock loop below only acts on receive and
        // ticket bills.
        Boolean multiType = true;
        if (Arrays.asList(BusinessTypeEnum.REC.getName(), BusinessTypeEnum.REC.getValue(), BusinessTypeEnum.RECTICKET.getName(), BusinessTypeEnum.RECTICKET.getValue()).contains(businessType)) {
            multiType = (Boolean) this.getModel().getValue("multireceivingtype");
        }

        //删除没有有效数据的分录行
        if (entryentity != null && entryentity.size() > 0) {
            Boolean flag = true;
            Set<String> claimbillFields = EntityPropertyHelper.getEntryPropertys("cas_claimbill", "entryentity");
            for (int i = entryentity.size() - 1; i >= 0; i--) {
                for (String claimbillField : claimbillFields) {
                    Object filedValue = entryentity.get(i).get(claimbillField);
                    if (!(null == filedValue || "".equals(filedValue) || "0".equals(String.valueOf(filedValue)) || "0.00".equals(String.valueOf(filedValue)) ||
                            "e_settleorg".equals(claimbillField) || "e_receivingtype".equals(claimbillField) || "claimcomtrol".equals(claimbillField) ||
                            (filedValue instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) filedValue) == 0))) {
                        flag = false;
                        break;
                    }
                }
                if(flag) {
                    getModel().deleteEntryRow("entryentity", i);
                    getView().updateView("entryentity");
                }else {
                    flag = true;
                }
            }
        }

        entryentity = getModel().getEntryEntity("entryentity");

        // Existing rows keep their receiving type locked in single receiving mode.
        for (int i = 0; i < entryentity.size(); i++) {
            if (!multiType) {
                getView().setEnable(false, i, new String[]{"e_receivingtype"});
            }
        }

        //得到导入的数据
        List<Map<String, String>> rowDatas = (List)returnData.get("rowDatas");
        StringBuilder errorInfo = new StringBuilder();

        // Events are suppressed for the whole import, so handlers such as calculateRecAmt do not
        // run; the actual amount is therefore computed inline below.
        getModel().beginInit();

        for (int rowNum =0; rowNum < rowDatas.size(); rowNum ++) {
            //按照一行一行处理
            Map<String, String> row = rowDatas.get(rowNum);
            // Each imported row gets a new entry row first, so a failed row can be deleted by its
            // index.
            int rowIndex = getModel().createNewEntryRow("entryentity");
            //分录预设值
            //收付款类型
            if (Arrays.asList(BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()).contains(businessType)) {
                Boolean multiPaymentType = (Boolean) this.getModel().getValue("multipaymenttype");
                if (!multiPaymentType) {
                    DynamicObject payType = (DynamicObject) this.getModel().getValue("paytype");
                    getModel().setValue("e_paymenttype", payType, rowIndex);
                    getView().setEnable(false, rowIndex, new String[]{"e_paymenttype"});
                }
            } else {
                Boolean multiReceivingType = (Boolean) this.getModel().getValue("multireceivingtype");
                if (!multiReceivingType) {
                    DynamicObject recType = (DynamicObject) this.getModel().getValue("recpaytype");
                    getModel().setValue("e_receivingtype", recType, rowIndex);
                    getView().setEnable(false, rowIndex, new String[]{"e_receivingtype"});
                }
                DynamicObject eReceivingType = getModel().getEntryRowEntity("entryentity", rowIndex).getDynamicObject("e_receivingtype");
                if (eReceivingType != null) {
                    DynamicObject defaultFundFlow = eReceivingType.getDynamicObject("fundflowitem");
                    getModel().setValue("e_fundflowitem", defaultFundFlow == null ? null : defaultFundFlow.getLong("id"), rowIndex);
                }
            }
            try {
                // Each successful branch continues to the next column; reaching the break after
                // the chain means the row was deleted, so its other columns are skipped.
                for (Map.Entry<String, String> r : row.entrySet()) {
                    String key = r.getKey();
                    String value = r.getValue();
                    if (value == null || "".equals(value.trim())) {
                        //有可能出现空的情况
                        continue;
                    }
                    IDataEntityProperty property = null;
                    // Keys may name a field with .number or .name, another sub-field after a dot,
                    // or a plain field; the model property is found from the part before the
                    // suffix.
                    if (key.contains(".number")) {//赋number值的情况
                        String keyNum = key.replace(".number", "");
                        property = getModel().getProperty(keyNum);
                    }else if(key.contains(".name")) {//赋name值的情况
                        String keyName = key.replace(".name", "");
                        property = getModel().getProperty(keyName);
                    } else if (key.contains(".")) {//赋基础资料特定字段的值
                        String keyName = key.substring(0, key.indexOf("."));
                        property = getModel().getProperty(keyName);
                    } else {//特定字段赋值的情况
                        property = getModel().getProperty(key);
                    }
                    if (property == null) {
                        continue;
                    }
                    //处理长度超出最大值的文本字段
                    if("e_remark".equals(key)){
                        TextAreaProp text = new TextAreaProp();
                        if(property instanceof TextAreaProp){
                            text = (TextAreaProp)property;
                        }
                        if(text.getMaxLenth() > 0 && value != null && value.length() > text.getMaxLenth()){
                            value = value.substring(0, text.getMaxLenth());
                            String lengthError = String.format(ResManager.loadKDString("第 %1$s 行: %2$s 字段数据超出最大限制, 已截取有效部分!","ClaimHandleEditPlugin_10","fi-cas-formplugin",new Object[0]), row.get("excelrow"), property.getDisplayName().getLocaleValue());
                            errorInfo.append(lengthError);
                        }
                    }
                    // Amounts must parse as decimals; a bad value deletes the row and records the
                    // Excel row number.
                    if (property instanceof AmountProp || property instanceof DecimalProp) {
                        BigDecimal amount = BigDecimal.ZERO;
                        try {
                            amount = new BigDecimal(value);
                            getModel().setValue(key, amount, rowIndex);
                            // The actual amount is receivable minus discount minus fee, with
                            // missing values as zero. Example: 100, 5 and 2 give 93.
                            if ("e_receivableamt".equals(key)) {
                                //计算实收金额
                                BigDecimal receivableamt = new BigDecimal(row.get("e_receivableamt"));
                                String e_discountamt = row.get("e_discountamt");
                                String e_fee = row.get("e_fee");
                                BigDecimal discountamt = BigDecimal.ZERO;
                                BigDecimal fee = BigDecimal.ZERO;
                                if (!(e_discountamt == null || "".equals(e_discountamt))) {
                                    discountamt = new BigDecimal(e_discountamt);
                                }
                                if (!(e_fee == null || "".equals(e_fee))) {
                                    fee = new BigDecimal(e_fee);
                                }
                                getModel().setValue("e_actamt", receivableamt.subtract(discountamt).subtract(fee), rowIndex);
                            }
                            continue;
                        } catch (Exception e) {
                            getModel().deleteEntryRow("entryentity", rowIndex);
                            String formatError = String.format(ResManager.loadKDString("第%1$s行：%2$s字段，输入数据格式有误。","ClaimHandleEditPlugin_6","fi-cas-formplugin",new Object[0]), row.get("excelrow"), property.getDisplayName().getLocaleValue());
                            errorInfo.append(formatError);
                        }
                    } else if (property instanceof BasedataProp) {
                        if (row.get(key) == null) {
                            continue;
                        }
                        String entityId = null;
                        String name = "name";
                        String number = "number";
                        String enable = "enable";
                        Boolean flag = true;
                        //特殊字段的赋值
                        switch (key) {
                            case "e_settleorg.name":
                            case "e_settleorg.number":
                                entityId = "bos_org";
                                break;
                            case "e_itemname.name":
                            case "e_itemname.number":
                                entityId = "bos_assistantdata_detail";
                                break;
                            case "e_material.name":
                            case "e_material.number":
                                entityId = "bd_material";
                                break;
                            case "e_project.name":
                            case "e_project.number":
                                entityId = "bd_project";
                                break;
                            case "e_fundflowitem.name":
                            case "e_fundflowitem.number":
                                entityId = "cas_fundflowitem";
                                break;
                            case "e_saleman.name":
                            case "e_saleman.number":
                            case "e_saleman.operatornumber":
                            case "e_saleman.operatorname":
                                entityId = "bd_operator";
                                name = "operatorname";
                                number = "operatornumber";
                                enable = "invalid";
                                flag = false;
                                break;
                            default:
                                break;
                        }
                        // Extension hook; true means the hook set the value and no lookup is
                        // needed.
                        if (CustomSetBaseData(key, rowIndex)) {
                            continue;
                        }
                        DynamicObject payeeNameDyms = null;
                        if (entityId != null) {
                            // Number columns look up by number and name columns by name, always
                            // among enabled records, or non-invalid ones for operators.
                            if (key.contains(".number") || key.contains(".operatornumber")) { //根据number查询
                                payeeNameDyms = BusinessDataServiceHelper.loadSingle(entityId, "id," + number + ',' + name, new QFilter[]{new QFilter(number, "=", value), new QFilter(enable, "=", flag)});
                            } else {//根据名称查询
                                payeeNameDyms = BusinessDataServiceHelper.loadSingle(entityId, "id," + number + ',' + name, new QFilter[]{new QFilter(name, "=", value), new QFilter(enable, "=", flag)});
                            }
                            if (payeeNameDyms != null) {
                                if (key.contains(".number") || key.contains(".operatornumber")) {
                                    String fileName = key.contains(".number") ? key.replace(".number", "") : key.replace(".operatornumber", "");
                                    getModel().setValue(fileName, payeeNameDyms.getPkValue(), rowIndex);
                                } else {
                                    String fileName = key.contains(".name") ? key.replace(".name", "") : key.replace(".operatorname", "");
                                    getModel().setValue(fileName, payeeNameDyms.getPkValue(), rowIndex);
                                }
                                continue;
                            } else {
                                errorInfo.append(String.format(ResManager.loadKDString("第 %1$s 行: %2$s 字段,未找到对应的数据,请检查。\n","ClaimHandleEditPlugin_16","fi-cas-formplugin",new Object[0]), row.get("excelrow"), key));
                                getModel().deleteEntryRow("entryentity", rowIndex);
                            }
                        } else {//其他基础资料按导入列指定的字段查询
                            // Item class fields are skipped here.
                            if (property instanceof ItemClassProp) {
                                continue;
                            }
                            // Other base data is found by the sub-field after the dot in its own
                            // entity. A key without a dot finds nothing and rejects the row.
                            entityId = ((BasedataProp) property).getBaseEntityId();
                            if (key.contains(".")) {
                                int i = key.indexOf(".");
                                String fileName = key.substring(i + 1);
                                payeeNameDyms = BusinessDataServiceHelper.loadSingle(entityId, "id," + number + ',' + name, new QFilter[]{new QFilter(fileName, "=", value), new QFilter(enable, "=", flag)});
                            }

                            if (payeeNameDyms != null) {
                                if (key.contains(".")) {
                                    String fileName = key.substring(0, key.indexOf("."));
                                    getModel().setValue(fileName, payeeNameDyms.getPkValue(), rowIndex);
                                }
                                continue;
                            } else {
                                errorInfo.append(String.format(ResManager.loadKDString("第 %1$s 行: %2$s 字段,未找到对应的数据,请检查。\n","ClaimHandleEditPlugin_16","fi-cas-formplugin",new Object[0]), row.get("excelrow"), key));
                                getModel().deleteEntryRow("entryentity", rowIndex);
                            }
                        }
                    } else if (property instanceof ItemClassTypeProp) {
                        //核心单据类型单独处理，这里只需要处理两个核心单据字段
                        continue;
                    } else if ("e_corebillno".equals(key) || "e_corebilltype".equals(key)) {
                        String e_corebilltype = row.get("e_corebilltype");
                        if (e_corebilltype == null || "".equals(e_corebilltype)) {
                            errorInfo.append(String.format(ResManager.loadKDString("第 %1$s 行:若需要导入核心单据编号,请先填写核心单据类型\n","ClaimHandleEditPlugin_17","fi-cas-formplugin",new Object[0]), row.get("excelrow")));
                            getModel().deleteEntryRow("entryentity", rowIndex);
                        } else {
                            // Display names of six core-bill types become entity numbers; any
                            // other text is used as an entity number as it stands.
                            switch (e_corebilltype) {
                                case "财务应收单":
                                    e_corebilltype = "ar_finarbill";
                                    break;
                                case "销售订单":
                                    e_corebilltype = "sm_salorder";
                                    break;
                                case "销售合同":
                                    e_corebilltype = "conm_salcontract";
                                    break;
                                case "付款单":
                                    e_corebilltype = "cas_paybill";
                                    break;
                                case "总账报账单":
                                    e_corebilltype = "fr_glreim_bill";
                                    break;
                                case "总账收款单":
                                    e_corebilltype = "fr_glreim_recbill";
                                    break;
                            }
                            if ("e_corebilltype".equals(key)) {
                                getModel().setValue(key, e_corebilltype, rowIndex);
                            } else {
                                // A core-bill number must exist in that entity; its id and the
                                // number fill the row, otherwise the row is rejected.
                                DynamicObject corebill = BusinessDataServiceHelper.loadSingle(e_corebilltype, "id", new QFilter[]{new QFilter("billno", "=", value)});
                                if (corebill != null) {
                                    getModel().setValue("e_corebillid", corebill.getPkValue(), rowIndex);
                                    getModel().setValue(key, value, rowIndex);
                                    getModel().setValue("e_corebillnoinput",value, rowIndex);
                                    continue;
                                } else {
                                    errorInfo.append(String.format(ResManager.loadKDString("第 %1$s 行: 不存在核心单据类型为 %2$s, 核心单据编号为 %3$s 的数据,请检查。\n","ClaimHandleEditPlugin_18","fi-cas-formplugin",new Object[0]), row.get("excelrow"), row.get("e_corebilltype"), value));
                                    getModel().deleteEntryRow("entryentity", rowIndex);
                                }
                            }
                        }
                    } else {
                        // Remaining fields take the text as it is.
                        getModel().setValue(key, value, rowIndex);
                        continue;
                    }
                    break;
                }
                // Hook for values that need the whole row.
                CustomSetEntryValue(row, rowIndex);
            } catch (KDBizException bizExp) {
                // A failure anywhere in a row deletes that row and records the message with its
                // Excel row number.
                getModel().deleteEntryRow("entryentity", rowIndex);
                String rowError = String.format(ResManager.loadKDString("第%1$s行：%2$s。","ClaimHandleEditPlugin_7","fi-cas-formplugin",new Object[0]), row.get("excelrow"),bizExp.getMessage());
                errorInfo.append(rowError);
                logger.info("EntryImport >> data >> {}",bizExp);
            } catch (Exception e) {
                getModel().deleteEntryRow("entryentity", rowIndex);
                String rowError = String.format(ResManager.loadKDString("第%1$s行：%2$s。","ClaimHandleEditPlugin_7","fi-cas-formplugin",new Object[0]), row.get("excelrow"),e.getMessage());
                errorInfo.append(rowError);
                logger.error("EntryImport >> data >> ", e);
            }
        }
        // The view is refreshed once after all rows are written.
        getModel().endInit();
        getView().updateView("entryentity");

        // Warnings and rejected rows are listed in the message details.
        if(!("").equals(errorInfo.toString())){
            getView().showMessage(ResManager.loadKDString("部分数据导入异常。请点击“展示详情”查看。","ClaimHandleEditPlugin_8","fi-cas-formplugin",new Object[0]),errorInfo.toString(), MessageTypes.Default);
        }
    }

    /**
     * 自定义赋值公共基础资料信息，在实现类中实现，无需在此调取基础资料
     * @return 处理为true，无需后续处理，未处理为false
     * 入参：导入的行数和导入key值
     */
    public boolean CustomSetBaseData(String key, int rowIndex) {
        // Default hook handles nothing, so every column takes the built-in lookup.
        return false;
    }

    /**
     * 自定义Entry录入信息，在实现类中实现
     * 入参：导入的该条行数据和行索引
     */
    public void CustomSetEntryValue(Map<String, String> row, int rowIndex) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Runs after the operation with its result; a failure and a success take different paths.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // On failure of a state-changing operation, nothing is reloaded when the bill has no
        // notice.
        if (!EmptyUtil.isEmpty(operationResult) && !operationResult.isSuccess()) {
            if("save".equals(operateKey) || "submit".equals(operateKey) || "unsubmit".equals(operateKey) || "audit".equals(operateKey) || "unsubmitaudit".equals(operateKey)) {
                String claimno = (String) this.getModel().getValue("claimno");
                QFilter billnoQf = new QFilter("billno", "=", claimno);
                DynamicObject[] bills = BusinessDataServiceHelper.load("cas_claimcenterbill", "id", new QFilter[]{billnoQf});
                if (EmptyUtil.isEmpty(bills) || bills.length < 1) {
                    // 认领单未关联认领中心单据
                    return;
                }
            }
            //查询认领单据中心是否已经合并，已合并时将流水重新组装到分录中
            Object sourceid = this.getModel().getValue("sourceid");
            if (sourceid != null && !"".equals(sourceid)) {
                DynamicObject claimCenterBill = BusinessDataServiceHelper.loadSingle(sourceid, "cas_claimcenterbill");
                String mergestatus = claimCenterBill.getString("mergestatus");
                if (MergeStatusEnum.ALMARGE.getValue().equals(mergestatus)) {
                    this.getDataToEntry();
                }
                else {
                    //隐藏认领流水信息
                    this.getView().setVisible(false, new String[]{"detailentry"});
                    //隐藏开票信息
                    this.getView().setVisible(false, new String[]{"ticketdetail"});
                }
            }
        }
        else {
            // Copying rows with no selection tells the user to pick rows first.
            if ("copyentryrow".equals(operateKey)) {
                EntryGrid entry = this.getControl("entryentity");
                if (entry.getSelectRows().length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选中要操作的行。","ClaimHandleEditPlugin_9","fi-cas-formplugin",new Object[0]));
                }
            }else if ("save".equals(operateKey) || "submit".equals(operateKey) || "unsubmit".equals(operateKey) || "audit".equals(operateKey) || "unsubmitaudit".equals(operateKey)){
                getDataToEntry();//重新加载分录数据
                this.refreshNoticeBillInfo();//重新加载关联收款信息页签数据
                this.getModel().setDataChanged(Boolean.FALSE);
            }
        }
    }

    private void changeCaption()
    {
        //收票业务时修改字段标题并隐藏银行相关字段，其他业务隐藏票据相关字段
        String businesstype = (String) getModel().getValue("businesstype");
        // Ticket bills retitle the shared fields for ticket data and hide bank fields; other bills
        // hide the ticket fields.
        if ("recticket".equals(businesstype))
        {
            FieldEdit tradedetailno = (FieldEdit) getView().getControl("tradedetailno");
            tradedetailno.setCaption(new LocaleString(ResManager.loadKDString("票据号", "ClaimHandleEditPlugin_11", "fi-cas-formplugin", new Object[0])));
            FieldEdit oppunit = (FieldEdit) getView().getControl("oppunit");
            oppunit.setCaption(new LocaleString(ResManager.loadKDString("交票人全称", "ClaimHandleEditPlugin_12", "fi-cas-formplugin", new Object[0])));
            FieldEdit tradetime = (FieldEdit) getView().getControl("tradetime");
            tradetime.setCaption(new LocaleString(ResManager.loadKDString("登记日期", "ClaimHandleEditPlugin_13", "fi-cas-formplugin", new Object[0])));
            // For tickets the registration time repeats the trade time.
            getModel().setValue("registtime", getModel().getValue("tradetime"));
            FieldEdit detailid = (FieldEdit) getView().getControl("detailid");
            detailid.setCaption(new LocaleString(ResManager.loadKDString("承兑人名称", "ClaimHandleEditPlugin_14", "fi-cas-formplugin", new Object[0])));
            getView().setVisible(false, new String[] { "accountbank", "bank", "oppbanknumber", "oppbank", "tradetime" });
        } else
        {
            getView().setVisible(false, new String[] { "draftbilltype", "draftbillexpiredate", "drawername" });
        }
    }

    private void getDataToEntry()
    {
        // Header trade fields are hidden because the merged notice rows show them per source
        // notice.
        getView().setVisible(false, new String[] { "tradedetailno", "accountbank", "bank", "tradetime", "oppbanknumber", "oppbank", "bankdetailno", "detailid", "datasource", "draftbilltype", "draftbillexpiredate", "drawername", "description" });
        Object noticeBillId = getModel().getValue("sourceid");
        // Child notices of the merged notice become rows.
        List<DynamicObject> margeBills = RecClaimHelper.getAllChildNoticeBill(noticeBillId);
        //业务类型为收款或付款时，填充明细分录
        String type = (String) getModel().getValue("businesstype");
        // rec and pay bills fill the bank detail rows; other types fill the ticket rows.
        if (("rec".equals(type)) || ("pay".equals(type)))
        {
            getView().setVisible(false, new String[] { "ticketdetail" });
            // Rows are rebuilt from scratch on each call, so repeated calls do not duplicate them.
            getModel().deleteEntryData("detailentryentity");
            DynamicObjectCollection detailentryentity = (DynamicObjectCollection) getModel().getValue("detailentryentity");
            for (DynamicObject margeBill : margeBills)
            {
                DynamicObject detailRow = detailentryentity.addNew();
                detailRow.set("e_billno", margeBill.getString("tradedetailno"));
                detailRow.set("e_tracebillno", margeBill.getString("detailid"));
                detailRow.set("e_bankdetailno", margeBill.getString("bankdetailno"));
                detailRow.set("e_bankaccount", margeBill.get("accountbank"));
                detailRow.set("e_tracedate", margeBill.getDate("tradetime"));
                String bankName = margeBill.getDynamicObject("bank") == null ? null : margeBill.getDynamicObject("bank").getString("name");
                detailRow.set("e_opeanbank", bankName);
                // Receive bills show the received amount; pay bills show the paid amount.
                detailRow.set("e_reamount", "rec".equals(type) ? margeBill.getBigDecimal("reamount") : margeBill.getBigDecimal("payamount"));

                detailRow.set("e_oppunit", margeBill.getString("oppunit"));
                detailRow.set("e_oppbanknumber", margeBill.getString("oppbanknumber"));
                detailRow.set("e_oppbank", margeBill.getString("oppbank"));
                detailRow.set("e_datasource", margeBill.getString("datasource"));
                detailRow.set("e_description", margeBill.getString("description"));
            }
            getView().updateView("detailentryentity");
        } else
        {//其他业务类型时，填充票据分录
            getView().setVisible(false, new String[] { "detailentry" });
            getModel().deleteEntryData("ticketentryentity");
            DynamicObjectCollection ticketentryentity = (DynamicObjectCollection) getModel().getValue("ticketentryentity");
            BigDecimal sumreamount = BigDecimal.ZERO;
            for (DynamicObject margeBill : margeBills)
            {
                DynamicObject ticketRow = ticketentryentity.addNew();
                ticketRow.set("e_ticketid", margeBill.get("sourceid"));
                ticketRow.set("e_ticketbillno", margeBill.getString("tradedetailno"));
                ticketRow.set("e_ticketamount", margeBill.getBigDecimal("reamount"));
                // A missing draft bill type shows an empty name.
                String name = (margeBill.getDynamicObject("draftbilltype") == null) ? "" : margeBill.getDynamicObject("draftbilltype").getString("name");
                ticketRow.set("e_draftbilltype", name);
                ticketRow.set("e_ticketdescription", margeBill.getString("description"));
                ticketRow.set("e_ticketdate", margeBill.getDate("tradetime"));
                ticketRow.set("e_draftbillexpiredate", margeBill.getDate("draftbillexpiredate"));
                ticketRow.set("e_drawername", margeBill.getString("drawername"));
                ticketRow.set("e_ticketname", margeBill.getString("detailid"));
                ticketRow.set("e_ticketsource", margeBill.getString("datasource"));
                sumreamount = sumreamount.add(margeBill.getBigDecimal("reamount"));
            }
            getView().updateView("ticketentryentity");
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent evt)
    {
        int rowIndex = evt.getRowIndex();
        String key = evt.getFieldName();
        // A trade detail row link opens the bank transaction with that number, or reports it
        // missing.
        if ((rowIndex > -1) && (StringUtils.equals(key, "e_billno")))
        {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("detailentryentity", rowIndex);
            String e_billno = entryRowEntity.getString("e_billno");
            QFilter billno = new QFilter("billno", "=", e_billno);
            DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id", new QFilter[] { billno });
            if (ids.length < 1)
            {
                getView().showTipNotification(ResManager.loadKDString("该银行收付处理单未找到，请检查该单是否已被删除。", "ClaimNoticeEditPlugin_21", "fi-cas-formplugin", new Object[0]));
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("bei_transdetail_cas");
            showParameter.setCustomParam("onlyView", "onlyView");
            showParameter.setPkId(ids[0].getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        }
        // A ticket row link opens the receivable bill by stored id, read-only.
        if ((rowIndex > -1) && (StringUtils.equals(key, "e_ticketbillno")))
        {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("ticketentryentity", rowIndex);
            Long ticketId = entryRowEntity.getLong("e_ticketid");
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("cdm_receivablebill");
            showParameter.setPkId(ticketId);
            showParameter.setCustomParam("onlyView", "onlyView");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        }
        //核心单据超链接
        if ((rowIndex > -1) && ((StringUtils.equals(key, "e_corebillno")) || (StringUtils.equals(key, "e_corebillnoinput"))))
        {
            CasShowBillUtil.claimEditShowCoreBill(getView(), getModel(), rowIndex, true);
        }
    }

    private void setRecInfo(IDataModel iDataModel)
    {
        String oppunit = (String) iDataModel.getValue("oppunit");

        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter oppunitNameFilter = new QFilter("name", "=", oppunit);
        // Only enabled customers with status C and a name equal to the opposing unit count.
        DynamicObject[] customers = BusinessDataServiceHelper.load("bd_customer", "id", new QFilter[] { enableFilter, statusFilter, oppunitNameFilter });

        if (!EmptyUtil.isEmpty(customers))
        {
            // Exactly one match sets the payee; several matches set nothing and the supplier
            // lookup is skipped.
            if (customers.length == 1)
            {
                iDataModel.setValue("payeetype", ClaimPaymentTypeEnum.CUSTOMER.getValue());
                iDataModel.setValue("recbasetype", ClaimPaymentTypeEnum.CUSTOMER.getValue());
                iDataModel.setValue("recbasepayee", customers[0].get("id"));
            }
            return;
        }
        // Suppliers are tried only when no customer matched, with the same one-match rule.
        oppunitNameFilter = new QFilter("name", "=", oppunit);
        DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "id", new QFilter[] { enableFilter, statusFilter, oppunitNameFilter });
        if (!EmptyUtil.isEmpty(suppliers))
        {
            if (suppliers.length == 1)
            {
                iDataModel.setValue("payeetype", ClaimPaymentTypeEnum.SUPPLIER.getValue());
                iDataModel.setValue("recbasetype", ClaimPaymentTypeEnum.SUPPLIER.getValue());
                iDataModel.setValue("recbasepayee", suppliers[0].get("id"));
            }
        }
    }

    private void setEntryAmountCaption()
    {
        // Without a payment type the caption stays as it is.
        DynamicObject billType = (DynamicObject) this.getModel().getValue("paytype");
        if (billType == null)
        {
            return;
        }

        EntryGrid entryCtr = (EntryGrid) getControl("payentity");
        // Non-partial payment types label the payable column as the actual paid amount; partial
        // types label it as the amount payable.
        if (!billType.getBoolean("ispartpayment"))
        {
            entryCtr.setColumnProperty("e_payableamt", "header", new LocaleString(ResManager.loadKDString("实付金额", "PaymentBillEdit_8", "fi-cas-formplugin", new Object[0])));
        } else
        {
            entryCtr.setColumnProperty("e_payableamt", "header", new LocaleString(ResManager.loadKDString("应付金额", "PaymentBillEdit_10", "fi-cas-formplugin", new Object[0])));
        }
    }

    private void setIFilters(ListFilterParameter lfp, IDataModel iDataModel)
    {
        logger.info("开始进行二开扩展字段对外服务业务埋点 - kd.sdk.fi.cas.extpoint.claimbill.IClaimbillFilter");
        //优先使用V2版本接口
        PluginProxy<IClaimbillFilter> pluginProxy = PluginProxy.create(IClaimbillFilter.class, "fi.cas.filter.claimbill.v2");

        List<Boolean> resultList = pluginProxy.callReplace(proxy -> setIFiltersWithModel(lfp, iDataModel, proxy));

        // setIFiltersWithModel always returns TRUE, so a non-empty result means a v2 plugin
        // handled the filters.
        if (EmptyUtil.isNoEmpty(resultList) && resultList.get(0))
        { //若二开插件执行成功则不走当前逻辑
            return;
        }

        //二开插件无实现时，使用默认逻辑
        pluginProxy = PluginProxy.create(IClaimbillFilter.class, "fi.cas.filter.claimbill");

        pluginProxy.callReplace(proxy -> setIFiltersWithDataEntity(lfp, iDataModel, proxy));

    }

    private void calculateRecAmt()
    {

        // Nothing is computed until the bill has an org, which supplies the parameter.
        IDataModel model = this.getModel();
        Object org = model.getValue("org");
        if (org != null)
        {

            DynamicObjectCollection entryDyColl = this.getModel().getEntryEntity("entryentity");
            // Parameter cs117 decides which amount the user enters and which is derived.
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs117");
            BigDecimal claimAmount = BigDecimal.ZERO;
            // With the receivable mode, actual = receivable - discount - fee. Example: 100, 5 and
            // 2 give 93.
            if (RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs)))
            {
                for (int i = 0; i < entryDyColl.size(); i++)
                {
                    BigDecimal receivableamt = entryDyColl.get(i).getBigDecimal("e_receivableamt");
                    BigDecimal discountamt = entryDyColl.get(i).getBigDecimal("e_discountamt");
                    BigDecimal fee = entryDyColl.get(i).getBigDecimal("e_fee");
                    this.getModel().setValue("e_actamt", receivableamt.subtract(discountamt).subtract(fee), i);
                    claimAmount = claimAmount.add(entryDyColl.get(i).getBigDecimal("e_receivableamt"));
                }
            } else
            {
                // Otherwise receivable = actual + discount + fee. Example: 93, 5 and 2 give 100.
                for (int i = 0; i < entryDyColl.size(); i++)
                {
                    BigDecimal actamt = entryDyColl.get(i).getBigDecimal("e_actamt");
                    BigDecimal discountamt = entryDyColl.get(i).getBigDecimal("e_discountamt");
                    BigDecimal fee = entryDyColl.get(i).getBigDecimal("e_fee");
                    this.getModel().setValue("e_receivableamt", actamt.add(discountamt).add(fee), i);
                    claimAmount = claimAmount.add(entryDyColl.get(i).getBigDecimal("e_receivableamt"));
                }
            }

            // The claim amount is always the sum of receivable amounts.
            this.getModel().setValue("claimamount", claimAmount);
        }

    }

    private void calculatePayAmt()
    {
        IDataModel model = this.getModel();
        Object org = model.getValue("org");
        if (org != null)
        {
            BigDecimal claimAmount = BigDecimal.ZERO;
            DynamicObjectCollection entryDyColl = this.getModel().getEntryEntity("payentity");

            // Actual paid = payable - discount per row. Example: 200 and 10 give 190. The claim
            // amount is the sum of payable amounts.
            for (int i = 0; i < entryDyColl.size(); i++)
            {
                BigDecimal receivableamt = entryDyColl.get(i).getBigDecimal("e_payableamt");
                BigDecimal discountamt = entryDyColl.get(i).getBigDecimal("e_paydiscountamt");
                this.getModel().setValue("e_payactamt", receivableamt.subtract(discountamt), i);
                claimAmount = claimAmount.add(entryDyColl.get(i).getBigDecimal("e_payableamt"));
            }
            this.getModel().setValue("claimamount", claimAmount);
        }
    }

    /**
     * Locks the derived amount column and unlocks the input column on every receiving row,
     * mirroring calculateRecAmt.
     */
    public void controlRecAmt()
    {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object org = model.getValue("org");
        // Default: receivable is entered and actual derived; the ACTAMT mode of cs117 reverses
        // this. Without an org the default stays.
        String field = "e_actamt";
        String enableField = "e_receivableamt";
        if (org != null)
        {

            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs117");
            if (RecAmtTypeEnum.ACTAMT.getValue().equals(String.valueOf(cs)))
            {
                field = "e_receivableamt";
                enableField = "e_actamt";
            }
        }
        int entryCount = model.getEntryRowCount("entryentity");
        for (int i = 0; i < entryCount; i++)
        {
            view.setEnable(Boolean.valueOf(true), i, new String[] { enableField });
            view.setEnable(Boolean.valueOf(false), i, new String[] { field });
        }
    }

    /**
     * Payable is always entered and actual paid always derived, matching calculatePayAmt.
     */
    public void controlPayAmt()
    {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String field = "e_payactamt";
        String enableField = "e_payableamt";
        int entryCount = model.getEntryRowCount("payentity");
        for (int i = 0; i < entryCount; i++)
        {
            view.setEnable(Boolean.valueOf(true), i, new String[] { enableField });
            view.setEnable(Boolean.valueOf(false), i, new String[] { field });
        }
    }

    /**
     * Rebuilds the counterparty type list: payee types on pay bills, payer types on others.
     */
    private void multiTypeSelect(Boolean multiType)
    {
        DynamicObject recType = (DynamicObject) getModel().getValue("recpaytype");
        DynamicObject payType = (DynamicObject) getModel().getValue("paytype");
        String businessType = (String) getModel().getValue("businesstype");
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        List<ComboItem> comboItem = new ArrayList<>();

        comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.CUSTOMER.getName()), ClaimPaymentTypeEnum.CUSTOMER.getValue()));
        comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.SUPPLIER.getName()), ClaimPaymentTypeEnum.SUPPLIER.getValue()));
        comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.USER.getName()), ClaimPaymentTypeEnum.USER.getValue()));

        ComboEdit recPayTypeCbo;
        if (Arrays.asList(new String[] { BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue() }).contains(businessType))
        {
            recPayTypeCbo = (ComboEdit) getView().getControl("payeetype");
        } else
        {
            recPayTypeCbo = (ComboEdit) getView().getControl("paymenttype");
        }

        // In single mode the list drops org and other only for a partial type with the select-all
        // parameter off; multi mode always has the full list.
        if (!multiType)
        {
            Boolean isPartSettlement;
            // Stays true without an org, which gives the full list.
            Boolean selectAllType = true;
            if (Arrays.asList(new String[] { BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue() }).contains(businessType))
            {
                isPartSettlement = Boolean.valueOf((payType != null) && (payType.getBoolean("ispartpayment")));
                if (EmptyUtil.isNoEmpty(org))
                {
                    selectAllType = SystemParameterHelper.getParameterBoolean((Long) org.getPkValue(), "selectallpayeetype");
                }
            } else
            {
                isPartSettlement = Boolean.valueOf((recType != null) && (recType.getBoolean("ispartreceivable")));
                if (EmptyUtil.isNoEmpty(org))
                {
                    selectAllType = SystemParameterHelper.getParameterBoolean((Long) org.getPkValue(), "selectallpayertype");
                }
            }
            if ((isPartSettlement.booleanValue()) && (selectAllType != true))
            {
                recPayTypeCbo.setComboItems(comboItem);
            } else
            {
                comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.ORG.getName()), ClaimPaymentTypeEnum.ORG.getValue()));
                comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.OTHER.getName()), ClaimPaymentTypeEnum.OTHER.getValue()));
                recPayTypeCbo.setComboItems(comboItem);
            }
        } else
        {
            comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.ORG.getName()), ClaimPaymentTypeEnum.ORG.getValue()));
            comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.OTHER.getName()), ClaimPaymentTypeEnum.OTHER.getValue()));
            recPayTypeCbo.setComboItems(comboItem);
        }
    }

    /**
     * Writes through setValue so the row type handlers fill each row's default fund flow item.
     */
    private void fillEntryType(DynamicObjectCollection entries, String recPayType, DynamicObject type)
    {
        for (int i = 0; i < entries.size(); i++)
        {
            getModel().setValue(recPayType, type, i);
        }
    }

    /**
     * Reacts to the multi-type checkbox on either side.
     */
    private void multiTypeChange(Boolean multiType) {
        String businesstype = (String) this.getModel().getValue("businesstype");
        if (Arrays.asList(BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()).contains(businesstype)) {
            if (!multiType) { // 关闭多付款类型
                // When switching to single mode with typed rows, a confirmation is asked; the
                // answer arrives in confirmCallBack.
                boolean hasPaymentType = false;
                DynamicObjectCollection dycEntry = this.getModel().getEntryEntity("payentity");
                for (DynamicObject payEntry : dycEntry) {
                    DynamicObject paymentType = payEntry.getDynamicObject("e_paymenttype");
                    if (paymentType != null) {
                        hasPaymentType = true;
                        this.getView().showConfirm(ResManager.loadKDString("关闭多付款类型将自动清空认领明细付款类型，请确认是否继续？", "ClaimHandleEditPlugin_21", "fi-cas-formplugin")
                            , MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("clearPayType", this));
                        break;
                    }
                }
                // 默认为单据类型，明细付款类型为灰
                if (!hasPaymentType) {
                    this.getModel().setValue("paytype", null);
                    for (int rowIndex = 0; rowIndex < dycEntry.size(); rowIndex++) {
                        this.getView().setEnable(Boolean.FALSE, rowIndex, "e_paymenttype");
                    }
                }
            } else {
                //打开多付款类型
                DynamicObjectCollection dycEntry = this.getModel().getEntryEntity("payentity");
                // Switching to multi mode unlocks the row types and sets the header type to the
                // enabled default type with biztype 110, if one exists.
                for (int rowIndex = 0; rowIndex < dycEntry.size(); rowIndex++) {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, "e_paymenttype");
                }
                // 打开多付款类型，重新赋值默认付款类型，
                // 获取指定付款单类型
                QFilter qFilterPaymentbilltype = new QFilter("biztype", "=", "110").and(new QFilter("default", "=", "1")).and(new QFilter("enable", "=", "1"));
                DynamicObject[] paymentBillTypes = BusinessDataServiceHelper.load("cas_paymentbilltype", "id,biztype,ispartpayment", new QFilter[]{qFilterPaymentbilltype});
                if (paymentBillTypes != null && paymentBillTypes.length != 0) {
                    this.getModel().setValue("paytype", paymentBillTypes[0]);
                }
            }
        } else {
            // 如果关闭多收款类型，
            if (!multiType) {
                // Receive-side counterpart: typed rows need confirmation before being cleared.
                boolean hasReceivingType = false;
                DynamicObjectCollection dycEntry = this.getModel().getEntryEntity("entryentity");
                for (DynamicObject recEntry : dycEntry) {
                    DynamicObject receivingType = recEntry.getDynamicObject("e_receivingtype");
                    if (receivingType != null) {
                        hasReceivingType = true;
                        this.getView().showConfirm(ResManager.loadKDString("关闭多收款类型将自动清空认领明细收款类型，请确认是否继续？", "ClaimHandleEditPlugin_20", "fi-cas-formplugin")
                            , MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("clearReceivingType", this));
                        break;
                    }
                }

                // 默认为单据类型，明细收款类型为灰
                if (!hasReceivingType) {
                    this.getModel().setValue("recpaytype", null);
                    for (int rowIndex = 0; rowIndex < dycEntry.size(); rowIndex++) {
                        this.getView().setEnable(Boolean.FALSE, rowIndex, "e_receivingtype");
                    }
                }
            } else {
                //打开多收款类型
                DynamicObjectCollection dycEntry = this.getModel().getEntryEntity("entryentity");
                // Multi receiving mode unlocks rows and applies the enabled default receiving type
                // with biztype 110.
                for (int rowIndex = 0; rowIndex < dycEntry.size(); rowIndex++) {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, "e_receivingtype");
                }
                // 打开多收款类型，重新赋值默认收款类型，
                // 获取指定收款单类型
                QFilter qFilterReceivingbilltype = new QFilter("biztype", "=", "110").and(new QFilter("default", "=", "1")).and(new QFilter("enable", "=", "1"));
                DynamicObject[] receivingBillTypes = BusinessDataServiceHelper.load("cas_receivingbilltype", "id,biztype,ispartreceivable", new QFilter[]{qFilterReceivingbilltype});
                if (receivingBillTypes != null && receivingBillTypes.length != 0) {
                    this.getModel().setValue("recpaytype", receivingBillTypes[0]);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Yes clears the header and row receiving types and locks the rows.
        if (StringUtils.equals("clearReceivingType", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getModel().setValue("recpaytype", null);
                DynamicObjectCollection dycEntry = this.getModel().getEntryEntity("entryentity");
                for (int rowIndex = 0; rowIndex < dycEntry.size(); rowIndex++) {
                    this.getModel().setValue("e_receivingtype", null, rowIndex);
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "e_receivingtype");
                }
                this.getView().updateView("entryentity");
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                this.getModel().beginInit();
                this.getModel().setValue("multireceivingtype", "1");
                this.getModel().endInit();
                this.getView().updateView("multireceivingtype");
            }
        } else if (StringUtils.equals("clearPayType", messageBoxClosedEvent.getCallBackId())) {
            // Pay side: Yes clears the payment types, No restores multi payment mode quietly.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getModel().setValue("paytype", null);
                DynamicObjectCollection dycEntry = this.getModel().getEntryEntity("payentity");
                for (int rowIndex = 0; rowIndex < dycEntry.size(); rowIndex++) {
                    this.getModel().setValue("e_paymenttype", null, rowIndex);
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "e_paymenttype");
                }
                this.getView().updateView("payentity");
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                this.getModel().beginInit();
                this.getModel().setValue("multipaymenttype", "1");
                this.getModel().endInit();
                this.getView().updateView("multipaymenttype");
            }
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Control control = (Control) e.getSource();
        String key = control.getKey();
        Object value = e.getValue();
        // Every field post-back passes through verifyInput before it reaches the model.
        verifyInput(key, value, e);
    }

    /**
     * 校验核心单据编号：当前核心单据类型不支持手工录入时取消输入。
     */
    protected void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {
        // The performance plan type accepts numbers only from its list, so typed values are
        // cancelled.
        if ("e_corebillno".equals(key)) {
            int index = e.getRowIndex();
            if (value != null){
                String verifyCoreBillType = (String) this.getModel().getValue("e_corebilltype", index);
                if (ClaimCoreBillTypeEnum.MSCON_PERFORMPLANIN.getValue().equals(verifyCoreBillType)){
                    this.getView().showTipNotification(ResManager.loadKDString("当前核心单据类型对应的核心单据编号不支持手工录入。", "ClaimHandleEditPlugin_23", "tmc-cim-formplugin"));
                    e.setCancel(true);
                }
                // Refreshed so the cell shows the model value after any cancel.
                this.getView().updateView("e_corebillno", index);
            }
        }
    }

    /**
     * Used for multi-tenant filters: the customer number of the payer id in the payer type entity.
     */
    private String getCustomerNumber(Long id) {
        String formId = this.getPayerType();
        logger.info("getCustomerNumber.billFormId:{};{}.", formId, id);
        // Payer type other, or none, has no base data entity, so the number is empty.
        if ("other".equalsIgnoreCase(formId)) {
            return "";
        }
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject payer = QueryServiceHelper.queryOne(formId, "id,number", qFilter.toArray());
        if (payer == null) {
            return "";
        }
        return payer.getString("number");
    }

    private String getPayerType() {
        Object paymenttype = this.getModel().getValue("paymenttype");
        // A null payer type counts as other.
        return paymenttype == null ? "other" : paymenttype.toString();
    }

    /**
     * Adapters that let PluginProxy.callReplace run one extension call per plugin. This one passes
     * the data entity to the older filter interface.
     */
    private static Object setIFiltersWithDataEntity(ListFilterParameter lfp, IDataModel iDataModel, IClaimbillFilter proxy) {
        proxy.setIFilters(lfp, iDataModel.getDataEntity(true));
        return null;
    }

    private static Boolean setIFiltersWithModel(ListFilterParameter lfp, IDataModel iDataModel, IClaimbillFilter proxy) {
        proxy.setIFilters(lfp, iDataModel);
        // TRUE tells setIFilters that a v2 plugin handled the filters.
        return Boolean.TRUE;
    }

    private static Object dealSrcResult(Map entryId_Seq, DynamicObject rowData, IClaimHandlePluginSDK proxy) {
        // Lets an extension adjust one core-bill row with the entry map.
        proxy.dealResult(entryId_Seq, rowData);
        return null;
    }

    private static Object fillSrcResult(String coreBillType, Set actSet, Map entryId_Seq, IClaimHandlePluginSDK proxy) {
        // Lets an extension add data for the picked bills to the entry map.
        proxy.fillResult(coreBillType, actSet, entryId_Seq);
        return null;
    }

    private static Set getSrcSelectFields(String coreBillType, String finalEntryEntityKey, String finalSelectField, IClaimHandlePluginSDK proxy) {
        // Returns the extra fields an extension wants in the entry query.
        return proxy.getSelectFieldWithEntry(coreBillType, finalEntryEntityKey, finalSelectField);
    }

}
