/*
 * Lets a user enter a supplementary fee for one claim-center bill (cas_claimcenterbill) and saves
 * the recalculated bill. beforeBindData copies the bill named by the claimId custom parameter into
 * the form, and keeps the loaded fee in oldfee. Clicking btnok validates the fee. When both fee
 * and pay amount are zero it asks for confirmation, and confirmCallBack runs addFee only on a Yes
 * result; otherwise addFee runs at once. addFee reloads the bill, writes the fee, recomputes
 * claimed and unclaimed amounts and claim status from either the payment or receipt entries, saves
 * in a new transaction, returns "addfee" to the parent and closes.
 */
package kd.fi.cas.formplugin.recclaim.notifisch;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 单据认领通知时自动填写补充手续费后进行保存
 */
public class ClaimNoticeAddFeeEditPlguin extends BillEditPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object claimId = showParameter.getCustomParam("claimId");
        // Without a claimId, or when no bill is found, the form fields keep their defaults.
        if(EmptyUtil.isNoEmpty(claimId)) {
            DynamicObject claimcenterbill = BusinessDataServiceHelper.loadSingle(claimId, "cas_claimcenterbill");
            if(EmptyUtil.isNoEmpty(claimcenterbill)) {
                getModel().setValue("claimid", claimId);
                getModel().setValue("currency", claimcenterbill.getDynamicObject("currency"));
                getModel().setValue("tradetime", claimcenterbill.get("tradetime"));
                getModel().setValue("payamount", claimcenterbill.get("payamount"));
                getModel().setValue("reamount", claimcenterbill.get("reamount"));

                getModel().setValue("detailid", claimcenterbill.get("detailid"));
                getModel().setValue("oppunit", claimcenterbill.get("oppunit"));
                getModel().setValue("oppbanknumber", claimcenterbill.get("oppbanknumber"));
                getModel().setValue("oppbank", claimcenterbill.get("oppbank"));
                getModel().setValue("description", claimcenterbill.get("description"));
                getModel().setValue("fee", claimcenterbill.get("fee"));
                // oldfee keeps the fee as loaded, apart from the editable fee field.
                getModel().setValue("oldfee", claimcenterbill.get("fee"));
                getModel().setValue("mergestatus", claimcenterbill.get("mergestatus"));
                getModel().setValue("singlestream", claimcenterbill.get("singlestream"));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok gets a click listener; click dispatches on its key.
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if(key.equals("btnok")) {
            beforeAddFee();

        }
    }


    private void beforeAddFee() {
        IDataModel iDataModel = this.getModel();
        BigDecimal fee = (BigDecimal) iDataModel.getValue("fee");
        // Only negative fees are rejected, e.g. -1 makes ZERO.compareTo(fee) return 1; a zero fee
        // passes on.
        if(BigDecimal.ZERO.compareTo(fee) > 0) {
            getView().showTipNotification(ResManager.loadKDString("补充的手续费不能小于0。", "ClaimNoticeAddFeeEditPlguin_0", "fi-cas-formplugin", new Object[0]));
            return;
        }
        String mergestatus = (String) iDataModel.getValue("mergestatus");
        if(StringUtils.equals(mergestatus, MergeStatusEnum.ALMARGE.getValue())) {
            BigDecimal oldfee = (BigDecimal) iDataModel.getValue("oldfee");
            if(oldfee.compareTo(fee) > 0 ) {
            }

        }
        BigDecimal payAmount = (BigDecimal) iDataModel.getValue("payamount");
        // Confirmation is needed only when both are zero, e.g. fee 0 with pay amount 5 goes
        // straight to addFee; both values come from the form model, not the stored bill.
        if(BigDecimal.ZERO.compareTo(fee) == 0 && BigDecimal.ZERO.compareTo(payAmount) == 0) {
            // The callback id "beforeaddfee" is the one confirmCallBack checks for.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("beforeaddfee", this);
            StringBuilder confirmMessage = new StringBuilder();
            confirmMessage.append(ResManager.loadKDString("补充手续费为0，允许认领人填写手续费。是否继续？", "ClaimNoticeAddFeeEditPlguin_1", "fi-cas-formplugin", new Object[0]));
            getView().showConfirm(confirmMessage.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        } else {
            addFee();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if(e.getCallBackId().equals("beforeaddfee")) {
            // Any other result leaves the form open with nothing saved.
            if(e.getResult() == MessageBoxResult.Yes) {
                addFee();
            }
        }
    }

    private void addFee() {
        IDataModel iDataModel = this.getModel();
        boolean isaddfee = true;
        BigDecimal fee = (BigDecimal) iDataModel.getValue("fee");
        Boolean singleStream = (Boolean) iDataModel.getValue("singlestream");
        // compareTo ignores scale, so a fee of 0.00 also clears isaddfee.
        if(BigDecimal.ZERO.compareTo(fee) == 0) {
           isaddfee = false;
        }
        Object claimId = iDataModel.getValue("claimid");
        // The bill is loaded again so its entry rows and status come from storage; the form
        // supplies only claimid, fee and singlestream.
        DynamicObject claimcenterbill = BusinessDataServiceHelper.loadSingle(claimId, "cas_claimcenterbill");
        // If the bill no longer exists nothing is saved and the form stays open.
        if(!EmptyUtil.isEmpty(claimcenterbill)) {
            claimcenterbill.set("fee", fee);
            claimcenterbill.set("isaddfee", isaddfee);
            //重新计算各金额
            BigDecimal payAmount = claimcenterbill.getBigDecimal("payamount");
            // A non-zero stored pay amount selects the payment-side recalculation over payentity;
            // otherwise the receipt side over entryentity is used.
            if(payAmount.compareTo(BigDecimal.ZERO) != 0){
                DynamicObjectCollection claimNoticeEntry = claimcenterbill.getDynamicObjectCollection("payentity");
                //可认领金额
                BigDecimal unclaimamount = BigDecimal.ZERO;
                //已认领金额
                BigDecimal payableamt = claimNoticeEntry.stream()
                        .filter(dy -> !dy.getBoolean("e_paybillstatus"))
                        .map((dy) -> {
                            return dy.getBigDecimal("e_payableamt");
                        }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                BigDecimal payactamt = claimNoticeEntry.stream()
                        .filter(dy -> !dy.getBoolean("e_paybillstatus"))
                        .map((dy) -> {
                            return dy.getBigDecimal("e_payactamt");
                        }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                // Example: payamount 100, fee 2, payableamt 30, payactamt 30 gives 100 - 2 + 30 -
                // 30 - 30 = 68.
                unclaimamount = payAmount.subtract(claimcenterbill.getBigDecimal("fee")).add(payableamt).subtract(payactamt).subtract(payableamt);
                if(singleStream) {
                    // Continuing the example, a single-stream bill adds the fee back, giving 70.
                    unclaimamount = unclaimamount.add(claimcenterbill.getBigDecimal("fee")); // 单流水认领，	重新认领之后需要无需扣除手续费
                }
                claimcenterbill.set("unclaimamount", unclaimamount);
                claimcenterbill.set("claimedamount", payableamt);

                // Claimed zero gives WAIT, claimed positive with nothing left gives CLAIMED,
                // anything else PART; with 30 claimed and 68 left the status is PART.
                if(payableamt.compareTo(BigDecimal.ZERO) == 0) {
                    claimcenterbill.set("claimstatus", ClaimStatusEnum.WAIT.getValue());
                } else if(payableamt.compareTo(BigDecimal.ZERO) > 0 && unclaimamount.compareTo(BigDecimal.ZERO) <= 0) {
                    claimcenterbill.set("claimstatus", ClaimStatusEnum.CLAIMED.getValue());
                } else  {
                    claimcenterbill.set("claimstatus", ClaimStatusEnum.PART.getValue());
                }
                claimcenterbill.set("singlestream", singleStream);
            } else {
                DynamicObjectCollection claimNoticeEntry = claimcenterbill.getDynamicObjectCollection("entryentity");
                // Receipt side: only rows whose e_billstatus is false are summed, each sum
                // defaulting to zero.
                BigDecimal oldrec = claimNoticeEntry.stream()
                        .filter(dy -> !dy.getBoolean("e_billstatus"))
                        .map((dy) -> {
                            return dy.getBigDecimal("e_receivableamt");
                        }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                BigDecimal actAmt = claimNoticeEntry.stream()
                        .filter(dy -> !dy.getBoolean("e_billstatus"))
                        .map((dy) -> {
                            return dy.getBigDecimal("e_actamt");
                        }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                BigDecimal olddis = claimNoticeEntry.stream()
                        .filter(dy -> !dy.getBoolean("e_billstatus"))
                        .map((dy) -> {
                            return dy.getBigDecimal("e_discountamt");
                        }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                BigDecimal oldfee = claimNoticeEntry.stream()
                        .filter(dy -> !dy.getBoolean("e_billstatus"))
                        .map((dy) -> {
                            return dy.getBigDecimal("e_fee");
                        }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                BigDecimal reamount = claimcenterbill.getBigDecimal("reamount");
                BigDecimal unclaimamount = BigDecimal.ZERO;
                // Example: reamount 100, fee 2, oldfee 1, oldrec 40, actAmt 40 gives 100 + 2 - 1 +
                // 40 - 40 - 40 = 61.
                unclaimamount =  unclaimamount
                        .add(reamount)
                        .add(claimcenterbill.getBigDecimal("fee"))
                        .subtract(oldfee)
                        .add(oldrec)
                        .subtract(actAmt)
                        .subtract(oldrec);
                // This adjusted reamount feeds only the status test below; the bill's own reamount
                // field is not set. With fee 2 and olddis 3 it becomes 105.
                reamount = reamount.add(claimcenterbill.getBigDecimal("fee"));
                reamount = reamount.add(olddis);
                BigDecimal claimedamount = oldrec;
                claimcenterbill.set("claimedamount", claimedamount);
                claimcenterbill.set("unclaimamount", unclaimamount);
                String oldclaimstatus = claimcenterbill.getString("claimstatus");
                // Status is recomputed only for bills already CLAIMED or PART; other statuses are
                // kept. A claimed amount of zero matches neither branch and keeps the old status.
                if(StringUtils.equals(ClaimStatusEnum.CLAIMED.getValue(), oldclaimstatus) || StringUtils.equals(ClaimStatusEnum.PART.getValue(), oldclaimstatus) ) {
                    String claimstatus = oldclaimstatus;
                    // Example: claimed 40 against 105 gives PART; claimed 105 or more gives
                    // CLAIMED.
                    if (claimedamount.compareTo(reamount) >= 0) {
                        claimstatus = ClaimStatusEnum.CLAIMED.getValue();
                    } else if (claimedamount.compareTo(BigDecimal.ZERO) > 0 && claimedamount.compareTo(reamount) < 0) {
                        claimstatus = ClaimStatusEnum.PART.getValue();
                    }
                    claimcenterbill.set("claimstatus", claimstatus);
                }
            }
            // The save and the claim-status update both run inside the transaction opened by
            // TX.requiresNew, whose handle try-with-resources closes.
            try (TXHandle tx = TX.requiresNew()){
                SaveServiceHelper.save(new DynamicObject[]{claimcenterbill});
                // The bill number and its newly set status are passed; the middle argument is
                // null.
                RecClaimHelper.updateClaimStatus(claimcenterbill.getString("billno"), null, claimcenterbill.getString("claimstatus"));
            }
            // The parent receives the string "addfee" as the returned data.
            this.getView().returnDataToParent("addfee");
            this.getView().close();
        }
    }

}
