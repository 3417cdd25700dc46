/*
 * Validates a core bill number typed into a receiving-bill entry row and links the row to the
 * matching core bill. A change to e_corebillno goes from propertyChanged to checkChangeData, which
 * first blanks the row's stored core bill id, entry id and entry seq. It then either passes the
 * number to a configured hand-input lookup, or looks the bill up directly for five built-in core
 * bill types. The direct lookup uses filters from getCoreBillFilter. All work uses the current
 * entry row index, so the row being edited must be the focused row when the event fires.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.fi.cas.helper.ViewInputHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

public class ReceivingBillCoreBillEdit extends BillEditPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();

        // Reference comparison: it returns early when both values are null or are the same object,
        // so a cleared field that was already empty does nothing.
        if (newValue == oldValue) {
            //两个相等不往下执行
            return;
        }

        // Only the core bill number field is handled; changes to other properties pass through
        // untouched.
        if ("e_corebillno".equals(key)) {
            Object newValueObj = e.getChangeSet()[0].getNewValue();
            checkChangeData(newValueObj);
        }

    }

    /**
     * Does nothing when the new number is empty. A non-empty number always discards the old link
     * first, so a failed lookup never leaves a stale id behind.
     */
    private void checkChangeData(Object newValueObj) {
        if(EmptyUtil.isNoEmpty(newValueObj)) {
            int entryInd = getModel().getEntryCurrentRowIndex("entry");
            // These clears skip property-change events so they cannot call back into this handler
            // while it runs.
            ViewInputHelper.setValWithoutPropChgEvt(getView(),getModel(),"e_corebillid",null, entryInd);
            ViewInputHelper.setValWithoutPropChgEvt(getView(),getModel(),"e_corebillentryid",null,entryInd);
            ViewInputHelper.setValWithoutPropChgEvt(getView(),getModel(),"e_corebillentryseq",null,entryInd);
            Object coreBillTypeObj = getModel().getValue("e_corebilltype", entryInd);
            if (EmptyUtil.isNoEmpty(coreBillTypeObj)) {
                String coreBillType = (String)coreBillTypeObj;
                String corebillno = (String)newValueObj;
                // The multi-type flag and the receiving type's part-receivable flag pick which
                // cas_recbill core bill settings apply, and filterCoreBillSetting then picks the
                // one for this core bill type.
                boolean isMultiReceivingType = (Boolean)getModel().getValue("multireceivingtype");
                DynamicObject recPayType = (DynamicObject)getModel().getValue("receivingtype");
                boolean isPartReceivable =false ;
                if (recPayType != null) {
                    isPartReceivable = recPayType.getBoolean("ispartreceivable");
                }
                List<DynamicObject> coreBillSettings = CoreBillSettingHelper.loadCoreBillSetting("cas_recbill", isMultiReceivingType, isPartReceivable);
                DynamicObject coreBillSetting = CoreBillSettingHelper.filterCoreBillSetting(coreBillSettings, coreBillType);
                // A matching setting takes priority over the built-in types below. If the setting
                // exists but hand input is off, the typed number is left in place with no lookup.
                if(CasHelper.isNotEmpty(coreBillSetting)){

                    boolean isHandInput = coreBillSetting.getBoolean("handinput");
                    if (isHandInput) {
                        DynamicObject settleorg = (DynamicObject)this.getModel().getValue("e_settleorg",entryInd);
                        if (EmptyUtil.isEmpty(settleorg)){
                            this.getView().showTipNotification(ResManager.loadKDString("请先指定结算组织","ClaimHandleEditPlugin_3", "fi-cas-formplugin", new Object[0]));
                            return;
                        }
                        // The F7 parameters come from the setting and the current model; the typed
                        // number and core bill type are added so setCoreBillInfo can resolve and
                        // fill the row.
                        Map<String, Object> showParams = CoreBillSettingHelper.dealShowF7CustomParams(coreBillSetting,this.getModel(),false);
                        // 将界面值存入显示参数
                        showParams.put("billno",corebillno);
                        showParams.put("entitynumber",coreBillType);
                        CoreBillSettingHelper.setCoreBillInfo(coreBillSetting, showParams, this.getView(), entryInd,false);
                    }

                }
                else if(coreBillType.equals("ar_finarbill") ||coreBillType.equals("sm_salorder") ||coreBillType.equals("conm_salcontract") || coreBillType.equals("er_repaymentbill") || coreBillType.equals("fr_glreim_recbill")) {
                    DynamicObject settleorg = (DynamicObject)this.getModel().getValue("e_settleorg",entryInd);

                    if (EmptyUtil.isEmpty(settleorg)){
                        this.getView().showTipNotification(ResManager.loadKDString("请先指定结算组织","ClaimHandleEditPlugin_3", "fi-cas-formplugin", new Object[0]));
                        return;
                    }
                    QFilter billNoFilter = new QFilter("billno", "=", corebillno);
                    // For er_repaymentbill and fr_glreim_recbill the returned list is empty, so
                    // only the bill number filter applies. Example: sm_salorder with no payer also
                    // filters on customer = 0L.
                    List<QFilter> coreBillFilters = this.getCoreBillFilter(coreBillType, settleorg);
                    coreBillFilters.add(billNoFilter);

                    // When the parameter is the string "true", the number was chosen from a
                    // selector rather than typed, so the sales-contract fields and the not-found
                    // clearing below are skipped.
                    Object isSelectCoreBillNo = getView().getFormShowParameter().getCustomParam("isSelectCoreBillNo");

                    // The lookup uses the bill number together with the settlement organization and
                    // status filters built above.
                    DynamicObject[] coreBillColl = BusinessDataServiceHelper.load(coreBillType, "id", coreBillFilters.toArray(new QFilter[0]));
                    // A repayment bill never counts as found here, so any typed repayment number
                    // falls through to the not-found branch.
                    if (EmptyUtil.isNoEmpty(coreBillColl) && !coreBillType.equals("er_repaymentbill")) {

                        // For sales orders and contracts the row is linked through the contract
                        // fields instead of e_corebillid. Only a sales order reads its contract
                        // number, taken from the first matching order's first entry row.
                        if (ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType) || ClaimCoreBillTypeEnum.SALCONTRACT.getValue().equals(coreBillType)) {
                            if (!"true".equals(isSelectCoreBillNo)) {
                                //销售合同 or 销售订单
                                boolean isSalOrder = ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType);
                                if (isSalOrder) {
                                    List<String> conGroupFields = Arrays.asList("billentry.conbillnumber","billentry.conbillrownum","billentry.conbillid","billentry.conbillentryid");
                                    QFilter filter = new QFilter("id", "=", coreBillColl[0].getLong("id"));
                                    DynamicObject queryInfo = QueryServiceHelper.queryOne(coreBillType, String.join(",",conGroupFields), new QFilter[]{filter});
                                    if (queryInfo != null) {
                                        getModel().setValue("conbillnumber",queryInfo.getString(("billentry.conbillnumber")),entryInd);
                                    }
                                }
                                getModel().setValue("conbillentity","conm_salcontract",entryInd);

                                getModel().setValue("conbillrownum","",entryInd);
                            }
                        }else {
                            //核心单据ID
                            getModel().setValue("e_corebillid", coreBillColl[0].getLong("id"), entryInd);
                        }
                    }else if(!"true".equals(isSelectCoreBillNo)){

                        // Not-found handling runs only outside the main tenant. There it clears
                        // the number, id and source references inside beginInit/endInit and then
                        // shows a tip.
                        if (!BillTransXnyosCommon.isMainTenant(BillTransXnyosCommon.getLoginTenant())) {
                            getModel().beginInit();

                            getModel().setValue("e_corebillno", null, entryInd);
                            getModel().setValue("e_corebillid", null, entryInd);
                            getModel().setValue("e_sourcebillentryid", null, entryInd);
                            getModel().setValue("e_sourcebillid", null, entryInd);
                            getModel().endInit();

                            String message = ResManager.loadKDString("对应核心单据类型不存在此核心单据号。", "ReceivingBillEdit_14", "fi-cas-formplugin", new Object[0]);
                            if (coreBillType.equals("er_repaymentbill")) {
                                message = ResManager.loadKDString("核心单据类型为还款单。核心单据编号不允许手工修改。", "ReceivingBillCoreBillEdit_0", "fi-cas-formplugin", new Object[0]);
                            }

                            this.getView().showTipNotification(message);
                        }
                    }
                }

            }else {
                // No core bill type is set, so the typed number is removed and the user is asked
                // to choose the type first.
                getModel().beginInit();
                getModel().setValue("e_corebillno", null, entryInd);
                getModel().endInit();
                getView().showTipNotification(ResManager.loadKDString("请先指定核心单据类型。", "ReceivingBillEdit_15", "fi-cas-formplugin", new Object[0]));
            }

        }
    }



    /**
     * Builds extra lookup filters for each core bill type. Receivable bills must be audited and
     * unsettled or part-settled. Sales orders and contracts must match the entry settlement org
     * and the payer as customer, and must not have changestatus B. They must also still have
     * unreceived amount. When the receiving type is part-receivable and the type is the
     * payment-bill value, a separate payment-bill list replaces all of these.
     */
    private List<QFilter> getCoreBillFilter(String coreBillType, DynamicObject settleorg) {
        List<QFilter> list = new ArrayList(8);
        if (StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.FINARBILL.getValue())) {
            list.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            list.add(new QFilter("settlestatus", "in", new String[]{"unsettle", "partsettle"}));
        }

        if (StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.SALORDER.getValue())) {
            list.add(new QFilter("billentry.entrysettleorg", "=", settleorg.getPkValue()));
            Object payer = this.getModel().getValue("payer");
            // An empty payer falls back to 0L as the customer value.
            list.add(new QFilter("customer", "=", !ObjectUtils.isEmpty(payer) ? payer : 0L));
            list.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            list.add(new QFilter("changestatus", "<>", "B"));
            list.add(QFilter.of(" receiptamount < totalallamount "));
        }

        if (StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.SALCONTRACT.getValue())) {
            list.add(new QFilter("billentry.entrysettleorg", "=", settleorg.getPkValue()));
            Object payer = this.getModel().getValue("payer");
            list.add(new QFilter("customer", "=", !ObjectUtils.isEmpty(payer) ? payer : 0L));
            list.add(new QFilter("validstatus", "<>", "A"));
            list.add(new QFilter("changestatus", "<>", "B"));
            list.add(QFilter.of(" receiptallamount < totalallamount "));
        }

        DynamicObject recType = this.getDynamicObject("receivingtype");
        boolean isAr = recType != null && recType.getBoolean("ispartreceivable");
        if (isAr && StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.PAYBILL.getValue())) {
            DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
            List<QFilter> qFilters = new ArrayList();
            qFilters.add(new QFilter("paymenttype.ispartpayment", "=", "1"));
            qFilters.add(new QFilter("dpcurrency", "=", currency.getPkValue()));
            qFilters.add(new QFilter("billstatus", "=", "D"));
            qFilters.add(new QFilter("entry.settleorg", "=", settleorg.getPkValue()));
            return qFilters;
        } else {
            return list;
        }
    }
}
