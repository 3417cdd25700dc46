/*
 * Turns payment bills into per-entry parameter maps for write-back services, and then calls those
 * services. getInvokeParams sends a task that carries several bill keys to batchBillProcess and
 * any other task to singleBillProcess. getInvokeParamsList serves a list of tasks using the first
 * task's operation and custom parameters. Both batch routes load the bills in one query, fetch
 * linked receipt bills once through getRenoteRecBills and build rows with genDisposeData. Each row
 * holds source, target, amount, refund, bank, draft and settlement data, then per-entry data from
 * a configured PaymentExtendConsumer. invoke runs services outside the fi cloud in their own new
 * transaction.
 */
package kd.fi.cas.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.StringHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 对付款单消费反写服务
 */
public class PaymentDisposeConsumer extends WriteBackConfigInvoker {

    private static final Log logger = LogFactory.getLog(PaymentDisposeConsumer.class);

    /**
     * Select list shared by the single and batch loads of cas_paybill. The builders below read
     * header fields, entry fields (the e_ prefix), the draftbill collection and
     * cas_draftinfo.draftbilllogid from the loaded bills, so these fields come from this list.
     */
    private final static String BILL_FIELDS = "billno,bizdate,paydate,sourcebillid,org,openorg,entrustorg,settletype,payeracctbank,payerbank,exchangerate,iscommitbe,"
            + "billstatus,bankpaystatus,currency,sourcebilltype,agreedrate,dpcurrency,dpexchangerate,isdiffcur,dpamt,dplocalamt,lossamt,fee,feecurrency,paymentchannel,"
            +"e_sourcebillid,e_sourcebillentryid,e_actamt,e_localamt,e_refundamt,e_refunddes,e_corebilltype,e_corebillno,e_corebillentryseq,"
            +"e_payableamt,e_payablelocamt,reason,bankreturnmsg,settletnumber,draftbill,description,actpayamt,paymentidentify,cas_draftinfo,"
            +"cas_draftinfo.draftbilllogid,payeename,payeebanknum,payeeacctbank,payeeacctcash,payeebankname,payeebank,e_corebillid,e_corebillentryid,e_paymenttype,"
            +"conbillentity,conbillnumber,conbillid,isfromwriteoff,matchflag";

    /**
     * Whatever route is taken, the result is a one-element array whose only element is the list of
     * row maps, one map per entry row of each bill.
     */
    @Override
    protected Object[] getInvokeParams(WriteBackTask task) {
        Long[] billPks = task.getBillPks();
        // A non-empty getBillPks array means the task covers several bills; otherwise the task's
        // single getBillPk is used.
        if (EmptyUtil.isNoEmpty(billPks)){
            return batchBillProcess(task);
        }
        return singleBillProcess(task);
    }

 

    /**
     * Builds one combined parameter list for many tasks. The tasks are expected to share an
     * operation and custom parameters, since only the first task's values are used. An empty list
     * fails at get(0).
     */
    @Override
    protected Object[] getInvokeParamsList(List<WriteBackTask> task) {
        // Each task contributes one bill key, and all bills are then fetched by a single id-in
        // query.
        List<Object> billPks = task.stream().map(o -> o.getBillPk()).collect(Collectors.toList());
        WriteBackOperateEnum wbopEnum = task.get(0).getOperation();
        Map<String, Object> customParams = task.get(0).getCustomParams();
        DynamicObject[] paybills = BusinessDataServiceHelper.load("cas_paybill", BILL_FIELDS,
                new QFilter[]{ new QFilter("id", "in", billPks)});

        // Indexes the loaded bills by primary key, so each task below finds its bill without
        // another query.
        Map<Object,DynamicObject> paymentBillMap = Arrays.stream(paybills).collect(Collectors.toMap(o->o.getPkValue(), Function.identity()));


        // Linked receipt bills are looked up once for the whole set of bills, not once per task.
        Map<Long, Set<Long>> renotRecIdMap = getRenoteRecBills(paybills, wbopEnum);
        List<Map<String, Object>> listAll = new ArrayList<>();
        for (WriteBackTask writeBackTask : task) {
            // This lookup uses the task's own key as a Long. A task whose bill is not among the
            // loaded bills is skipped.
            DynamicObject paybill = paymentBillMap.get(Long.valueOf(String.valueOf(writeBackTask.getBillPk())));
            if (paybill == null) {
                continue;
            }
            long pkId = paybill.getLong("id");
            // The extension class is created and queried again for each bill, so its entry-keyed
            // data only covers this bill's rows.
            Map<Long, Map<String, Object>> extendInfo = loadExtendInfo(pkId);
            List<Map<String, Object>> maps = genDisposeData(paybill, wbopEnum, customParams, renotRecIdMap, extendInfo);
            listAll.addAll(maps);
        }
        // The rows of all tasks are wrapped together as the single invocation argument.
        return new Object[]{ listAll};
    }

    /**
     * PAYVALIDATE always yields true and CANCELPAYVALIDATE always yields false, whatever the
     * status. Any other operation succeeds only when billstatus equals the PAY status value. The
     * bill argument is only read in that last case.
     */
    private boolean isSuccess(DynamicObject paymentBill, final WriteBackTask task) {
        if (WriteBackOperateEnum.PAYVALIDATE == task.getOperation()
                || WriteBackOperateEnum.CANCELPAYVALIDATE == task.getOperation()) {
            return (WriteBackOperateEnum.PAYVALIDATE == task.getOperation());
        } else {
            String billStatus = paymentBill.getString("billstatus");
            if (BillStatusEnum.PAY.getValue().equals(billStatus)) {
                return true;
            }
            return false;
        }
    }

    /**
     * 非fi云的反写服务在独立事务中调用
     *
     * @param cloud   反写服务cloudName
     * @param app     反写服务appNum
     * @param service 反写服务接口名
     * @param method  反写接口方法
     * @param params  接口方法参数
     * @param <T>     返回数据类型
     * @return 接口返回对象
     */
    @Override
    protected <T> T invoke(String cloud, String app, String service, String method, Object... params) {
        // Only the cloud name decides the path: "fi" goes to the inherited invoke, and every other
        // cloud is called here through DispatchServiceHelper.
        if (!"fi".equals(cloud)) {
            // requiresNew opens a separate transaction, so what the remote service writes commits
            // or rolls back apart from the caller's transaction. try-with-resources closes the
            // handle on both return and throw.
            try (TXHandle tx = TX.requiresNew("payinvokeScmc")) {
                try {
                    return DispatchServiceHelper.invokeBizService(cloud, app, service, method, params);
                } catch (Exception ex) {
                    // Marking rollback before rethrowing means the separate transaction is undone
                    // on close. The exception still reaches the caller after the stack trace is
                    // logged.
                    tx.markRollback();
                    logger.info(ExceptionUtils.getExceptionStackTraceMessage(ex));
                    throw ex;
                }
            }
        } else {
            return super.invoke(cloud, app, service, method, params);
        }


    }

    /**
     * 扩展服务加载扩展信息
     *
     * @param payBillId 付款单id
     * @return 扩展交易信息
     */
    private Map<Long, Map<String, Object>> loadExtendInfo(Long payBillId) {
        // Any failure while reading the configuration, loading the class or calling it is logged
        // and swallowed. The caller then gets an empty map, or whatever was already merged, and
        // the rows are built without extension data.
        Map<Long, Map<String, Object>> extendInfos = new HashMap<>();
        try {
            // 加载扩展配置信息
            DynamicObject payWriteConfig = ExtendConfigHelper.getExtendConfig("fi.cas.writeback.payconsumer");
            // 扩展服务类名
            if (payWriteConfig != null && StringUtils.isNotBlank(payWriteConfig.getString("configvalue"))) {
                // The configured value must name a class with a public no-argument constructor
                // that is a PaymentExtendConsumer. If it is not, the cast throws and the catch
                // below handles it. The returned map is keyed by entry row id, which is how both
                // builders look it up.
                PaymentExtendConsumer payExtConsumer = (PaymentExtendConsumer) Class.forName(payWriteConfig.getString("configvalue")).newInstance();
                extendInfos.putAll(payExtConsumer.loadExtendInfo(payBillId));
            }
        } catch (Exception e) {
            logger.info("加载扩展服务异常，%s", e.toString());
        }
        return extendInfos;
    }

    /**
     * Builds rows for the one bill that the task's getBillPk names. It loads that bill, resolves
     * the success flag and the linked receipt bills, and reads refund, pay-schedule and
     * draft-clearing options from the custom parameters before looping over the entry rows.
     */
    private Object[]    singleBillProcess(WriteBackTask task) {
        Object pk = task.getBillPk();
        // 反写状态是成功的，还是失败的
        DynamicObject paymentBill = BusinessDataServiceHelper.loadSingle(pk, "cas_paybill", BILL_FIELDS);
        boolean isSuccess = isSuccess(paymentBill, task);
        // Stays empty unless the bill is in RENOTE status or the operation is REFUND; then it
        // holds the cas_recbill ids that CasBotpHelper links to this pay bill.
        Set<Long> renote_recbill = new HashSet<>();
        long payBillId = paymentBill.getLong("id");
        if (BillStatusEnum.RENOTE.getValue().equals(paymentBill.getString("billstatus"))) {
            renote_recbill = CasBotpHelper.getSrcBillByDestBill(payBillId, "cas_paybill", "cas_recbill");
        }
        final String operate = task.getOperation().getValue();
        // For REFUND the lookup runs whatever the status, so a RENOTE bill under REFUND is looked
        // up twice and the second result replaces the first.
        if (WriteBackOperateEnum.REFUND.getValue().equals(operate)) {
            renote_recbill = CasBotpHelper.getSrcBillByDestBill(payBillId, "cas_paybill", "cas_recbill");
        }
        List<Map<String, Object>> disposeData = new ArrayList<>(10);
        DynamicObjectCollection entry = paymentBill.getDynamicObjectCollection("entry");
        Long billId;
        // The task key may be a String or a Long. A String such as "1001" is parsed to 1001L, and
        // any other type is cast to Long, which throws for other types.
        if (pk instanceof String) {
            billId = Long.parseLong(pk.toString());
        } else {
            billId = (Long) pk;
        }
        Map<Long, Map<String, Object>> extendInfos = loadExtendInfo(billId);
        // Keyed by entry row id; it holds the refund amount of the current operation for each row,
        // used below instead of the stored e_refundamt.
        Map<Long,BigDecimal> refundAMTMap = new HashMap<>();
        Map<String, Object> customParams = task.getCustomParams();
        Map<String, Object> payScheParams = new HashMap<>(4);
        Set<Long> clearDraftPayIdSet = new HashSet<>(16);
        // Without custom parameters, refundAMTMap, payScheParams and clearDraftPayIdSet stay
        // empty, so refunds fall back to stored values or zero and no schedule or clearing flags
        // are set.
        if (null != customParams){
            Object refundrowamts = customParams.get("refundrowamts");
            if (refundrowamts instanceof Map){
                refundAMTMap.putAll((Map<Long,BigDecimal>)refundrowamts);
            }
            // The four schedule keys are copied only when isPayScheBack is present, and
            // payScheParams being non-empty later decides whether the rows carry them.
            Object isPayScheBack = customParams.get("isPayScheBack");
            if(isPayScheBack != null){
                payScheParams.put("isPayScheBack",customParams.get("isPayScheBack"));
                payScheParams.put("payScheOPType",customParams.get("payScheOPType"));
                payScheParams.put("payScheRelease",customParams.get("payScheRelease"));
                payScheParams.put("delPayApplyBillIds",customParams.get("delPayApplyBillIds"));
            }
            // Holds the ids of pay bills whose draft data should be cleared. A row gets clearDraft
            // true only when its bill id is in this set.
            Set<Long> draftPayIdSet = (Set<Long>) customParams.get("clearDraftPayIdSet");
            if (EmptyUtil.isNoEmpty(draftPayIdSet)){
                clearDraftPayIdSet.addAll(draftPayIdSet);
            }

        }
       
        // 单据明细处理
        for (int j = 0; j < entry.size(); j++) {
            DynamicObject row = entry.get(j);
            // 反写下游才需要的数据
            Map<String, Object> disposeRowInfo = new HashMap<>(50);
            // The success flag is worked out once per bill, so every row of a bill carries the
            // same value.
            disposeRowInfo.put("issuccess", isSuccess);
            String srcBillType = paymentBill.getString("sourcebilltype");
            disposeRowInfo.put("sourceentity", srcBillType);
            disposeRowInfo.put("sourcebillid", paymentBill.getLong("sourcebillid"));
            disposeRowInfo.put("sourcepk", row.getLong("e_sourcebillid"));
            disposeRowInfo.put("sourceentrypk", row.getLong("e_sourcebillentryid"));
            disposeRowInfo.put("sourceentryno", row.getLong("e_corebillentryseq"));
            disposeRowInfo.put("corebilltype", row.getString("e_corebilltype"));
            disposeRowInfo.put("corebillno", row.getString("e_corebillno"));
            // 添加核心单据信息
            disposeRowInfo.put("corebillid", row.getLong("e_corebillid"));
            disposeRowInfo.put("corebillentryid", row.getLong("e_corebillentryid"));
            // 添加付款类型--摘要
            disposeRowInfo.put("paymentbiztype", null==row.getDynamicObject("e_paymenttype")?"":row.getDynamicObject("e_paymenttype").getString("biztype"));

            // Row sequence is 1-based, following the position in the entry collection.
            disposeRowInfo.put("entryseq", j + 1);
            disposeRowInfo.put("currencypk", paymentBill.getLong("currency.id"));
            BigDecimal amount = row.getBigDecimal("e_actamt");
            // The test is written as a literal ending with the operation value, so it matches when
            // the value equals "cancelPay", "refund" or "renote", as well as any trailing part of
            // those words. Example: operation "refund", source pm_purorderbill, e_actamt 500 gives
            // amount -500.
            if (("cancelPay".endsWith(operate) || "refund".endsWith(operate) || "renote".endsWith(operate)) && (
                    "pm_purorderbill".equals(srcBillType)
                            || "ap_payapply".equals(srcBillType))) {
                amount = amount.negate();
            }
            // For ap_payapply sources under REFUND or RENOTE, the negated refund amount replaces
            // the paid amount. Example: e_refundamt 120 gives amount -120, whatever e_actamt
            // holds.
            if(StringUtils.isNotEmpty(operate) && (WriteBackOperateEnum.REFUND.getValue().equals(operate) || WriteBackOperateEnum.RENOTE.getValue().equals(operate)) && "ap_payapply".equals(srcBillType)){
                disposeRowInfo.put("amount", row.getBigDecimal("e_refundamt").negate());
            }else{
                disposeRowInfo.put("amount", amount);
            }

            disposeRowInfo.put("localamt", row.getBigDecimal("e_localamt"));
            disposeRowInfo.put("payableamt", row.getBigDecimal("e_payableamt"));
            disposeRowInfo.put("payablelocamt", row.getBigDecimal("e_payablelocamt"));
           
            // Cancel operations send the negated amount for this row from refundrowamts, and
            // validate operations send it unsigned. A row missing from the map sends zero.
            // Example: refundrowamts {rowId: 80} gives -80 for CANCELREFUND and 80 for
            // REFUNDVALIDATE. All other operations send the stored e_refundamt.
            if(StringUtils.isNotEmpty(operate) && (WriteBackOperateEnum.CANCELREFUND.getValue().equals(operate)||WriteBackOperateEnum.CANCELRENOTE.getValue().equals(operate))){
                BigDecimal bigDecimal = refundAMTMap.get(row.getLong("id"));
                //计算本次删除的退款金额，多次部分退款处理
                disposeRowInfo.put("refundamt", bigDecimal == null ? BigDecimal.ZERO:bigDecimal.negate());
            }else if(StringUtils.isNotEmpty(operate) && (WriteBackOperateEnum.RENOTEVALIDATE.getValue().equals(operate) ||WriteBackOperateEnum.REFUNDVALIDATE.getValue().equals(operate))){
                 BigDecimal bigDecimal = refundAMTMap.get(row.getLong("id"));
                //多次部分退款处理
                disposeRowInfo.put("refundamt", bigDecimal == null ? BigDecimal.ZERO:bigDecimal);
            }else{
                disposeRowInfo.put("refundamt", row.getBigDecimal("e_refundamt"));
            }
            disposeRowInfo.put("refunddes", row.getString("e_refunddes"));
            // Target fields identify this payment bill and entry row, so the receiving service can
            // tie its update back to the row that caused it.
            disposeRowInfo.put("targetentity", "cas_paybill");
            disposeRowInfo.put("targetpk", paymentBill.getPkValue());
            disposeRowInfo.put("targetentrypk", row.getPkValue());
            disposeRowInfo.put("operate", operate);
            disposeRowInfo.put("reason", paymentBill.getString("reason"));
            // When CasHelper judges the payment identity empty, the value itself is passed, which
            // may be null. Otherwise only its id is passed.
            disposeRowInfo.put("paymentidentify",CasHelper.isEmpty(paymentBill.getDynamicObject("paymentidentify"))?paymentBill.getDynamicObject("paymentidentify"):paymentBill.getDynamicObject("paymentidentify").getLong("id"));
            disposeRowInfo.put("renote_recbill", renote_recbill);
            // isfullrefund is added only when the caller supplied it, so receivers must handle the
            // key being absent.
            if (null != customParams) {
                Object isfullrefund = customParams.get("isfullrefund");
                if (isfullrefund != null) {
                    disposeRowInfo.put("isfullrefund", isfullrefund);
                }
            }
            disposeRowInfo.put("targetbillno", paymentBill.getString("billno"));
            disposeRowInfo.put("bizdate", paymentBill.getDate("bizdate"));
            disposeRowInfo.put("paydate", paymentBill.getDate("paydate"));
            // Missing base-data references are sent as 0L rather than null, here and for the other
            // org, bank, settlement type and currency fields below.
            disposeRowInfo.put("org", null == paymentBill.getDynamicObject("org") ? 0L : paymentBill.getDynamicObject("org").getPkValue());
            disposeRowInfo.put("openorg", null == paymentBill.getDynamicObject("openorg") ? 0L : paymentBill.getDynamicObject("openorg").getPkValue());
            disposeRowInfo.put("payeracctbank", null == paymentBill.getDynamicObject("payeracctbank") ? 0L : paymentBill.getDynamicObject("payeracctbank").getPkValue());
            // The account number is only added when a payer account is set; otherwise the key is
            // absent.
            if(null != paymentBill.getDynamicObject("payeracctbank")){
                disposeRowInfo.put("payeracctbankno", paymentBill.getDynamicObject("payeracctbank").getString("bankaccountnumber"));
            }
            disposeRowInfo.put("payerbank",  null == paymentBill.getDynamicObject("payerbank") ? 0L:paymentBill.getDynamicObject("payerbank").getPkValue());
            disposeRowInfo.put("exchangerate", paymentBill.getBigDecimal("exchangerate"));
            disposeRowInfo.put("entrustorg", null == paymentBill.getDynamicObject("entrustorg") ? 0L:paymentBill.getDynamicObject("entrustorg").getPkValue());
            disposeRowInfo.put("settletype", null == paymentBill.getDynamicObject("settletype") ? 0L : paymentBill.getDynamicObject("settletype").getPkValue());
            disposeRowInfo.put("agreedrate", paymentBill.getBigDecimal("agreedrate"));
            // 付款统计币
            disposeRowInfo.put("dpcurrency", null == paymentBill.getDynamicObject("dpcurrency") ? 0L:paymentBill.getDynamicObject("dpcurrency").getPkValue());
            disposeRowInfo.put("dpexchangerate", paymentBill.getBigDecimal("dpexchangerate"));
            disposeRowInfo.put("isdiffcur", paymentBill.getBoolean("isdiffcur"));
            disposeRowInfo.put("dpamt", paymentBill.getBigDecimal("dpamt"));
            disposeRowInfo.put("dplocalamt", paymentBill.getBigDecimal("dplocalamt"));
            // 银行信息
            disposeRowInfo.put("lossamt", paymentBill.getBigDecimal("lossamt"));
            disposeRowInfo.put("fee", paymentBill.getBigDecimal("fee"));
            disposeRowInfo.put("feecurrency", null == paymentBill.getDynamicObject("feecurrency")? 0L:paymentBill.getDynamicObject("feecurrency").getPkValue());
            disposeRowInfo.put("iscommitbe", paymentBill.getBoolean("iscommitbe"));
            disposeRowInfo.put("bankreturnmsg", paymentBill.getString("bankreturnmsg"));
            disposeRowInfo.put("isfromwriteoff", paymentBill.getBoolean("isfromwriteoff"));
            disposeRowInfo.put("matchflag", paymentBill.getString("matchflag"));
            // The draft keys (settletnumber, draftBills, clearDraft, paymentselectedbill) are only
            // present when the bill has linked draft bills.
            DynamicObjectCollection draftBillColl = paymentBill.getDynamicObjectCollection("draftbill");
            if(!CollectionUtils.isEmpty(draftBillColl)){
                // Collects the non-null referenced draft bills into a Set, so the same draft
                // referenced twice appears once.
                Set<DynamicObject> draftBills = draftBillColl.stream()
                        .filter(draftRow -> draftRow.getDynamicObject("fbasedataid") != null)
                        .map(draftRow -> draftRow.getDynamicObject("fbasedataid"))
                        .collect(Collectors.toSet());
                // Joins the draft numbers with commas. The result is handed to
                // StringHelper.subString with the bound 2000 before it is stored.
                String settleNumber = draftBills.stream().map(draft -> draft.getString("draftbillno")).collect(Collectors.joining(","));
                logger.info("=======1.单笔付款单的反写务处理，添加反写结算号:{}",settleNumber);
                disposeRowInfo.put("settletnumber", StringHelper.subString(settleNumber,2000));//元数据长度
                disposeRowInfo.put("draftBills", draftBills);
                disposeRowInfo.put("clearDraft",clearDraftPayIdSet.contains(payBillId));

                //判断票据是否由付款单选择
                DynamicObjectCollection cas_draftinfos = paymentBill.getDynamicObjectCollection("cas_draftinfo");
                // Only a DELETE operation with draft-info rows checks the draft log; every other
                // case sends "N".
                if(EmptyUtil.isNoEmpty(cas_draftinfos) &&cas_draftinfos.size() > 0 && WriteBackOperateEnum.DELETE.getValue().equals(operate)){
                    // Gathers the non-empty draft log ids recorded on the bill's draft-info rows.
                    List<Long> billLogList = cas_draftinfos.stream().filter(e -> EmptyUtil.isNoEmpty(e.getLong("draftbilllogid"))).map(e -> e.getLong("draftbilllogid")).collect(Collectors.toList());
                    // Matches log records among those ids whose source is this very payment bill.
                    // Any match means the drafts were picked on the payment bill itself, which
                    // sends "Y".
                    DynamicObjectCollection paySelectDraftLog = QueryServiceHelper.query("cdm_draftbill_log", "id,sourcebilltype,bizbillno", new QFilter[]{new QFilter("id", "in", billLogList), new QFilter("sourcebilltype", "=", "cas_paybill"), new QFilter("sourcebillid", "=", Long.valueOf(paymentBill.getLong("id")))});
                    if(EmptyUtil.isNoEmpty(paySelectDraftLog) && paySelectDraftLog.size()>0){
                        disposeRowInfo.put("paymentselectedbill", "Y");//付款方选择
                    }else{
                        disposeRowInfo.put("paymentselectedbill", "N");//付款方未选择
                    }
                }else{
                    disposeRowInfo.put("paymentselectedbill", "N");//付款方未选择
                }

            }
            DynamicObject settleType = paymentBill.getDynamicObject("settletype");
            // Credit settlement adds the bill number, actual paid amount and description. It also
            // replaces any draft-derived settletnumber with the bill's own settletnumber, because
            // this step runs after the draft block.
            if (PayBillHepler.isCreditSettlement(settleType)) {
                disposeRowInfo.put("billno", paymentBill.getString("billno"));
                disposeRowInfo.put("actpayamt", paymentBill.getBigDecimal("actpayamt"));
                logger.info("=======2.单笔付款单的反写务处理，添加反写结算号:{}",paymentBill.getString("settletnumber"));             //存储信用证结算号
                disposeRowInfo.put("settletnumber", paymentBill.getString("settletnumber"));
                disposeRowInfo.put("description", paymentBill.getString("description"));

            }
            // A settlement type that isLCSettlement accepts for CREDITOPEN also sends the bill's
            // own settletnumber, which again overrides a draft-derived one.
            if (PayBillHepler.isLCSettlement(settleType, SettleMentTypeEnum.CREDITOPEN)) {
                disposeRowInfo.put("settletnumber", paymentBill.getString("settletnumber"));
            }
            // In this single-bill path the schedule keys keep their camelCase names and include
            // delPayApplyBillIds.
            if (payScheParams.size() > 0){
                disposeRowInfo.put("isPayScheBack", payScheParams.get("isPayScheBack"));
                disposeRowInfo.put("payScheRelease", payScheParams.get("payScheRelease"));
                disposeRowInfo.put("payScheOPType", payScheParams.get("payScheOPType"));
                disposeRowInfo.put("delPayApplyBillIds", payScheParams.get("delPayApplyBillIds"));
            }
            // Extension data for this entry row is merged last, before the payee data, so its keys
            // overwrite any same-named keys set above.
            Map<String, Object> extendInfo = extendInfos.get(row.getLong("id"));
            if (extendInfo != null && extendInfo.size() > 0) {
                disposeRowInfo.putAll(extendInfo);
            }
            // Payee fields are added after the extension data, so for fr_glreim_paybill sources
            // they take precedence over same-named extension keys.
            putReceiveInfo(disposeRowInfo, paymentBill);
            disposeData.add(disposeRowInfo);
        }

        // Only the first row is logged, or null when the bill has no entries.
        Map<String, Object> logParam = !disposeData.isEmpty() ? disposeData.get(0) : null;
        logger.info("------反写参数：map："+ SerializationUtils.toJsonString(logParam));
        return new Object[]{disposeData};
    }

    /**
     * Handles a task that names several bills. They are loaded in one query, linked receipt bills
     * are fetched once, and each bill's rows are appended in the order the loader returns the
     * bills. Ids that match no bill produce no rows.
     */
    private Object[] batchBillProcess(WriteBackTask task) {
        Long[] billPks = task.getBillPks();
        WriteBackOperateEnum wbopEnum = task.getOperation();
        final Map<String, Object> customParams = task.getCustomParams();
        DynamicObject[] paybills = BusinessDataServiceHelper.load("cas_paybill", BILL_FIELDS,
                new QFilter[]{ new QFilter("id", "in", billPks)});

        Map<Long, Set<Long>> renotRecIdMap = getRenoteRecBills(paybills, wbopEnum);

        List<Map<String, Object>> list = new ArrayList<>();
        for(int i=0;i<paybills.length;i++){
            DynamicObject paybill = paybills[i];
            long pkId = paybill.getLong("id");
            // Extension data is loaded per bill, so each call to genDisposeData only sees the rows
            // of its own bill.
            Map<Long, Map<String, Object>> extendInfo = loadExtendInfo(pkId);
            list.addAll(genDisposeData(paybill, wbopEnum, customParams, renotRecIdMap, extendInfo));
        }

        return new Object[]{list};
    }

    /**
     * Builds the row maps for one loaded bill; both batch routes use it. It differs from
     * singleBillProcess in that it reads linked receipt bills from the shared map, and it omits
     * the core bill, payment type and entry sequence fields.
     */
    private List<Map<String,Object>> genDisposeData(DynamicObject paybill,WriteBackOperateEnum wbopEnm,final Map<String, Object> customParams,Map<Long, Set<Long>> renotRecIdMap,Map<Long, Map<String, Object>> extendInfo) {
        List<Map<String, Object>> disposeData = new ArrayList<>();

        long pkId = paybill.getLong("id");
        String billStatus = paybill.getString("billStatus");
        String srcBillType = paybill.getString("sourcebilltype");
        Long sourceBillId = paybill.getLong("sourcebillid");
        Long currenyId = paybill.getLong("currency.id");
        String reason = paybill.getString("reason");
        DynamicObjectCollection entry = paybill.getDynamicObjectCollection("entry");
        // Null when the bill has no entry in the shared map, so renote_recbill can be null here
        // rather than an empty set.
        Set<Long> recIds = renotRecIdMap.get(pkId);

        // As for a single bill: PAYVALIDATE counts as successful and CANCELPAYVALIDATE does not,
        // whatever the status; any other operation counts only on a bill in PAY status.
        boolean isSuccess = BillStatusEnum.PAY.getValue().equals(billStatus) ? WriteBackOperateEnum.CANCELPAYVALIDATE != wbopEnm : WriteBackOperateEnum.PAYVALIDATE == wbopEnm;
        // Operation values are compared as strings below, as in the single-bill path.
        final String operation = wbopEnm.getValue();
        Map<Long,BigDecimal> refundAMTMap = new HashMap<>();
        Map<String, Object> payScheParams = new HashMap<>(4);
        Set<Long> clearDraftPayIdSet = new HashSet<>(16);
        if (null != customParams){
            Object refundrowamts = customParams.get("refundrowamts");
            if (refundrowamts instanceof Map){
                refundAMTMap.putAll((Map<Long,BigDecimal>)refundrowamts);
            }
            Object isPayScheBack = customParams.get("isPayScheBack");
            if(isPayScheBack != null){
                payScheParams.put("isPayScheBack",customParams.get("isPayScheBack"));
                payScheParams.put("payScheOPType",customParams.get("payScheOPType"));
                payScheParams.put("payScheRelease",customParams.get("payScheRelease"));
                payScheParams.put("delPayApplyBillIds",customParams.get("delPayApplyBillIds"));
            }
            Set<Long> draftPayIdSet = (Set<Long>) customParams.get("clearDraftPayIdSet");
            if (EmptyUtil.isNoEmpty(draftPayIdSet)){
                clearDraftPayIdSet.addAll(draftPayIdSet);
            }
        }
        // One map per entry row; header values are read once above and repeated on every row.
        for(DynamicObject row :entry){
            //反写下游才需要的数据
            Map<String, Object> disposeRowInfo = new HashMap<>(64);
            disposeRowInfo.put("issuccess", isSuccess);
            disposeRowInfo.put("sourceentity", srcBillType);
            disposeRowInfo.put("sourcebillid", sourceBillId);
            disposeRowInfo.put("sourcepk", row.getLong("e_sourcebillid"));
            disposeRowInfo.put("sourceentrypk", row.getLong("e_sourcebillentryid"));
            disposeRowInfo.put("sourceentryno", row.getLong("e_corebillentryseq"));
            // Currency is sent as the id read from currency.id rather than the base-data object.
            disposeRowInfo.put("currencypk", currenyId);
            BigDecimal amount = row.getBigDecimal("e_actamt");
            // Same suffix test and sign rule as the single-bill path; for example "cancelPay" with
            // source ap_payapply and e_actamt 300 gives -300.
            if (("cancelPay".endsWith(operation) || "refund".endsWith(operation)|| "renote".endsWith(operation)) && (
                    "pm_purorderbill".equals(srcBillType)
                            || "ap_payapply".equals(srcBillType))) {
                amount = amount.negate();
            }
            if(StringUtils.isNotEmpty(operation) && (WriteBackOperateEnum.REFUND.getValue().equals(operation) || WriteBackOperateEnum.RENOTE.getValue().equals(operation)) && "ap_payapply".equals(srcBillType)){
                disposeRowInfo.put("amount", row.getBigDecimal("e_refundamt").negate());
            }else{
                disposeRowInfo.put("amount", amount);
            }
            disposeRowInfo.put("localamt", row.getBigDecimal("e_localamt"));
            disposeRowInfo.put("payableamt", row.getBigDecimal("e_payableamt"));
            disposeRowInfo.put("payablelocamt", row.getBigDecimal("e_payablelocamt"));

            // Looked up once per row, then negated for cancel operations, used as is for validate
            // operations, or ignored in favour of e_refundamt; a missing row gives zero in the
            // first two cases.
            BigDecimal bigDecimal = refundAMTMap.get(row.getLong("id"));
            if(StringUtils.isNotEmpty(operation) && (WriteBackOperateEnum.CANCELREFUND.getValue().equals(operation)||WriteBackOperateEnum.CANCELRENOTE.getValue().equals(operation))){
                disposeRowInfo.put("refundamt", bigDecimal == null?BigDecimal.ZERO:bigDecimal.negate());
            }else if(StringUtils.isNotEmpty(operation) && (WriteBackOperateEnum.RENOTEVALIDATE.getValue().equals(operation)||WriteBackOperateEnum.REFUNDVALIDATE.getValue().equals(operation))){
                //多次部分退款处理
                disposeRowInfo.put("refundamt", bigDecimal == null?BigDecimal.ZERO:bigDecimal);
            } else{
                disposeRowInfo.put("refundamt", row.getBigDecimal("e_refundamt"));
            }
            disposeRowInfo.put("refunddes", row.getString("e_refunddes"));
            disposeRowInfo.put("targetentity", "cas_paybill");
            // The target key here is the primitive id read from the bill, not the object returned
            // by getPkValue.
            disposeRowInfo.put("targetpk", pkId);
            disposeRowInfo.put("targetentrypk", row.getPkValue());
            disposeRowInfo.put("operate", operation);
            disposeRowInfo.put("reason", reason);
            disposeRowInfo.put("paymentidentify",CasHelper.isEmpty(paybill.getDynamicObject("paymentidentify"))?paybill.getDynamicObject("paymentidentify"):paybill.getDynamicObject("paymentidentify").getLong("id"));
            // The same receipt-bill set, or null, is shared by every row of the bill.
            disposeRowInfo.put("renote_recbill", recIds);
            if(null != customParams){
                Object isfullrefund = customParams.get("isfullrefund");
                if(isfullrefund != null){
                    disposeRowInfo.put("isfullrefund", isfullrefund);
                }
            }
            disposeRowInfo.put("targetbillno", paybill.getString("billno"));
            disposeRowInfo.put("bizdate", paybill.getDate("bizdate"));
            disposeRowInfo.put("paydate", paybill.getDate("paydate"));
            disposeRowInfo.put("org", null == paybill.getDynamicObject("org")?0L:paybill.getDynamicObject("org").getPkValue());
            disposeRowInfo.put("openorg",null == paybill.getDynamicObject("openorg")?0L: paybill.getDynamicObject("openorg").getPkValue());
            disposeRowInfo.put("payeracctbank", null == paybill.getDynamicObject("payeracctbank")?0L:paybill.getDynamicObject("payeracctbank").getPkValue());
            if(null != paybill.getDynamicObject("payeracctbank")){
                disposeRowInfo.put("payeracctbankno", paybill.getDynamicObject("payeracctbank").getString("bankaccountnumber"));
            }
            disposeRowInfo.put("payerbank",  null == paybill.getDynamicObject("payerbank") ?0L:paybill.getDynamicObject("payerbank").getPkValue());
            disposeRowInfo.put("exchangerate", paybill.getBigDecimal("exchangerate"));
            disposeRowInfo.put("entrustorg", null == paybill.getDynamicObject("entrustorg")?0L:paybill.getDynamicObject("entrustorg").getPkValue());
            disposeRowInfo.put("settletype", null == paybill.getDynamicObject("settletype")?0L:paybill.getDynamicObject("settletype").getPkValue());
            disposeRowInfo.put("agreedrate", paybill.getBigDecimal("agreedrate"));
            //付款统计币
            disposeRowInfo.put("dpcurrency",null == paybill.getDynamicObject("dpcurrency")? 0L:paybill.getDynamicObject("dpcurrency").getPkValue());
            disposeRowInfo.put("dpexchangerate", paybill.getBigDecimal("dpexchangerate"));
            disposeRowInfo.put("isdiffcur", paybill.getBoolean("isdiffcur"));
            disposeRowInfo.put("dpamt", paybill.getBigDecimal("dpamt"));
            disposeRowInfo.put("dplocalamt", paybill.getBigDecimal("dplocalamt"));
            // 银行信息
            disposeRowInfo.put("lossamt", paybill.getBigDecimal("lossamt"));
            disposeRowInfo.put("fee", paybill.getBigDecimal("fee"));
            disposeRowInfo.put("feecurrency", null == paybill.getDynamicObject("feecurrency")? 0L:paybill.getDynamicObject("feecurrency").getPkValue());
            disposeRowInfo.put("iscommitbe", paybill.getBoolean("iscommitbe"));
            disposeRowInfo.put("bankreturnmsg", paybill.getString("bankreturnmsg"));
            disposeRowInfo.put("isfromwriteoff", paybill.getBoolean("isfromwriteoff"));
            disposeRowInfo.put("matchflag", paybill.getString("matchflag"));

            // Draft handling matches the single-bill path: deduplicated draft bills, joined
            // numbers, the clearDraft flag from the custom id set, and the Y/N payer-selection
            // flag.
            DynamicObjectCollection draftBillColl = paybill.getDynamicObjectCollection("draftbill");
            if(!CollectionUtils.isEmpty(draftBillColl)){
                Set<DynamicObject> draftBills = draftBillColl.stream()
                        .filter(draftRow -> draftRow.getDynamicObject("fbasedataid") != null)
                        .map(draftRow -> draftRow.getDynamicObject("fbasedataid"))
                        .collect(Collectors.toSet());
                String settleNumber = draftBills.stream().map(draft -> draft.getString("draftbillno")).collect(Collectors.joining(","));
                logger.info("=======1.批量付款单的反写的业务处理，添加反写结算号:{}",settleNumber);
                disposeRowInfo.put("settletnumber", StringHelper.subString(settleNumber,2000));//元数据长度
                disposeRowInfo.put("draftBills", draftBills);
                // True only when the caller listed this bill's id in clearDraftPayIdSet.
                disposeRowInfo.put("clearDraft",clearDraftPayIdSet.contains(pkId));
                //判断票据是否由付款单选择
                DynamicObjectCollection cas_draftinfos = paybill.getDynamicObjectCollection("cas_draftinfo");
                // Only DELETE with draft-info rows queries the draft log; otherwise "N" is sent.
                if(EmptyUtil.isNoEmpty(cas_draftinfos) &&cas_draftinfos.size() > 0 && WriteBackOperateEnum.DELETE.getValue().equals(operation)){
                    List<Long> billLogList = cas_draftinfos.stream().filter(e -> EmptyUtil.isNoEmpty(e.getLong("draftbilllogid"))).map(e -> e.getLong("draftbilllogid")).collect(Collectors.toList());
                    DynamicObjectCollection paySelectDraftLog = QueryServiceHelper.query("cdm_draftbill_log", "id,sourcebilltype,bizbillno", new QFilter[]{new QFilter("id", "in", billLogList), new QFilter("sourcebilltype", "=", "cas_paybill"), new QFilter("sourcebillid", "=", Long.valueOf(paybill.getLong("id")))});
                    if(EmptyUtil.isNoEmpty(paySelectDraftLog) && paySelectDraftLog.size()>0){
                        disposeRowInfo.put("paymentselectedbill", "Y");//付款方选择
                    }else{
                        disposeRowInfo.put("paymentselectedbill", "N");//付款方未选择
                    }
                }else{
                    disposeRowInfo.put("paymentselectedbill", "N");//付款方未选择
                }

            }
            // Credit settlement and CREDITOPEN both set settletnumber from the bill, overriding
            // any draft-derived value written above.
            DynamicObject settleType = paybill.getDynamicObject("settletype");
            if (PayBillHepler.isCreditSettlement(settleType)) {
                disposeRowInfo.put("billno", paybill.getString("billno"));
                disposeRowInfo.put("actpayamt", paybill.getBigDecimal("actpayamt"));
                logger.info("=======2.批量付款单的反写的业务处理，添加反写结算号:{}",paybill.getString("settletnumber"));             //信用证结算号
                disposeRowInfo.put("settletnumber", paybill.getString("settletnumber"));
                disposeRowInfo.put("description", paybill.getString("description"));
            }
            if (PayBillHepler.isLCSettlement(settleType, SettleMentTypeEnum.CREDITOPEN)) {
                disposeRowInfo.put("settletnumber", paybill.getString("settletnumber"));
            }
            // In this path the schedule keys are stored in lower case and delPayApplyBillIds is
            // not sent, so receivers read different key names for single and batch rows.
            if (payScheParams.size() > 0){
                disposeRowInfo.put("ispayscheback", payScheParams.get("isPayScheBack"));
                disposeRowInfo.put("payscheoptype", payScheParams.get("payScheOPType"));
                disposeRowInfo.put("payscherelease", payScheParams.get("payScheRelease"));
            }

            // Extension data for this row overwrites same-named keys, and payee data added next
            // overwrites it in turn.
            Map<String, Object> infoMap = extendInfo.get(row.getLong("id"));
            if (infoMap != null && infoMap.size() > 0) {
                disposeRowInfo.putAll(infoMap);
            }
            putReceiveInfo(disposeRowInfo, paybill);
            disposeData.add(disposeRowInfo);
        }

        // Logs only the first row of this bill, or null for a bill without entries.
        Map<String, Object> logParam = !disposeData.isEmpty() ? disposeData.get(0) : null;
        logger.info("=======批量付款单的反写的业务处理，反写参数第一个对象信息：" + SerializationUtils.toJsonString(logParam));
        return disposeData;
    }

    /**
     * Returns the map, keyed for lookup by pay bill id, that genDisposeData uses for
     * renote_recbill. When some bills are in RENOTE status, only those bills are looked up. When
     * none are, all bills are looked up for a REFUND operation, and an empty map is returned for
     * any other operation. Example: three bills, one in RENOTE, operation REFUND, so only that one
     * bill gets receipt ids.
     */
    private Map<Long, Set<Long>> getRenoteRecBills(DynamicObject[] paybills, WriteBackOperateEnum wbopEnum) {
        // Ids of every loaded bill, used only when no bill is in RENOTE status and the operation
        // is REFUND.
        Long[] ids = Arrays.stream(paybills).parallel().map(d -> d.getLong("id")).toArray(Long[]::new);
        // Ids of the bills whose billstatus equals the RENOTE value.
        Long[] renoteIds = Arrays.stream(paybills).parallel().filter(d -> BillStatusEnum.RENOTE.getValue().equals(d.getString("billstatus"))).map(d -> d.getLong("id")).toArray(Long[]::new);

        Map<Long, Set<Long>> result = new HashMap<>();
        if (EmptyUtil.isEmpty(renoteIds)) {
            if (WriteBackOperateEnum.REFUND.getValue().equals(wbopEnum.getValue())) {
                result = CasBotpHelper.batchGetSrcBillByDestBill(ids, "cas_paybill", "cas_recbill");
            }

        } else {
            // Any RENOTE bill limits the lookup to the RENOTE bills, even under REFUND, so other
            // bills in the batch get no entry in the map.
            result = CasBotpHelper.batchGetSrcBillByDestBill(renoteIds, "cas_paybill", "cas_recbill");
        }
        return result;
    }
    
      //添加收款信息
    private void putReceiveInfo(Map<String, Object> disposeRowInfo,DynamicObject paymentBill) {
        //来源为fr_glreim_paybill时添加收款信息
        String srcBillType = paymentBill.getString("sourcebilltype");
        // Payee fields are added only for bills whose source type is fr_glreim_paybill; for any
        // other source, rows carry no payee keys.
        if ("fr_glreim_paybill".equals(srcBillType)){
            disposeRowInfo.put("payeename", paymentBill.getString("payeename"));//收款单位
            disposeRowInfo.put("payeebanknum", paymentBill.getString("payeebanknum"));//收款人账号
            disposeRowInfo.put("payeeacctbank", paymentBill.getString("payeeacctbank"));//收款账号开户行
            disposeRowInfo.put("payeeacctcash", paymentBill.getString("payeeacctcash"));
            disposeRowInfo.put("payeebankname", paymentBill.getString("payeebankname"));//收款银行网点
            DynamicObject payeeBank = paymentBill.getDynamicObject("payeebank");//收款银行联行
            // The payee bank id is added only when the bank is set, so the key is absent rather
            // than 0L when it is missing.
            if (payeeBank!=null){
                disposeRowInfo.put("payeebank", payeeBank.getPkValue());
            }
        }    
    }

    }
