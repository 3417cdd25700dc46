package kd.fi.cas.formplugin.recclaim.claimhandle;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.formplugin.xnyos.XnyosClaimHandleEditUtils;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;
import kd.fi.cas.util.xnyos.CasShowBillUtil;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

/**
 * Edit plugin for claim handling. It opens the core bill F7 from an entry row, opens the source
 * document from the trade detail link, and restricts several base data F7s.
 */
public class ClaimHandleEditPlugin extends BillEditPlugin implements HyperLinkClickListener, EntryGridBindDataListener {

    private static Log logger = LogFactory.getLog(ClaimHandleEditPlugin.class);

    /**
     * 收款类型控制（业务类型为应收票据时不能选结算中心往来）
     */
    private void fillRecPayType() {
        BasedataEdit orgF7 = this.getControl("recpaytype");
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            Object businessType = this.getModel().getValue("businesstype");
            // When the business type is a receivable note, settlement center collection types are
            // excluded.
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
            QFilter innerAccQFilter = new QFilter("acctclassify", "=", "I");
            innerAccQFilter.and(new QFilter("acctstatus", "!=", "closed"));

            DynamicObject currency = (DynamicObject)(this.getModel().getValue("currency"));
            // Currency and org filters are added only when those fields are set; otherwise only
            // open internal accounts are filtered.
            if(currency !=null) {
                innerAccQFilter.and(new QFilter("currency.fbasedataid.id", "in", currency.getPkValue()));
            }

            DynamicObject orgId = (DynamicObject)(this.getModel().getValue("org"));
            if(orgId !=null) {
                innerAccQFilter.and(new QFilter("bank.org.id", "=", orgId.getPkValue()));
            }

            //获取F7列表参数
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The filter and flag apply only when the F7 list parameter is present.
            if (CasHelper.isNotEmpty(showPara)){
                //标记不清除核心过滤
                showPara.setCustomParam("isclearcorefilter","true");
                showPara.getListFilterParameter().setFilter(innerAccQFilter);
            }

        });
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);

        Control c =(Control)evt.getSource();
        String key = c.getKey();
        // Both core bill number fields open the same core bill F7.
        if (StringUtils.equals("e_corebillno",key)||StringUtils.equals("e_corebillnoinput",key)){
            showCoreBillF7();
        }else if (StringUtils.equals("tradedetailno",key)){
            String businesstype = (String) this.getModel().getValue("businesstype");
            String billno = (String) this.getModel().getValue("tradedetailno");
            // Receivable notes are matched on draftbillno in cdm_receivablebill; every other
            // business type is matched on billno in bei_transdetail_cas.
            QFilter billnoQf = new QFilter("recticket".equals(businesstype)?"draftbillno":"billno", "=", billno);
            String entity = "recticket".equals(businesstype)?"cdm_receivablebill":"bei_transdetail_cas";
            DynamicObject[] ids = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{billnoQf});
            //未找到票据或者银行该笔单据，提示
            if ("recticket".equals(businesstype)){
                // Stops before the claim center lookup when the linked document cannot be found.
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
            DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,sourceid",  new QFilter[]{claimNoQ});
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(entity);
            // Opens the claim center bill's sourceid, not the id loaded above; that lookup only
            // confirms the source record still exists.
            showParameter.setPkId(colls[0].get("sourceid"));
            showParameter.setCustomParam("onlyView","onlyView");
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    private void showCoreBillF7() {
        int currrow = getModel().getEntryCurrentRowIndex("entryentity");
        String corebilltype = (String) getModel().getValue("e_corebilltype", currrow);
        String businessType=(String)getModel().getValue("businesstype");
        DynamicObject recPayType = (DynamicObject)this.getModel().getValue("recpaytype");
        boolean isPartReceivable = false;
        // Without a receipt type, partial receipt is treated as off.
        if(recPayType != null)
            isPartReceivable=recPayType.getBoolean("ispartreceivable");
        // The core bill type on the current row must be chosen first.
        if (StringUtils.isEmpty(corebilltype)){
            getView().showTipNotification(ResManager.loadKDString("请先指定核心单据类型。", "ClaimHandleEditPlugin_2", "fi-cas-formplugin", new Object[0]));
            return;
        }
        // 是否多对多认领类型
        boolean isMultiReceivingType = (Boolean)this.getModel().getValue("multireceivingtype");
        // 查找认领单关联核心单据类型配置
        final List<DynamicObject> coreBillSettings = CoreBillSettingHelper.loadCoreBillSetting("cas_claimbill", isMultiReceivingType, isPartReceivable);
        final Set<String> coreNumbers = CoreBillSettingHelper.getNumberBySetting(coreBillSettings);
        // Types that are neither a built-in core bill type nor a configured core bill number
        // return with no prompt.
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
        // Configured core bill numbers also need a settlement organization before the F7 opens.
        billList.addAll(coreNumbers);
        // 获取结算组织
        DynamicObject settleorg = (DynamicObject) getModel().getValue("e_settleorg", currrow);
        // A payment bill also needs a settlement organization when the business type is recticket
        // or rec and the receipt type allows partial receipt.
        if (EmptyUtil.isEmpty(settleorg)
            && (billList.contains(corebilltype)
            || (Arrays.asList("recticket", "rec").contains(businessType) && isPartReceivable && StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.PAYBILL.getValue())))){
            getView().showTipNotification(ResManager.loadKDString("请先指定结算组织", "ClaimHandleEditPlugin_3", "fi-cas-formplugin", new Object[0]));
            return;
        }
        // 开启认领预占控制时，校验认领维度与应收结算模型是否一致
        Boolean claimComtrol = (Boolean)getModel().getValue("claimcomtrol", currrow);
        String claimDimenSion = (String)getModel().getValue("claimdimension",currrow);
        // Blocks the F7 when preemption control is on and the receivable init record is missing,
        // or when the plan layout meets settle model "1" or the detail layout meets settle model
        // "2".
        if (claimComtrol && CasHelper.isNotEmpty(claimDimenSion)) {
            QFilter qFilter = new QFilter("org.id", "=", settleorg.getPkValue());
            DynamicObject[] arInit = BusinessDataServiceHelper.load("ar_init", "id,org,settlemodel", new QFilter[]{qFilter});
            Boolean dsBool = false;
            // A missing init record for the settlement organization counts as a mismatch too.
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
            // From here on the claim dimension stands in for the core bill type, so the setting
            // lookup, the filters and the entry selection below all key on it.
            corebilltype = claimDimenSion;
        }
        String showFormId = corebilltype;
        // Performance plans get their own F7 form, but a matching core bill setting overrides it
        // with its formid.
        if (ClaimCoreBillTypeEnum.MSCON_PERFORMPLANIN.getValue().equals(corebilltype)) {
            showFormId = "mscon_performin_casf7";
        }
        // 从核心单据设置中找到对应的设置信息
        final DynamicObject coreBillSetting = CoreBillSettingHelper.filterCoreBillSetting(coreBillSettings, corebilltype);
        if (CasHelper.isNotEmpty(coreBillSetting)) {
            // The draft trade bill setting is not cached, but its formid is still used. The else
            // branch clears the cache so a setting from an earlier row is not reused.
            if(!ClaimCoreBillTypeEnum.CDM_DRAFTTRADEBILL.getValue().equals(corebilltype)){
                getPageCache().put("CORE_BILL_SETTING", SerializeHelper.serializeDynamicObj(coreBillSetting));
            }
            showFormId = coreBillSetting.getString("formid");
        } else {
            getPageCache().remove("CORE_BILL_SETTING");
        }

        // The settlement organization drives both the multi-tenant check and the list parameters.
        final Long orgId = settleorg.getLong("id");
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
        // Only non-reimbursement types get these status filters. Built-in types other than the
        // performance plan get status C, and configured types get no status filter here.
        if(!(StringUtils.equals(corebilltype,ClaimCoreBillTypeEnum.GLREIMBILL.getValue())||StringUtils.equals(corebilltype,ClaimCoreBillTypeEnum.GLREIMRECBILL.getValue()))){
            if (StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.REPAYMENTBILL.getValue())) {
                lfp.setFilter(new QFilter("billstatus", "=", "E"));
            } else {
                if (ClaimCoreBillTypeEnum.CAS_AGENT_PAY_BILL.getValue().equals(corebilltype)) {
                    //代付认领情况下
                    lfp.setSelectEntity("entry");
                    lsp.setCustomParam("isEntryMain", Boolean.TRUE);
                    lsp.addCustPlugin("kd.fi.cas.formplugin.agentpay.AgentCoreBillF7ListPlugin");
                    IDataModel model = this.getModel();
                    lfp.setFilter(new QFilter("payeracctbank", "=", this.getPk("accountbank")));
                    lfp.setFilter(new QFilter("currency", "=", this.getPk("currency")));
                    Date tradeTime = (Date)model.getValue("tradetime");
                    // Takes midnight at the start of the day after the trade time, so the whole
                    // trade day is included. A trade at 15:30 on day D gives the bound D+1 00:00.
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
            // Reimbursement bills are filtered to status D, on top of the accounting organization
            // and a non-negative castorecamount.
            lfp.setFilter(new QFilter("billstatus", "=", "D"));
        }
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

        logger.info("showTenantBillFilter:{}.", lfp.getQFilters().toString());
        // 不合并行
        lsp.setCustomParam("ismergerows", Boolean.FALSE);
        lsp.setListFilterParameter(lfp);
        //多租户时增加多ERP过滤
        if (isMultiTenant && EmptyUtil.isNoEmpty(corebilltype) &&
            CasShowBillUtil.needMulti(corebilltype)){
            XnyosClaimHandleEditUtils.setIFiltersByMuiltyERP(lfp,getModel());
        }
        String keyWord = "e_corebillno";
        // The close callback writes the selection back through the e_corebillno key.
        final CloseCallBack closeCallBack = XnyosClaimHandleEditUtils.createCloseCallBack(this, corebilltype, isMultiTenant, lsp, keyWord);
        lsp.setCloseCallBack(closeCallBack);
        getView().showForm(lsp);
    }
}
