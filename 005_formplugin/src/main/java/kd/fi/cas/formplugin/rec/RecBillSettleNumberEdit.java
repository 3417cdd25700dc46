/*
 * Drives the receipt bill's settlement number field and its draft picker, and shows exactly one of
 * the two. The choice is made after data binding and again whenever the settlement type changes.
 * It depends on the settlement type's business type and the organization's draft parameter in the
 * cdm app. Picking drafts rebuilds the cas_draftinfo entry and writes the chosen draft numbers
 * into settletnumber, joined by semicolons. Clearing the drafts empties that field, resets the
 * flag and removes every entry row. Before the draft picker opens, its list is narrowed to
 * audited, unused receivable drafts of the same company, payer and currency, and drafts already on
 * the bill stay selectable.
 */
package kd.fi.cas.formplugin.rec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单结算号与票据选择：按结算方式和票据参数切换结算号/票据字段，并维护票据信息分录。
 * */
public class RecBillSettleNumberEdit extends BillEditPlugin implements BeforeF7SelectListener {

	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit settleNumber = this.getView().getControl("settletnumber");
        settleNumber.addButtonClickListener(this);

        BasedataEdit draftBill = (BasedataEdit) this.getControl("draftbill");
        draftBill.addBeforeF7SelectListener(this);
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initSettleNumberVisible();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // This compares references, so only the identical object or two nulls skip the handling;
        // equal but distinct values still go through.
        if (newValue == oldValue) {
            return;
        }
        switch (fieldKey) {
            case "draftbill":
                // draftbill is a multi-valued field, so its new value is a collection of rows,
                // each holding the draft under fbasedataid.
                DynamicObjectCollection coll = (DynamicObjectCollection) newValue;
                if (coll.size() > 0) {
                    updateDraftInfo(coll);
                    List<String> draftNoList = getDraftNoList(coll);
                    if (draftNoList == null || draftNoList.size() == 0) {
                    	return;
                    }
                    // Each number is followed by a semicolon and the last one is cut off, so
                    // drafts A1 and B2 give "A1;B2".
                    StringBuilder sb = new StringBuilder();
                    draftNoList.forEach(o-> sb.append(o).append(";"));
                    this.setValue("settletnumber",sb.substring(0,sb.length() -1));
                    // selectdraftflag is set to "addnew" when drafts are chosen and to a single
                    // space when they are all cleared.
                    this.setValue("selectdraftflag","addnew");
				} else {
					this.setValue("settletnumber", null);
                    this.setValue("selectdraftflag"," ");
                    this.getModel().deleteEntryData("cas_draftinfo");
                }
                break;
            case "settletype":
                // For the source bill types lc_present and lc_forfaiting, the chosen drafts and
                // settlement number are kept. For any other source they are cleared before
                // visibility is recomputed.
                String sourceBillType = (String) this.getModel().getValue("sourcebilltype");
                if( !"lc_present".equals(sourceBillType) && ! "lc_forfaiting".equals(sourceBillType)){
                    this.setValue("draftbill",null);
                    this.setValue("settletnumber",null);
                }
                initSettleNumberVisible();
                break;
            default:
                break;
        }
    }

    /**
     * The draft picker shows only when org and settlement type are both set and the business type
     * is one of the four listed. The cdm parameter named by getTypeParam must also be true for the
     * org. Otherwise the settlement number text field shows.
     */
    private void initSettleNumberVisible(){
        boolean visible = false;
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject settleType = getDynamicObject("settletype");
        if (EmptyUtil.isNoEmpty(org) && EmptyUtil.isNoEmpty(settleType)) {
            String settleTypeBizType = settleType.getString("settlementtype");
            if (SettleMentTypeEnum.PROMISSORY.getValue().equals(settleTypeBizType)
                    || SettleMentTypeEnum.BUSINESS.getValue().equals(settleTypeBizType)
                    || SettleMentTypeEnum.BANK.getValue().equals(settleTypeBizType)
                    ||SettleMentTypeEnum.CHECK.getValue().equals(settleTypeBizType))  {
                String paramValue = this.getTypeParam(settleTypeBizType);
                visible = SystemParameterHelper.getCdmParameterBoolean(org.getLong("id"), paramValue);
            }
        }
        this.getView().setVisible(!visible,"settletnumber");
        this.getView().setVisible(visible, "draftbill");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // The key is lower-cased first, so the comparison holds whatever case the control key
        // uses.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        if("settletnumber".equals(key)){
            DynamicObject settleType = this.getDynamicObject("settletype");
            if(ObjectUtils.isEmpty(settleType)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择结算方式。", "RecBillSettleNumberEdit_0", "fi-cas-formplugin", new Object[0]), 3000);
                evt.setCancel(true);
            }
        }
    }

    /**
     * Maps a business type code to a cdm parameter name. "5" and "6" share isdraft, "1" gives
     * ischeck and "2" gives ispromissorynote. Any other code returns the initial value unchanged.
     */
    private String getTypeParam(String settleTypeBizType) {
        String paramValue = "";
        switch (settleTypeBizType) {
            case "5":
            case "6":
                paramValue = "isdraft";
                break;
            case "1":
                paramValue = "ischeck";
                break;
            case "2":
                paramValue = "ispromissorynote";
                break;
        }
        return paramValue;
    }

    /**
     * Replaces all cas_draftinfo rows with one row per selected draft. Amount and log id come from
     * the saved bill with the same bill number when it has that draft. Otherwise the row takes the
     * draft's newest available amount and log id 0.
     */
    private void updateDraftInfo(DynamicObjectCollection draftBillColl) {
        if (EmptyUtil.isEmpty(draftBillColl) || draftBillColl.size() < 1) {
            this.getModel().deleteEntryData("cas_draftinfo");
            return;
        }

        // Old rows are deleted first, so repeated selections replace the entry rather than append
        // to it.
        this.getModel().deleteEntryData("cas_draftinfo");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are created while the model is in init mode; endInit must follow the batch
        // creation, and the entry is then refreshed on the view.
        model.beginInit();

        // The field order here must match the array order in addRow: draft id, currency id,
        // amount, log id, source bill type and source index.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("draftbillinfo");
        vs.addField("recbillcurrency");
        vs.addField("transamount");

        vs.addField("draftbilllogid");
        vs.addField("srcbilltype");
        vs.addField("srcbillindex");

        Map<Long, BigDecimal> draftIdDealAmountMapDB = new HashMap<>(10);
        Map<Long, Long> draftIdLogIdMapDB = new HashMap<>(10);

        //单据修改时，取已保存的金额和日志ID
        String billNo = (String) this.getModel().getValue("billno");
        // Saved values are read only when a bill number is set and a cas_recbill with that number
        // already exists.
        if (EmptyUtil.isNotEmpty(billNo)) {
            String entityName = "cas_recbill";
            QFilter[] filters = {new QFilter("billno", "=", billNo)};
            boolean isExists = QueryServiceHelper.exists(entityName, filters);
            if (isExists) {
                DynamicObject recBill = BusinessDataServiceHelper.loadSingle(entityName, filters);
                DynamicObjectCollection entrysDB = recBill.getDynamicObjectCollection("cas_draftinfo");
                // Both maps are keyed by draft id. If a draft appears in two saved rows, the merge
                // function keeps the first.
                draftIdDealAmountMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                        o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                draftIdLogIdMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                        o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
            }
        }

        // Newest available amounts for all selected drafts are fetched in one call and keyed by
        // draft id.
        Map<Long,BigDecimal> draftIdAndAvailaAmountMap = DraftHelper.getNewestAvailamountMap(draftBillColl,"settlenumber");
        for (DynamicObject entryInfo : draftBillColl) {
            long draftId = entryInfo.getDynamicObject("fbasedataid").getLong("id");
            BigDecimal savedTransamount = draftIdDealAmountMapDB.get(draftId);
            Long draftBillLogId = draftIdLogIdMapDB.get(entryInfo.getDynamicObject("fbasedataid").getLong("id"));

            // Suppose draft 100 was saved with 5000 and its newest available amount is 3000: the
            // row still shows 5000. A newly added draft with no saved row shows its available
            // amount.
            BigDecimal displayTransamount = EmptyUtil.isEmpty(savedTransamount) ? draftIdAndAvailaAmountMap.get(draftId) : savedTransamount;
            long displayLogId = EmptyUtil.isEmpty(draftBillLogId) ? 0L : draftBillLogId;

            vs.addRow(new Object[]{draftId, entryInfo.getDynamicObject("fbasedataid").getDynamicObject("currency").getLong("id"), displayTransamount,
                    displayLogId, "cas_recbill", 1});
        }
        model.batchCreateNewEntryRow("cas_draftinfo", vs);
        model.endInit();
        this.getView().updateView("cas_draftinfo");
    }


    /**
     * Returns each selected draft's draftbillno in collection order; an empty collection gives an
     * empty list.
     */
    private List<String> getDraftNoList(DynamicObjectCollection coll) {
        List<String> draftNoList = new ArrayList<>(coll.size());
		if (coll.size() == 0) {
			return draftNoList;
		}
        draftNoList = coll.stream().map(o->o.getDynamicObject("fbasedataid").getString("draftbillno")).collect(Collectors.toList());
        return draftNoList;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if ("draftbill".equals(key)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            String payername = (String) this.getModel().getValue("payername");
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter billHandleFilter = new QFilter(String.join(".", "company", "id"), "=", org.getLong("id"));
            billHandleFilter.and(new QFilter("delivername", "=", payername));
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            // The allowed draft statuses come from a comma-separated app parameter. Blank pieces
            // are dropped, so "a,,b" yields a and b.
            String noticeClaimAllowStatus = (String) SystemParamServiceHelper.getAppParameter(appId, "08", org.getLong("id"), "noticeclaimallowstatus");
            List<String> allowStatusList = Arrays.asList(noticeClaimAllowStatus.split(","));
            List<String> draftBillStatusList = new ArrayList<>();
            for (String allowStatus : allowStatusList) {
                if (!EmptyUtil.isEmpty(allowStatus)) {
                    draftBillStatusList.add(allowStatus);
                }
            }
            billHandleFilter.and(new QFilter("draftbillstatus", "in", draftBillStatusList));
            billHandleFilter.and(new QFilter("source", "!=", "cas"));
            billHandleFilter.and(new QFilter("rptype", "=", "receivebill"));
            billHandleFilter.and(new QFilter("isendorsepay", "=", "0"));
            billHandleFilter.and(new QFilter("currency", "=", currency.getPkValue()));
            billHandleFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
			// The drafts must be audited, must not come from cas and must be receivable. They must
			// also not be endorse-paid, must match the bill's currency and must have a positive
			// available amount.
			billHandleFilter.and(new QFilter("availableamount", ">", 0));

            // 按结算方式过滤票据类型
            DynamicObject settleType = getDynamicObject("settletype");
            String settleTypeBizType = settleType.getString("settlementtype");
            // Draft types are limited to those DraftHelper allows for the chosen settlement type.
            List<Object> billTypeIdList = DraftHelper.getBillTypeIdList(settleType.getPkValue(), settleTypeBizType);
            billHandleFilter.and(new QFilter("draftbilltype.id", "in", billTypeIdList));

            DynamicObject[] billHandleDataArr = BusinessDataServiceHelper.load("cdm_receivablebill",
                    "id,claimnoticebillno,releatedcasbillentrys," +
                       "releatedcasbillentrys.rel_billtype,availableamount,amount",
                   new QFilter[]{billHandleFilter});

           // Of the loaded drafts, this keeps only those not linked to a receipt bill by
           // RecBillHepler and with no claim notice number. Available amount must also equal the
           // full amount: 10000 of 10000 is kept, 4000 of 10000 is dropped.
           List<Object> billIdList = Arrays.stream(billHandleDataArr)
                   .filter(i -> !RecBillHepler.existsRecBill(i.getLong("id")))
                   .filter(x -> EmptyUtil.isEmpty(x.getString("claimnoticebillno")))
                   .filter(o -> o.getBigDecimal("availableamount").compareTo(o.getBigDecimal("amount")) == 0)
                   // 判断可用余额是否等于金额，过滤掉已使用的票据
                   .map(i -> i.get("id")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", billIdList);

            // Drafts that getReleatedRecPayBill reports as related are excluded with a not-in
            // condition.
            Set<Long> cdm_receivablebill = DraftHelper.getReleatedRecPayBill(qFilter,"cdm_receivablebill");
            if(EmptyUtil.isNoEmpty(cdm_receivablebill)){
                qFilter.and(new QFilter("id", "not in", cdm_receivablebill));
            }
            
            // 修改时，加入已选数据
			List<Long> ids = new ArrayList<>(0);
			Object draftBillColl = this.getModel().getValue("draftbill");
            if (null != draftBillColl) {
                DynamicObjectCollection colls = (DynamicObjectCollection) draftBillColl;
                for (DynamicObject coll : colls) {
                    Object fbasedataid = coll.get("fbasedataid");
                    if (EmptyUtil.isNoEmpty(fbasedataid)) {
                        ids.add(((DynamicObject) fbasedataid).getLong("id"));
                    }
                }
            }
            if (ids.size() > 0) {
                qFilter.or(new QFilter("id", "in", ids));
            }
                // The built filter replaces the list filter, and the picker gets its caption and a
                // source custom parameter of "rec".
                showParameter.getListFilterParameter().setFilter(qFilter);
                showParameter.setCaption(ResManager.loadKDString("票据", "PaymentBillDraftEditPlugin_1",
                    "fi-cas-formplugin", new Object[0]));
                showParameter.setCustomParam("source", "rec");
            }
    }

}
