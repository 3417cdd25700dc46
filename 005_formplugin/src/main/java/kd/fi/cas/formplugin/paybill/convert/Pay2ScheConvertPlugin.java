/*
 * After conversion from a payment bill, reloads that payment bill and completes each target bill.
 * It fills the source bill number and id from the payment bill's upstream bill, and falls back for
 * the expected date. It sets audit status, sets the balance and waiting amounts from applyamt, and
 * routes the applied settlement type to the draft or ordinary settlement field with the matching
 * account type. It then copies payment channels, the entrust id and the wallet institution fields.
 * Target bills share no state between iterations.
 */
package kd.fi.cas.formplugin.paybill.convert;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.util.PsdUtils;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

public class Pay2ScheConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Besides joining the draft settlement set, this value makes settletnumber from the payment
     * bill be copied into lcarrivalno.
     */
    private static final String SETTLE_TYPE_ARRIVAL = "7";  // 付款到账

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        String targetEntityNumber = getTgtMainType().getName();//目标实体名称
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            //目标数据
            DynamicObject targetBill = billDataEntity.getDataEntity();
            //源数据list
            List<DynamicObject> srcData = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            String[] field = {"sourcebillid", "sourcebilltype"};
            //源数据id的属性值
            Object id = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcData.get(0));
            //查询付款单单据
            DynamicObject payBillDO = BusinessDataServiceHelper.loadSingle(id, "cas_paybill");

            // A null or 0 mapped sourcebillid means mapping gave none; the payment bill's own
            // sourcebillid is then used and written back to the target.
            Long sourceBillId = targetBill.getLong("sourcebillid"); //源单id
            boolean resetSourceBill = false;
            if(sourceBillId == null || sourceBillId.equals(0L)) {
                sourceBillId = payBillDO.getLong("sourcebillid");
                resetSourceBill = true;
            }
            // The source bill type always comes from the payment bill, even when the id came from
            // the target's mapping.
            String sourceBillType = payBillDO.getString("sourcebilltype"); //源单类型
            if (!CasHelper.isEmpty(sourceBillId) && !CasHelper.isEmpty(sourceBillType)) {
                // The upstream bill is loaded only to copy its billno into sourcebillnumber.
                DynamicObject sourDO = BusinessDataServiceHelper.loadSingle(sourceBillId, sourceBillType);
                String billno = sourDO.getString("billno"); //源单编号
                targetBill.set("sourcebillnumber", billno);
                //如果源单id为空或0则设置源单id
                if (resetSourceBill){
                    targetBill.set("sourcebillid", sourceBillId);
                }
            }
            // The expected date is filled only when the payment bill has none, trying bizdate,
            // then createtime, then the current time.
            if (payBillDO.get("expectdate") == null) {
                Object srcBizDate = payBillDO.get("bizdate");
                if (srcBizDate == null) {
                    srcBizDate = payBillDO.get("createtime");
                }
                if (srcBizDate == null) {
                    srcBizDate = new Date();
                }
                targetBill.set("expectdate", srcBizDate);
            }
            // 直接设置为审核状态
            targetBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            // Both balanceamt and waitpayamt start equal to applyamt, for example 1000 applied
            // gives 1000 and 1000.
            targetBill.set("balanceamt", targetBill.getBigDecimal("applyamt"));
            targetBill.set("waitpayamt", targetBill.getBigDecimal("applyamt"));

            DynamicObject applysettletype = targetBill.getDynamicObject("applysettletype");
            if(EmptyUtil.isNoEmpty(applysettletype)){
                String settlementtype = applysettletype.getString("settlementtype");
                // Settlement types "2", "5", "6" and the arrival type go to draftsettletype; all
                // others go to settletype, and only one of the two is written.
                Set<String> draftTypeList = Stream.of("2", "5", "6",
                        SETTLE_TYPE_ARRIVAL).collect(Collectors.toSet());
                if(draftTypeList.contains(settlementtype)){
                    targetBill.set("draftsettletype", applysettletype);
                }else{
                    targetBill.set("settletype", applysettletype);
                }
                // Cash settlement switches the account type to cas_accountcash and leaves acctbank
                // alone; any other type uses bd_accountbanks and copies applyacctbank.
                if (SettleMentTypeEnum.MONEY.getValue().equals(applysettletype.getString("settlementtype"))){
                    targetBill.set("acctbanktype", "cas_accountcash");
                }else {
                    targetBill.set("acctbanktype", "bd_accountbanks");
                    targetBill.set("acctbank", targetBill.getDynamicObject("applyacctbank"));
                }
                if (SETTLE_TYPE_ARRIVAL.equals(settlementtype)){  // 付款到账
                    targetBill.set("lcarrivalno", payBillDO.getString("settletnumber"));
                }
            }
            //支付渠道和票据支付渠道
            targetBill.set("paymentchannel", targetBill.get("applypaychannel"));
            // The same applied channel fills both the payment channel and the draft payment
            // channel.
            targetBill.set("draftpaychannel", targetBill.get("applypaychannel"));
            // When PsdUtils.isEntrust accepts the payment bill, its id is recorded as
            // entrustpayid.
            if (PsdUtils.isEntrust(payBillDO)) {
                targetBill.set("entrustpayid", payBillDO.getLong("id"));
            }
            // Institution code and name are copied only when the payment bill's business type is
            // WALLETUP.
            if (StringUtils.equals(PayBusinessTypeEnum.WALLETUP.getValue(), payBillDO.getString("businesstype"))) {
                targetBill.set("institutioncode", payBillDO.getString("institutioncode"));
                targetBill.set("institutionname", payBillDO.getString("institutionname"));
            }
        }

    }
}
