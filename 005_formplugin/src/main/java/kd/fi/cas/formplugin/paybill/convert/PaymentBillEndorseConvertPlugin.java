/*
 * Builds the detail rows of a target draft-bill business document from a source pay bill
 * ("cas_paybill") during a bill conversion, then checks the result against the pay bill.
 * afterBuildQueryParemeter adds the draft field to the source query. afterFieldMapping then
 * reloads the pay bill for each target bill and collects its receivable drafts with their amounts,
 * taken from the "cas_draftinfo" entries when present and otherwise from the "draftbill" rows. It
 * fills "entrys" from those drafts. In auto-allocation mode it swaps rows for drafts owned by
 * other companies for receivable bills generated from the allocation. Totals and row counts are
 * recomputed and compared with the pay bill, and any mismatch throws KDBizException. It finally
 * sets the draft type and split flags.
 */
package kd.fi.cas.formplugin.paybill.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.consts.Constants;
import kd.fi.cas.util.DraftBillUtils;
import kd.fi.cas.util.EmptyUtil;

public class PaymentBillEndorseConvertPlugin extends AbstractConvertPlugIn {
    private static final Log logger = LogFactory.getLog(PaymentBillEndorseConvertPlugin.class);

    /**
     * Name of the multi-value field on the pay bill whose rows carry each draft under
     * "fbasedataid". It is used both for the extra query field and for the collection read in
     * afterFieldMapping.
     */
    protected String getSourceKey() {
        return "draftbill";
    }

    /**
     * Field on each target "entrys" row that receives the draft object.
     */
    protected String getTargetKey() {
        return "draftbill";
    }


    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // Makes the conversion query also fetch the source draft field, alongside the fields
        // already mapped.
        e.addSrcField(this.getSourceKey());
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        // Handles every target bill of the main target type. For each one it reloads the full
        // source pay bill, so entries and fields outside the mapping query are available.
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        Map<String,String> variables = this.getOption().getVariables();
        // Read once from the conversion options. Each bill starts from this value, and a missing
        // value may be switched on per bill below.
        String autoallocationVar = variables.get("autoallocation");
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            String autoallocation = autoallocationVar;
            DynamicObject targetBill = billDataEntity.getDataEntity();
            List<DynamicObject> srcRows = (List)billDataEntity.getValue("ConvertSource");
            // Only the first source row is used to find the pay bill's primary key. All further
            // data comes from the reloaded bill, not from srcRows.
            Object pkValue = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(pkValue, MetadataServiceHelper.getDataEntityType("cas_paybill"));
            logger.info("PaymentBillEndorseConvertPlugin is start;{}",sourceBill.getString("billno"));
            // With no autoallocation variable, the mode is inferred. It switches on when an
            // audited ("C") draft allocation exists with this pay bill as its source. The inferred
            // value applies only to the current target bill.
            if (EmptyUtil.isEmpty(autoallocation)){
                long payBillId = sourceBill.getLong("id");
                // Only the existence of a matching record matters, so just "id" is queried.
                DynamicObjectCollection drafrtAllocColl = QueryServiceHelper.query("cdm_draftallocation","id", new QFilter[]{
                        new QFilter("sourcebillid","=",payBillId),
                        new QFilter("billstatus", "=", "C")
                });
                if (EmptyUtil.isNoEmpty(drafrtAllocColl)){
                    autoallocation = "true";
                }
            }
            // Groups transfer amounts by draft number, only for receivable drafts whose company
            // differs from the pay bill's org. Repeated numbers append to the same list.
            Map<String,List<BigDecimal>> draftDraftBillnoAndAmountMap = new HashMap<>(8);
            DynamicObjectCollection sourceFieldRows = sourceBill.getDynamicObjectCollection(this.getSourceKey());
            // Keyed by draft id. If a draft appears twice, the later amount overwrites the earlier
            // one, while casPayAmountSum still adds both. For example, 100 and then 50 for draft 5
            // gives a sum of 150 but a map entry of 50, so the final total check fails.
            Map<Long,BigDecimal> transAmoutMap = new HashMap<>();
            // Filled only from "cas_draftinfo" entries. In the fallback branch it stays empty, so
            // rows get a null billlogid.
            Map<Long,Long> logIdMap = new HashMap<>();
            long payOrgId = sourceBill.getDynamicObject("org").getLong("id");
            // Number of receivable drafts not owned by the pay bill's org. In auto mode it must
            // equal the number of generated receivable bills found.
            int payEntryBillSize = 0;
            BigDecimal casPayAmountSum = BigDecimal.ZERO;
            DynamicObjectCollection entryEntitys = sourceBill.getDynamicObjectCollection("cas_draftinfo");
            // With "cas_draftinfo" entries, each draft's amount is the entry's transamount, which
            // may be less than the draft's face amount. Without them, the draft's full "amount" is
            // used.
            if (EmptyUtil.isNoEmpty(entryEntitys) && entryEntitys.size() > 0){
                payEntryBillSize = (int)entryEntitys.stream().filter(draft -> {
                    return DraftBillUtils.isReceiveBill(draft.getDynamicObject("draftbillinfo").getString("rptype"));
                }).filter(x -> payOrgId != x.getDynamicObject("draftbillinfo").getDynamicObject("company").getLong("id")).count();
                for (DynamicObject entryEntity : entryEntitys) {
                    DynamicObject draftbillinfo = entryEntity.getDynamicObject("draftbillinfo");
                    if (EmptyUtil.isNoEmpty(draftbillinfo) && DraftBillUtils.isReceiveBill(draftbillinfo.getString("rptype"))){
                        BigDecimal transamount = entryEntity.getBigDecimal("transamount");
                        casPayAmountSum = casPayAmountSum.add(transamount);
                        String draftBillno = draftbillinfo.getString("draftbillno");
                        transAmoutMap.put(draftbillinfo.getLong("id"),transamount);
                        logIdMap.put(draftbillinfo.getLong("id"),entryEntity.getLong("draftbilllogid"));
                        long draftbillOrgId = draftbillinfo.getDynamicObject("company").getLong("id");
                        if (payOrgId != draftbillOrgId){
                            if (!draftDraftBillnoAndAmountMap.containsKey(draftBillno)){
                                List<BigDecimal> list = new ArrayList<>();
                                list.add(transamount);
                                draftDraftBillnoAndAmountMap.put(draftBillno,list);
                            }else {
                                draftDraftBillnoAndAmountMap.get(draftBillno).add(transamount);
                            }
                        }
                    }
                }
            }else {
                payEntryBillSize = (int)sourceFieldRows.stream().filter(draft -> {
                    return DraftBillUtils.isReceiveBill(draft.getDynamicObject("fbasedataid").getString("rptype"));
                }).filter(x -> payOrgId != x.getDynamicObject("fbasedataid").getDynamicObject("company").getLong("id")).count();
                for (DynamicObject srcFieldRow : sourceFieldRows) {
                    // The id is read before the receivable check, but it is only stored for
                    // receivable drafts.
                    long id = srcFieldRow.getDynamicObject("fbasedataid").getLong("id");
                    DynamicObject fbasedataid = srcFieldRow.getDynamicObject("fbasedataid");
                    if (!DraftBillUtils.isReceiveBill(fbasedataid.getString("rptype"))){
                        continue;
                    }
                    BigDecimal transamount = fbasedataid.getBigDecimal("amount");
                    casPayAmountSum = casPayAmountSum.add(transamount);
                    String billno = fbasedataid.getString("draftbillno");
                    transAmoutMap.put(id,transamount);
                    long draftbillOrgId = fbasedataid.getDynamicObject("company").getLong("id");
                    if (payOrgId != draftbillOrgId){
                        if (!draftDraftBillnoAndAmountMap.containsKey(billno)){
                            List<BigDecimal> list = new ArrayList<>();
                            list.add(transamount);
                            draftDraftBillnoAndAmountMap.put(billno,list);
                        }else {
                            draftDraftBillnoAndAmountMap.get(billno).add(transamount);
                        }
                    }
                }
            }
            // 付款单结算号中非本公司应收票据张数
            logger.info("payEntryBillSize is:{}",payEntryBillSize);
            BigDecimal draftAmt = Constants.ZERO;
            int draftcount = 0;
            // Every non-"paybill" row that has an amount in transAmoutMap is added here; a row
            // without one gets no detail row.
            for (DynamicObject srcFieldRow : sourceFieldRows) {

                // Rows typed "paybill" and drafts with no collected amount are skipped. Rows are
                // added in the order of the "draftbill" field, not of "cas_draftinfo".
                if ("paybill".equals(((DynamicObject) srcFieldRow.get("fbasedataid")).getString("rptype"))
                        || !transAmoutMap.containsKey(((DynamicObject) srcFieldRow.get("fbasedataid")).getLong("id"))){
                    continue;
                }
                DynamicObject entry = targetBill.getDynamicObjectCollection("entrys").addNew();
                BigDecimal amount = transAmoutMap.get(((DynamicObject) srcFieldRow.get("fbasedataid")).getLong("id"));
                DynamicObject draftBill = srcFieldRow.getDynamicObject("fbasedataid");
                entry.set(this.getTargetKey(), draftBill);
                entry.set("billamt",transAmoutMap.get(((DynamicObject) srcFieldRow.get("fbasedataid")).getLong("id")));
                // Keeps the draft's status from before this business document, alongside the
                // pre-lock log id from the pay bill entry.
                entry.set("oldstatus",((DynamicObject) srcFieldRow.get("fbasedataid")).get("draftbillstatus"));
                entry.set("billlogid",logIdMap.get(((DynamicObject) srcFieldRow.get("fbasedataid")).getLong("id")));
                entry.set("draftbillacct", EmptyUtil.isEmpty(draftBill) ? null : draftBill.getDynamicObject("bankaccount"));
                draftAmt = draftAmt.add(amount);
                draftcount ++;
            }
            targetBill.set("billtype","747565928803545088");
            // Provisional values. Amount and draftcount are recomputed from the final rows further
            // down, after auto-allocation may have removed or added rows.
            targetBill.set("amount",draftAmt);
            targetBill.set("draftcount",draftcount);
            // Any failure while reading the creator or modifier is only logged, so the conversion
            // continues with whatever creator the mapping produced.
            try {
                // This test is true only when the value is "true".
                if ("true".equals(autoallocation)){
                    DynamicObject creator = targetBill.getDynamicObject("creator");
                    if (EmptyUtil.isEmpty(creator)){
                        logger.info("creator is null");
                    }
                }
                DynamicObject modifier = sourceBill.getDynamicObject("modifier");
                if (EmptyUtil.isNoEmpty(modifier)){
                    logger.info("userId is that:{}",modifier.getLong("id"));
                    // The pay bill's last modifier becomes both creator and modifier of the target
                    // bill.
                    targetBill.set("creator", modifier);
                    targetBill.set("modifier", modifier);
                }
            }catch (Exception ex){
                logger.error("has error get userId",ex );
            }
            // 来源付款单的业务日期回写到业务处理完成日期
            targetBill.set("bizfinishdate", sourceBill.getDate("bizdate"));

            //付款单中的应收票据筛选
            DynamicObject[] draftBills = sourceBill.getDynamicObjectCollection("draftbill").stream().filter(draft -> {
                // Receivable drafts are taken from the "draftbill" field even when the amounts
                // came from "cas_draftinfo".
                return DraftBillUtils.isReceiveBill(draft.getDynamicObject("fbasedataid").getString("rptype"));
            }).map(d ->{return d.getDynamicObject("fbasedataid");}).toArray(DynamicObject[] :: new);
            // Stays null unless auto-allocation is on.
            DynamicObject[] receivableBills = null;
            if ("true".equals(autoallocation)){
                // 调度背书生成的应收票据筛选
                List<String> draftBillIds = Arrays.stream(draftBills).map(d -> d.getString("draftbillno")).collect(Collectors.toList());
                QFilter draftBillNoFilter = new QFilter("draftbillno", "in", draftBillIds);
                QFilter draftBillStatusFilter = new QFilter("draftbillstatus", "=", "registered");
                QFilter rptypeFilter = new QFilter("rptype", "=", "receivebill");
                // Generated bills must be registered receivable drafts owned by the pay bill's
                // org. They must be audited, created from an allocation, and linked back to this
                // pay bill through innerendorsecaspayid.
                QFilter companyFilter = new QFilter("company","=",sourceBill.getDynamicObject("org").getPkValue());
                QFilter draftStatusFilter = new QFilter("billstatus","=","C");
                if (null != transAmoutMap && transAmoutMap.size() > 0){
                    // Built from distinct values, so two drafts with equal amounts contribute a
                    // single value to the "in" condition.
                    Set<BigDecimal> draftBillAmounts = new HashSet<>(transAmoutMap.values());
                    QFilter lockAmountFilter = new QFilter("amount","in",draftBillAmounts);
                    draftStatusFilter.and(lockAmountFilter);
                }
                QFilter isFormAllocFilter = new QFilter("isfromalloc","=",'1');
                QFilter draftbillIdSetFilter = new QFilter("innerendorsecaspayid","=",sourceBill.getLong("id"));

                receivableBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,amount,rptype,issplit,subbillrange,draftbillno,availableamount",
                        new QFilter[]{draftBillNoFilter, draftBillStatusFilter, rptypeFilter, companyFilter, draftStatusFilter, isFormAllocFilter, draftbillIdSetFilter});
                if (null != receivableBills && 0 < receivableBills.length){
                    logger.info("receivableBills is:{}", SerializationUtils.toJsonString(receivableBills));
                    // One generated bill is expected per draft owned by another company. For
                    // example, a pay bill with 3 receivable drafts, 2 of them from other
                    // companies, must find exactly 2 generated bills.
                    if (payEntryBillSize != receivableBills.length){
                        throw new KDBizException(ResManager.loadKDString("调度背书生成的应收票据与付款单发生调度的票据张数不相同。",
                                "PaymentBillEndorseConvertPlugin_4", "fi-cas-formplugin", new Object[0]));
                    }
                    // 删除票据公司不是付款单组织的明细行
                    DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entrys");
                    // Drops every row whose draft company differs from the pay bill's org. This
                    // compares primary keys cast to Long. The generated bills added below take the
                    // place of the dropped rows.
                    entry.removeIf(entryRow -> ((Long)sourceBill.getDynamicObject("org").getPkValue()).compareTo((Long)entryRow.getDynamicObject("draftbill").getDynamicObject("company").getPkValue()) != 0);
                    // 已经存在的票据信息
                    Set<Long> draftBillIdList = entry.stream().map(entryRow-> (Long)entryRow.getDynamicObject("draftbill").getPkValue()).collect(Collectors.toSet());
                    logger.info("after draftBillIdList is:" +SerializationUtils.toJsonString(draftBillIdList));
                    // 调度背书生成的应收票据Id
                    Set<Long> innerEndorseeIdSet = Arrays.stream(receivableBills).map(receivableBill -> receivableBill.getLong("id")).collect(Collectors.toSet());
                    QFilter draftIdQf = new QFilter("draftid", "in", innerEndorseeIdSet);
                    QFilter sourceIdQf = new QFilter("sourcebillid", "=", sourceBill.getLong("id"));
                    QFilter prelockIdQf = new QFilter("specialflag", "=", "A");
                    QFilter bizstatusQf = new QFilter("bizstatus", "=", "process");
                    // Pre-lock logs of this pay bill that are still in process for the generated
                    // bills.
                    DynamicObjectCollection draftBillLogColl = QueryServiceHelper.query("cdm_draftbill_log", "id,draftid", new QFilter[]{sourceIdQf, draftIdQf, prelockIdQf, bizstatusQf});
                    // 应收票据Id与预锁日志Id的映射
                    Map<Long, Long> draftIdAndLogIdMap = draftBillLogColl.stream().collect(Collectors.toMap(logRow -> logRow.getLong("draftid"), logRow -> logRow.getLong("id")));
                    for (DynamicObject receivableBill : receivableBills) {
                        long draftId = receivableBill.getLong("id");
                        logger.info("after draftId is:" +draftId);
                        //当行不存在的数据则新增行
                        if (!draftBillIdList.contains(draftId)){
                            DynamicObject row = entry.addNew();
                            row.set("draftbill", receivableBill);
                            // A new row carries the generated bill's full amount. Neither
                            // oldstatus nor draftbillacct is set on it.
                            row.set("billamt",receivableBill.getBigDecimal("amount"));
                            Long draftBilllogId = draftIdAndLogIdMap.get(draftId);
                            if (EmptyUtil.isNoEmpty(draftBilllogId)) {
                                // 预锁日志
                                row.set("billlogid", draftBilllogId);
                            }

                        }

                    }
                }else {
                    // Reached when no generated receivable bill matches at all.
                    throw new KDBizException(ResManager.loadKDString("调度背书生成的应收票据不足。",
                            "PaymentBillEndorseConvertPlugin_1", "fi-cas-formplugin", new Object[0]));
                }
            }
            // The final amount is the sum of billamt over all remaining rows. A row with a null
            // billamt makes BigDecimal.add throw.
            BigDecimal amount = targetBill.getDynamicObjectCollection("entrys").stream().map(entryRow -> entryRow.getBigDecimal("billamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            targetBill.set("amount", amount);
            //按明细行重新计算票据张数
            int entrysSize = targetBill.getDynamicObjectCollection("entrys").size();
            targetBill.set("draftcount",entrysSize);
            // The checks run only when at least one receivable draft was collected. The row count
            // must equal the number of distinct draft ids. The total is compared with compareTo,
            // so 100.00 and 100.0 count as equal. In auto mode, 1 own draft plus 2 generated bills
            // gives 3 rows against 3 collected drafts.
            if (EmptyUtil.isNoEmpty(transAmoutMap)){
                int payCasRecDraftCount = transAmoutMap.size();
                if (entrysSize != payCasRecDraftCount){
                    throw new KDBizException(ResManager.loadKDString("调度背书生成的业务处理单的应收票据张数和付款单的结算号中应收票据张数不相等。",
                            "PaymentBillEndorseConvertPlugin_2", "fi-cas-formplugin", new Object[0]));
                }
                if (casPayAmountSum.compareTo(amount) != 0){
                    throw new KDBizException(ResManager.loadKDString("调度背书生成的业务处理单的票据合计金额与付款单付款金额不相等。",
                            "PaymentBillEndorseConvertPlugin_3", "fi-cas-formplugin", new Object[0]));
                }
            }

            // A draft type is set only when all receivable drafts share one type. A non-empty set
            // implies draftBills[0] exists.
            Set<Long> draftBillTypeSet = Arrays.stream(draftBills).map(x -> x.getDynamicObject("draftbilltype").getLong("id")).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(draftBillTypeSet) && draftBillTypeSet.size() == 1){
                DynamicObject draftbilltypeDy = draftBills[0].getDynamicObject("draftbilltype");
                // 票据类型唯一时带出票据类型
                targetBill.set("drafttype",draftbilltypeDy);
            }
            //校验是否需要拆分
            DynamicObjectCollection tradentrys = targetBill.getDynamicObjectCollection("entrys");
            DynamicObject drafttype = targetBill.getDynamicObject("drafttype");
            // The full bill type is loaded to read its medium field.
            DynamicObject drafttypedata = drafttype == null ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(drafttype.getLong("id")), "cdm_billtype");
            if(EmptyUtil.isNoEmpty(tradentrys) && tradentrys.size() > 0){
                for(DynamicObject tradentry:tradentrys){
                    BigDecimal billamt = tradentry.getBigDecimal("billamt");
                    BigDecimal billamountavailable = tradentry.getDynamicObject("draftbill").getBigDecimal("amount");
                    //电子票据金额与票面金额不一致时拆分
                    if(drafttype != null && "2".equals(drafttypedata.getString("billmedium")) && billamt != null && billamountavailable != null && billamt.compareTo(billamountavailable) != 0){
                        //标记明细需要拆分
                        tradentry.set("isneedsplit", true);
                    }
                }
            }
        }
    }
    /**
     * Treats both an empty value and "0" as no sub-range.
     */
    private boolean isEmptySubRange(String subRange) {
        return EmptyUtil.isEmpty(subRange) || "0".equals(subRange);
    }

    /**
     * Follows the chain of audited "cdm_draftbillf7" records whose sourcedraft points to the
     * current level, and returns the deepest level found. For example, if A has child B and B has
     * child C, the call on A loads B, recurses to C, finds nothing under C and returns C. If the
     * first lookup finds nothing, the input array is returned as it is.
     */
    private DynamicObject[] getGenerateReceivableBills(DynamicObject[] draftBills){
        Object[] receivableBillIds = Arrays.stream(draftBills).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] loadFromDB = BusinessDataServiceHelper.load("cdm_draftbillf7", "id,availableamount,amount", new QFilter[]{
                new QFilter("sourcedraft", "in", receivableBillIds),
                new QFilter("billstatus", "=", "C")
        });
        if (loadFromDB.length == 0) {
            return draftBills;
        }
        receivableBillIds = Arrays.stream(loadFromDB).map(DataEntityBase::getPkValue).toArray();
        draftBills = BusinessDataServiceHelper.load(receivableBillIds, MetadataServiceHelper.getDataEntityType("cdm_draftbillf7"));
        return getGenerateReceivableBills(draftBills);
    }

    /**
     * 是否提交电子票据
     *
     * @param draftBill 应收票据
     * @return boolean
     */
    protected boolean isSubmitEle(DynamicObject draftBill) {
        DynamicObject draftBillType = draftBill.getDynamicObject("draftbilltype");
        draftBillType = BusinessDataServiceHelper.loadSingle(draftBillType.getPkValue(), "cdm_billtype");
        String billMedium = draftBillType.getString("billmedium");
        DynamicObject company = draftBill.getDynamicObject("company");
        boolean isElectronicBill = isElectronicbill(company.getLong("id"));
        return isElectronicBill && Objects.equals(billMedium, "2");
    }
    /**
     * 根据公司ID查询是否开启了电票参数
     */
    private boolean isElectronicbill(Long companyId){
        // Reads the "cdm" app parameter for the given org with view type "08" from the parameter
        // cache. A missing value gives false, and any other value counts as on only when its text
        // parses as "true", ignoring case.
        AppParam param = new AppParam();
        param.setAppId(AppMetadataCache.getAppInfo("cdm").getId());
        param.setOrgId(companyId);
        param.setViewType("08");
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(param, "iselectronicbill");
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
