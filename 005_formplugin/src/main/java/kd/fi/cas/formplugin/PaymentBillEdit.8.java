package kd.fi.cas.formplugin;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.arap.ArApSettleRecordCheck;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.FormUtils;

public class PaymentBillEdit extends CasBillEdit implements ClickListener, RowClickEventListener, SignCallbackLisenter {

    private boolean isBeConfirmOK = false;

    /**
     * If any entry row carries a payment schedule id, transamount is locked on every draft row.
     * Nothing here unlocks it again.
     */
    private void enableTransAmount() {
        DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getEntryEntity("entry");
        boolean isPaySchBill = false;
        if (collection != null && !collection.isEmpty()) {
            isPaySchBill = collection.stream().filter(o -> EmptyUtil.isNoEmpty(o.getLong("e_scheid"))).findAny().isPresent();
        }
        if (isPaySchBill) {
            int count = this.getModel().getEntryRowCount("cas_draftinfo");
            for (int i = 0; i < count; i++) {
                this.getView().setEnable(false, i, new String[]{"transamount"});
            }
        }
    }

    private void setEnableEntrustOrg(DynamicObject settleType) {
        // entrustorg is locked when the settlement type code is "7" or the source bill type is
        // lc_arrival. Otherwise it is unlocked.
        boolean lcArrivalSetleType = settleType != null && "7".equals(settleType.getString("settlementtype"));
        boolean isLcArrival = lcArrivalSetleType || "lc_arrival".equals(this.getString("sourcebilltype"));
        this.getView().setEnable(!isLcArrival, new String[]{"entrustorg"});
    }


    /**
     * Keeps the header payment type and the entry payment types in step, and sets
     * multipaymenttype.
     */
    private void fillterEntryPaymentType () {
        boolean ishavenull = false;
        DynamicObject defaultPayMentBillType = null;
        QFilter qFilter = new QFilter("biztype", "=", "110").and(new QFilter("default", "=", "1")).and(new QFilter("enable", "=", "1"));
        DynamicObject[] paymentBillType = BusinessDataServiceHelper.load("cas_paymentbilltype", "id,biztype,ispartpayment", new QFilter[]{qFilter});
        if (!(paymentBillType == null || paymentBillType.length == 0)) {
            // When several default types match, the first one loaded is used.
            defaultPayMentBillType = paymentBillType[0];
        }
        DynamicObject paymenttype = (DynamicObject) this.getModel().getValue("paymenttype");
        Set<DynamicObject> entryPaymentTypes = new HashSet(4);
        DynamicObjectCollection entrys = (DynamicObjectCollection)this.getModel().getValue("entry");
        for (DynamicObject entry : entrys){
            DynamicObject e_paymenttype  = entry.getDynamicObject("e_paymenttype");
            if (e_paymenttype != null){
                entryPaymentTypes.add(e_paymenttype);
            } else {
                ishavenull = true;
            }
        }
        if (entryPaymentTypes == null || entryPaymentTypes.size() <= 0) {
            // If no row has a type, the header type is copied to every row. When the header is
            // also empty, nothing changes.
            if(paymenttype != null) {
                for (int i = 0;i< entrys.size();i++){
                    this.getModel().setValue("e_paymenttype",paymenttype,i);
                }
                this.getModel().setValue("multipaymenttype",false);
            }
        } else if (entryPaymentTypes.size() > 1) {
            this.getModel().setValue("multipaymenttype",true);
            // Rows differ and the header is empty, so the header gets the configured default. That
            // default is null when none exists.
            if (paymenttype == null){
                this.getModel().setValue("paymenttype",defaultPayMentBillType);
            }
        } else {
            // One distinct type with some blank rows leaves multipaymenttype as it was.
            if (!ishavenull) {
                this.getModel().setValue("multipaymenttype",false);
            }
            if (paymenttype == null) {
                Iterator<DynamicObject> iterator = entryPaymentTypes.iterator();
                if (iterator.hasNext()) {
                    this.getModel().setValue("paymenttype", iterator.next());
                }
            }
        }
    }

    /**
     * Fills payer and payee numbers. It does nothing for an empty org id.
     */
    private void setPayerAndPayeeInfo(Long orgId) {
        if (CasHelper.isEmpty(orgId)) {
            return;
        }

        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        this.getModel().setValue("payernumber", org.getString("number"));
        this.getModel().setValue("uniformsocialcreditcode", org.getString("uniformsocialcreditcode"));
        // payee must hold a value whose text parses as a Long.
        Long payeeId = Long.valueOf(this.getModel().getValue("payee").toString());
        Object payeetype = this.getModel().getValue("payeetype");
        if (payeetype == null) {
            return;
        } else {
            String type = this.getModel().getValue("payeetype").toString();
            String number = this.getModel().getValue("payeenumber").toString();
            // The payee number is looked up only when blank. Types other than supplier, customer,
            // employee and company keep the blank number.
            if (number.isEmpty()
                    && (AsstActTypeEnum.SUPPLIER.getValue().equals(type) || AsstActTypeEnum.CUSTOMER.getValue()
                    .equals(type))) {
                number = getPayeeOrPayerInfoNumber(payeeId, type);
            } else if (number.isEmpty()
                    && (AsstActTypeEnum.EMPLOYEE.getValue().equals(type) || AsstActTypeEnum.COMPANY.getValue()
                    .equals(type))) {
                number = getUserOrOrgNumber(payeeId, type);
            }
            this.getModel().setValue("payeenumber", number);
            // priority is locked once the bill is no longer in saved status.
            if (!this.getModel().getDataEntity().getString("billstatus")
                    .equals(BillStatusEnum.SAVE.getValue())) {
                this.getView().setEnable(false, new String[]{"priority"});
            }
        }
    }

    /**
     * The rate is locked when the bill currency equals the base currency. It is never unlocked
     * here.
     */
    protected void setExchangerateEditable() {
        DynamicObject srcCurrency = getDynamicObject("currency");
        DynamicObject destCurrency = getDynamicObject("basecurrency");
        if (srcCurrency != null && destCurrency != null) {
            if (srcCurrency.getLong("id") == destCurrency.getLong("id")) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"exchangerate"});
            }
        }
    }

    private void setDefaultExratetable(Long orgId) {
        Long exchangeRateTableId = 0L;
        // Any failure in the lookup leaves the rate table id at 0.
        try {
        	exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId).getLong("id");
        } catch (Exception e) {
        	
        }
        this.getModel().setValue("exratetable", exchangeRateTableId);
    }

    private void ctrChangeLableVisible() {
        Object sourceBillType = this.getModel().getValue("sourcebilltype");
        // Change links are hidden for bills sourced from receipts or bank transaction details, or
        // once past saved status.
        if ("cas_recbill".equals(sourceBillType) || "bei_transdetail_cas".equals(sourceBillType)
                || !BillStatusEnum.SAVE.getValue().equals(this.getModel().getValue("billstatus"))) {
            this.getView().setVisible(false, new String[]{"changepayer", "changepayee"});
        } else if (!(Boolean) this.getModel().getValue("issupplecontract")) {
            this.getView().setVisible(true, new String[]{"changepayer", "changepayee"});
        }
    }
    
    /**
     * True for an internal account, or for a bank-interface account whose payment channel is "bei"
     * in any case.
     */
    private boolean isBePay() {
        DynamicObject payerAcctBank = getDynamicObject("payeracctbank");
        //内部账户
        if (payerAcctBank != null && PayBillCrossHelper.isIfmBankAcc(payerAcctBank)) {
            return true;
        }
       //银企联
        return payerAcctBank != null && (Boolean)payerAcctBank.get("issetbankinterface") && "bei".equalsIgnoreCase(getString("paymentchannel"));
    }

    /**
     * Same as isBePay without the internal-account case.
     */
    private boolean isBeiBePay() {
        DynamicObject payerAcctBank = getDynamicObject("payeracctbank");
        //银企联
        return payerAcctBank != null && (Boolean)payerAcctBank.get("issetbankinterface") && "bei".equalsIgnoreCase(getString("paymentchannel"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        DynamicObject payerAcctBank = getDynamicObject("payeracctbank");
        if ("trackdown".equals(operateKey)) {
            DynamicObject settleType = getDynamicObject("settletype");
            if (settleType != null) {
                String settlementtype = settleType.getString("settlementtype");
                if (EmptyUtil.isNoEmpty(settlementtype)
                        && this.settleTypes.contains(settlementtype)) {// 结算方式在 settleTypes 中时，下推跟踪允许编辑
                    op.getOption()
                            .setVariableValue("botp_track_edit_status", "true");
                }
            }
        } else if (("save".equals(operateKey) && !(Boolean) this.getModel()
                .getValue("issupplecontract")) || "submit".equals(operateKey)
                || "submitandnew".equals(operateKey) || "beforesubmit".equals(operateKey)
                || "beforesubmitnew".equals(operateKey)) {
            // Once isBeConfirmOK is set, fields are not stored again for this operation.
            if(!isBeConfirmOK) {
            	this.storeFields();
            }
        } else if ("refundsave".equals(operateKey)) {
            // The refund total must equal the receipt's actual received amount exactly. compareTo
            // ignores scale, so 60.00 + 40 passes against 100, while 60 + 30 is rejected.
            Long rebillid = (Long) this.getView().getFormShowParameter().getCustomParam("rebillid");
            DynamicObject recbill = BusinessDataServiceHelper.loadSingle(rebillid, "cas_recbill");
            BigDecimal actrecamt = recbill.getBigDecimal("actrecamt");
            DynamicObjectCollection payEntrys = (DynamicObjectCollection) this.getModel().getEntryEntity("entry");
            BigDecimal refundamtTotal = (BigDecimal) payEntrys.stream().map(o -> o.getBigDecimal("e_refundamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (actrecamt.compareTo(refundamtTotal) != 0) {
                throw new KDBizException(ResManager.loadKDString("退款金额合计与收款单金额不相等。", "PaymentBillEdit_19", "fi-cas-formplugin", new Object[0]));
            }
            FormOperate operate = (FormOperate) args.getSource();
            // Forwards the source receipt id as JSON and fixes the bill type for the refund save
            // operation.
            operate.getOption().setVariableValue("rebillid", SerializationUtils.toJsonString(this.getView().getFormShowParameter().getCustomParam("rebillid")));
            operate.getOption().setVariableValue("billtype", "cas_paybill");
        } else if ("recbook".equals(operateKey)) {
            //账户是否已销户
            DynamicObject accountBank = getDynamicObject("payeracctbank");
            // The closed-account check runs before the internal-account check, so a closed account
            // reports that error first.
            if (null != accountBank && AccountBankHelper.isClosed(accountBank.getLong("id"))){
                throw new KDBizException(String.format(ResManager.loadKDString("账户%s已销户，无法进行业务处理。", "PaymentErrorCode_47", "fi-cas-business", new Object[0]), accountBank.getString("number")));
            }
            if(payerAcctBank != null && PayBillCrossHelper.isIfmBankAcc(payerAcctBank)){
            	throw new KDBizException(ResManager.loadKDString("内部账户，请选择内部结算付款。", "PaymentErrorCode_48", "fi-cas-business", new Object[0]));
            }

            if (PaymentBillPluginHelper.checkPayeeTypeFreeze(Collections.singletonList(this.getModel().getDataEntity()))) {
                throw new KDBizException(new PaymentErrorCode().CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage());
            }

            String msg = WriteBackServiceImpl.getInstance().validate(getModel().getDataEntity(), WriteBackOperateEnum.RECBOOKVALIDATE,
                    PaymentDisposeConsumer.class, (String) getModel().getValue("sourcebilltype"));
            if (EmptyUtil.isNoEmpty(msg)) {
                throw new KDBizException(msg);
            }
        } else if ("endorse".equals(operateKey)) {
            if(payerAcctBank != null && PayBillCrossHelper.isIfmBankAcc(payerAcctBank)){
            	throw new KDBizException(ResManager.loadKDString("内部账户，请选择内部结算付款。", "PaymentErrorCode_48", "fi-cas-business", new Object[0]));
            }
            DynamicObject info = this.getModel().getDataEntity(true);
            String sourcebilltype = info.getString("sourcebilltype");
            // A payment raised from a refund-type draft trade bill may only be confirmed, not
            // endorsed.
            if ("cdm_drafttradebill".equals(sourcebilltype)) {
                long sourcebillid = info.getLong("sourcebillid");
                DynamicObjectCollection tradeBills = QueryServiceHelper.query("cdm_drafttradebill", "id,tradetype", new QFilter[]{new QFilter("id", "=", sourcebillid), new QFilter("tradetype", "=", "refund")});
                if (EmptyUtil.isNoEmpty(tradeBills) && tradeBills.size() > 0) {
                    throw new KDBizException(ResManager.loadKDString("拒收退票生成的付款处理只能确认付款。", "PaymentBillList_20_2", "fi-cas-formplugin", new Object[0]));
                }
            }
            if (PaymentBillPluginHelper.checkPayeeTypeFreeze(Collections.singletonList(this.getModel().getDataEntity()))) {
                throw new KDBizException(new PaymentErrorCode().CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage());
            }
            String msg = WriteBackServiceImpl.getInstance().validate(getModel().getDataEntity(), WriteBackOperateEnum.ENDORSEVALIDATE,
                    PaymentDisposeConsumer.class, (String) getModel().getValue("sourcebilltype"));
            if (EmptyUtil.isNoEmpty(msg)) {
                throw new KDBizException(msg);
            }
        } else if ("pay".equals(operateKey)) {
            String draftIds = op.getOption().getVariableValue("draftids", "");
            String lcBillNo = op.getOption().getVariableValue("lcBillNo", "");
            CloseCallBack lcSelectCloseCallBack = new CloseCallBack(this, "CALLBACK_SELECTCREDIT");
            DynamicObject dbData = this.getModel().getDataEntity();
            // Without a letter-of-credit number, only the stored id, billno, status and settlement
            // fields are reloaded for the check. The screen's unsaved values are not used.
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(lcBillNo)) {
                dbData = BusinessDataServiceHelper.loadSingle((Object) this.getModel().getDataEntity().getPkValue(), "cas_paybill", "id,billno,billstatus,settletype,settletnumber");
            }

            boolean cancel = PaymentBillList.letterCreditSelect(this.getView(), lcSelectCloseCallBack, lcBillNo, new DynamicObject[]{dbData});
            // A cancelled letter-of-credit selection stops the pay operation before any draft
            // handling.
            if (cancel) {
                args.setCancel(cancel);
                return;
            }

            // Draft selection happens only when no draft ids came with the operation.
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(draftIds)) {
                DynamicObject orgData = (DynamicObject) this.getValue("org");
                Long pkValue = (Long) orgData.getPkValue();
                boolean selectDraftFlag = SystemParameterHelper.getParameterBoolean(pkValue, "cs122");
                DynamicObject data = this.getModel().getDataEntity(true);
                if (selectDraftFlag && PaymentBillPluginHelper.needSelectedDraft(data)) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setAppId("cas");
                    showParameter.setFormId("cas_payment_selectdraft");
                    showParameter.setCustomParam("payBillId", data.getPkValue());
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCloseCallBack(new CloseCallBack(this, "CALLBACK_SELECTDRAFT"));
                    this.getView().showForm(showParameter);
                    // The pay operation is cancelled here while the modal draft selector is open.
                    args.setCancel(true);
                } else if (!DraftHelper.isAllPayDrafBill((DynamicObjectCollection) this.getModel().getValue("draftbill"))
                        && !(Boolean) this.getModel().getValue("feepay")) {
                    String payConfirm = op.getOption().getVariableValue("payConfirm", "");
                    // Direct payment runs only when payConfirm is empty and the bill is neither
                    // all-draft nor a fee payment.
                    if (kd.bos.dataentity.utils.StringUtils.isEmpty(payConfirm)) {
                        this.pay(args);
                    }
                }
            }
        }
        //保存或提交时，将页面缓存中的标记传递到操作参数中
        if (com.google.common.collect.Sets.newHashSet("save", "submit").contains(operateKey)) {
            String oldSettletNumber = this.getPageCache().get("srcLcNoHaveValueClear");
            if (EmptyUtil.isNotBlank(oldSettletNumber)) {
                op.getOption().setVariableValue("srcLcNoHaveValueClear", oldSettletNumber);
            }

			String isClearCreditSettletNumber = this.getPageCache().get("isClearCreditSettletNumber");
			if (EmptyUtil.isNotBlank(isClearCreditSettletNumber)) {
				op.getOption().setVariableValue("isClearCreditSettletNumber", isClearCreditSettletNumber);
			}
        }

        // 提交前删除空行
        if ("submit".equals(operateKey)) {
            // Rows whose e_payableamt is empty are removed before submit validation sees them.
            FormUtils.deleteEmptyRows(this.getModel(), new String[]{"e_payableamt"});
            op.getOption().setVariableValue("showwarnmsg", "true");
        }

        // This query runs for every operation, not just the blocked ones.
        boolean settleRecordCheck = ArApSettleRecordCheck.getViewSettle(this.getModel().getDataEntity()).size() > 0;
        // 存在结算记录时，禁止这些操作
        if (com.google.common.collect.Sets.newHashSet("unaudit", "chargeback","invalid", "delete", "pay").contains(operateKey) && settleRecordCheck) {
            // The %s placeholder is filled with an empty string.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s已存在结算记录。请先反结算后再继续操作。", "PaymentBillList_36", "fi-cas-formplugin",
                            new Object[0]), ""));
            args.setCancel(true);
            return;
        }
    }
   
}
