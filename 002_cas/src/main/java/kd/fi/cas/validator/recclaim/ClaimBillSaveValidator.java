/*
 * Validates claim bills before they are saved. It looks up the notification bill whose billno
 * equals the claim's claimno, and rejects the claim when no such bill exists. Pay-type claims are
 * checked against an available amount built from the pay amount, the fee and the pay-entry totals;
 * they must also agree in sign and, depending on an organization parameter, stay within the
 * notification's unclaimed amount. Other claims are checked against an available amount built from
 * the receipt amount, the fees and the receipt-entry totals, change claims must keep the source
 * claim's actual-amount total, and RecClaimHelper.validateAmount adds a final check.
 */
package kd.fi.cas.validator.recclaim;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 描述: 保存
 */
public class ClaimBillSaveValidator extends AbstractValidator {

    /**
     * Checks each entity on its own and runs one notification-bill query per entity. addMessage
     * does not stop the loop, so a single bill can collect several errors.
     */
    @Override
    public void validate() {
        //获取校验单据数据包
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject claimData = data.getDataEntity();
            String claimno = claimData.getString("claimno");
            // Matches the notification by its billno; only the first loaded bill, bills[0], is
            // read below.
            QFilter billnoQf = new QFilter("billno", QCP.equals, claimno);
            //获取对应的通知数据
            DynamicObject[] bills = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,claimstatus,recpaytype,paymenttype,recpayer,unclaimamount,isaddfee,fee,singlestream",
                    new QFilter[]{billnoQf});
            //根据这个判断，则通知单的先是否已经取消推送了
            if (EmptyUtil.isEmpty(bills) || bills.length < 1) {
                String msg = ResManager.loadKDString("\u8ba4\u9886\u5355\u5df2\u53d6\u6d88\u901a\u77e5\u3002\u60a8\u5df2\u53d6\u6d88\u8ba4\u9886\u3002", "ClaimBillSaveValidator_0",
                        "fi-cas-opplugin", new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
                // Skipping the rest of this entity avoids reading bills[0] when the query returned
                // nothing.
                continue;
            }
            BigDecimal payAmount = claimData.getBigDecimal("payamount");
            // Any businesstype other than "pay", including null, takes the receipt branch below.
            if ("pay".equals(claimData.getString("businesstype"))) {
                BigDecimal sumpay = BigDecimal.ZERO;
                BigDecimal sumact = BigDecimal.ZERO;
                BigDecimal claimNotAmount = BigDecimal.ZERO;
                DynamicObjectCollection pay_entityCol = claimData.getDynamicObjectCollection("payentity");
                //汇总应付金额与实付金额
                for (DynamicObject e : pay_entityCol) {
                    // Each entry row with a zero actual pay amount adds its own error, so two zero
                    // rows give two identical messages.
                    sumpay = sumpay.add(e.getBigDecimal("e_payableamt"));
                    if ("pay".equals(claimData.getString("businesstype")) && BigDecimal.ZERO.compareTo(e.getBigDecimal("e_payactamt")) == 0) {
                        this.addMessage(data, ResManager.loadKDString("\u5b9e\u4ed8\u91d1\u989d\u5e94\u8be5\u5927\u4e8e\u96f6\u3002", "ClaimBillSaveValidator_9",
                                "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
                    }
                    sumact = sumact.add(e.getBigDecimal("e_payactamt"));
                }
                BigDecimal claimAmount = claimData.getBigDecimal("claimamount");
                //需要减去手续费

                claimNotAmount = payAmount.subtract(bills[0].getBigDecimal("fee")).add(sumpay).subtract(sumact);
                // The available amount is payAmount minus the notification fee, plus the payable
                // total, minus the actual total. For a single-stream notification the fee is added
                // back, so it nets out. Example: payAmount 1000, fee 10, payable 300 and actual
                // 300 give 990, or 1000 when singlestream is true.
                Boolean singleStream = bills[0].getBoolean("singlestream");
                if (singleStream){
                    claimNotAmount = claimNotAmount.add(bills[0].getBigDecimal("fee"));
                }
                // 认领金额 判断只能是正负同时,不允许出现一个正 一个负的
                if (payAmount.compareTo(BigDecimal.ZERO) > 0 && claimAmount.compareTo(BigDecimal.ZERO) < 0){
                    // Reached when the pay amount is positive and the claim amount negative; the
                    // mirror case follows, and a zero on either side passes both checks.
                    String msg = ResManager.loadKDString("\u8ba4\u9886\u91d1\u989d\u7684\u65b9\u5411\u5fc5\u987b\u4e0e\u4ed8\u6b3e\u91d1\u989d\u7684\u65b9\u5411\u4e00\u81f4\u3002", "ClaimBillSaveValidator_7",
                            "fi-cas-opplugin", new Object[0]);
                    this.addMessage(data,msg,ErrorLevel.Error);
                }
                if (payAmount.compareTo(BigDecimal.ZERO) < 0 && claimAmount.compareTo(BigDecimal.ZERO) > 0){
                    String msg = ResManager.loadKDString("\u8ba4\u9886\u91d1\u989d\u7684\u65b9\u5411\u5fc5\u987b\u4e0e\u4ed8\u6b3e\u91d1\u989d\u7684\u65b9\u5411\u4e00\u81f4\u3002", "ClaimBillSaveValidator_7",
                            "fi-cas-opplugin", new Object[0]);
                    this.addMessage(data,msg,ErrorLevel.Error);
                }
                //判断两者校验值

                if (null != claimAmount && claimAmount.compareTo(claimNotAmount) > 0) {
                    // A null claim amount skips this check. The available amount in the message is
                    // rounded to the currency's amount precision with rounding mode 4, half-up.
                    final String msg = String.format(ResManager.loadKDString("\u8ba4\u9886\u91d1\u989d\u4e0d\u7b49\u4e8e0\uff0c\u4e14\u5fc5\u987b\u5c0f\u4e8e\u7b49\u4e8e\u53ef\u8ba4\u9886\u91d1\u989d%s\u3002",
                            "ClaimBillSaveValidator_6", "fi-cas-opplugin", new Object[0]),
                            claimNotAmount.setScale(claimData.getDynamicObject("currency")
                                    .getInt("amtprecision"), 4));
                    this.addMessage(data, msg, ErrorLevel.Error);
                }
                // Reads organization parameter cs120 by the claim org's id; when it is true the
                // actual-total checks below are skipped.
                boolean isExcess = SystemParameterHelper.getParameterBoolean(claimData.getDynamicObject("org").getLong("id"), "cs120");
                //所属组织未启用参数<允许认领单明细的实付金额大于未认领金额>时,才校验实付金额合计
                if (!isExcess){
                    // For a positive pay amount the actual total may not exceed the notification's
                    // unclaimed amount; for a negative one it may not fall below it. A zero pay
                    // amount matches neither branch.
                    if (payAmount.compareTo(BigDecimal.ZERO)>0 && sumact.compareTo(bills[0].getBigDecimal("unclaimamount"))>0){
                        String msg = ResManager.loadKDString("\u4e0d\u5141\u8bb8\u8d85\u989d\u8ba4\u9886\uff0c\u5373\u8ba4\u9886\u5355\u660e\u7ec6\u7684\u201c\u5b9e\u4ed8\u91d1\u989d\u201d\u5408\u8ba1\u9700\u5c0f\u4e8e\u7b49\u4e8e\u672a\u8ba4\u9886\u91d1\u989d\u3002", "ClaimBillSaveValidator_1_1",
                                "fi-cas-opplugin", new Object[0]);
                        this.addMessage(data,msg,ErrorLevel.Error);
                    }else if (payAmount.compareTo(BigDecimal.ZERO)<0 && sumact.compareTo(bills[0].getBigDecimal("unclaimamount"))<0){
                        String msg = ResManager.loadKDString("\u4ed8\u6b3e\u91d1\u989d\u4e3a\u8d1f\u6570\uff0c\u4e0d\u5141\u8bb8\u8d85\u989d\u8ba4\u9886\uff0c\u5373\u9700\u8981\u6ee1\u8db3\u6761\u4ef6\uff1a\u8ba4\u9886\u5355\u660e\u7ec6\u7684\u5b9e\u4ed8\u91d1\u989d\u4e4b\u548c\u2265\u672a\u8ba4\u9886\u91d1\u989d\u3002", "ClaimBillSaveValidator_1_4",
                                "fi-cas-opplugin", new Object[0]);
                        this.addMessage(data,msg,ErrorLevel.Error);
                    }
                }

            } else {
                // The notification's isaddfee flag decides whether entry fees must be zero and
                // whether the notification fee enters the available amount.
                Boolean isaddfee = bills[0].getBoolean("isaddfee");
                BigDecimal reamount = claimData.getBigDecimal("reamount");//收款金额
                DynamicObjectCollection entryentity = claimData.getDynamicObjectCollection("entryentity");
                BigDecimal sumrec = BigDecimal.ZERO;
                BigDecimal sumfee = BigDecimal.ZERO;
                BigDecimal sumdis = BigDecimal.ZERO;
                BigDecimal sumact = BigDecimal.ZERO;
                // One-based row counter used only in the fee message; it advances for every row,
                // so the number in the message matches the row's position.
                int i = 1;
                for (DynamicObject dynamicObject : entryentity) {
                    // Change and appeal claims skip the per-row fee check.
                    if (!StringUtils.equals(ClaimTypeEnum.CHANGE.getValue(), claimData.getString("claimtype")) &&
                            !StringUtils.equals(ClaimTypeEnum.APPEAL.getValue(), claimData.getString("claimtype"))){
                        if (isaddfee && dynamicObject.getBigDecimal("e_fee").compareTo(BigDecimal.ZERO) != 0) {
                            final String msg = String.format(ResManager.loadKDString("\u901a\u77e5\u5355\u5df2\u8865\u5145\u624b\u7eed\u8d39\u3002\u7b2c%s\u884c\u624b\u7eed\u8d39\u91d1\u989d\u5fc5\u987b\u4e3a0\uff0c\u8bf7\u5220\u9664\u6b64\u8ba4\u9886\u5355\u5e76\u91cd\u65b0\u8ba4\u9886\u3002",
                                    "ClaimBillSaveValidator_3", "fi-cas-opplugin", new Object[0]), i);
                            this.addMessage(data, msg, ErrorLevel.Error);
                        }
                    }
                    i++;
                    sumrec = sumrec.add(dynamicObject.getBigDecimal("e_receivableamt"));//应收合计
                    sumfee = sumfee.add(dynamicObject.getBigDecimal("e_fee"));//手续费合计
                    sumdis = sumdis.add(dynamicObject.getBigDecimal("e_discountamt"));//现金折扣合计
                    sumact = sumact.add(dynamicObject.getBigDecimal("e_actamt"));//实收合计
                }
                if (isaddfee) {
                    // reamount is reused to hold the available amount. With an added fee it is
                    // reamount + fee - entry fees + receivable total - actual total, e.g. 500 + 5
                    // - 0 + 200 - 200 = 505. Without one the fee terms are left out, giving 500.
                    reamount = reamount.add(bills[0].getBigDecimal("fee")).subtract(sumfee).add(sumrec).subtract(sumact);
                } else {
                    reamount = reamount.add(sumrec).subtract(sumact);
                }
                // For a positive available amount the receivable total must be above zero and not
                // above that amount; a zero available amount is not checked at all.
                if (reamount.compareTo(BigDecimal.ZERO)>0 && (sumrec.compareTo(BigDecimal.ZERO) <= 0 || sumrec.compareTo(reamount) > 0)) {
                    final String msg = String.format(ResManager.loadKDString("\u8bf7\u68c0\u67e5\u8ba4\u9886\u91d1\u989d\u662f\u5426\u7b26\u5408\u8981\u6c42\uff0c\u53730\u2264\u8ba4\u9886\u91d1\u989d\u2264\u53ef\u8ba4\u9886\u91d1\u989d%s\uff08\u6536\u6b3e\u91d1\u989d+\u8865\u5145\u624b\u7eed\u8d39\u91d1\u989d+\u73b0\u91d1\u6298\u6263\u5408\u8ba1\uff09\u3002",
                            "ClaimBillSaveValidator_1_2", "fi-cas-opplugin", new Object[0]),
                            reamount.setScale(claimData.getDynamicObject("currency").getInt("amtprecision"), 4));
                    this.addMessage(data, msg, ErrorLevel.Error);
                }else if (reamount.compareTo(BigDecimal.ZERO)<0 && (sumrec.compareTo(BigDecimal.ZERO)>=0 || sumrec.compareTo(reamount)<0)){
                    // Mirror rule for a negative available amount: the receivable total must be
                    // below zero and not below the available amount.
                    final String msg = String.format(ResManager.loadKDString("\u6536\u6b3e\u91d1\u989d\u4e3a\u8d1f\u6570\uff0c\u8ba4\u9886\u91d1\u989d\u5fc5\u987b\u5c0f\u4e8e0\uff0c\u4e14\u5fc5\u987b\u5927\u4e8e\u7b49\u4e8e\u53ef\u8ba4\u9886\u91d1\u989d%1$s\uff08\u6536\u6b3e\u91d1\u989d+\u8865\u5145\u624b\u7eed\u8d39+\u73b0\u91d1\u6298\u6263\u5408\u8ba1\uff09\u3002",
                            "ClaimBillSaveValidator_1_3", "fi-cas-opplugin", new Object[0]),
                            reamount.setScale(claimData.getDynamicObject("currency").getInt("amtprecision"), 4));
                    this.addMessage(data, msg, ErrorLevel.Error);
                }
                if (StringUtils.equals(ClaimTypeEnum.CHANGE.getValue(), claimData.getString("claimtype"))){
                    // For change claims the source claim is loaded by sourceclaimid and its actual
                    // amounts are summed, with an empty entry list counting as zero. If the source
                    // cannot be loaded, the check is skipped.
                    Long sourceclaimid = claimData.getLong("sourceclaimid");
                    DynamicObject[] sourceclaims = BusinessDataServiceHelper.load("cas_claimbill", "entryentity.e_actamt",
                            new QFilter[]{new QFilter("id", QCP.equals, sourceclaimid)});
                    if (EmptyUtil.isNoEmpty(sourceclaims)){
                        DynamicObject sourceclaim = sourceclaims[0];
                        DynamicObjectCollection entrys = sourceclaim.getDynamicObjectCollection("entryentity");
                        BigDecimal oldsumact = entrys.stream().map(dy -> dy.getBigDecimal("e_actamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        // compareTo ignores scale, so 100 and 100.00 count as equal here.
                        if (sumact.compareTo(oldsumact) != 0){
                            String msg = String.format(ResManager.loadKDString("\u4e0d\u80fd\u53d8\u66f4\u5b9e\u6536\u603b\u91d1\u989d\uff0c\u539f\u5b9e\u6536\u603b\u91d1\u989d\u4e3a\u201c%s\u201d\u3002",
                                    "ClaimBillSaveValidator_4", "fi-cas-opplugin", new Object[0]),
                                            oldsumact.setScale(claimData.getDynamicObject("currency").getInt("amtprecision"), 4));
                            this.addMessage(data, msg, ErrorLevel.Error);
                        }
                    }
                }
                // Any non-empty text returned by the helper is added as one more error.
                String valuedateInfo = RecClaimHelper.validateAmount(claimData);
                if (EmptyUtil.isNoEmpty(valuedateInfo)){
                    this.addMessage(data, valuedateInfo, ErrorLevel.Error);
                }
            }

        }
    }
}
