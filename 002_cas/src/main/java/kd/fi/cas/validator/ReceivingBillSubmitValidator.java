/*
 * Checks receiving bills on submit and attaches an error message to each bill that breaks a rule.
 * validate() first loads data for the whole batch in a few calls: cashier control records per
 * organisation, accounting-period results, the currencies each bank or cash account supports, the
 * stored rows of virtual bills, the amounts of their source bank transaction details and the ids
 * of visible virtual bank accounts. It then walks each bill through header checks, the
 * required-field check in checkEmpty, entry totals and receiving-type rules. Account, currency,
 * source-amount, period and refund checks follow, and they run only when the earlier gates pass.
 * Some failures end the checks for a bill early, and exceptionProcess also marks the validation
 * result unsuccessful.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.check.CheckPayOrRecPeriodByDate;
import kd.fi.cas.business.errorcode.ReceivErrorCode;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.opservice.helper.ReceServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.enums.RecBizTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.CheckUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.xnyos.XnyosCommonUtil;

/**
 * @Description 收款单提交校验
 */
public class ReceivingBillSubmitValidator extends AbstractValidator {
    /**
     * Used only to log the bill's currency id and each currency its account supports, before the
     * currency check runs.
     */
    private static Log logger = LogFactory.getLog(ReceivingBillSubmitValidator.class);

    @Override
    public void validate() {
        // Supplies two messages: the wrong-status message and the message for a business date
        // before the current period.
        ReceivErrorCode receivErrorCode = new ReceivErrorCode();
        // Takes the ids of bills that have an organisation with a non-empty id, so the cashier
        // control records can be fetched in one call; a bill without an organisation later finds
        // no control record and gets the initialisation error.
        Set<Long> orgIds = Arrays.stream(dataEntities).parallel()
                .filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("org"))
                        && EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("org").getLong("id")))
                .map(d -> d.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        // Stays empty when no bill has an organisation, so every lookup in it returns null.
        Map<String, DynamicObject> orgCtrlMap = new HashMap<>(16);
        if (EmptyUtil.isNoEmpty(orgIds)) {
            // The result is later looked up with String.valueOf of the organisation's primary key,
            // so its keys are compared as strings.
            orgCtrlMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIds);
        }

        // Computed once for the batch and keyed by bill id; a false value later stops the
        // remaining checks for that bill with the period error.
        Map<Long, Boolean> map = CheckPayOrRecPeriodByDate.checkByBusiness("rec", "B", dataEntities);
        //银行账号列表
        List<Long> payerAccIdList = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getDynamicObject("accountbank"))
                .filter(Objects::nonNull).map(o -> o.getLong("id")).collect(Collectors.toList());
        //现金账号列表
        List<Long> cashAccIdList = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getDynamicObject("accountcash"))
                .filter(Objects::nonNull).map(o -> o.getLong("id")).collect(Collectors.toList());
        // Both lookups map an account primary key to the currency ids it supports; a bill whose
        // account has no entry here skips the currency check.
        Map<Object, List<Long>> currencyPksMap = AccountBankHelper.getBatchCurrencyPks("bd_accountbanks", payerAccIdList);
        Map<Object, List<Long>> cashCurrencyPksMap = AccountBankHelper.getBatchCurrencyPks("cas_accountcash", cashAccIdList);
        // Ids of the bills being submitted, used to read their stored virtual versions.
        Set<Object> idSet = Arrays.stream(dataEntities).map(item -> {
            return item.getDataEntity().getLong("id");
        }).collect(Collectors.toSet());
        // Reads only stored rows flagged as virtual, so the stored amount can be compared with the
        // amount being submitted; new, unsaved bills find nothing here.
        DynamicObjectCollection recVirtBill = QueryServiceHelper.query("cas_recbill", "id,sourcebilltype,isvirtual,actrecamt", new QFilter[]{new QFilter("id", "in", idSet), new QFilter("isvirtual", "=", "1")});
        // Keyed by the Long id; toMap would throw on a duplicate key, but ids from an id filter
        // are unique.
        Map<Object, DynamicObject> recVirtBillMap = (Map)recVirtBill.stream().collect(Collectors.toMap((o) -> {
            return o.getLong("id");
        }, Function.identity()));
        //银行交易明细生成的收款单
        List<ExtendedDataEntity> fromBeiRecBills = Arrays.stream(dataEntities).filter((e) -> ("bei_intelrec").equals((e.getDataEntity().getString("sourcebilltype")))).collect(Collectors.toList());
        // Stays null when no bill comes from a bank transaction detail, which the later lookup
        // treats like a deleted detail.
        Map<Long, DynamicObject> beiBillMap = null;
        if (!fromBeiRecBills.isEmpty()) {
            Set<Long> sourceBillIds = (Set)fromBeiRecBills.stream().map((o) -> {
                return o.getDataEntity().getLong("sourcebillid");
            }).collect(Collectors.toSet());
            // Loads only the credit amount of each source detail, used to compare with the bill's
            // received amount.
            DynamicObjectCollection beiBills = QueryServiceHelper.query("bei_intelrec", "id,creditamount", new QFilter[]{new QFilter("id", "in", sourceBillIds)});
            beiBillMap = (Map)beiBills.stream().collect(Collectors.toMap((o) -> {
                return o.getLong("id");
            }, Function.identity()));
        }
        //虚拟银行账户ID列表
        DynamicObjectCollection virtAcctIds = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{VisibleVirtualAcctHelper.virtualAcctQf()});
        Set<Object> virtAcctIdSet = (Set)virtAcctIds.stream().map((dynamicObject) -> {
            return dynamicObject.getLong("id");
        }).collect(Collectors.toSet());

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Fresh for each bill so that missing-field messages from one bill never reach
            // another.
            StringBuffer errMsg = new StringBuffer();
            DynamicObject recBill = dataEntity.getDataEntity();

            String payerType = recBill.getString("payertype");
            // This and the next few header checks run for every bill, whatever the later checks
            // find.
            if (CasHelper.isEmpty(payerType)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("付款人类型为必填项。", "PaymentErrorCode_52", "fi-cas-business", new Object[0]));
            }
            //金额校验
            BigDecimal sumAmt = recBill.getBigDecimal("actrecamt");
            // Rejects any amount of 10^13 or more: 9,999,999,999,999.99 passes, 10,000,000,000,000
            // fails.
            if (BigDecimal.valueOf(Math.pow(10D, 13D)).compareTo(sumAmt) <= 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("收款金额超过最大值。", "ReceivingBillSaveValidator_15", "fi-cas-opplugin", new Object[0])));
            }
            // A payer is required for every payer type except the "other" type.
            if (!AsstActTypeEnum.OTHER.getValue().equals(recBill.getString("payertype")) && recBill.get("payer") == null) {
                this.addMessage(dataEntity, ResManager.loadKDString("请填写付款人。", "ReceivingBillSaveValidator_8", "fi-cas-opplugin", new Object[0]));
            }
            if (recBill.getDynamicObject("accountcash") != null && recBill.getDynamicObject("accountbank") != null) {
                this.addMessage(dataEntity, ResManager.loadKDString("银行账号和现金账号不能同时存在。", "PaymentSaveValidator_5", "fi-cas-opplugin", new Object[0]));
            }
            // checkEmpty returns true when any required field is missing, so this branch runs only
            // when all of them are filled in.
            if (!this.checkEmpty(dataEntity, errMsg)) {
                String billStatus = recBill.getString("billstatus");
                // Only bills in the saved status may be submitted.
                if (!billStatus.equals(BillStatusEnum.SAVE.getValue())) {
                    String content = receivErrorCode.STATUS_CANNOT_SUBMIT().getMessage();
                    this.addMessage(dataEntity, content, ErrorLevel.Error);
                }
                DynamicObjectCollection entrys = recBill.getDynamicObjectCollection("entry");
                BigDecimal amt = BigDecimal.ZERO;
                BigDecimal sumFee = BigDecimal.ZERO;
                // Adds up entry amounts and fees; a row with amount 0 is reported with its 1-based
                // row number, and a null fee counts as nothing.
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject row = entrys.get(i);
                    BigDecimal actAmt = row.getBigDecimal("e_actamt");
                    if (actAmt.compareTo(BigDecimal.ZERO) == 0) {
                        this.addMessage(dataEntity,
                                String.format(ResManager.loadKDString("第%s行分录中的实收金额不能为0。", "ReceivingBillSaveValidator_5", "fi-cas-opplugin", new Object[0]), i + 1));
                    }
                    amt = amt.add(actAmt);
                    BigDecimal eFee = row.getBigDecimal("e_fee");
                    if (eFee != null) {
                        sumFee = sumFee.add(eFee);
                    }
                }
                // Compares with compareTo, so scale is ignored: entries of 100 and 50.00 match a
                // header of 150.
                if (recBill.getBigDecimal("actrecamt").compareTo(amt) != 0) {
                    this.addMessage(dataEntity, ResManager.loadKDString("分录中实收金额总和与单据头收款金额不一致。", "ReceivingBillSaveValidator_6", "fi-cas-opplugin", new Object[0]));
                }
                if (recBill.getBigDecimal("fee").compareTo(sumFee) != 0) {
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("分录中手续费总和与单据头手续费不一致。", "ReceivingBillSubmitValidator_24", "fi-cas-opplugin", new Object[0])));
                }
            } else {
                // All missing-field messages collected by checkEmpty go out as one error message.
                addMessage(dataEntity, errMsg.toString(), ErrorLevel.Error);
            }
            // The entries are read again because the receiving-type rules below also run when
            // required fields were missing.
            DynamicObjectCollection entrys = recBill.getDynamicObjectCollection("entry");
            boolean noSettleOrg;
            // 1、只要收款类型设置了参与应收结算：参与应收结算=True，结算组织就必录
            if (EmptyUtil.isNoEmpty(entrys) && (noSettleOrg = entrys.parallelStream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("e_receivingtype"))
                    && e.getDynamicObject("e_receivingtype").getBoolean("ispartreceivable") && EmptyUtil.isEmpty(e.getDynamicObject("e_settleorg"))).findFirst().isPresent())) {
                addMessage(dataEntity, ResManager.loadKDString("参与结算的收款类型的收款单，结算组织不能为空。","ReceivingBillSaveValidator_2_1", "fi-cas-opplugin", new Object[0]));
            } else {
                // 多收款类型单据
                Set<DynamicObject> entryReceivingTypes = new HashSet<DynamicObject>(4);
                boolean multireceivingtype = recBill.getBoolean("multireceivingtype");
                DynamicObject receivingtype = recBill.getDynamicObject("receivingtype");
                for (DynamicObject entry : entrys) {
                    DynamicObject e_paymenttype = entry.getDynamicObject("e_receivingtype");
                    if (e_paymenttype != null) {
                        entryReceivingTypes.add(e_paymenttype);
                    }
                }
                // 2、多收款类型勾选时，收款类型至少有两种，否则提示
                if (multireceivingtype && entryReceivingTypes.size() < 2) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("分录中只有一种收款类型，请关闭多收款类型。", "ReceivingBillSubmitValidator_14", "fi-cas-opplugin", new Object[0]));
                } else if (EmptyUtil.isNoEmpty(receivingtype) && "110".equals(receivingtype.getString("biztype")) && entryReceivingTypes.size() < 2) {
                    // 4、分录中收款类型有1种，表头的收款小类是综合收款，提示
                    addErrorMessage(dataEntity, ResManager.loadKDString("分录中只有一种收款类型，但基本信息中的收款类型的业务类型为综合收款，请检查。", "ReceivingBillSubmitValidator_20", "fi-cas-opplugin", new Object[0]));
                } else if (!multireceivingtype && entryReceivingTypes.size() > 1) {
                    // 3、非多收款类型单据，分录存在多种收款类型，提示
                    addErrorMessage(dataEntity, ResManager.loadKDString("分录中存在多种收款类型，请打开多收款类型。", "ReceivingBillSubmitValidator_15", "fi-cas-opplugin", new Object[0]));
                } else if (EmptyUtil.isNoEmpty(receivingtype) && !"110".equals(receivingtype.getString("biztype")) && entryReceivingTypes.size() > 1) {
                    // 5、分录存在多收款类型，且表头的收款类型非综合收款，提示
                    addErrorMessage(dataEntity, ResManager.loadKDString("分录中存在多种收款类型，但基本信息中的收款类型的业务类型不为综合收款，请检查。", "ReceivingBillSubmitValidator_21", "fi-cas-opplugin", new Object[0]));
                } else {
                    // At this point, with multi-type off, the set has at most one element (rule 3
                    // catches more), and with multi-type on it has at least two (rule 2 catches
                    // fewer), so this compares the single entry type with the header type.
                    if ((!multireceivingtype || entryReceivingTypes.size() == 1) && EmptyUtil.isNoEmpty(receivingtype)) {
                        Iterator<DynamicObject> iterator = entryReceivingTypes.iterator();
                        if (iterator.hasNext()) {
                            DynamicObject e_receivingtype = iterator.next();
                            if (EmptyUtil.isNoEmpty(e_receivingtype) && e_receivingtype.getLong("id") != receivingtype.getLong("id")) {
                                // 6、非多收款类型单据，分录中只有一种收款类型，需与基本信息中的收款类型一致
                                addErrorMessage(dataEntity, ResManager.loadKDString("分录中只有一种收款类型或者非多收款类型，分录的收款类型需与基本信息中的收款类型一致，请检查。", "ReceivingBillSubmitValidator_22", "fi-cas-opplugin", new Object[0]));
                                // A mismatch skips every remaining check for this bill.
                                continue;
                            }
                        }
                    }
                    // Entries may not use a type of business type 110; the loop stops at the first
                    // one so that only one message is added.
                    for (DynamicObject entry : entrys) {
                        DynamicObject e_receivingtype = entry.getDynamicObject("e_receivingtype");
                        if (e_receivingtype != null && "110".equals(e_receivingtype.getString("biztype"))) {
                            // 7、收款类型的业务类型为综合收款，不允许选择
                            addErrorMessage(dataEntity, ResManager.loadKDString("分录中不允许含有业务类型为综合收款的收款类型，请检查。", "ReceivingBillSubmitValidator_23", "fi-cas-opplugin", new Object[0]));
                            break;
                        }
                    }
                    int size = entrys.size();
                    // Checks that each entry's core bill type is allowed for whether its receiving
                    // type takes part in settlement; rows with no receiving type or no core bill
                    // type are skipped.
                    for (int i = 0; i < size; i++) {
                        DynamicObject entry = entrys.get(i);
                        DynamicObject e_paymenttype = entry.getDynamicObject("e_receivingtype");
                        String e_corebilltype = entry.getString("e_corebilltype");
                        if (e_paymenttype != null) {
                            // 参与应收结算的校验参与结算核心单据类型是否在结算设置列表内
                            boolean ispartreceivable = e_paymenttype.getBoolean("ispartreceivable");
                            // The allowed values are the combo items of the settled or unsettled
                            // core-bill-type property, chosen per row, plus any keys from the core
                            // bill settings; both are looked up again for each row.
                            ComboProp property = (ComboProp) EntityMetadataCache
                                    .getDataEntityType("cas_recbill")
                                    .getProperty(ispartreceivable ? "settlecorebilltype" : "unsettlecorebilltype");
                            Set<String> settleTypes = property.getComboItems().stream().map(ValueMapItem::getValue).collect(Collectors.toSet());
                            Map<String, String> coreBillMap = CoreBillSettingHelper.loadCoreBillSettingNumberAndName("cas_recbill", false, ispartreceivable);
                            String names = "";
                            // names fills %2$s in the message: settings {"x":"X","y":"Y"} give
                            // "、X、Y" after the built-in list, and empty settings give "" so only
                            // the built-in types are listed.
                            if (!coreBillMap.isEmpty()) {
                                settleTypes.addAll(coreBillMap.keySet());
                                names = "、" + String.join("、", coreBillMap.values());
                            }
                            if (StringUtils.isNotEmpty(e_corebilltype) && !settleTypes.contains(e_corebilltype)) {
                                String errorMsg;
                                if (ispartreceivable) {
                                    errorMsg = ResManager.loadKDString("分录第%1$s行收款类型参与结算核心单据类型只能选择“财务应收单、销售订单、销售合同、建筑收入合同%2$s”。", "ReceivingBillSubmitValidator_18", "fi-cas-opplugin", new Object[0]);
                                } else {
                                    errorMsg = ResManager.loadKDString("分录第%1$s行收款类型不参与结算核心单据类型只能选择“总账收款单、还款单%2$s”。", "ReceivingBillSubmitValidator_19", "fi-cas-opplugin", new Object[0]);
                                }
                                addErrorMessage(dataEntity, String.format(errorMsg, i + 1, names));
                            }
                        }
                    }
                    DynamicObject billOrg = recBill.getDynamicObject("org");
                    // A bill without an organisation, or one whose organisation has no control
                    // record or no standard currency, gets the initialisation error; its remaining
                    // checks are skipped and the result is marked unsuccessful.
                    DynamicObject sysStatusCtrl = billOrg == null ? null : orgCtrlMap.get(String.valueOf(billOrg.getPkValue()));
                    if (sysStatusCtrl == null || CasHelper.isEmpty(sysStatusCtrl.getDynamicObject("standardcurrency"))) {
                        KDBizException exception = new KDBizException(ResManager.loadKDString("请前往出纳初始化设置，然后进行当前操作。", "ReceivingBillSubmitValidator_0", "fi-cas-opplugin", new Object[0]));
                        this.exceptionProcess(dataEntity, exception, ErrorLevel.Error);
                    } else {
                        DynamicObject settleType = recBill.getDynamicObject("settletype");
                        // With a cash settlement type the bank account is cleared on the bill
                        // itself, before the accounts are read, so the currency check below uses
                        // the cash account.
                        if (BaseDataHelper.isSettleTypeCash(settleType)) {
                            recBill.set("accountbank", (Object)null);
                        }
                        Collection<Long> supportedCurrencys = null;
                        DynamicObject accountBank = recBill.getDynamicObject("accountbank");
                        DynamicObject accountCash = recBill.getDynamicObject("accountcash");
                        // The bank account takes precedence over the cash account; with neither
                        // account, or one missing from the map, supportedCurrencys stays null and
                        // the currency check is skipped.
                        if (accountBank != null) {
                            supportedCurrencys = (Collection)currencyPksMap.get(accountBank.getPkValue());
                        } else if (accountCash != null) {
                            supportedCurrencys = (Collection)cashCurrencyPksMap.get(accountCash.getPkValue());
                        }
                        logger.info("收款币种" + recBill.getLong("currency.id"));
                        if (supportedCurrencys != null) {
                            supportedCurrencys.forEach((curr) -> {
                                logger.info("账户币种" + curr);
                            });
                        }
                        if (supportedCurrencys != null && !supportedCurrencys.contains(recBill.getLong("currency.id"))) {
                            this.addMessage(dataEntity, ResManager.loadKDString("收款账户不支持业务币种，请重新选择。", "ReceivingBillSubmitValidator_1", "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
                        }
                        // A payer id of 0 means no payer; a payer name alone still counts as a
                        // payer.
                        long payee = recBill.getLong("payer");
                        String payeename = recBill.getString("payername");
                        DynamicObject type = recBill.getDynamicObject("receivingtype");
                        // With no header receiving type the bill is treated as taking part in
                        // settlement, so the payer check applies.
                        boolean isPart = true;
                        if (type != null) {
                            isPart = type.getBoolean("ispartreceivable");
                        }
                        if (isPart && payee == 0L && StringUtils.isBlank(payeename)) {
                            this.addMessage(dataEntity, ResManager.loadKDString("付款人不能为空。", "ReceivingBillSaveValidator_4", "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
                        }
                        // A non-empty message means the business-type check failed; it is reported
                        // and all later checks for this bill are skipped.
                        String errorMsg = CheckUtils.checkBizType(recBill);
                        if (EmptyUtil.isNoEmpty(errorMsg)) {
                            this.addMessage(dataEntity, errorMsg, ErrorLevel.Error);
                        } else {
                            String comment = recBill.getString("txt_description");
                            // The limit comes from the property's metadata, so a change to the
                            // field length changes this check with no code change here.
                            TextProp property = (TextProp) recBill.getDataEntityType().getProperties().get("txt_description");
                            int maxLenth = property.getMaxLenth();
                            if (CasHelper.isNotEmpty(comment) && comment.length() > maxLenth) {
                                this.addMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：字段“摘要”输入长度不能超出限定范围0~%2$s。", "ReceivingBillSaveValidator_9", "fi-cas-opplugin", new Object[0]), recBill.getString("billno"), maxLenth));
                            }
                            // Runs the over-amount helper's submit-validate write-back only for
                            // bills the service helper marks as needing it.
                            if (ReceServiceHelper.isNeedValidate(recBill)) {
                                logger.info("submitValidate ");
                                RecBillOverAmountHelper.writeBackOp(recBill, WriteBackOperateEnum.SUBMITVALIDATE, true);
                            }
                            String sourceBillType = recBill.getString("sourcebilltype");
                            Long sourceBillId = recBill.getLong("sourcebillid");
                            // Only stored virtual bills whose source is another receiving bill are
                            // checked: the submitted amount must equal the stored one, such as 500
                            // stored against 480 submitted.
                            DynamicObject virtRecBill = recVirtBillMap.get(recBill.getPkValue());
                            if (null != virtRecBill) {
                                boolean isvirtual = virtRecBill.getBoolean("isvirtual");
                                String sourcebilltype = virtRecBill.getString("sourcebilltype");
                                if (isvirtual && !EmptyUtil.isEmpty(sourcebilltype) && "cas_recbill".equals(sourcebilltype)) {
                                    BigDecimal actRecAmtDB = virtRecBill.getBigDecimal("actrecamt");
                                    BigDecimal actrecamtTemp = recBill.getBigDecimal("actrecamt");
                                    if (actrecamtTemp != null && actrecamtTemp.compareTo(actRecAmtDB) != 0) {
                                        this.addMessage(dataEntity, String.format(ResManager.loadKDString("修改后的收款金额数值与原来金额数值“%s”不一致，不能保存。", "ReceivingBillSaveValidator_3", "fi-cas-opplugin", new Object[0]), actRecAmtDB));
                                    }
                                }
                            }
                            // The bank-detail amount check applies only to bills that the Xnyos
                            // helper does not mark as transfer bills.
                            if (!XnyosCommonUtil.isXnyosTransBill(recBill)) {
                                DynamicObject currency = recBill.getDynamicObject("currency");
                                if (!CasHelper.isEmpty(sourceBillType) && !CasHelper.isEmpty(sourceBillId) && "bei_intelrec".equals(sourceBillType)) {
                                    // A source id with no matching detail, including when
                                    // beiBillMap is null, is reported as a deleted detail.
                                    if (null != beiBillMap && null != beiBillMap.get(sourceBillId)) {
                                        String sourceBillNumbers = recBill.getString("sourcebillnumber");
                                        String[] split = sourceBillNumbers.split(",");
                                        // The amount is compared only when the source number has
                                        // no comma: "A" is checked, while "A,B", from two details,
                                        // is not.
                                        if (split.length <= 1) {
                                            //银行交易明细生成的收款单，实收金额必须等于交易明细的收款金额
                                            BigDecimal creditamount = beiBillMap.get(sourceBillId).getBigDecimal("creditamount");
                                            BigDecimal actrecamt = recBill.getBigDecimal("actrecamt");
                                            // The symbol shown in the message when the bill has no
                                            // currency.
                                            String sign = "￥";
                                            if (currency != null) {
                                                sign = currency.getString("sign");
                                            }
                                            if (creditamount.compareTo(actrecamt) != 0) {
                                                this.addMessage(dataEntity, String.format(ResManager.loadKDString("当前单据为银行交易明细生成的收款单。实收金额必须等于交易明细的收款金额（%1$s %2$s）。", "ReceivingBillSaveValidator_11", "fi-cas-opplugin", new Object[0]), sign, creditamount));
                                            }
                                        }
                                    } else {
                                        //说明已经被删除了
                                        this.addMessage(dataEntity, ResManager.loadKDString("当前单据为银行交易明细生成的收款单，但对应的交易明细数据已不存在。", "ReceivingBillSaveValidator_10", "fi-cas-opplugin", new Object[0]));
                                    }
                                }
                            }
                            DynamicObject settletype = recBill.getDynamicObject("settletype");
                            DynamicObject accountbank = recBill.getDynamicObject("accountbank");
                            // Applies only to a virtual settlement type with a bank account; red
                            // virtual bills are exempt, and an empty virtual account set fails
                            // every such bill.
                            if (accountbank != null && BaseDataHelper.isSettleTypeVirtual(settletype)) {
                                Boolean redvirtual = recBill.getBoolean("redvirtual");
                                if (!redvirtual) {
                                    if (virtAcctIdSet.isEmpty() || !virtAcctIdSet.contains(accountbank.getPkValue())) {
                                        this.addMessage(dataEntity, ResManager.loadKDString("虚拟结算方式只能选择虚拟银行账户", "ReceivingBillSubmitValidator_11", "fi-cas-opplugin", new Object[0]));
                                    }
                                }
                            }

                            // A bill whose business date falls before the current period is marked
                            // failed, and the refund and red-virtual checks below are skipped.
                            if (!map.isEmpty() && map.containsKey(dataEntity.getDataEntity().getLong("id"))) {
                                Boolean check = map.get(dataEntity.getDataEntity().getLong("id"));
                                if (!check) {
                                    this.exceptionProcess(dataEntity, new KDBizException(receivErrorCode.BIZDATE_BEFORE_CURRENTPERIOD(), new Object[0]), ErrorLevel.Error);
                                    continue;
                                }
                            }
                            DynamicObjectCollection entryentity = recBill.getDynamicObjectCollection("entry");
                            // 1-based row number for messages; it is also incremented when a row
                            // is skipped, so it always matches the entry row.
                            int i = 1;

                            for (DynamicObject dynamicObject : entryentity) {
                                DynamicObject entryReceivingType = dynamicObject.getDynamicObject("e_receivingtype");
                                boolean isAr = entryReceivingType != null && entryReceivingType.getBoolean("ispartreceivable");
                                String coreBillType = dynamicObject.getString("e_corebilltype");
                                // The refund case: a settlement-type row that points at a payment
                                // bill; the payment bill is loaded by bill number with one query
                                // per row, and a number that matches nothing skips the row.
                                if (isAr && StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.PAYBILL.getValue())) {
                                    String payBillNo = dynamicObject.getString("e_corebillno");
                                    DynamicObject payBill = BusinessDataServiceHelper.loadSingle("cas_paybill", "id,billno,entry,entry.seq,entry.settleorg,entry.e_localamt,entry.e_actamt,currency", new QFilter[]{new QFilter("billno", "=", payBillNo)});
                                    if (EmptyUtil.isEmpty(payBill)) {
                                        ++i;
                                        continue;
                                    }
                                    BigDecimal actAmt = dynamicObject.getBigDecimal("e_actamt");
                                    DynamicObject settleOrg = dynamicObject.getDynamicObject("e_settleorg");
                                    long coreBillEntryId = dynamicObject.getLong("e_corebillentryid");

                                    BigDecimal payActAmount;
                                    DynamicObjectCollection entryCol = payBill.getDynamicObjectCollection("entry");
                                    // With a core bill entry id, the matching payment entry's
                                    // amount is used, or 0 if none matches; without one, all
                                    // payment entries with the same settlement organisation are
                                    // added up.
                                    if (coreBillEntryId != 0L) {
                                        payActAmount = entryCol.stream().filter((o) -> {
                                            return coreBillEntryId == o.getLong("id");
                                        }).map((o) -> {
                                            return o.getBigDecimal("e_actamt");
                                        }).findFirst().orElse(BigDecimal.ZERO);
                                    } else {
                                        // Payment entries with no settlement organisation never
                                        // match; for example entries of 300 and 200 for
                                        // organisation A give 500.
                                        payActAmount = entryCol.stream().filter((o) -> {
                                            return o.getDynamicObject("settleorg") != null ? o.getDynamicObject("settleorg").getPkValue().equals(settleOrg.getPkValue()) : false;
                                        }).map((o) -> {
                                            return o.getBigDecimal("e_actamt");
                                        }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                                    }

                                    DynamicObject payBillCurrency = payBill.getDynamicObject("currency");
                                    DynamicObject recBillCurrency = recBill.getDynamicObject("currency");
                                    // Checked only when both bills have the same currency: a
                                    // receipt of 600 against the 500 above is reported, while 500
                                    // passes.
                                    if (payBillCurrency != null && recBillCurrency != null && payBillCurrency.getPkValue().equals(recBillCurrency.getPkValue()) && actAmt.compareTo(payActAmount) > 0) {
                                        String msg = String.format(ResManager.loadKDString("第%s行：退款的场景，实收金额需小于等于付款单的“实付金额”，请检查是否选错付款单。", "ClaimBillSaveValidator_14", "fi-cas-opplugin", new Object[0]), i);
                                        this.addMessage(dataEntity, msg);
                                    }
                                }

                                ++i;
                            }

                            // Uses the settlement type read above; a red virtual bill must have a
                            // settlement type whose category is virtual, and one with no
                            // settlement type is not checked here.
                            if (recBill.getBoolean("redvirtual") && settleType != null && !SettleMentTypeEnum.VIRTUAL.getValue().equals(settleType.getString("settlementtype"))) {
                                String msgFmt = ResManager.loadKDString("%s为红字冲正虚拟生单的收款单，结算方式类别的选择范围仅限为虚拟结算。", "ReceivingBillChgValidator_3", "fi-cas-opplugin", new Object[0]);
                                this.addErrorMessage(dataEntity, String.format(msgFmt, recBill.getString("billno")));
                            }
                        }
                    }
                }
            }

        }

    }


    /**
     * Appends one line for each missing required field to errMsg and returns true if any was
     * appended, so a caller must pass an empty buffer to tell the result apart.
     */
    private boolean checkEmpty(ExtendedDataEntity info, StringBuffer errMsg) {
        if (StringUtils.isBlank(info.getValue("receivingtype"))) {
            errMsg.append(ResManager.loadKDString("收款类型不能为空。\n", "ReceivingBillSubmitValidator_2", "fi-cas-opplugin", new Object[0]));
        }
        if (StringUtils.isBlank(info.getValue("payertype"))) {
            errMsg.append(ResManager.loadKDString("付款类型不能为空。\n", "ReceivingBillSubmitValidator_3", "fi-cas-opplugin", new Object[0]));
        }
        if (StringUtils.isBlank(info.getValue("org"))) {
            errMsg.append(ResManager.loadKDString("收款公司不能为空。\n", "ReceivingBillSubmitValidator_4", "fi-cas-opplugin", new Object[0]));
        }
        DynamicObject settleType = (DynamicObject)info.getValue("settletype");
        boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
        boolean isDraft = DraftHelper.isSettle(settleType);
        DynamicObject receivingType = (DynamicObject)info.getValue("receivingtype");
        boolean isVirtualRec = receivingType != null && StringUtils.equals(RecBizTypeEnum.VIRTUAL_RECEIVING.getValue(), receivingType.getString("biztype"));
        DynamicObject settletype = (DynamicObject)info.getValue("settletype");
        boolean isVirtualSettle = settletype != null && SettleMentTypeEnum.VIRTUAL.getValue().equals(settletype.getString("settlementtype"));
        // The receiving account and payee bank are required only when the bill has none of these:
        // virtual settlement, virtual receiving business type, draft settlement, cash settlement,
        // agent flag or a receiving bill as its source.
        if (!isVirtualSettle && !isVirtualRec && !isDraft && !isCash && !info.getDataEntity().getBoolean("isagent") && !"cas_recbill".equals(info.getValue("sourcebilltype"))) {
            if (StringUtils.isBlank(info.getValue("accountbank"))) {
                errMsg.append(ResManager.loadKDString("收款账号不能为空。\n", "ReceivingBillSubmitValidator_5", "fi-cas-opplugin", new Object[0]));
            }

            if (StringUtils.isBlank(info.getValue("payeebank"))) {
                errMsg.append(ResManager.loadKDString("收款银行不能为空。\n", "ReceivingBillSubmitValidator_6", "fi-cas-opplugin", new Object[0]));
            }
        }

        // The cash account is required when the settlement type is cash or the bill's business
        // type is "cash".
        if ((isCash || "cash".equals(info.getValue("biztype"))) && StringUtils.isBlank(info.getValue("accountcash"))) {
            errMsg.append(ResManager.loadKDString("现金收款单现金账号不能为空。\n", "ReceivingBillSubmitValidator_7", "fi-cas-opplugin", new Object[0]));
        }

        if (StringUtils.isBlank(info.getValue("currency"))) {
            errMsg.append(ResManager.loadKDString("收款币种不能为空。\n", "ReceivingBillSubmitValidator_8", "fi-cas-opplugin", new Object[0]));
        }

        if (StringUtils.isBlank(info.getValue("exchangerate"))) {
            errMsg.append(ResManager.loadKDString("收款汇率不能为空。\n", "ReceivingBillSubmitValidator_9", "fi-cas-opplugin", new Object[0]));
        }

        if (StringUtils.isBlank(info.getValue("settletype"))) {
            errMsg.append(ResManager.loadKDString("结算方式不能为空。\n", "ReceivingBillSubmitValidator_13", "fi-cas-opplugin", new Object[0]));
        }

        return StringUtils.isNotEmpty(errMsg);
    }

    /**
     * Adds the exception's message at the given level and marks the whole validation result
     * unsuccessful; it is used for the initialisation error and the period error.
     */
    protected void exceptionProcess(ExtendedDataEntity dataEntity, Exception e, ErrorLevel error) {
        addMessage(dataEntity,
                e.getMessage(), error);
        this.getValidateResult().setSuccess(false);
    }

}
