/*
 * Checks each receiving bill in a save batch and records errors and messages against the bills
 * that break a rule. Before the loop it runs one batch query each for the stored virtual flag,
 * source bill type and amount, the virtual bank account ids, and the period check by business
 * date. Each bill first gets the amount-limit check. A bill that fails the period check gets a
 * period error and skips every other check. Otherwise its account, entry amount, virtual amount,
 * summary length and settlement type checks run, and validMatchInfo runs last to check or redo the
 * payer matching.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.check.CheckPayOrRecPeriodByDate;
import kd.fi.cas.business.errorcode.ReceivErrorCode;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.opservice.helper.ValidAndSetMatchInfoHelper;
import kd.fi.cas.business.opservice.impl.ValidateReclateOperation;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.IntelRecPayHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 收款单保存校验器
 */
@SdkDeprecated
public class ReceivingBillSaveValidator extends AbstractValidator {

    /**
     * Source bill types whose new bills get their payer rechecked in validMatchInfo.
     */
    private static final List<String> SRCBILL_TYPES = Arrays.asList("bei_transdetail_cas", "bei_transdetail", "bei_intelrec");

    @Override
    public void validate() {
        ReceivErrorCode receivErrorCode = new ReceivErrorCode();

        // Primary keys of the whole batch, so each lookup below is one query rather than one per
        // bill.
        Set<Object> recIds = Arrays.stream(dataEntities).map(entity -> entity.getDataEntity().getPkValue()).collect(Collectors.toSet());

        /*
         * 批量查询根据主键，主要获取虚拟字段，源单来源，实际收款金额
         */
        DynamicObjectCollection recVirtBills = QueryServiceHelper.query("cas_recbill", "id,sourcebilltype,isvirtual,actrecamt", new QFilter[]{new QFilter("id", "in", recIds)});
        // Stored values keyed by id, so a bill's saved amount can be compared with the amount
        // being saved.
        Map<Object, DynamicObject> recVirtBillMap = recVirtBills.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), Function.identity()));

        //查询虚拟账户id
        DynamicObjectCollection virtAcctIds = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{VisibleVirtualAcctHelper.virtualAcctQf()});
        // Ids of virtual bank accounts, used by the settlement type check near the end of the
        // loop.
        Set<Object> virtAcctIdSet = virtAcctIds.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());


        /*
         * 按业务日期批量校验期间，结果按单据id存入map
         */
        Map<Long, Boolean> map = CheckPayOrRecPeriodByDate.checkByBusiness("rec", "C", dataEntities);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject receivingbill = dataEntity.getDataEntity();

            BigDecimal sumAmt = receivingbill.getBigDecimal("actrecamt");
            // The limit is BigDecimal.valueOf(1.0E13), so 10000000000000.00 is reported and
            // 9999999999999.99 passes; this runs for every bill, before the period check.
            if (BigDecimal.valueOf(Math.pow(10, 13)).compareTo(sumAmt) <= 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("收款金额超过最大值。", "ReceivingBillSaveValidator_15",
                        "fi-cas-opplugin", new Object[]{})));
            }

                Boolean check;
            // Only an entry stored as false fails; a bill with no entry in the map is treated as
            // passing. Failing bills take the period error and none of the later checks.
            if (!map.isEmpty() && map.containsKey(dataEntity.getDataEntity().getLong("id")) && !(check = map.get(dataEntity.getDataEntity().getLong("id")))) {
                    exceptionProcess(dataEntity, new KDBizException(receivErrorCode.BIZDATE_BEFORE_CURRENTPERIOD()), ErrorLevel.Error);
                } else {
                    //校验 不能同时填现金账户，银行账户
                    if (receivingbill.getDynamicObject("accountcash") != null && receivingbill.getDynamicObject("accountbank") != null) {
                        // A bill may carry a cash account or a bank account, but not both.
                        addMessage(dataEntity, String.format(ResManager.loadKDString("银行账号和现金账号不能同时存在。", "PaymentSaveValidator_5", "fi-cas-opplugin", new Object[]{})));

                    }
                    //校验 收款单分录中的实收金额为0
                    DynamicObjectCollection entrys = receivingbill.getDynamicObjectCollection("entry");

                    // Entry amounts are summed here and compared with the header amount after the
                    // loop; compareTo ignores scale, so 100.00 and 100 match.
                    BigDecimal amt = BigDecimal.ZERO;
                    for (int i = 0; i < entrys.size(); i++) {
                        BigDecimal e_actamt = entrys.get(i).getBigDecimal("e_actamt");
                        if (e_actamt.compareTo(BigDecimal.ZERO) == 0) {
                            // Row numbers in the message are one-based, so the entry at index 0 is
                            // reported as row 1.
                            addMessage(dataEntity, String.format(ResManager.loadKDString("第%s行分录中的实收金额不能为0。", "ReceivingBillSaveValidator_5", "fi-cas-opplugin", new Object[]{}), i + 1));

                        }
                        amt = amt.add(e_actamt);
                    }

                    if(receivingbill.getBigDecimal("actrecamt").compareTo(amt)!=0){
                        addMessage(dataEntity, String.format(ResManager.loadKDString("分录中实收金额总和与单据头收款金额不一致。", "ReceivingBillSaveValidator_6", "fi-cas-opplugin", new Object[]{})));
                    }

                    //是否虚拟票据
                    DynamicObject recVirtBill = recVirtBillMap.get(receivingbill.getPkValue());
                    Boolean isvirtual;
                    String sourcebilltype;
                    // Only a bill already in the database has a stored row, so new bills skip this
                    // check.
                    if (!EmptyUtil.isEmpty(recVirtBill)) {
                        isvirtual = recVirtBill.getBoolean("isvirtual");
                        sourcebilltype = recVirtBill.getString("sourcebilltype");
                        // For a virtual bill whose source bill type is cas_recbill, the header
                        // amount must stay equal to the stored one, and the message shows the
                        // stored amount.
                        if (isvirtual && !EmptyUtil.isEmpty(sourcebilltype) && "cas_recbill".equals(sourcebilltype)) {
                            //虚拟票据不能修改收款金额
                            BigDecimal actRecAmtDB = recVirtBill.getBigDecimal("actrecamt");
                            BigDecimal actrecamtTemp = receivingbill.getBigDecimal("actrecamt");
                            if (actrecamtTemp != null && actrecamtTemp.compareTo(actRecAmtDB) != 0) {
                                addMessage(dataEntity, String.format(ResManager.loadKDString("修改后的收款金额数值与原来金额数值“%s”不一致，不能保存。",
                                        "ReceivingBillSaveValidator_3", "fi-cas-opplugin",
                                        new Object[]{}), actRecAmtDB));
                            }
                        }
                    }

                    // The option variable is removed once read, so only the first bill in the
                    // batch that reaches this point gets this check.
                    if (this.getOption().containsVariable("save_issupplecontract")) {
                        //服务标记
                        this.getOption().removeVariable("save_issupplecontract");
                        //更改后的收款金额
                        BigDecimal actrecamtTemp = receivingbill.getBigDecimal("actrecamt");
                        //库中收款金额
                        DynamicObject recbillDO = BusinessDataServiceHelper.loadSingle(receivingbill.getPkValue(), "cas_recbill", "actrecamt");
                        // The stored amount is loaded for this one bill; if it or the new amount
                        // is empty, the message is raised with an empty amount text.
                        BigDecimal actRecAmt = recbillDO.getBigDecimal("actrecamt");
                        String actRecAmtSting = "";
                        if (CasHelper.isEmpty(actRecAmt) || CasHelper.isEmpty(actrecamtTemp)) {
                            addMessage(dataEntity, String.format(ResManager.loadKDString("修改后的收款金额数值与原来金额数值“%s”不一致，不能保存。",
                                    "ReceivingBillSaveValidator_3", "fi-cas-opplugin",
                                    new Object[]{}), actRecAmtSting));
                        } else {
                            //库中金额保留2位小数
                            actRecAmtSting = actRecAmt.setScale(2, RoundingMode.HALF_UP).toString();
                            // The comparison uses the unrounded values, while the message shows
                            // the stored amount rounded half-up to two places, e.g. 1234.565 shown
                            // as "1234.57".
                            if (actrecamtTemp.compareTo(actRecAmt) != 0) {
                                addMessage(dataEntity, String.format(ResManager.loadKDString("修改后的收款金额数值与原来金额数值“%s”不一致，不能保存。",
                                        "ReceivingBillSaveValidator_3", "fi-cas-opplugin",
                                        new Object[]{}), actRecAmtSting));
                            }
                        }
                    }

                    if (this.getOption().containsVariable("save_orgsdivide")) {
                        //目标单类型
                        List<String> targetStrings = Arrays.asList("cas_recbill", "ap_finapbill");
                        //校验目标单据的反操作
                        ValidateReclateOperation vro = new ValidateReclateOperation(receivingbill);
                        // Checks the reverse operation of the target bills of types cas_recbill
                        // and ap_finapbill; its return value is not used here.
                        vro.targetBillReverseOpValidate(targetStrings);
                    }
                    /**
                     * 摘要字段输入长度校验
                     */
                    String comment = receivingbill.getString("txt_description");
                    //获取摘要字段属性
                    TextProp property = (TextProp) receivingbill.getDataEntityType().getProperties().get("txt_description");
                    // The limit comes from the field's metadata, and the cast requires
                    // txt_description to be a text property.
                    int maxLenth = property.getMaxLenth();
                    //当前输入摘要长度超过限制校验摘要长度
                    if (CasHelper.isNotEmpty(comment) && comment.length() > maxLenth) {
                        // The message names the bill number and the allowed range 0 to maxLenth.
                        addMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：字段“摘要”输入长度不能超出限定范围0~%2$s。",
                                "ReceivingBillSaveValidator_9", "fi-cas-opplugin",
                                new Object[]{}), receivingbill.getString("billno"), maxLenth));
                    }
                    /**
                     * 结算方式选择虚拟，银行账户必须为虚拟账户（红字虚拟单据除外）
                     */
                    DynamicObject settletype = receivingbill.getDynamicObject("settletype");
                    DynamicObject accountbank = receivingbill.getDynamicObject("accountbank");
                    // This check runs only when a bank account is set and the bill is not
                    // redvirtual. With a virtual settlement type, an empty virtual account set
                    // fails every bank account.
                    if (accountbank!=null && BaseDataHelper.isSettleTypeVirtual(settletype) && !receivingbill.getBoolean("redvirtual") && (EmptyUtil.isEmpty(virtAcctIdSet) || !virtAcctIdSet.contains(accountbank.getPkValue()))) {
                        addMessage(dataEntity, ResManager.loadKDString("虚拟结算方式只能选择虚拟银行账户", "ReceivingBillSaveValidator_12", "fi-cas-opplugin", new Object[]{}));
                    }

                    // Runs only for bills that passed the period check; any error it finds is
                    // added as an error message.
                    validMatchInfo(dataEntity);
                }
        }
    }

    /**
     * 验证智能匹配相关字段
     * @param dataEntity
     */
    private void validMatchInfo(ExtendedDataEntity dataEntity){
        // For a new bill from one of SRCBILL_TYPES, it checks the payer against the matching data
        // and rematches it when missing or unknown. Data comes from option variable
        // returnDataByOpHand, else returnDataByOpHandMerge, else getRuleMap; the first two are
        // read as JSON maps.
        DynamicObject info = dataEntity.getDataEntity();

        String sourceBillType = info.getString("sourcebilltype");

        //是否来自数据库
        boolean isFromDb = info.getDataEntityState().getFromDatabase();

        String errInfo = "";
        if (!isFromDb && SRCBILL_TYPES.contains(sourceBillType)){
            //来源单据,银行来账单
            String returnDataStr = "";
            Map<String, Object> returnData = null;
            if (this.getOption().containsVariable("returnDataByOpHand")) {
                returnDataStr = String.valueOf(this.getOption().getVariables().get("returnDataByOpHand"));
                returnData = SerializationUtils.fromJsonString(returnDataStr, Map.class);
            } else if (this.getOption().containsVariable("returnDataByOpHandMerge")) {
                returnDataStr = String.valueOf(this.getOption().getVariables().get("returnDataByOpHandMerge"));
                returnData = SerializationUtils.fromJsonString(returnDataStr, Map.class);
            } else {
                returnData = getRuleMap(info);
            }

            if (!CasHelper.isEmpty(returnData) && returnData.size() > 0) {
                // String.valueOf turns a missing payer type into "null", which is in none of the
                // types checked below.
                String e_payerType = String.valueOf(returnData.get("e_payertype"));
                Object e_payer = returnData.get("e_payer");

                // The org id taken from the matching data is passed on to the rematch.
                Long returnOrgId = IntelRecPayHelper.getReturnOrgId(returnData, "org");

                //如果付款人为空，则重新匹配一次
                if (EmptyUtil.isEmpty(e_payer)){
                    // An empty payer triggers a rematch whatever the payer type is; the returned
                    // text, if any, becomes the error.
                    errInfo = ValidAndSetMatchInfoHelper.validAndSetMatchInfo(info, e_payerType, "rec", false, returnOrgId);
                } else {
                    Set<String> set = Stream.of("bos_org", "bd_supplier", "bd_customer", "bos_user").collect(Collectors.toSet());
                    // Only these four base data types are checked for an existing record; any
                    // other type with a payer set is accepted as it is.
                    if (set.contains(e_payerType)){
                        //验证对方单位是否存在
                        boolean exist = QueryServiceHelper.exists(e_payerType, e_payer);

                        if (!exist){
                            //不存在时，重新匹配一次
                            errInfo = ValidAndSetMatchInfoHelper.validAndSetMatchInfo(info, e_payerType, "rec", false, returnOrgId);
                        }

                    }
                }
            }

        }

        if (!StringUtils.isEmpty(errInfo)){
            addErrorMessage(dataEntity, errInfo);
        }

    }

    /**
     * Builds matching data from the bill's own payer fields under the same keys validMatchInfo
     * reads, used when no option supplies it.
     */
    private Map<String, Object> getRuleMap(DynamicObject info){
        Map<String, Object> result = new HashMap<>(4);

        result.put("e_payertype", info.getString("payertype"));
        result.put("e_payer", info.getLong("payer"));

        return result;

    }

    /**
     * Adds the exception message at the given level and marks the whole validation result as
     * failed.
     */
    protected void exceptionProcess(ExtendedDataEntity dataEntity, Exception e, ErrorLevel error) {
        addMessage(dataEntity, e.getMessage(), error);
        getValidateResult().setSuccess(false);
    }
}
