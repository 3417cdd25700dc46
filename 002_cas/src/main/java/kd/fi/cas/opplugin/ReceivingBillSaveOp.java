/*
 * Runs the save operation for receipt bills of entity "cas_recbill": it registers validators,
 * widens the loaded fields, then works on the bills before, inside, at the end of and after the
 * save transaction. Before the transaction, repayment source rows are linked and book dates reset.
 * Inside it, the save service processes each bill, organisation split or cancel is handled, new
 * bills from "bei_intelrec" get a match way and write back, and an async write-detail session is
 * registered. At the end, bills with a source type are batch written back. Afterwards, match
 * amounts are recomputed, a pending split runs and electronic receipt tickets are signed. Option
 * variables carry state from the transaction to later steps.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.business.helper.CasFlowConfirmLogHelper;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.helper.RecFillPropHelper;
import kd.fi.cas.business.helper.ReceredWayHelper;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.RecBillFactory;
import kd.fi.cas.business.opservice.helper.DealCasSameTransAndRuleNameHelper;
import kd.fi.cas.business.opservice.helper.RecBillSupDivideHelper;
import kd.fi.cas.business.opservice.helper.RecPayRuleHelper;
import kd.fi.cas.business.opservice.helper.ValidAndSetMatchInfoHelper;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.RecBillSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteDetailParam;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.RecTypeEnum;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.PayAndRecFillTypeHelper;
import kd.fi.cas.params.ParamMap;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.validator.BillNoSaveValidator;
import kd.fi.cas.validator.CommonOpValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;
import kd.fi.cas.validator.ReceivingBillSaveValidator;
import kd.fi.cas.validator.common.TxLockValidator;
import kd.fi.cas.validator.rec.RecBillWriteBackValidator;
import kd.fi.cas.validator.rec.ReceivingAccountCashValidator;
import kd.fi.cas.validator.receivingbill.RecAutoRenoteValidator;
import kd.fi.cas.validator.receivingbill.ReceivingIntelRecValidator;
import kd.fi.cas.validator.receivingbill.ReceivingTypeValidator;

/**
 * <p>功能：收款单-保存操作插件</p>
 */
public class ReceivingBillSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Used by afterExecuteOperationTransaction and writeBackEleRecTicket to log failures before
     * they are swallowed or rethrown.
     */
    private static Log logger = LogFactory.getLog(ReceivingBillSaveOp.class);

    //采用类型工厂方法获取保存操作接口
    private IOpService iService = RecBillFactory.getSaveService();

    /**
     * Shared by every iService.prepare call on this plugin instance. Entries that
     * beginOperationTransaction puts here stay for all later bills and prepare calls.
     */
    private ParamMap param = new ParamMap();

    //校验结果集
    private List<OperateErrorInfo> errorInfo = new ArrayList<>(5);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        ReceivingBillSaveValidator validator = new ReceivingBillSaveValidator();
        // The save service is prepared before validation because CommonOpValidator is given the
        // same iService instance.
        iService.prepare(e.getDataEntities(), param);
        e.getValidators().add(new CommonOpValidator(iService, "cas_recbill", ResManager.loadKDString("收款单保存", "ReceivingBillSaveOp_0", "fi-cas-opplugin", new Object[0])));
        validator.setEntityKey("cas_recbill");
        e.addValidator(validator);
        e.addValidator(new BillNoSaveValidator());
        e.getValidators().add(new OrgFinishinitValidator());
        // The validator gets the shared errorInfo list. onReturnOperation later copies whatever it
        // collected into the operation result.
        e.getValidators().add(new ReceivingTypeValidator(errorInfo));
        e.getValidators().add(new ReceivingIntelRecValidator());
        e.getValidators().add(new TxLockValidator());
        e.addValidator(new ReceivingAccountCashValidator());
        e.addValidator(new RecAutoRenoteValidator());
        e.addValidator(new RecBillWriteBackValidator(WriteBackOperateEnum.SAVEVALIDATE));
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> list = e.getFieldKeys();
        // All header properties and the "entry" entry properties are loaded, plus transbillid and
        // bookdate, so later steps can read these fields from the data entities.
        list.addAll(EntityPropertyHelper.getPropertys("cas_recbill"));
        list.addAll(EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry"));
        list.add("transbillid");
        list.add("bookdate");
    }

    /**
     * 操作事务执行前处理
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        // Each bill is linked to the rows of the repayment bill's "repaymententry" before any book
        // date is reset.
        for (DynamicObject recbill : infos) {
            //关联还款单源单分录
            CasBotpHelper.linkSourceRow(recbill, "er_repaymentbill", "repaymententry");
        }
        //重置记账日期
        BookDateHelper.resetBookDate(infos);
    }

    /**
     * Acts only for the three bank source types and only when the rule result has no e_payer. In
     * that case the match info is validated and set from the payer type. If e_payertype is absent,
     * String.valueOf passes the text "null".
     */
    private void setRecValueByRule(Map<String, Object> returnRec, DynamicObject recBill, DynamicObject entry, String sourceBillType) {
        String payertype = String.valueOf(returnRec.get("e_payertype"));
        Object e_payer = returnRec.get("e_payer");
        if (("bei_transdetail_cas".equals(sourceBillType)
                || "bei_transdetail".equals(sourceBillType)
                || "bei_intelrec".equals(sourceBillType))
                && EmptyUtil.isEmpty(e_payer)) {
            ValidAndSetMatchInfoHelper.validAndSetMatchInfo(recBill, payertype, "rec", false, null);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        HashMap<Long, HashMap<String, Object>> recInfo = new HashMap<>(8);
        List<String> detailIds = new ArrayList<>(8);
        for (DynamicObject info : e.getDataEntities()) {
            // The option variables are copied into param on every pass of the loop, so the same
            // values are put again for each bill.
            if (getOption().containsVariable("returnDataByOpHand")) {
                String returnDataByOpHand = getOption().getVariableValue("returnDataByOpHand");
                param.put("returnDataByOpHand", returnDataByOpHand);
            }
            if (getOption().containsVariable("returnDataByOpHandMerge")) {
                String returnDataByOpHand = getOption().getVariableValue("returnDataByOpHandMerge");
                param.put("returnDataByOpHandMerge", returnDataByOpHand);
            }
            if (getOption().containsVariable("thisRecOptype")) {
                // Only the presence of thisRecOptype is forwarded here. The value stored is the
                // key text itself, not the option's value.
                String returnDataByOpHand = "thisRecOptype";
                param.put("thisRecOptype", returnDataByOpHand);
            }
            // prepare is rerun with the whole entity array so that it sees the values just put
            // into param. process then handles only the current bill.
            iService.prepare(e.getDataEntities(), param);
            iService.process(info);
            boolean isSupContract = info.getBoolean("issupplecontract");
            boolean isorgsdivide = info.getBoolean("isorgsdivide");
            String thisRecOptype = getOption().getVariables().get("thisRecOptype");
            if ((isSupContract || isorgsdivide) && EmptyUtil.isNotEmpty(thisRecOptype)
                    && ("suppleContract".equals(thisRecOptype) || "cancelContract".equals(thisRecOptype))
                    || "orgsDivideOp".equals(thisRecOptype) || "cancelOrgsDivide".equals(thisRecOptype)) {
                String selectEntryIdStr = getOption().getVariables().get("beforeOpselectEntryId");
                Map<String, Object> paramMap = new HashMap(3);
                paramMap.put("dobj", info);
                paramMap.put("selectEntryIdStr", selectEntryIdStr);
                paramMap.put("opType", thisRecOptype);
            }
            // For split bills, orgsDivideOp only records recOpFlagStr, so the split runs in
            // afterExecuteOperationTransaction. cancelOrgsDivide cancels at once for a single
            // entry id. That id must be numeric text, or Long.valueOf throws
            // NumberFormatException.
            if (isorgsdivide && EmptyUtil.isNotEmpty(thisRecOptype)) {
                String selectEntryIdStr = getOption().getVariables().get("beforeOpselectEntryId");
                if ("orgsDivideOp".equals(thisRecOptype)) {
                    getOption().setVariableValue("recOpFlagStr", thisRecOptype);
                }
                if ("cancelOrgsDivide".equals(thisRecOptype) && EmptyUtil.isNotEmpty(selectEntryIdStr)) {
                    List<Long> selectEntryList = new ArrayList<>();
                    selectEntryList.add(Long.valueOf(selectEntryIdStr));
                    RecBillSupDivideHelper.recBillSaveOpDoCancelDivideOp(info, selectEntryList);
                }
            }
            //处理收款单源单类型为智能收款单情况下
            String sourceBillType = info.getString("sourcebilltype");
            // false means the bill has not been stored yet. Only such new bills from
            // "bei_intelrec" get a match way and write back to the intelligent receipt.
            boolean isFromDb = info.getDataEntityState().getFromDatabase();
            // 新建的智能收款来源单据，确定匹配方式并回写
            if (!isFromDb && "bei_intelrec".equals(sourceBillType)) {
                // 匹配方式：手工、手工合并或规则
                String ruleWay;
                String ruleName = null;
                // Precedence: returnDataByOpHand wins over returnDataByOpHandMerge. Example: both
                // variables present gives HAND. Neither present gives RULE.
                if (getOption().containsVariable("returnDataByOpHand")) {
                    ruleWay = ReceredWayEnum.HAND.getValue();
                } else if (getOption().containsVariable("returnDataByOpHandMerge")) {
                    ruleWay = ReceredWayEnum.HANDMERGE.getValue();
                } else {
                    ruleWay = ReceredWayEnum.RULE.getValue();
                    //规则名称由调用方按源单id传入
                    if (getOption().containsVariable("ruleNameMap")) {
                        // ruleNameMap is a JSON object keyed by source bill id as text. If the
                        // bill's sourcebillid has no key, ruleName stays null.
                        Map<String, String> ruleNameMap = SerializationUtils.fromJsonString(getOption().getVariableValue("ruleNameMap"), Map.class);
                        String sourcebillid = info.getString("sourcebillid");
                        ruleName = ruleNameMap.get(sourcebillid);
                    } else {
                        // Without a caller-supplied name, the match rule is evaluated now. The
                        // first entry row is taken.
                        DynamicObject payEntry = info.getDynamicObjectCollection("entry").get(0);
                        Map<String, Object> returnPay = RecPayRuleHelper.getInfoByMatchRule(info, "rec");
                        // Only a non-empty rule result fills the bill from the rule and supplies
                        // the rule name. Otherwise ruleName stays null.
                        if (!CasHelper.isEmpty(returnPay) && returnPay.size() > 0) {
                            // 匹配成功之后给分录和表头需要赋值
                            setRecValueByRule(returnPay, info, payEntry, "bei_intelrec");
                            ruleName = (String) returnPay.get("e_rulesname");
                        }
                    }
                }
                //回写智能收款单
                detailIds = ReceredWayHelper.writeInfoBeiRecInfoBei(ruleWay, ruleName, info, recInfo, detailIds, operateOption.getVariableValue("opnumber", ""), "rec");

                //选择了往来户时，按往来户填充付款人名称
                String payertype = info.getString("payertype");
                // payer holds the counterparty id and payertype is used as the entity to query.
                // The OTHER type is skipped, and so is an empty payer, so payername is kept as
                // entered.
                Long payer = info.getLong("payer");//往来户
                if (!(AsstActTypeEnum.OTHER.getValue().equals(payertype)) && EmptyUtil.isNoEmpty(payer)) {
                    QFilter filter = new QFilter("id", "=", payer);
                    DynamicObject e_payerObj = QueryServiceHelper.queryOne(payertype, "id,name", filter.toArray());
                    if (e_payerObj != null) {
                        info.set("payername", e_payerObj.getString("name"));
                    }
                }
                // Stored on the operation option so afterExecuteOperationTransaction can pass the
                // same way to the same-name transfer handling.
                operateOption.setVariableValue("ruleWay", ruleWay);
            }
            // Runs for every bill, whatever its source.
            PayAndRecFillTypeHelper.fillReceBillEntryType(info);

            if (!isFromDb && "bei_intelrec".equals(sourceBillType)) {
                String bizType = info.getString("biztype");
                // Example: biztype empty and a receiving type whose ispartreceivable is false
                // gives OtherRec. A missing receiving type, or ispartreceivable true, gives
                // SalesRec. Any other existing biztype is left unchanged.
                if (StringUtils.isEmpty(bizType) || RecTypeEnum.SalesRec.getValue().equals(bizType)) {
                    // bizType为空或为销售收款时，根据收款类型确定业务类型
                    DynamicObject receivingType = info.getDynamicObject("receivingtype");
                    if (!CasHelper.isEmpty(receivingType) && !receivingType.getBoolean("ispartreceivable")) {
                        info.set("biztype", RecTypeEnum.OtherRec.getValue());
                    } else {
                        info.set("biztype", RecTypeEnum.SalesRec.getValue());
                    }
                }
            }
        }
        //填充付款人银行信息
        RecFillPropHelper.fillPayerBankData(e.getDataEntities());
        //异步回写交易明细
        if (recInfo != null && recInfo.size() > 0) {
            // This local param shadows the ParamMap field and carries only recInfo. recInfo is
            // non-empty only when writeInfoBeiRecInfoBei filled it for some new intelligent
            // receipt bill.
            WriteDetailParam param = new WriteDetailParam();
            param.setRecInfo(recInfo);
            // An async global session on the "cas" route registers RecPayWriteDetailService with
            // the collected detail ids as business info. The entry log is saved from the same
            // recInfo.
            ECGlobalSession.begin("WRITE_DETAIL", DBRoute.of("cas"), true);
            ECGlobalSession.setBusinessType("workbench");
            ECGlobalSession.setAsync(true);
            ECGlobalSession.setBusinessInfo(detailIds);
            ECGlobalSession.register("fi", "cas", "RecPayWriteDetailService", param, null, "");
            CasFlowConfirmLogHelper.saveEnterLog(recInfo);
        }
        // 认领中心来源的新单据回写交易明细
        List<DynamicObject> claimList = Arrays.stream(e.getDataEntities()).filter(dynamicObject -> !dynamicObject.getDataEntityState().getFromDatabase() && "cas_claimcenterbill".equals(dynamicObject.getString("sourcebilltype"))).collect(Collectors.toList());
        // New bills sourced from the claim center write back their transaction details inside this
        // transaction.
        if (claimList != null && claimList.size() > 0) {
            RecClaimBillHelper.writeBackTransDetail(claimList.toArray(new DynamicObject[claimList.size()]), true);
        }
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Every bill with a non-empty source bill type is written back with the SAVE operation
        // through the save/submit consumer. Bills without a source are skipped.
        List<DynamicObject> writeBackBills = Arrays.stream(e.getDataEntities()).filter(d -> EmptyUtil.isNoEmpty(d.getString("sourcebilltype"))).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(writeBackBills)) {
            WriteBackServiceImpl.getInstance().batchWrite(writeBackBills, WriteBackOperateEnum.SAVE, RecBillSaveOrSubmitWriteBackConsumer.class);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject recbill : e.getDataEntities()) {
            String sourceBillType = recbill.getString("sourcebilltype");
            try {
                //来源于交易明细或智能收款时，处理同名转账并重算匹配金额
                if ("bei_transdetail_cas".equals(sourceBillType)
                        || "bei_transdetail".equals(sourceBillType)
                        || "bei_intelrec".equals(sourceBillType)) {
                    // Same-name transfer handling needs relateotherflow and the ruleWay variable.
                    // ruleWay is set only for new "bei_intelrec" bills in this operation.
                    if (recbill.getBoolean("relateotherflow") && getOption().containsVariable("ruleWay")) {
                        DealCasSameTransAndRuleNameHelper.dealSameNameTrans(recbill, getOption().getVariableValue("ruleWay"));
                    }
                    // The recomputed result is written into matchamountrec, unmatchamountrec,
                    // matchflag and matchflagmsg. The bill is then saved again on its own because
                    // the operation's transaction has already ended.
                    Map<String, Object> tMatchResult = AutoMatchHelper.getMatchAmount(BigDecimal.ZERO, recbill.getBigDecimal("matchamountrec"), recbill.getBigDecimal("unmatchamountrec"), recbill.getBoolean("relateotherflow"), recbill.getBigDecimal("matchamountpay"), recbill.getBigDecimal("unmatchamountpay"));
                    AutoMatchHelper.initMatchAmount(recbill, tMatchResult, "matchamountrec", "unmatchamountrec", "matchflag", "matchflagmsg");
                    SaveServiceHelper.save(new DynamicObject[]{recbill});
                }
            } catch (Exception matchEx) {
                // Errors here are logged and swallowed, so one bill's failure does not stop the
                // remaining bills or the ticket write-back.
                logger.error("业务单据保存时处理同名转账业务报错", matchEx);
            }
            boolean isorgsdivide = recbill.getBoolean("isorgsdivide");
            String recOpFlagStr = getOption().getVariables().get("recOpFlagStr");
            // The split runs only when beginOperationTransaction recorded orgsDivideOp. A failure
            // is rethrown with its message, which stops the loop before writeBackEleRecTicket.
            if (isorgsdivide && !EmptyUtil.isEmpty(recOpFlagStr) && "orgsDivideOp".equals(recOpFlagStr)) {
                try {
                    RecBillSupDivideHelper.recBillSaveOrgsDivideOp(recbill);
                } catch (Exception divideEx) {
                    logger.error("业务单据保存时组织清分操作操作报错", divideEx);
                    throw new KDBizException(divideEx.getMessage());
                }
            }
        }

        // Runs once for all bills after the loop. It uses the bills' source ids, not their own
        // ids.
        writeBackEleRecTicket(e.getDataEntities());
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        // Copies the errors that ReceivingTypeValidator collected into errorInfo during
        // validation.
        for (OperateErrorInfo operateErrorInfo : errorInfo) {
            e.getOperationResult().addErrorInfo(operateErrorInfo);
        }
    }

    /**
     * 电子回单签收回写
     */
    private void writeBackEleRecTicket(DynamicObject[] recBills) {
        // 获取来源于认领中心的单据id
        List<Long> fromClaimCenterBillIds = Arrays.stream(recBills).filter(o -> "cas_claimcenterbill".equals(o.getString("sourcebilltype"))).map(o -> o.getLong("sourcebillid")).collect(Collectors.toList());

        try {
            // The ids are the sourcebillid values of bills whose source is "cas_claimcenterbill".
            // They are loaded as "cas_claimannounce" entities.
            if (fromClaimCenterBillIds.size() > 0) {
                DynamicObject[] claimCenterBills = BusinessDataServiceHelper.load(fromClaimCenterBillIds.toArray(), EntityMetadataCache.getDataEntityType("cas_claimannounce"));
                // Only claims with datasource "elerecticket" are kept. Each one maps its sourceid,
                // parsed as a long, to its description text, or to empty text when description is
                // null. Collectors.toMap throws IllegalStateException if two claims share a
                // sourceid.
                if (claimCenterBills.length > 0) {
                    // 电子回单来源的余额及通知
                    Map<Long, String> eleRecTicketMap = Arrays.stream(claimCenterBills).filter(o -> "elerecticket".equals(o.getString("datasource"))).collect(Collectors.toMap(o -> Long.parseLong(o.getString("sourceid")), o -> (o.getString("description") == null ? "" : ((OrmLocaleValue) o.get("description")).getLocaleValue())));

                    // 加载对应的电子签收处理单
                    DynamicObject[] eleRecTicketBills = BusinessDataServiceHelper.load(eleRecTicketMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));

                    if (eleRecTicketBills.length > 0) {
                        // Each sign-deal bill is marked signed, takes its remark from the claim
                        // description under its own id, and records the current user.
                        for (DynamicObject eleRecTicketBill : eleRecTicketBills) {
                            eleRecTicketBill.set("signopinion", "sign");
                            eleRecTicketBill.set("remark", eleRecTicketMap.get(eleRecTicketBill.getLong("id")));
                            eleRecTicketBill.set("username", RequestContext.get().getUserName());
                        }
                        // 在新事务中保存
                        try (TXHandle tx = TX.requiresNew()) {
                            // TX.requiresNew saves in a separate transaction that commits on its
                            // own, outside the operation's transaction.
                            SaveServiceHelper.save(eleRecTicketBills);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // The exception is logged and rethrown, so the operation still sees the failure.
            logger.error(ex);
            throw ex;
        }
    }
}
