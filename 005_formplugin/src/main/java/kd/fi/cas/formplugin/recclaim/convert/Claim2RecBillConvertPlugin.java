/*
 * Completes receipt bills produced by converting claim center bills, after the conversion rule has
 * mapped their fields. afterFieldMapping works in two passes. The first pass collects the source
 * claim id of each target bill and may copy one shared receiving type to the header. The batch's
 * claims, their bank transaction records and draft bills, payer base data, account records,
 * settlement types, open claim records and bank transaction details are then each loaded once into
 * maps. The second pass uses those maps to fill each target's payer and payer account, settlement
 * type, draft and info entries, fee split, currency and rate, settle org and bank check data. The
 * option variable unclaim, and one keyed by each claim id, decide whether setDefaultVirtualSetType
 * overrides the settlement type at the end.
 */
package kd.fi.cas.formplugin.recclaim.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.ConvertRuleIdEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasDetailInfoExtFieldsHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DcepConverHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 认领单生成收款单插件
 *
 */
public class Claim2RecBillConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Logger used only by setDefaultVirtualSetType, to record the option value read for each
     * claim.
     */
    private static final Log logger = LogFactory.getLog(Claim2RecBillConvertPlugin.class);

    /**
     * 获取源单之前
     */
    @Override
    public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
        // Adds nothing to the platform behaviour, so the source query stays as the conversion rule
        // builds it.
        super.beforeGetSourceData(e);
    }

    /**
     * Runs once per conversion batch after the rule has mapped fields. Every lookup table for the
     * whole batch is loaded first and each target receipt bill is adjusted in a second loop, so
     * the number of queries does not grow with the number of bills.
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs event) {
        super.afterFieldMapping(event);

        // True only when the active conversion rule is the coordination rule, and in that case the
        // fee split further down is skipped. A null rule compares as an empty id and gives false.
        boolean partConfirm = StringUtils.equals(getRule() != null ? getRule().getId() : ""
            , ConvertRuleIdEnum.RULE_CLAIM_TO_REC_COORDINATION.getRuleId());

        // 目标数据行
        String targetEntityNumber = getTgtMainType().getName();
        // Header-level target bills of the target entity. Both loops below walk this same array,
        // so the id list built in the first loop lines up with the bills filled in the second.
        ExtendedDataEntity[] billDataEntitys = event.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        List<Object> claimNoticeIdList = new ArrayList<Object>(billDataEntitys.length);

        // isReplaceType fills recTypes with the distinct receiving types found on the mapped entry
        // rows, and replaceType is true when exactly one distinct type was collected.
        Map<String, List<ExtendedDataEntity>> extDataEntity = event.getTargetExtDataEntitySet().getExtDataEntityMap();
        Map<Long, DynamicObject> recTypes = new HashMap<>(2);
        boolean replaceType = isReplaceType(extDataEntity, recTypes);

        // The first pass only collects the source claim ids and applies the single receiving type.
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            if (replaceType) {
                DynamicObject targetBill = billDataEntity.getDataEntity();
                // When there is a single distinct entry receiving type, recTypes holds one value,
                // so the iterator's first element is that type and it becomes the header receiving
                // type.
                targetBill.set("receivingtype", recTypes.values().iterator().next());
            }
            // Only the first ConvertSource row is read, so one claim id is collected per target
            // bill.
            Object pkValue = event.getFldProperties().get("id").getValue(srcRows.get(0));//源单据id
            claimNoticeIdList.add(pkValue);
        }
        // 认领单id，认领单单据对象
        DynamicObject[] claimNoticeDts = BusinessDataServiceHelper.load(claimNoticeIdList.toArray(),
            MetadataServiceHelper.getDataEntityType("cas_claimcenterbill"));
        // Claim bills keyed by primary key. The second loop uses this map to find each target's
        // source bill.
        Map<Object, DynamicObject> claimNoticeMap = Arrays.stream(claimNoticeDts)
            .collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));
        // 认领单ID --> 认领通知单子单据的交易记录id
        HashMap<Object, List<Object>> allChildNoticeBatchBill = RecClaimHelper.getAllChildNoticeBatchBill(claimNoticeDts);
        //认领通知单子单据的票据id --> 金额
        HashMap<Long, BigDecimal> drafIdAndClaimAmountMap = RecClaimHelper.getAllChildNoticeBill(claimNoticeDts);
        // Child ids are split by the claim's business type. Rec claims contribute bank transaction
        // ids and recticket claims contribute draft bill ids. Claims of any other type, or without
        // child ids, add nothing.
        List<Object> claimNoticeIdBeiList = new ArrayList<Object>(10);//财务云的交易记录和工资的发放回单
        List<Object> claimNoticeIdCdmList = new ArrayList<Object>(10);//电票的
        for (DynamicObject claimNoticeDt : claimNoticeDts) {
            String businessType = claimNoticeDt.getString("businesstype");
            List<Object> transIdList = allChildNoticeBatchBill.get(claimNoticeDt.getPkValue());
            if (StringUtils.equals(businessType, "rec") && null != transIdList) {
                //bei的交易记录和工资的发放回单
                claimNoticeIdBeiList.addAll(transIdList);
            } else if (StringUtils.equals(businessType, "recticket") && null != transIdList) {
                //电票的
                claimNoticeIdCdmList.addAll(transIdList);
            }
        }
        //bei的交易记录和工资的发放回单
        Map<Object, DynamicObject> beiMap = null;
        //电票的
        Map<Object, DynamicObject> cdmMap = null;
        // Loaded only when at least one id was collected, so beiMap and cdmMap stay null for
        // batches without such claims. The second loop checks for null before reading them.
        if (claimNoticeIdBeiList.size() > 0) {
            // 认领通知单的交易记录
            DynamicObject[] beiDts = BusinessDataServiceHelper.load("bei_transdetail", String.join(",", EntityPropertyHelper.getPropertys("bei_transdetail")), new QFilter[]{new QFilter("id", "in", claimNoticeIdBeiList)});
            beiMap = Arrays.stream(beiDts).collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));
        }
        if (claimNoticeIdCdmList.size() > 0) {
            // 认领通知单的电票单
            DynamicObject[] cdmDts = BusinessDataServiceHelper.load("cdm_receivablebill", String.join(",", EntityPropertyHelper.getPropertys("cdm_receivablebill")), new QFilter[]{new QFilter("id", "in", claimNoticeIdCdmList)});
            cdmMap = Arrays.stream(cdmDts).collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));
        }

        // 认领单按付款方类型分组
        Map<String, List<DynamicObject>> claimNoticeGroupMap = Arrays.stream(claimNoticeDts)
            .collect(Collectors.groupingBy(o -> o.getString("paymenttype")));
        // Claims whose payer type is an organisation or a user have their counterpart account
        // looked up in different tables. Each list is null when no claim in the batch has that
        // payer type.
        List<DynamicObject> orgTypeDtList = claimNoticeGroupMap.get("bos_org");
        List<DynamicObject> userTypeDtList = claimNoticeGroupMap.get("bos_user");
        DynamicObject[] orgBaseBills = null;
        Map<Object, DynamicObject> orgBankMap = null;

        DynamicObject[] userBaseBills = null;
        Map<Object, DynamicObject> userBankMap = null;

        // For organisation payers, the counterpart account numbers are matched against
        // bd_accountbanks by bank account number.
        if (CasHelper.isNotEmpty(orgTypeDtList)) {
            List<String> orgOppBankNumber = orgTypeDtList.stream()
                .map(o -> o.getString("oppbanknumber")).collect(Collectors.toList());
            if (CasHelper.isNotEmpty(orgOppBankNumber)) {
                orgBaseBills = BusinessDataServiceHelper
                    .load("bd_accountbanks", "id,bankaccountnumber", new QFilter[]{
                        new QFilter("bankaccountnumber", "in", orgOppBankNumber)});
            }
        }
        if (null != orgBaseBills) {
            // If two bank account records share a number, the later one in the result is kept.
            orgBankMap = Arrays.stream(orgBaseBills).collect(
                Collectors.toMap(o -> o.getString("bankaccountnumber"),
                    Function.identity(), (a, b) -> b));
        }
        // For user payers, account numbers are matched against er_payeer records that are audited
        // and enabled. If several records share a payer account, the later one is kept.
        if (CasHelper.isNotEmpty(userTypeDtList)) {
            List<String> orgOppBankNumber = userTypeDtList.stream()
                .map(o -> o.getString("oppbanknumber")).collect(Collectors.toList());
            if (CasHelper.isNotEmpty(orgOppBankNumber)) {
                userBaseBills = BusinessDataServiceHelper.load("er_payeer", "id,payeraccount",
                    new QFilter[]{new QFilter("payeraccount", "in", orgOppBankNumber),
                        new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()),
                        new QFilter("enable", "=", "1")});
            }
        }
        if (null != userBaseBills) {
            userBankMap = Arrays.stream(userBaseBills).collect(Collectors.toMap(o -> o.getString("payeraccount"),
                Function.identity(), (k1, k2) -> k2));
        }

        // Payer base data is loaded per payer type by the ids stored in recpayer. Each map is
        // empty when no claim has that type.
        Map<Object, DynamicObject> supplierDtIds = getPayerIds(claimNoticeGroupMap, "bd_supplier");

        Map<Object, DynamicObject> customerDtIds = getPayerIds(claimNoticeGroupMap, "bd_customer");

        Map<Object, DynamicObject> orgDtIds = getPayerIds(claimNoticeGroupMap, "bos_org");

        Map<Object, DynamicObject> userDtIds = getPayerIds(claimNoticeGroupMap, "bos_user");

        // Settlement type codes of all claims, used to preload the matching enabled
        // bd_settlementtype records.
        List<String> settlementtypeList = Arrays.stream(claimNoticeDts).map(o -> o.getString("settlementtype")).collect(Collectors.toList());
        // 认领单参照过来的电票单
        DynamicObject[] sourceCdmDys = BusinessDataServiceHelper.load("cdm_receivablebill", "id,draftbillno,currency,amount,billno", new QFilter[]{new QFilter("id", "in", claimNoticeIdCdmList)});
        // 电票单根据id组织数据
        Map<Object, DynamicObject> cdmDtMap = Arrays.stream(sourceCdmDys).collect(Collectors.toMap(o -> o.getPkValue(), Function.identity(), (e1, e2) -> e1));

        QFilter[] filters = new QFilter[]{new QFilter("settlementtype", "in", settlementtypeList), new QFilter("enable", "=", "1")};
        DynamicObject[] settleDy = BusinessDataServiceHelper.load("bd_settlementtype", "id,settlementtype", filters);
        // Keyed by settlement type code. When several enabled records share a code, the first one
        // returned is kept.
        Map<Object, DynamicObject> settlementtypeMap = Arrays.stream(settleDy).collect(Collectors.toMap(o -> o.getString("settlementtype"), Function.identity(), (e1, e2) -> e1));
        // Fallback used when neither the draft bill type nor the claim's code gives a settlement
        // type.
        DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();

        //查询认领单对应的认领记录
        QFilter qFilter = new QFilter("sourceid", "in", claimNoticeIdList.stream()
            .map(String::valueOf).collect(Collectors.toList()))
            .and(new QFilter("sourcetype", "=", "cas_claimcenterbill"))
            .and(new QFilter("claimtype", "in", new String[]{ClaimTypeEnum.APPEAL.getValue(), ClaimTypeEnum.CHANGE.getValue()}))
            .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
            .and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue()));
        // Loads appeal and change claim records that are audited and not yet claimed, for the
        // claims in this batch. sourceid is compared as text, so the ids were converted to
        // strings. The ascending audit date order matters: the payer-copy loop applies the records
        // in this order, so the values of the latest audited record are the ones left on the bill.
        DynamicObject[] claims = BusinessDataServiceHelper.load("cas_claimbill", "id,sourceid,claimtype,recpaytype,paymenttype,inneraccount,recpayer,bizdate", new QFilter[]{qFilter}, " auditdate asc ");
        // Grouped by sourceid text, which is why the later lookup uses the claim pk's toString.
        Map<String, List<DynamicObject>> claimMap =
            Arrays.stream(claims).collect(Collectors.groupingBy(o -> o.getString("sourceid")));

        // Loads bank transaction details whose check flag matches any bankcheckentity row of any
        // claim in the batch, plus the extra detail fields of the target entity. The second loop
        // matches them to rows by flag.
        DynamicObject[] details = BusinessDataServiceHelper.load("bei_transdetail_cas",
            "id,billno,bizdate,currency,bankcheckflag,debitamount,creditamount"
                + CasDetailInfoExtFieldsHelper.getSrcDetailInfoSelectFields(targetEntityNumber),
            new QFilter[]{
                new QFilter("bankcheckflag", "in", claimNoticeMap.values().stream()
                    .flatMap(claim -> claim.getDynamicObjectCollection("bankcheckentity")
                        .stream().map(entry -> entry.getString("ebankcheckflag")))
                    .collect(Collectors.toSet()))});

        // Maps detail field names to their source field and data type. It is passed to
        // setDetailInfoEntry when a bank check row is filled.
        Map<String, Pair<String, DataType>> detailInfoFieldsMap =
            CasDetailInfoExtFieldsHelper.getDetailInfoFields(targetEntityNumber);

        // Empty unless the operation option unclaim is true. setDefaultVirtualSetType does nothing
        // for a claim whose org is not in this map.
        Map<String, Map<String, Object>> sysParams = getUnclaimSysParams(claimNoticeDts);

        // Second pass: each target bill is filled from its source claim and the maps loaded above.
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            StringBuilder bankCheckFlagBuilder = new StringBuilder();
            List<DynamicObject> sourceDys = new ArrayList<DynamicObject>(10);
            DynamicObject targetBill = billDataEntity.getDataEntity();
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            Object pkValue = event.getFldProperties().get("id").getValue(srcRows.get(0));//源单据id
            // Ids of the transaction records or draft bills behind this claim, keyed by claim id;
            // a claim without any has none here.
            List<Object> sourceIdList = allChildNoticeBatchBill.get(pkValue);
            DynamicObject sourceBill = claimNoticeMap.get(pkValue);
            String businessType = sourceBill.getString("businesstype");
            RecClaimHelper.setRefundDetailId(sourceBill, targetBill);//退款单id

            // Rec claims take their bank transaction records and recticket claims take their draft
            // bills. Ids with no loaded record are skipped, so no empty rows are added.
            if (StringUtils.equals(businessType, "rec") && null != beiMap && null != sourceIdList) {
                //认领单生成收款单的时候，要把认领通知单的流水记录写入到收款单的当前行流水记录字段中
                for (Object sourceId : sourceIdList) {
                    if (EmptyUtil.isNoEmpty(beiMap.get(sourceId))) {
                        DynamicObject sourceDy = beiMap.get(sourceId);
                        sourceDys.add(sourceDy);
                    }
                }
            } else if (StringUtils.equals(businessType, "recticket") && null != cdmMap && null != sourceIdList) {
                for (Object sourceId : sourceIdList) {
                    if (EmptyUtil.isNoEmpty(cdmMap.get(sourceId))) {
                        DynamicObject sourceDy = cdmMap.get(sourceId);
                        sourceDys.add(sourceDy);
                    }
                }
            }

            if (sourceDys.size() > 0) {
                DynamicObjectCollection voucher = targetBill.getDynamicObjectCollection("infoentry");
                // Starts from every infoentry field of the receipt bill, then narrows the set to
                // the bei_ fields for rec claims or the cdm_ fields for recticket claims.
                Set<String> changeFields = EntityPropertyHelper.getEntryPropertys("cas_recbill", "infoentry.");
                if (StringUtils.equals(businessType, "rec")) {
                    changeFields = changeFields.stream().filter(f -> f.startsWith("bei_")).collect(Collectors.toCollection(HashSet::new));
                } else if (StringUtils.equals(businessType, "recticket")) {
                    changeFields = changeFields.stream().filter(f -> f.startsWith("cdm_")).collect(Collectors.toCollection(HashSet::new));
                }
                for (DynamicObject sourceDy : sourceDys) {
                    DynamicObject voucherRow = voucher.addNew();
                    // Each source record becomes one infoentry row holding its id.
                    voucherRow.set("infoid", sourceDy.getPkValue());
                    for (String changeField : changeFields) {
                        // Both prefixes are four characters long, so substring(4) gives the source
                        // field name. For example, target field bei_X is read from source field X.
                        voucherRow.set(changeField, sourceDy.get(changeField.substring(4)));
                    }
                }
            }

            DynamicObjectCollection entrys = sourceBill.getDynamicObjectCollection("entryentity");
            // Ids of the claim entries whose e_billstatus is true. Target entries mapped from them
            // are removed further down, so the entry count and the amounts change together.
            List<Long> entryIds = entrys.stream().filter(entry -> entry.getBoolean("e_billstatus")).map(entry -> entry.getLong("id")).collect(Collectors.toList());
            String paymentType = sourceBill.getString("paymenttype");
            String oppbankNumber = sourceBill.getString("oppbanknumber");
            // These defaults stay in place when the payer type matches no branch or no account
            // matches: form id other and account 0.
            String payerFormId = "other";    //付款方类型，默认为other
            Long payerAcctBank = 0L;        //付款方银行张,默认为0
            if (("bd_supplier").equals(paymentType)) {
                // recpayer holds the payer's id as text. A non-numeric value makes Long.valueOf
                // throw NumberFormatException.
                Long recPayer = Long.valueOf(sourceBill.getString("recpayer"));
                DynamicObject recPayerDt = supplierDtIds.get(recPayer);
                if (CasHelper.isNotEmpty(recPayerDt)) {
                    // 供应商单据id
                    setTargetBill(targetBill, recPayerDt);
                    // The counterpart account counts as the payer's account only if it appears
                    // among the supplier's bank entries. Every matching entry produces the same
                    // values, since the lookup uses oppbankNumber itself.
                    DynamicObjectCollection entryBankDtCol = recPayerDt.getDynamicObjectCollection("entry_bank");
                    if (CasHelper.isNotEmpty(entryBankDtCol)) {
                        for (DynamicObject entryBankDt : entryBankDtCol) {
                            String bankAccount = entryBankDt.getString("bankaccount");
                            // The value stored is the bank account (bd_accountbanks) of that
                            // number, or 0 when the group keeps none.
                            if (null != oppbankNumber && oppbankNumber.equals(bankAccount)) {
                                payerFormId = "bd_accountbanks";
                                DynamicObject acctBank = AccountBankHelper.getAccountByNumber(oppbankNumber);
                                payerAcctBank = null == acctBank ? 0L : acctBank.getLong("id");
                            }
                        }
                    }
                }
            } else if (("bd_customer").equals(paymentType)) {
                Long recPayer = Long.valueOf(sourceBill.getString("recpayer"));
                // Same matching as the supplier branch, against the customer's bank entries.
                DynamicObject recPayerDt = customerDtIds.get(recPayer);
                if (CasHelper.isNotEmpty(recPayerDt)) {
                    //客户分组
                    setTargetBill(targetBill, recPayerDt);
                    DynamicObjectCollection entryBankDtCol = recPayerDt.getDynamicObjectCollection("entry_bank");
                    if (CasHelper.isNotEmpty(entryBankDtCol)) {
                        for (DynamicObject entryBankDt : entryBankDtCol) {
                            String bankAccount = entryBankDt.getString("bankaccount");
                            if (null != oppbankNumber && oppbankNumber.equals(bankAccount)) {
                                payerFormId = "bd_accountbanks";
                                DynamicObject acctBank = AccountBankHelper.getAccountByNumber(oppbankNumber);
                                payerAcctBank = null == acctBank ? 0L : acctBank.getLong("id");
                            }
                        }
                    }
                }
            } else if (("bos_org").equals(paymentType)) {
                Long recPayer = Long.valueOf(sourceBill.getString("recpayer"));
                DynamicObject recPayerDt = orgDtIds.get(recPayer);
                // Organisation payers have no bank entries here. Their account comes from
                // orgBankMap, which was built from bd_accountbanks by account number.
                if (CasHelper.isNotEmpty(recPayerDt)) {
                    setTargetBill(targetBill, recPayerDt);
                }
                if (CasHelper.isNotEmpty(oppbankNumber) && null != orgBankMap
                    && null != orgBankMap.get(oppbankNumber)) {
                    payerFormId = "bd_accountbanks";
                    payerAcctBank = orgBankMap.get(oppbankNumber).getLong("id");
                }
            } else if (("bos_user").equals(paymentType)) {
                Long recPayer = Long.valueOf(sourceBill.getString("recpayer"));
                DynamicObject recPayerDt = userDtIds.get(recPayer);
                if (CasHelper.isNotEmpty(recPayerDt)) {
                    setTargetBill(targetBill, recPayerDt);
                }
                // The form id is er_payeer for every user payer, even when no payer account
                // matches and the account id stays 0.
                payerFormId = "er_payeer";
                if (CasHelper.isNotEmpty(oppbankNumber) && null != userBankMap
                    && null != userBankMap.get(oppbankNumber)) {
                    payerAcctBank = userBankMap.get(oppbankNumber).getLong("id");
                }
            } else {
                // 往来方分组 其他类型
                targetBill.set("payername", sourceBill.getString("recpayer"));
            }
            targetBill.set("payeraccformid", payerFormId);
            // A payer account the rule already mapped is kept. Only a value of 0 or below is
            // replaced, which can be with 0 again.
            long oriPayerAcctBank = targetBill.getLong("payeracctbank");
            if (oriPayerAcctBank <= 0) {
                targetBill.set("payeracctbank", payerAcctBank);
            }
            Object settleType = targetBill.get("settletype");
            // The settlement type is derived only when field mapping left it empty. Otherwise the
            // mapped value stands, although setDefaultVirtualSetType may still replace it later.
            if (CasHelper.isEmpty(settleType)) {
                DynamicObject settleTypeDy = null;

                if (StringUtils.equals(sourceBill.getString("businesstype"), "recticket")) {// 电票
                    DynamicObject draftBillType = sourceBill.getDynamicObject("draftbilltype");

                    // 结算方式 (获取票据类型中增加的结算方式，然后按编码升序后取第一个值)
                    DynamicObjectCollection settTypeColl = null;
                    if (draftBillType != null) {
                        settTypeColl = draftBillType.get("settlementtypebd") == null ? null : draftBillType.getDynamicObjectCollection("settlementtypebd");
                    }
                    if (!CollectionUtils.isEmpty(settTypeColl)) {
                        // Sorting is by number as a string. For example, types numbered 02 and 01
                        // give 01, and 10 sorts before 9.
                        List<DynamicObject> sortedList = settTypeColl.stream()
                            .map(i -> i.getDynamicObject("fbasedataid"))
                            .sorted((a, b) -> a.getString("number").compareTo(b.getString("number")))
                            .collect(Collectors.toList());
                        settleTypeDy = sortedList.get(0);
                    } else {
                        // When the draft type carries no settlement types, the claim's settlement
                        // type code is looked up among the enabled records preloaded above.
                        String settlementtype = sourceBill.getString("settlementtype");
                        if (null != settlementtype && EmptyUtil.isNoEmpty(settlementtypeMap.get(settlementtype))) {
                            settleTypeDy = settlementtypeMap.get(settlementtype);
                        }
                    }

                    // 根据认领单id查询相对应的电票单，填充到收款单的应收票据字段
                    ArrayList<DynamicObject> sourceCdmDysList = new ArrayList<DynamicObject>(10);
                    // Draft bills are collected from this claim's own child ids in child-id order,
                    // so settletnumber and the draft entries cover only this claim's drafts.
                    List<Object> transIdList = allChildNoticeBatchBill.get(sourceBill.getPkValue());
                    if (EmptyUtil.isNoEmpty(transIdList)) {
                        for (Object transId : transIdList) {
                            if (null != cdmDtMap.get(transId)) {
                                sourceCdmDysList.add(cdmDtMap.get(transId));
                            }
                        }
                    }
                    if (EmptyUtil.isNoEmpty(sourceCdmDys)) {
                        // Draft numbers are joined with commas, so D1 and D2 give D1,D2. The
                        // helper then cuts the value to the field's maximum length.
                        targetBill.set("settletnumber", sourceCdmDysList.stream()
                            .map(dy -> dy.getString("draftbillno")).collect(Collectors.joining(",")));
                        DynamicObjectHelper.subStringPropMaxLenth(targetBill, "settletnumber");
                        // 填充到收款单明细
                        fillDraftBillEntry(targetBill, sourceCdmDysList, drafIdAndClaimAmountMap, sourceBill);

                    }
                }
                // The default settlement type is used only when no other was found. It is dropped
                // again when its settlementtype code is 0, which leaves the field null.
                if (EmptyUtil.isEmpty(settleTypeDy)) {
                    settleTypeDy = defaultSettleType;
                    if (EmptyUtil.isNoEmpty(settleTypeDy) && "0".equals(settleTypeDy.getString("settlementtype"))) {
                        settleTypeDy = null;
                    }
                }
                targetBill.set("settletype", settleTypeDy);

            }
            //根据收款方账号，设置单据上虚拟户类型
            setDecpSettleType(targetBill, sourceBill);
            //根据是否全额入账，重新赋值金额 begin
            DynamicObjectCollection tarEntrys = targetBill.getDynamicObjectCollection("entry");
            // Removal goes through the iterator so the collection can shrink while it is being
            // walked.
            Iterator<DynamicObject> iterator = tarEntrys.iterator();
            while (iterator.hasNext()) {
                //记录单据是分录笔数与金额要同步变化
                DynamicObject entry = iterator.next();
                if (entryIds.contains(entry.getLong("e_sourcebillentryid"))) {
                    iterator.remove();
                }
            }

            // Claim records for this claim in audit date order, or null when there are none.
            List<DynamicObject> claimList = claimMap.get(sourceBill.getPkValue().toString());
            Boolean isaddfee = sourceBill.getBoolean("isaddfee");
            // The claim's fee is split over the remaining entries only when the fee is to be added
            // and the rule is not the coordination rule.
            if (isaddfee && !partConfirm) {
                BigDecimal allfee = sourceBill.getBigDecimal("fee");
                DynamicObject currency = sourceBill.getDynamicObject("currency");
                DynamicObject entry = null;
                BigDecimal fee = BigDecimal.ZERO;
                BigDecimal totolfee = BigDecimal.ZERO;
                BigDecimal actamt = BigDecimal.ZERO;
                if (EmptyUtil.isNoEmpty(tarEntrys)) {
                    // Entries are sorted by source entry id, so the last row, which takes the
                    // rounding remainder, is chosen by id.
                    tarEntrys.sort((dy1, dy2) -> {
                        return dy1.getLong("e_sourcebillentryid") - dy2.getLong("e_sourcebillentryid") > 0 ? 1 : -1;
                    });
                    // Total receivable amount of the remaining entries. A total of zero makes the
                    // divide below throw ArithmeticException.
                    BigDecimal totolamt = tarEntrys.stream().map((dy) -> {
                        return dy.getBigDecimal("e_receivableamt");
                    }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    for (int i = 0; i < tarEntrys.size(); i++) {
                        entry = tarEntrys.get(i);
                        fee = entry.getBigDecimal("e_receivableamt");
                        // Each share is amount × fee ÷ total, truncated to the currency's
                        // precision. The last row takes the fee minus the earlier shares, so the
                        // shares add up exactly. Example: amounts 300 and 700, fee 10, precision 2
                        // give a first share of 3.00 and a last share of 10 − 3.00 = 7.00.
                        fee = fee.multiply(allfee).divide(totolamt, currency.getInt("amtprecision"), RoundingMode.DOWN);
                        if (i == tarEntrys.size() - 1) {
                            fee = allfee.subtract(totolfee);
                        } else {
                            totolfee = totolfee.add(fee);
                        }
                        entry.set("e_fee", fee);
                        Boolean actAmtBol = false;
                        // If any claim record is a change claim, e_actamt ends unchanged because
                        // the share is added and then subtracted. Otherwise the share is deducted,
                        // for example 700 − 7.00 = 693.00.
                        if (CasHelper.isNotEmpty(claimList)) {
                            List<DynamicObject> claimType = claimList.stream().filter(o -> (ClaimTypeEnum.CHANGE.getValue()).equals(o.getString("claimtype"))).collect(Collectors.toList());
                            if (null != claimType && claimType.size() > 0) {
                                actAmtBol = true;
                            }
                        }
                        if (actAmtBol) {
                            actamt = entry.getBigDecimal("e_actamt").add(fee).subtract(fee);
                        } else {
                            actamt = entry.getBigDecimal("e_actamt").subtract(fee);
                        }
                        entry.set("e_actamt", actamt);
                    }
                }
            }

            //获取往来方时,新增跨组织转款引入所需字段
            if (CasHelper.isNotEmpty(claimList)) {
                // Each claim record overwrites the payer fields, so with several records the last
                // in audit date order decides. For payer type other, recpayer is a name. For any
                // other type it is an id, which is parsed as Long and loaded from that type's
                // entity to copy the name and number.
                for (DynamicObject claim : claimList) {
                    String payType = claim.getString("paymenttype");//收款类型
                    targetBill.set("payerformid", payType);
                    targetBill.set("itempayertype", payType);  // 最近一次 付款人类型
                    targetBill.set("payertype", payType);  //付款人类型
                    targetBill.set("inneraccount", claim.getDynamicObject("inneraccount"));//内部账户
                    String recPayerCal = claim.getString("recpayer");//收款对象
                    if ("other".equals(payType)) {
                        targetBill.set("payername", recPayerCal);//往来方名称
                    } else {
                        targetBill.set("payer", recPayerCal);//往来方
                        targetBill.set("itempayer", recPayerCal);  //最近一次 付款人
                        DynamicObject[] payer = BusinessDataServiceHelper.load(new Object[]{Long.valueOf(recPayerCal)}, EntityMetadataCache.getDataEntityType(payType));
                        if (payer != null && payer.length > 0) {
                            targetBill.set("payername", payer[0].get("name"));//往来方名称
                            targetBill.set("payernumber", payer[0].get("number"));//往来方编码
                        }
                    }
                    // The business date also follows the last claim record.
                    targetBill.set("bizdate", claim.getDate("bizdate"));
                }
            }
            //根据组织重新赋值币别，基准币别，汇率
            DynamicObject org = targetBill.getDynamicObject("org");
            if (org != null) {
                long orgId = org.getLong("id");
                DynamicObject currency = targetBill.getDynamicObject("currency");
                if (currency != null) {
                    // Reloads the full currency from cache so its id can be compared below. The
                    // mapped value is kept when the cache returns nothing.
                    currency = BusinessDataServiceHelper.loadSingleFromCache(currency.getPkValue(),
                        "bd_currency");
                    if (CasHelper.isNotEmpty(currency)) {
                        targetBill.set("currency", currency);
                    }
                }
                DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
                if (baseCurrency != null) {
                    targetBill.set("basecurrency", baseCurrency);
                }
                // Rate table and rate date are filled only when empty, the date with the current
                // date.
                setValueIfAbsent(targetBill, "exratetable", SystemStatusCtrolHelper.getExrateTable(orgId));
                setValueIfAbsent(targetBill, "exratedate", DateUtils.getCurrentDate());
                BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");
                // The rate is recomputed only when it is empty or exactly 1, and only if the
                // source and base currencies differ and a rate table is set. Otherwise the current
                // value is written back unchanged.
                if (CasHelper.isEmpty(exchangeRate) || exchangeRate.compareTo(BigDecimal.ONE) == 0) {
                    if (currency != null && baseCurrency != null) {
                        long srcCurrencyId = currency.getLong("id");
                        long destCurrencyId = baseCurrency.getLong("id");
                        boolean isCurrencyDifferent = (srcCurrencyId != destCurrencyId);
                        if (isCurrencyDifferent) {
                            Date exrateDate = targetBill.getDate("exratedate");
                            DynamicObject exrateTable = targetBill.getDynamicObject("exratetable");
                            if (CasHelper.isNotEmpty(exrateTable)) {
                                exchangeRate = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId,
                                    orgId, exrateDate, exrateTable.getLong("id"));
                            }
                        }
                    }
                    targetBill.set("exchangerate", exchangeRate);
                    // Payee bank and opening org are copied from the receiving account only inside
                    // this branch, that is, when the rate was empty or 1.
                    DynamicObject accountBank = targetBill.getDynamicObject("accountbank");
                    if (accountBank != null) {
                        targetBill.set("payeebank", accountBank.getDynamicObject("bank"));
                        setValueIfAbsent(targetBill, "openorg", accountBank.getDynamicObject("openorg"));
                    }
                }
            }
            // Runs after openorg may have been set above, because setSettleOrg can fall back on
            // it.
            setSettleOrg(targetBill);

            if (sourceBill != null) {
                DynamicObjectCollection bankCheckEntity = sourceBill.getDynamicObjectCollection("bankcheckentity");
                // A bank check row is added for each non-empty check flag on the claim. Its detail
                // fields come from a loaded transaction detail with the same flag; if several
                // match, any one of them is used, since they pass through a Set. No rows are added
                // when no details were loaded for the batch.
                if (bankCheckEntity != null && !bankCheckEntity.isEmpty() && details != null && details.length > 0) {
                    DynamicObjectCollection banFlagEntry = targetBill.getDynamicObjectCollection("bankcheckentity");
                    for (DynamicObject entry : bankCheckEntity) {
                        String ebankcheckflag = entry.getString("ebankcheckflag");
                        if (EmptyUtil.isNoEmpty(ebankcheckflag)) {

                            Set<DynamicObject> detailSet = Arrays.stream(details)
                                .filter(detail -> (ebankcheckflag.equals(detail.getString("bankcheckflag")))).collect(Collectors.toSet());
                            DynamicObject bankCheckRow = banFlagEntry.addNew();
                            bankCheckRow.set("ebankcheckflag", ebankcheckflag);
                            if (!detailSet.isEmpty()) {
                                DynamicObject detail = detailSet.iterator().next();
                                CasDetailInfoExtFieldsHelper.setDetailInfoEntry(detail, bankCheckRow,
                                    detailInfoFieldsMap);
                            }
                        }
                    }
                }
                // Only this claim's header flag is appended, followed by a comma that is removed
                // below. For example, F1 becomes F1, and then F1 again.
                Object bankCheckFlag = sourceBill.get("bankcheckflag");
                if (EmptyUtil.isNoEmpty(bankCheckFlag)) {
                    bankCheckFlagBuilder.append(bankCheckFlag);
                    bankCheckFlagBuilder.append(",");
                }
            }
            String strFlag = bankCheckFlagBuilder.toString();
            if (EmptyUtil.isNotEmpty(strFlag) && strFlag.length() >= 1) {
                strFlag = strFlag.substring(0, strFlag.length() - 1);
            }
            // The tag field and the flag field receive the same string, which is empty when the
            // claim has no flag.
            targetBill.set("bankcheckflag_tag", strFlag);
            targetBill.set("bankcheckflag", strFlag);
            // Runs after all other settlement type logic, so its value wins whenever it applies.
            setDefaultVirtualSetType(sourceBill, targetBill, sysParams);


            Date tradeTime = sourceBill.getDate("tradetime");
            // bookdate is set only when the target entity has that property. It takes the claim's
            // trade time, even when that is null.
            if (targetBill.containsProperty("bookdate")) {
                targetBill.set("bookdate", tradeTime);
            }
        }

    }

    /**
     * Reads the option variable unclaim, which defaults to false. When it is true, system
     * parameters are fetched for the org of every claim in the batch. Otherwise an empty map is
     * returned, so no claim gets a virtual settlement type.
     */
    private Map<String, Map<String, Object>> getUnclaimSysParams(DynamicObject[] claimNoticeDts) {
        OperateOption option = getOption();
        String unclaim = option.getVariableValue("unclaim", "false");
        if (Boolean.parseBoolean(unclaim)) {
            List<Long> orgIdList = Arrays.stream(claimNoticeDts)
                .map(c -> c.getDynamicObject("org").getLong("id"))
                .collect(Collectors.toList());
            return SystemParameterHelper.getSystemParamsByOrgIds(orgIdList);
        }
        return Collections.emptyMap();
    }

    /**
     * Applies only when the claim's org has parameters and the option holds a non-empty value
     * under the claim's id. A value of virtualSetType takes the org's default_virtual_setttype
     * parameter. A numeric value is taken as a settlement type id. Any other value, or a missing
     * default, clears settletype. Whenever it applies, redvirtual is set to true.
     */
    private void setDefaultVirtualSetType(DynamicObject sourceBill, DynamicObject targetBill,
                                          Map<String, Map<String, Object>> sysParams) {
        // The org id is read as text because sysParams is looked up by that form.
        String orgIdStr = sourceBill.getDynamicObject("org").getString("id");
        Map<String, Object> sysOrgParamMap = sysParams.get(orgIdStr);
        if (sysOrgParamMap != null) {
            OperateOption option = getOption();
            String setTypeTag = option.getVariableValue(sourceBill.getString("id"), null);
            logger.info("setDefaultVirtualSetType setTypeTag = " + sourceBill.getString("id") +": "+ setTypeTag);
            if (EmptyUtil.isNotEmpty(setTypeTag)) {
                Map<String, Object> defaultVirtualSetttypeMap =
                    (Map<String, Object>) sysOrgParamMap.get("default_virtual_setttype");
                if ("virtualSetType".equals(setTypeTag)) {
                    if (defaultVirtualSetttypeMap != null) {
                        Object id = defaultVirtualSetttypeMap.get("id");
                        DynamicObject defaultVirtualSetttype =
                            BusinessDataServiceHelper.loadSingle(id, "bd_settlementtype", "id");
                        targetBill.set("settletype", defaultVirtualSetttype);
                    } else {
                        targetBill.set("settletype", null);
                    }
                } else {
                    //结算方式
                    if (StringUtils.isNumeric(setTypeTag)) {
                        DynamicObject defaultVirtualSetttype =
                            BusinessDataServiceHelper.loadSingle(Long.parseLong(setTypeTag),
                                "bd_settlementtype", "id");
                        targetBill.set("settletype", defaultVirtualSetttype);
                    } else {
                        targetBill.set("settletype", null);
                    }
                }
                targetBill.set("redvirtual", Boolean.TRUE);
            }
        }

    }

    /**
     * Collects the distinct receiving types of the mapped entry rows into recTypes, keyed by id,
     * and returns true when exactly one was found. The scan stops at the first row without a
     * receiving type, so only rows before it count. With no entry rows, or a first row without a
     * type, the result is false. Example: rows typed A, A, B give two types and false, while A, A
     * gives true.
     */
    private boolean isReplaceType(Map<String, List<ExtendedDataEntity>> extDataEntity,
                                  Map<Long, DynamicObject> recTypes) {
        boolean replaceType = false;
        if (extDataEntity.containsKey("entry")) {
            List<ExtendedDataEntity> extendedDataEntities = extDataEntity.get("entry");
            for (ExtendedDataEntity extendedData : extendedDataEntities) {
                DynamicObject recType = (DynamicObject) extendedData.getValue("e_receivingtype");
                if (recType == null || EmptyUtil.isEmpty(recType)) {
                    break;
                }
                Long recTypeId = recType.getLong("id");
                recTypes.put(recTypeId, recType);
            }
            if (recTypes.size() == 1) {
                replaceType = true;
            }
            return replaceType;
        }
        return replaceType;
    }

    /**
     * 根据收、付账号，设置虚拟户类型
     *
     * @param targetBill
     * @param sourceBill
     */
    private void setDecpSettleType(DynamicObject targetBill, DynamicObject sourceBill) {
        // The claim's own bank account number goes in first and the counterpart number second.
        // Either one is left out when empty, and the helper receives the list as built.
        List<String> accList = new ArrayList<String>(16);
        DynamicObject accountbank = sourceBill.getDynamicObject("accountbank");
        if (EmptyUtil.isNoEmpty(accountbank)) {
            //银行账号
            accList.add(accountbank.getString("bankaccountnumber"));
        }
        String recAccount = sourceBill.getString("oppbanknumber");
        if (EmptyUtil.isNoEmpty(recAccount)) {
            //对方账号
            accList.add(recAccount);
        }
        DcepConverHelper.setSettleType(targetBill, accList);
    }

    /**
     * 获取往来方ids
     *
     * @param claimNoticeGroupMap
     * @param type
     * @return
     */
    private Map<Object, DynamicObject> getPayerIds(Map<String, List<DynamicObject>> claimNoticeGroupMap, String type) {
        // Returns an empty map when no claim has this payer type. recpayer values are parsed as
        // Long ids, and a non-numeric value throws NumberFormatException.
        Map<Object, DynamicObject> recPayerMap = new HashMap<Object, DynamicObject>();
        List<DynamicObject> typeDtList = claimNoticeGroupMap.get(type);
        if (CasHelper.isEmpty(typeDtList)) {
            return recPayerMap;
        }
        List<String> typeList = typeDtList.stream().map(o -> o.getString("recpayer"))
            .collect(Collectors.toList());
        DynamicObject[] baseBills = null;
        // Organisations and users are loaded with id, number and name only. Suppliers and
        // customers also load their bank entry account numbers, which the account matching in
        // afterFieldMapping reads.
        if (("bos_org").equals(type)
            || ("bos_user").equals(type)) {
            baseBills = BusinessDataServiceHelper.load(type, "id,number,name",
                new QFilter[]{new QFilter("id", "in", typeList.stream().map(o -> Long.valueOf(o))
                    .collect(Collectors.toList()))});
        } else {
            baseBills = BusinessDataServiceHelper.load(type,
                "id,number,name,entry_bank.bankaccount", new QFilter[]{new QFilter("id", "in",
                    typeList.stream().map(o -> Long.valueOf(o)).collect(Collectors.toList()))});
        }
        if (CasHelper.isNotEmpty(baseBills)) {
            // Keyed by primary key, which afterFieldMapping looks up with the id parsed from
            // recpayer.
            recPayerMap = Arrays.stream(baseBills).collect(
                Collectors.toMap(o -> o.getPkValue(), Function.identity()));
        }
        return recPayerMap;
    }

    /**
     * 往来方，往来方类型
     *
     * @param targetBill
     * @param baseBill
     */
    private void setTargetBill(DynamicObject targetBill, DynamicObject baseBill) {
        // Sets the name, payer, latest payer and number from the base data record. Payer type and
        // form id are not changed here.
        targetBill.set("payername", baseBill.getString("name"));
        targetBill.set("payer", baseBill.getPkValue()); // 往来方
        targetBill.set("itempayer", baseBill.getPkValue());  // 最近一次 付款人
        targetBill.set("payernumber", baseBill.get("number"));
    }

    public void setValueIfAbsent(DynamicObject targetBill, String key, Object value) {
        // Writes only when the current value counts as empty for CasHelper.isEmpty. Any existing
        // value, even a different one, is kept.
        if (CasHelper.isEmpty(targetBill.get(key))) {
            targetBill.set(key, value);
        }
    }

    /**
     * 为未设置结算组织的分录设置结算组织
     */
    private void setSettleOrg(DynamicObject targetBill) {
        // For a partly receivable type, the bill's org is reloaded with fisaccounting. An
        // accounting org is used; otherwise the receiving account's opening org is used. Other
        // types use the header openorg. Only entries with no settle org are filled, and none are
        // filled when the chosen org is null.
        DynamicObject receivingtype = targetBill.getDynamicObject("receivingtype");
        Object org = null;
        if (receivingtype != null && receivingtype.getBoolean("ispartreceivable")) {
            DynamicObject recOrg = targetBill.getDynamicObject("org");
            recOrg = BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(), recOrg
                .getDynamicObjectType().getName(), "fisaccounting");
            if (recOrg.getBoolean("fisaccounting")) {
                org = recOrg;
            } else {
                DynamicObject recAccount = targetBill.getDynamicObject("accountbank");
                if (recAccount != null) {
                    org = recAccount.get("openorg");
                }
            }
        } else {
            org = targetBill.get("openorg");
        }
        for (DynamicObject entry : targetBill.getDynamicObjectCollection("entry")) {
            if (org != null && entry.getDynamicObject("e_settleorg") == null) {
                entry.set("e_settleorg", org);
            }
        }
    }

    /**
     * 将电票单填充到收款单的应收票据及票据信息分录
     */
    private void fillDraftBillEntry(DynamicObject targetBill,
                                    List<DynamicObject> sourceCdmDysList,
                                    Map<Long, BigDecimal> drafIdAndClaimAmountMap,
                                    DynamicObject sourDyBill) {
        // Rebuilds both draft entries from scratch, adding one row to each per draft bill in list
        // order.
        DynamicObjectCollection draftBills = targetBill.getDynamicObjectCollection("draftbill");
        DynamicObjectCollection draftEntryInfo = targetBill.getDynamicObjectCollection("cas_draftinfo");

        // F7 records for the draft bills, loaded from cache by the same ids as the receivable
        // bills. An id the cache does not return leaves the reference empty.
        Map<Object, DynamicObject> draftBaseData = BusinessDataServiceHelper.loadFromCache(sourceCdmDysList.stream()
            .map(DataEntityBase::getPkValue).toArray(), "cdm_payandrecdraft_f7");
        draftBills.clear();//清空分录
        draftEntryInfo.clear();
        for (DynamicObject draftBill : sourceCdmDysList) {
            //用从缓存查询到的票据来新建一行，方便根据条件来设置金额
            DynamicObject newDraftBill = new DynamicObject(draftBills.getDynamicObjectType());
            newDraftBill.set("fbasedataid", draftBaseData.get(draftBill.getPkValue()));
            draftBills.add(newDraftBill);

            DynamicObject newDraftEntry = new DynamicObject(draftEntryInfo.getDynamicObjectType());
            // When the per-draft claim amount map has entries, a draft's amount comes from it and
            // stays unset if the draft id is absent. With an empty map every draft gets the
            // claim's reamount. Example: the map {d1: 500} gives d1 500 and no amount for d2.
            if(EmptyUtil.isNoEmpty(drafIdAndClaimAmountMap) && drafIdAndClaimAmountMap.size() > 0) {
                //根据认领单子单据对应的票号金额填入交易金额
                BigDecimal claimAmount = drafIdAndClaimAmountMap.get(draftBill.getLong("id"));
                if (EmptyUtil.isNoEmpty(claimAmount)) {
                    newDraftEntry.set("transamount", claimAmount);
                }
            }else{
                newDraftEntry.set("transamount", sourDyBill.getBigDecimal("reamount"));
            }
            newDraftEntry.set("recbillcurrency", draftBill.getDynamicObject("currency"));
            newDraftEntry.set("draftbillinfo", draftBaseData.get(draftBill.getPkValue()));
            draftEntryInfo.add(newDraftEntry);
        }

        // The collections are set back on the bill after being refilled in place.
        targetBill.set("draftbill", draftBills);
        targetBill.set("cas_draftinfo", draftEntryInfo);
    }
}
