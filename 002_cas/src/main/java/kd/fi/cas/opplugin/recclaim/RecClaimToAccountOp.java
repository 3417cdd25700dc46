/*
 * Confirms claim notices (cas_claimcenterbill) and turns them into receipt bills (cas_recbill) or
 * payment pushes, keeping the linked claim bills (cas_claimbill) in step. Before the transaction
 * each notice is passed to ClaimWriteOffHelper.claimCenterCampOn. Inside the transaction the
 * notices are reloaded and split into a full-confirm group and a part-confirm group; entries, fee
 * shares and claim bills are updated. Older receipt bills are then deleted, reversed or sent
 * through the change operation, and new bills are pushed or the notice is written off before
 * everything is saved. The instance lists filled during beginOperationTransaction are read by
 * releseLock, endOperationTransaction and afterExecuteOperationTransaction. Those later steps
 * regenerate sales links, write back to source documents, create vouchers and auto-settle original
 * and negative bill pairs.
 */
package kd.fi.cas.opplugin.recclaim;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.ClaimWriteOffHelper;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.opservice.helper.RecSaleServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.ConvertRuleIdEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.recclaim.RecClaimToAccountValidator;

/**
 * 认领通知单进账操作
 */
public class RecClaimToAccountOp extends AbstractOperationServicePlugIn {

    /**
     * Used by releseLock to note receipt bills it skips, and after the transaction to record
     * voucher and auto-settlement failures.
     */
    private static final Log logger = LogFactory.getLog(RecClaimToAccountOp.class);

    /**
     * Paid receipt bills handed to dealPayBillMent, added before the reversal is attempted; after
     * the transaction each is written back with CANCELRECEIVE and checked for dead-claim
     * write-back.
     */
    private List<DynamicObject> cancelRecBillList = new ArrayList(10);
    /**
     * Original receipt bills whose receiving type allows partial receipt and that got a negative
     * bill; each is paired with its negative bill through blueRedMap for auto-settlement after the
     * transaction.
     */
    private List<DynamicObject> blueRecBillList = new ArrayList(10);
    /**
     * Maps an original receipt bill's pk to the negative bill created for it, so
     * afterExecuteOperationTransaction can settle the two together.
     */
    private Map<Object, DynamicObject> blueRedMap = new HashMap(10);
    /**
     * Saved-status receipt bills to delete; releseLock reads their draft data before the delete
     * runs, and after the transaction they are checked for write-back to dead claim bills.
     */
    private List<DynamicObject> delRecBillList = new ArrayList(10);
    /**
     * Negative receipt bills whose original had isvoucher set; afterExecuteOperationTransaction
     * runs generatevoucher on them.
     */
    private List<DynamicObject> newDelRecBillList = new ArrayList(10);
    /**
     * Receipt bills sent through dealPayBillMent in this run; endOperationTransaction reloads them
     * by pk and runs convertSaleAndContract on them.
     */
    private List<DynamicObject> recBilHotList = new ArrayList(10);

    /**
     * Adds the field keys that the validator, claimCenterCampOn and the grouping step read from
     * the operation's notices. The list mixes header fields, draft info fields and all entry
     * properties that EntityPropertyHelper reports for the entryentity and payentity collections.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // 添加字段
        List<String> lst = args.getFieldKeys();
        lst.add("billno");
        lst.add("claimstatus");
        lst.add("e_handlestatus");
        lst.add("businesstype");
        lst.add("sourceid");
        lst.add("entryentity");
        lst.add("reamount");
        lst.add("claimedamount");
        lst.add("billno");
        lst.add("currency");
        lst.add("bizdate");
        lst.add("recpaytype");
        lst.add("paymenttype");
        lst.add("recpayer");
        lst.add("confirmuser");
        lst.add("fee");
        lst.add("org");
        lst.add("isaddfee");
        lst.add("sourcetype");
        lst.add("payamount");
        lst.add("inneraccount");
        lst.add("sourceid");
        lst.add("margeid");
        // Pulling the entry properties from metadata means entry fields of cas_claimcenterbill do
        // not have to be listed one by one here.
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimcenterbill", "entryentity"));
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimcenterbill", "payentity"));
        lst.add("draftbill");
        lst.add("isunclaim");
        lst.add("hotaccount");
        lst.add("receivingtype");
        lst.add("sourcebillid");
        lst.add("sourcebilltype");
        lst.add("settletype");
        lst.add("sourcebilltype");
        lst.add("txt_description");
        lst.add("txt_description_tag");
        lst.add("billno");
        lst.add("cas_draftinfo");
        lst.add("cas_draftinfo.transamount");
        lst.add("cas_draftinfo.draftbilllogid");
        lst.add("cas_draftinfo.draftbillinfo");
        lst.add("draftbillinfo");
        lst.add("draftbilllogid");
        lst.add("transamount");
        lst.add("refunddetailid");
        lst.add("billstatus");
        lst.add("sourcetype");
        lst.add("actrecamt");
        lst.add("isvoucher");
        lst.add("org");
        lst.add("e_receivableamt");
        lst.add("e_actAmt");
        lst.add("e_sourcebillid");
        lst.add("e_sourcebillentryid");
        lst.add("matchflag");// 进账单分录是否匹配回单
        lst.add("entryentity.e_corebilltype");// 来源单据类型
        lst.add("entryentity.e_corebillid");// 来源单据ID
        lst.add("entryentity.e_corebillno");// 来源单据编号
        lst.add("entryentity.e_corebillentryid");// 来源单据分录ID
        lst.add("entryentity.e_receivableamt");// 确认金额
        lst.add("entryentity.e_billstatus");// 单据状态
        lst.add("reamount");
        lst.add("unclaimamount");
        lst.add("partconfirm");// 是否部分确认
        lst.add("partconfirmflag"); // 是否部分确认（子流程）
        lst.add("confirmedamount");// 已确认金额
        lst.add("confirmamount");// 本次确认金额
        lst.add("unconfirmamount");// 未确认金额
        lst.add("e_recorg");// 进账单组织
        lst.add("tradedetailno");
    }

    /**
     * Registers RecClaimToAccountValidator so each notice is checked before the transaction
     * methods below work on it.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new RecClaimToAccountValidator());
    }

    /**
     * Runs ClaimWriteOffHelper.claimCenterCampOn for every incoming notice before the transaction
     * begins, one call per notice.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        for (DynamicObject info : e.getDataEntities()) {
            ClaimWriteOffHelper.claimCenterCampOn(info);
        }
    }

    /**
     * Does the whole confirmation in one transaction. It reloads the notices and classifies them,
     * then loads their claim bills and earlier receipt bills. Full-confirm and part-confirm
     * notices are processed separately, filling local push and write-off sets and the instance
     * lists. Then the type summary is computed and the outside operations run in a fixed order:
     * pushpayment, recinfochgsave, draft release, delete, pushandsave, write-off, save, write-back
     * and coordinated push. Any failure reported as an exception ends the operation.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        OperateOption option = this.getOption();
        // The claimPartConfirm variable defaults to "0", so explicit part confirmation is off
        // unless the caller sets it to "1".
        String partConfirmStr = option.getVariableValue("claimPartConfirm", "0");
        // The selected claim numbers come in as one comma-separated string; a missing variable
        // gives "", which splits into a single empty token.
        Set<String> selectedClaimNoSet = Arrays.stream(option.getVariableValue("selectedClaimNoList", "").split(",")).collect(Collectors.toSet());
        // Dropping the empty token keeps the set empty when nothing was selected. For example,
        // "CB1,,CB2" becomes {CB1, CB2}.
        selectedClaimNoSet.remove("");
        // Explicit part confirmation needs both the flag and at least one selected number. It only
        // changes which entries and claims are confirmed in the part-confirm loop; it does not
        // decide which group a notice falls into.
        boolean partConfirm = StringUtils.equals(partConfirmStr, "1") && EmptyUtil.isNoEmpty(selectedClaimNoSet);

        // Primary keys of the operation's notices; they drive the reload and both the claim-bill
        // and receipt-bill queries.
        List<Object> claimIdList = Arrays.stream(e.getDataEntities()).map(o -> o.getPkValue()).collect(Collectors.toList());
        // Distinct org ids of the notices; system parameters are fetched once for these orgs
        // instead of once per notice.
        List<Long> orgIdList = Arrays.stream(e.getDataEntities()).map(o -> o.getDynamicObject("org").getLong("id")).distinct().collect(Collectors.toList());
        // Holds the claimpartconfirm parameter for each org, looked up by the org id turned into a
        // string.
        Map<String, Object> claimPartConfirmParamMap = SystemParameterHelper.getSystemParamsByOrgIds(orgIdList, "claimpartconfirm");
        // 需要处理的认领通知单
        DynamicObject[] claimNoticeDts = BusinessDataServiceHelper.load(claimIdList.toArray(), MetadataServiceHelper.getDataEntityType("cas_claimcenterbill"));
        // Reloaded notices keyed by pk. The grouping below is built from the same reloaded array,
        // so the lookup in the full-confirm loop returns the very object being iterated.
        Map<Object, DynamicObject> claimNoticeMap = Arrays.stream(claimNoticeDts)
                .collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));

        // 根据是否允许部分确认对通知单进行分组，允许部分确认：partConfirm，其他：confirm
        Map<String, List<DynamicObject>> partNoticeClaimGroupMap = Arrays.stream(claimNoticeDts).collect(Collectors.groupingBy(data -> {
        // A notice joins the "partConfirm" group only when its business type is REC and the rule
        // below holds; every other notice goes to "confirm".
        boolean partConfirmFlag;
        // Notices whose business type is not REC, such as payment notices, are always fully
        // confirmed.
        if (!StringUtils.equals(data.getString("businesstype"), BusinessTypeEnum.REC.getValue())) {
            partConfirmFlag = false;
        } else {
            // The org id is concatenated with "" because the parameter map is keyed by string.
            Object config = claimPartConfirmParamMap.get(data.getDynamicObject("org").getLong("id") + "");
            BigDecimal unClaimAmount = data.getBigDecimal("unclaimamount");
            Boolean noticePartConfirmFlag = data.getBoolean("partconfirmflag");

                // A REC notice is part-confirmed if it already carries partconfirmflag, or if the
                // org parameter is on and the notice has an unclaimed amount, or is not a
                // single-receipt notice per isOneRec, or is one per isOneRecAndDiffOrg. For
                // example, with the parameter on, unclaimamount 0, isOneRec true and
                // isOneRecAndDiffOrg false, the notice goes to "confirm".
                partConfirmFlag = noticePartConfirmFlag
                        || (SystemParameterHelper.getBoolean(config)
                            && (BigDecimal.ZERO.compareTo(unClaimAmount) != 0 || !RecClaimHelper.isOneRec(data) || RecClaimHelper.isOneRecAndDiffOrg(data, false)));
            }

                return partConfirmFlag ? "partConfirm" : "confirm";
        }));

        // 查询认领单并根据sourceid分组
        QFilter filter = new QFilter("sourcetype", "=", "cas_claimcenterbill").and("sourceid", "in", claimIdList.stream().map(String::valueOf).collect(Collectors.toList()));
        // Claim bills whose source is one of these notices, sorted by auditdate ascending. The
        // sourceid filter is built from string ids, which is why the grouping below and the
        // lookups in both loops use string keys.
        DynamicObject[] claimDts =
            BusinessDataServiceHelper.load("cas_claimbill",
                "id,sourceid,tradetime,creator,inneraccount,claimtype,handlestatus,billstatus,currency,reamount,claimedamount,unclaimamount,bizdate,billno,recpaytype,paymenttype,recpayer,fee,claimstatus,entryentity.e_fee,entryentity.e_actamt", new QFilter[] {filter},
                " auditdate asc ");
        // Claim bills grouped by sourceid string; loops look them up with
        // info.getPkValue().toString().
        Map<String, List<DynamicObject>> claimGroupMap = Arrays.stream(claimDts).collect(Collectors.groupingBy(o -> o.getString("sourceid")));

        // Finds earlier receipt bills generated from these notices, leaving out bills whose
        // hotaccount is anything other than a single space and bills in CHARGEBANK status.
        QFilter qFilter = new QFilter("sourcebilltype", "=", "cas_claimcenterbill").and(new QFilter("sourcebillid", "in", claimIdList)).and(new QFilter("hotaccount", "=", " "))
                .and(new QFilter("billstatus", "!=", BillStatusEnum.CHARGEBANK.getValue()));
        // Only ids are loaded first. The full load below brings in the entry, draftbill and
        // cas_draftinfo collections that the later steps and releseLock read.
        DynamicObject[] recBillDtTemps = BusinessDataServiceHelper.load("cas_recbill", "id", new QFilter[] {qFilter});
        List<Object> recBillIdList = Arrays.stream(recBillDtTemps).map(o -> o.getPkValue()).collect(Collectors.toList());
        DynamicObject[] recBillDts = BusinessDataServiceHelper.load(recBillIdList.toArray(), MetadataServiceHelper.getDataEntityType("cas_recbill"));
        // Receipt bills grouped by their raw sourcebillid value, so the lookup key is the notice
        // pk object itself, not its string form.
        Map<Object, List<DynamicObject>> recBillGroupMap = Arrays.stream(recBillDts).collect(Collectors.groupingBy(o -> o.get("sourcebillid")));
        // The same filter selects the default, enabled bill type with biztype "110" from both the
        // payment and the receiving bill-type entities.
        QFilter billTypeFilter = new QFilter("biztype", "=", "110").and(new QFilter("default", "=", "1")).and(new QFilter("enable", "=", "1"));
        // Used only when a payment notice's live entries carry more than one payment type.
        DynamicObject paymentBillType =
            BusinessDataServiceHelper.loadSingleFromCache("cas_paymentbilltype", "id,biztype,ispartpayment", new QFilter[] {billTypeFilter});
        // Used only when a receipt notice's live entries carry more than one receiving type.
        DynamicObject receivingBillType =
            BusinessDataServiceHelper.loadSingleFromCache("cas_receivingbilltype", "id,biztype,ispartreceivable", new QFilter[] {billTypeFilter});
        // 进账单变更方式参数
        Map<String, Object> pushMap = SystemParameterHelper.getSystemParamsByOrgIds(orgIdList, "cs113");
        // 子单据id
        HashMap<Object, List<Object>> allChildNoticeBatchBill = RecClaimHelper.getAllChildNoticeBatchBill(claimNoticeDts);
        // 认领通知单回写认领单
        List<DynamicObject> claimList = new ArrayList(10);
        // 需要推送进账单的认领通知单
        HashSet<DynamicObject> needPushRecClaimBill = new HashSet(10);
        // 需要核销的认领通知单
        HashSet<DynamicObject> needWriteOffRecClaimBill = new HashSet(10);
        /** 需要修改的进账单 */
        List<DynamicObject> recBilChangeList = new ArrayList(10);
        // Every notice handled by either loop; it feeds the type summary pass and the final save.
        List<DynamicObject> claimNoticeAllList = new ArrayList(10);
        // Full-confirm payment notices (nonzero payamount), which are sent through the pushpayment
        // operation instead of pushandsave.
        List<DynamicObject> needPushCasPayList = new ArrayList<>(10);
        // Receipt bills that leave this run through deletion, reversal or change; they are written
        // back to transaction details after the notices and claims are saved.
        Set<DynamicObject> writeBackTransDetailRecSet = new HashSet<>(16);
        // All system parameters for each org, read for reclaim_redvirtual and
        // default_virtual_setttype.
        Map<String, Map<String, Object>> sysParamsMap = SystemParameterHelper.getSystemParamsByOrgIds(orgIdList);
        // Notice id mapped to either the old settle type pk of a deleted bill or the marker
        // "virtualSetType". Each entry becomes an option variable of the pushandsave call, named
        // by the notice id.
        Map<Long, String> unclaimIdMap = new HashMap<>(claimIdList.size());
        // 处理全额确认的数据
        List<DynamicObject> claimNoticeList = partNoticeClaimGroupMap.getOrDefault("confirm",new ArrayList<>(0));
        // Full confirmation sets the notice to SURE, marks every entry claimed and confirms all
        // claim bills of the notice.
        for (DynamicObject info : claimNoticeList) {
            // A nonzero payamount sends the notice down the payment path; a zero one down the
            // receipt path.
            BigDecimal payAmount = info.getBigDecimal("payamount");
            DynamicObject recPayType = info.getDynamicObject("recpaytype");
//            获取最新的单据
            info = claimNoticeMap.get(info.getPkValue());
            // The status before this run is kept because later checks depend on whether the notice
            // came from CHANGE, APPEAL, WAIT, PART or CLAIMED.
            String oldclaimstatus = info.getString("claimstatus");
            info.set("claimstatus", ClaimStatusEnum.SURE.getValue());
            info.set("confirmuser", RequestContext.get().getCurrUserId());
            info.set("confirmdate", new Date());
            info.set("chargereason", null);
            // The receiving type read before the status change is written back only when it is
            // set, so an empty value does not overwrite the notice.
            if (recPayType != null && EmptyUtil.isNoEmpty(recPayType)) {
                info.set("recpaytype", recPayType);
            }
            // 付款
            if (payAmount.compareTo(BigDecimal.ZERO) != 0) {
                DynamicObjectCollection entrys = info.getDynamicObjectCollection("payentity");
                entrys.forEach(entry -> entry.set("e_payhandlestatus", ClaimHandleStatusEnum.CLAIMED.getValue()));

                // Unlike the receipt path, a payment notice without claim bills is tolerated here.
                List<DynamicObject> claimPayList = claimGroupMap.get(info.getPkValue().toString());
                if (claimPayList != null && claimPayList.size() > 0) {
                    for (DynamicObject claim : claimPayList) {
                        claim.set("claimstatus", ClaimStatusEnum.SURE.getValue());
                    }
                    claimList.addAll(claimPayList);
                }

                claimNoticeAllList.add(info);
                needPushCasPayList.add(info);
                // Runs after the status and entry updates so the helper sees the confirmed state.
                RecClaimHelper.calPartConfirmClaimNoticeInfo(info);
            } else { // 收款
                DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
                // 认领通知单分录全部标记为已认领，超额的分录不标记为已确认
                entrys.forEach(entry -> {
                    // Every receipt entry becomes claimed, while e_confirmed is set to the
                    // opposite of e_billstatus.
                    entry.set("e_handlestatus", ClaimHandleStatusEnum.CLAIMED.getValue());
                    entry.set("e_confirmed", !entry.getBoolean("e_billstatus"));
                });

                Boolean isaddfee = info.getBoolean("isaddfee");
                // 单据手续费
                BigDecimal allfee = info.getBigDecimal("fee");
                Map<Long, BigDecimal[]> updateFeeClaimNo = new HashMap<>(entrys.size());
                DynamicObjectCollection entrysTemp = null;
                // The header fee is split only when isaddfee is set and there are entries. Only
                // entries not flagged by e_billstatus take part, and each share is proportional to
                // e_receivableamt.
                if (isaddfee && EmptyUtil.isNoEmpty(entrys)) {
                    // 手续费只能分配给未超额确认的金额类型分录,只针对未超额确认的认领确认单做处理
                    entrysTemp = entrys.stream().filter(dy -> !dy.getBoolean("e_billstatus"))
                            .collect(Collectors.toCollection(DynamicObjectCollection::new));
                    // Sorting by entry id fixes which entry comes last, and the last entry absorbs
                    // the rounding remainder.
                    entrysTemp.sort((dy1, dy2) -> dy1.getLong("id") - dy2.getLong("id") > 0 ? 1 : -1);
                    DynamicObject currency = info.getDynamicObject("currency");
                    DynamicObject entry = null;
                    // 每个行分录的手续费
                    BigDecimal fee = BigDecimal.ZERO;
                    // 已分摊的手续费
                    BigDecimal totolfee = BigDecimal.ZERO;
                    // 单边账金额
                    BigDecimal actamt = BigDecimal.ZERO;
                    // 行分录总金额
                    BigDecimal totolamt = entrysTemp.stream().map(dy -> dy.getBigDecimal("e_receivableamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    BigDecimal[] fees = null;
                    // Each share is rounded down to the currency precision; the last share is the
                    // fee minus the earlier shares, so the shares always add up to the header fee.
                    // For example, fee 10.00 with amounts 100, 200 and 300 gives 1.66, 3.33 and 10
                    // - 4.99 = 5.01.
                    for (int i = 0; i < entrysTemp.size(); i++) {
                        entry = entrysTemp.get(i);
                        // 累加原手续费
                        BigDecimal tempFee = entry.getBigDecimal("e_fee");
                        fee = entry.getBigDecimal("e_receivableamt");
                        // 计算分录所占手续费
                        fee = fee.multiply(allfee).divide(totolamt, currency.getInt("amtprecision"), RoundingMode.DOWN);
                        if (i == entrysTemp.size() - 1) {
                            fee = allfee.subtract(totolfee);
                        } else {
                            // 手续费分摊金额累加
                            totolfee = totolfee.add(fee);
                        }
                        entry.set("e_fee", fee);

                        // 单边账金额也要变（只覆盖之前的手续费）
                        actamt = entry.getBigDecimal("e_actamt").add(tempFee).subtract(fee);
                        entry.set("e_actamt", actamt);

                        fees = new BigDecimal[] {fee, actamt};
                        // 认领通知单分录id，手续费，单边账金额
                        updateFeeClaimNo.put(entry.getLong("e_sourceentryid"), fees);
                    }
                }

                RecClaimHelper.calPartConfirmClaimNoticeInfo(info);

                List<DynamicObject> claimRecList = claimGroupMap.get(info.getPkValue().toString());
                DynamicObjectCollection dycoll = null;
                // Only audited claims still in NOTCLAIM become CLAIMED. APPEAL and CHANGE claims
                // among them copy their payer, payment type, date and inner account onto the
                // notice. Every claim, whatever its state, is set to SURE.
                for (DynamicObject claim : claimRecList) {
                    if (StringUtils.equals(ClaimHandleStatusEnum.NOTCLAIM.getValue(), claim.getString("handlestatus"))
                            && StringUtils.equals(claim.getString("billstatus"), BillStatusEnum.AUDIT.getValue())) {
                        claim.set("handlestatus", ClaimHandleStatusEnum.CLAIMED.getValue());
                        if (StringUtils.equals(claim.getString("claimtype"), ClaimTypeEnum.APPEAL.getValue())
                                || StringUtils.equals(claim.getString("claimtype"), ClaimTypeEnum.CHANGE.getValue())) {
                            info.set("recpaytype", claim.get("recpaytype"));
                            info.set("paymenttype", claim.get("paymenttype"));
                            info.set("recpayer", claim.get("recpayer"));
                            info.set("bizdate", claim.get("bizdate"));
                            info.set("inneraccount", claim.get("inneraccount"));
                        }
                    }
                    claim.set("claimstatus", ClaimStatusEnum.SURE.getValue());
                    dycoll = claim.getDynamicObjectCollection("entryentity");
                    for (DynamicObject dy : dycoll) {
                        // Claim entries without a matching key keep their own fee and actual
                        // amount.
                        if (updateFeeClaimNo.containsKey(dy.getLong("id"))) {
                            dy.set("e_fee", updateFeeClaimNo.get(dy.getLong("id"))[0]);
                            dy.set("e_actamt", updateFeeClaimNo.get(dy.getLong("id"))[1]);
                        }
                    }
                }

                // 变更的通知单
                if (StringUtils.equals(oldclaimstatus, ClaimStatusEnum.CHANGE.getValue())) {
                    // For a notice that was in CHANGE, the notice's payer data, possibly just
                    // copied from an appeal or change claim above, is pushed onto the audited
                    // CLAIM-type claims. This must run after the loop above to carry the new
                    // values.
                    for (DynamicObject claim : claimRecList) {
                        if (StringUtils.equals(claim.getString("claimtype"), ClaimTypeEnum.CLAIM.getValue())
                                && StringUtils.equals(claim.getString("billstatus"), BillStatusEnum.AUDIT.getValue())) {
                            claim.set("recpaytype", info.get("recpaytype"));
                            claim.set("paymenttype", info.get("paymenttype"));
                            claim.set("recpayer", info.get("recpayer"));
                            claim.set("bizdate", info.get("bizdate"));
                            claim.set("inneraccount", info.get("inneraccount"));
                        }
                    }
                }

                claimList.addAll(claimRecList);

                // 认领通知单关联的进账单
                List<DynamicObject> recBills = recBillGroupMap.get(info.getPkValue());
                // The change-mode parameter is read per org by its id string; it decides whether
                // earlier paid bills are reversed or sent through the change operation.
                String orgIdStr = info.getDynamicObject("org").getString("id");
                String changeType = (String)pushMap.get(orgIdStr);
                // 启用变更方式时，非暂存的进账单进行变更操作
                needPushRecClaimBill.add(info);
                // Each earlier receipt bill of the notice is either deleted (saved), changed
                // (change mode "2"), or reversed and tracked.
                if (!CasHelper.isEmpty(recBills)) {
                    for (DynamicObject recBill : recBills) {
                        // 暂存的单据可以直接删除；已审核的单据需要负向
                        if (BillStatusEnum.SAVE.getValue().equals(recBill.getString("billstatus"))) {
                            // 未认领通知单，事物提交前变更了认领通知单状态，需要更正为已认领
                            if (info.getBoolean("isunclaim")
                                    && (ClaimStatusEnum.WAIT.getValue().equals(oldclaimstatus)
                                            || ClaimStatusEnum.PART.getValue().equals(oldclaimstatus)
                                            || ClaimStatusEnum.CLAIMED.getValue().equals(oldclaimstatus))) {
                                info.set("isunclaim", false);
                            }
                            // Saved bills are deleted after draft locks are released, before new
                            // bills are pushed.
                            delRecBillList.add(recBill);
                            // When an appealed or changed notice loses a saved bill flagged
                            // redvirtual, that bill's settle type pk is passed to pushandsave and
                            // the notice is flagged redvirtual.
                            if ((ClaimStatusEnum.APPEAL.getValue().equals(oldclaimstatus)
                                    || ClaimStatusEnum.CHANGE.getValue().equals(oldclaimstatus))
                                    && recBill.getBoolean("redvirtual")) {
                                Long oldSetPk = DynamicObjectHelper.getPk(recBill, "settletype");
                                unclaimIdMap.put(info.getLong("id"), String.valueOf(oldSetPk));
                            info.set("redvirtual", true);
                        }
                    } else {
                        // With change mode "2" and a notice not flagged redvirtual, the bill is
                        // changed through recinfochgsave. The notice is then not pushed again,
                        // even if other bills of it are handled differently.
                        if ("2".equals(changeType) && !info.getBoolean("redvirtual")) {
                            recBilChangeList.add(recBill);
                            needPushRecClaimBill.remove(info);
                            } else {
                                // Otherwise the bill is reversed through dealPayBillMent, which
                                // acts only on PAY bills; the bill is still added to recBilHotList
                                // whatever its status.
                                Map<String, Object> sysParams = sysParamsMap.get(orgIdStr);
                                List<Object> transIdList = allChildNoticeBatchBill.get(info.getPkValue());
                            dealPayBillMent(recBill, info, transIdList, sysParams);
                            recBilHotList.add(recBill);
                            if (BillStatusEnum.PAY.getValue().equals(recBill.getString("billstatus"))) {
                                // The virtual marker is set for paid bills when the org allows
                                // negative virtual settlement and the bill is unclaimed, or when
                                // the notice is already flagged redvirtual.
                                Boolean redVirtrual = (Boolean)sysParams.getOrDefault("reclaim_redvirtual", false);
                                // 判断是否生成“负数”银行存款虚拟类型
                                if ((redVirtrual && recBill.getBoolean("isunclaim")) || info.getBoolean("redvirtual")) {
                                    unclaimIdMap.put(info.getLong("id"), "virtualSetType");
                                    info.set("redvirtual", true);
                                }
                            }
                        }
                        }
                        // Every earlier bill of the notice, whichever branch handled it, is queued
                        // for the transaction-detail write-back.
                        RecClaimHelper.addWriteBackTransDetailRec(writeBackTransDetailRecSet, recBill);
                    }
                }
                claimNoticeAllList.add(info);

                // Only the first entry's core bill type is looked up in cas_corebill_setting. When
                // that setting has isbizwriteoff, the notice is written off rather than pushed.
                // For example, if the first entry's type has the setting and
                // isWriteOffClaimCenterBill is true, no new receipt bill is pushed.
                boolean isWriteOff = ClaimWriteOffHelper.isWriteOffClaimCenterBill(info);
                List<String> coreBillTypes =
                    info.getDynamicObjectCollection("entryentity").stream().map(t -> t.getString("e_corebilltype")).collect(Collectors.toList());
                if (isWriteOff && !coreBillTypes.isEmpty()) {
                    DynamicObject setting =
                        BusinessDataServiceHelper.loadSingleFromCache("cas_corebill_setting", "isbizwriteoff", new QFilter[] {new QFilter("biztype", "=", "cas_claimbill"),
                            new QFilter("number", "=", coreBillTypes.get(0))});
                    if (null != setting && setting.getBoolean("isbizwriteoff")) {
                        needWriteOffRecClaimBill.add(info);
                        // 需要核销的不再需要推送生成进账单
                        needPushRecClaimBill.remove(info);
                    }
                }
            }
        }

        // 处理部分确认的数据
        Set<DynamicObject> partConfirmNeedPushRecClaimBill = new HashSet<>(8);
        List<DynamicObject> partConfirmClaimNoticeList = partNoticeClaimGroupMap.getOrDefault("partConfirm",new ArrayList<>(0));
        // 记录需要推到进账单中的认领编号
        Map<Object, Set<String>> noticeIdAndPartClaimNoMap = new HashMap<>(16);
        // Part confirmation confirms only some claim numbers and handles only the receipt bills
        // tied to the affected entries; the rest of the notice stays open.
        if (EmptyUtil.isNoEmpty(partConfirmClaimNoticeList)) {
        for (DynamicObject info : partConfirmClaimNoticeList) {
//            认领通知单关联的旧进账单
            List<DynamicObject> recBills = recBillGroupMap.getOrDefault(info.getPkValue(),new ArrayList<>(0));
            String orgIdStr = info.getDynamicObject("org").getString("id");
            DynamicObject recPayType = info.getDynamicObject("recpaytype");
            String oldClaimStatus = info.getString("claimstatus");
            // 需要推单据的认领编号
            Set<String> validClaimNoSet = RecClaimHelper.getPushClaimNoSet(recBills, info, selectedClaimNoSet);
            noticeIdAndPartClaimNoMap.put(info.getPkValue(), validClaimNoSet);

            info.set("confirmuser", RequestContext.get().getCurrUserId());
            info.set("confirmdate", new Date());
            info.set("chargereason", null);
            if (EmptyUtil.isNoEmpty(recPayType)) {
                info.set("recpaytype", recPayType);
            }

            // Entries are read before confirmation flags change, because the set below must
            // reflect the state before this run.
            DynamicObjectCollection entries = info.getDynamicObjectCollection("entryentity");
            // 未确认或超额分录的认领编号（变更的通知单只取变更类型的未确认分录）
                Set<String> unConfirmedOrNotValidClaimNoSet;
            // 变更的通知单
            if (StringUtils.equals(oldClaimStatus, ClaimStatusEnum.CHANGE.getValue())) {
                // For a notice that was in CHANGE, only its unconfirmed CHANGE-type entries and
                // over-amount entries count. Otherwise any unconfirmed or over-amount entry
                // counts. This set decides which entries have their receipt bills handled when
                // explicit selection is off.
                unConfirmedOrNotValidClaimNoSet = entries.stream().filter(
                        entry -> (StringUtils.equals(entry.getString("e_claimtype"), ClaimTypeEnum.CHANGE.getValue()) && !entry.getBoolean("e_confirmed"))
                                || entry.getBoolean("e_billstatus"))
                        .map(entry -> entry.getString("e_claimbill")).collect(Collectors.toSet());
            } else {
                unConfirmedOrNotValidClaimNoSet =
                        entries.stream().filter(entry -> !entry.getBoolean("e_confirmed") || entry.getBoolean("e_billstatus")).map(entry -> entry.getString("e_claimbill"))
                        .collect(Collectors.toSet());
            }
            // With explicit selection, the selected claim numbers are confirmed; otherwise the
            // numbers from getPushClaimNoSet are. Entries outside the chosen set keep their
            // previous state.
            entries.forEach(entry -> {
                    if (partConfirm) {
                        if (selectedClaimNoSet.contains(entry.getString("e_claimbill"))) {
                            entry.set("e_handlestatus", ClaimHandleStatusEnum.CLAIMED.getValue());
                            entry.set("e_confirmed", true);
                        }
                    } else {
                        if (validClaimNoSet.contains(entry.getString("e_claimbill"))) {
                            entry.set("e_handlestatus", ClaimHandleStatusEnum.CLAIMED.getValue());
                            entry.set("e_confirmed", true);
                        }
                }
            });

                // 单据手续费
            boolean isAddFee = info.getBoolean("isaddfee");
                // The currency supplies the rounding precision for the fee split below.
                DynamicObject currency = info.getDynamicObject("currency");
                Map<Long, BigDecimal[]> updateFeeClaimNo = new HashMap<>(entries.size());
            // Same proportional split as in the full-confirm path, over all entries not flagged by
            // e_billstatus, whether selected or not. The reduce starts from zero, so an empty list
            // gives a zero total.
            if (isAddFee && EmptyUtil.isNoEmpty(entries)) {
                DynamicObjectCollection validEntries = entries.stream().filter(dy -> !dy.getBoolean("e_billstatus")).collect(Collectors.toCollection(DynamicObjectCollection::new));
                    BigDecimal allFee = info.getBigDecimal("fee");
                    BigDecimal totalAmt = validEntries.stream().map(dy -> dy.getBigDecimal("e_receivableamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal totalFee = BigDecimal.ZERO;
                    for (int i = 0; i < validEntries.size(); i++) {
                    DynamicObject validEntry = validEntries.get(i);
                    BigDecimal tempFee = validEntry.getBigDecimal("e_fee");
                    BigDecimal receivableAmount = validEntry.getBigDecimal("e_receivableamt");
                        // 计算分录所占手续费
                    BigDecimal fee = receivableAmount.multiply(allFee).divide(totalAmt, currency.getInt("amtprecision"), RoundingMode.DOWN);
                    if (i == validEntries.size() - 1) {
                        fee = allFee.subtract(totalFee);
                    } else {
                            // 手续费分摊金额累加
                        totalFee = totalFee.add(fee);
                    }
                    validEntry.set("e_fee", fee);

                    // 单边账金额也要变（只覆盖之前的手续费）
                    BigDecimal actAmt = validEntry.getBigDecimal("e_actamt").add(tempFee).subtract(fee);
                    validEntry.set("e_actamt", actAmt);

                        BigDecimal[] fees = {fee, actAmt};
                    // 认领通知单分录id，手续费，单边账金额
                    updateFeeClaimNo.put(validEntry.getLong("e_sourceentryid"), fees);
                }
            }
                // These two helpers run after the entry flags and fee shares are updated, so the
                // amounts and the part-confirm flag they set reflect this run's confirmation.
                RecClaimHelper.processClaimNoticeInfo(info);

//              重新处理部分确认标志
                RecClaimHelper.processPartConfirmFlag(info, true);

                // An empty list is used when the notice has no claim bills.
                List<DynamicObject> claimRecList = claimGroupMap.getOrDefault(info.getPkValue().toString(),new ArrayList<>(0));
                for (DynamicObject claim : claimRecList) {
                    String claimBillNo = claim.getString("billno");
//                    已审核且未认领的认领单
                    if (StringUtils.equals(ClaimHandleStatusEnum.NOTCLAIM.getValue(), claim.getString("handlestatus"))
                            && StringUtils.equals(claim.getString("billstatus"), BillStatusEnum.AUDIT.getValue())) {
                        // Among audited, unclaimed claims, only those whose billno is in the
                        // chosen set become CLAIMED. The appeal and change payer copy below still
                        // applies to every such claim.
                        if (partConfirm) {
                            if (selectedClaimNoSet.contains(claimBillNo)) {
                                claim.set("handlestatus", ClaimHandleStatusEnum.CLAIMED.getValue());
                            }
                        } else {
                            if (validClaimNoSet.contains(claimBillNo)) {
                                claim.set("handlestatus", ClaimHandleStatusEnum.CLAIMED.getValue());
                            }
                        }
                        // 申诉和变更的新认领单，在认领通知单上回填收款信息
                        if (StringUtils.equals(claim.getString("claimtype"), ClaimTypeEnum.APPEAL.getValue())
                                || StringUtils.equals(claim.getString("claimtype"), ClaimTypeEnum.CHANGE.getValue())) {
                            info.set("recpaytype", claim.get("recpaytype"));
                            info.set("paymenttype", claim.get("paymenttype"));
                            info.set("recpayer", claim.get("recpayer"));
                            info.set("bizdate", claim.get("bizdate"));
                            info.set("inneraccount", claim.get("inneraccount"));
                        }
                    }
                    // Claims take the notice's status as left by the helpers above, not a fixed
                    // SURE as in the full-confirm path.
                    claim.set("claimstatus", info.getString("claimstatus"));
                    DynamicObjectCollection recClaimEntries = claim.getDynamicObjectCollection("entryentity");
                    for (DynamicObject dy : recClaimEntries) {
                        // Claim entries receive the new fee and actual amount by matching their id
                        // against the map keys.
                        if (updateFeeClaimNo.containsKey(dy.getLong("id"))) {
                            dy.set("e_fee", updateFeeClaimNo.get(dy.getLong("id"))[0]);
                            dy.set("e_actamt", updateFeeClaimNo.get(dy.getLong("id"))[1]);
                        }
                    }
                }

                // 变更的通知单
                if (StringUtils.equals(oldClaimStatus, ClaimStatusEnum.CHANGE.getValue())) {
                    // Runs after the claim loop so audited CLAIM-type claims get the payer data
                    // the notice may just have taken from an appeal or change claim.
                    for (DynamicObject claim : claimRecList) {
                        if (StringUtils.equals(claim.getString("claimtype"), ClaimTypeEnum.CLAIM.getValue())
                                && StringUtils.equals(claim.getString("billstatus"), BillStatusEnum.AUDIT.getValue())) {
                            claim.set("recpaytype", info.get("recpaytype"));
                            claim.set("paymenttype", info.get("paymenttype"));
                            claim.set("recpayer", info.get("recpayer"));
                            claim.set("bizdate", info.get("bizdate"));
                            claim.set("inneraccount", info.get("inneraccount"));
                        }
                    }
                }
                claimList.addAll(claimRecList);
                // Change mode for this notice's org, looked up the same way as in the full-confirm
                // path.
                String changeType = (String) pushMap.get(info.getDynamicObject("org").getString("id"));
                // Cleared when a bill of this notice goes through change mode or the notice is
                // written off; only notices still true join the coordinated push.
                boolean needPushFlag = true;
                // Tracks receipt bills already handled for this notice, because one bill can match
                // several entries.
                Set<Long> recIds = new HashSet<>();
                for (DynamicObject claimRecInfoEntry : entries) {
                    long claimRecInfoEntryId = claimRecInfoEntry.getLong("id");
                    // With explicit selection, entries that are neither selected nor over-amount
                    // are skipped. Without it, entries whose claim number is not in the
                    // unconfirmed-or-over-amount set are skipped. For example, without selection,
                    // an entry already confirmed earlier and not over-amount keeps its receipt
                    // bill untouched.
                    if (partConfirm ? !selectedClaimNoSet.contains(claimRecInfoEntry.getString("e_claimbill")) && !claimRecInfoEntry.getBoolean("e_billstatus") : !unConfirmedOrNotValidClaimNoSet.contains(claimRecInfoEntry.getString("e_claimbill"))) {
                        continue;
                    }

                    // Over-amount entries are left unconfirmed even if the selection above
                    // confirmed them.
                    if (claimRecInfoEntry.getBoolean("e_billstatus")) {
                        claimRecInfoEntry.set("e_confirmed", false);
                    }
                    // 基于认领通知单分录id查询关联的旧进账单
                    List<DynamicObject> relaRecList = EmptyUtil.isNoEmpty(recBills) ? recBills.stream().filter(recBill -> {
                        // For an unclaimed notice, any unclaimed bill with a blank or single-space
                        // hotaccount matches this entry. Otherwise a bill matches when one of its
                        // entries points back to this notice entry id.
                        DynamicObjectCollection recEntries = recBill.getDynamicObjectCollection("entry");
                        if (info.getBoolean("isunclaim") && recBill.getBoolean("isunclaim")) {
                            String hotAccount = recBill.getString("hotaccount");
                            if (EmptyUtil.isEmpty(hotAccount) || StringUtils.equals(hotAccount, " ")) {
                                return true;
                            }
                        }
                        if (EmptyUtil.isNoEmpty(recEntries)) {
                            return recEntries.stream().anyMatch(recEntry -> recEntry.getLong("e_sourcebillentryid") == claimRecInfoEntryId);
                        }
                        return false;
                    }).collect(Collectors.toList()) : null;
                    // With no earlier bills the filter is skipped and the list is null, so nothing
                    // is handled for this entry.
                    if (EmptyUtil.isNoEmpty(relaRecList)) {
                        for (DynamicObject relaRec : relaRecList) {
                            // An unclaimed bill is kept whole when the notice's unconfirmed amount
                            // is at least its actual amount. For example, unconfirmed 500 and
                            // actual 300 keep it; unconfirmed 200 and actual 300 do not.
                            boolean isUnClaim = relaRec.getBoolean("isunclaim");
                            BigDecimal recActAmount = relaRec.getBigDecimal("actrecamt");
//                            未确认金额不小于实收金额的未认领进账单不需要被删除
                            boolean notDeleteRec = isUnClaim && info.getBigDecimal("unconfirmamount").compareTo(recActAmount) >= 0;
//                            同一进账单只处理一次
                            if (recIds.contains(relaRec.getLong("id"))) {
                                continue;
                            }
                            recIds.add(relaRec.getLong("id"));

                            if (!notDeleteRec) {
                            // 暂存的单据可以直接删除；已审核的单据需要负向(此处需要录入负向单据)
                            if (BillStatusEnum.SAVE.getValue().equals(relaRec.getString("billstatus"))) {
                                // A saved bill is queued for deletion only once, even when another
                                // notice already queued it.
                                boolean exist = EmptyUtil.isNoEmpty(delRecBillList) && delRecBillList.stream().anyMatch(dy -> dy.getLong("id") == relaRec.getLong("id"));
                                if (!exist) {
                                    delRecBillList.add(relaRec);
                                }
                                } else {
                                    boolean partConfirmFlag = info.getBoolean("partconfirmflag");
                                    // A bill that is not saved is reversed through dealPayBillMent
                                    // when change mode is not "2", or when the notice carries
                                    // partconfirmflag and was previously in APPEAL. Otherwise it
                                    // goes through the change operation and the notice is not
                                    // pushed.
                                    if ((partConfirmFlag && StringUtils.equals(oldClaimStatus, ClaimStatusEnum.APPEAL.getValue())) || !"2".equals(changeType)) {
                                    List<Object> transIdList = allChildNoticeBatchBill.get(info.getPkValue());
                                    dealPayBillMent(relaRec, info, transIdList, sysParamsMap.get(orgIdStr));
                                    recBilHotList.add(relaRec);
                                    } else {
                                recBilChangeList.add(relaRec);
                                needPushFlag = false;
                            }
                        }
                                // 未认领通知单，事物提交前变更了认领通知单状态，需要更正为已认领
                            if (info.getBoolean("isunclaim")
                                        && (ClaimStatusEnum.WAIT.getValue().equals(oldClaimStatus)
                                                || ClaimStatusEnum.PART.getValue().equals(oldClaimStatus)
                                                || ClaimStatusEnum.CLAIMED.getValue().equals(oldClaimStatus))) {
                                info.set("isunclaim", false);
                            }
                                // Only bills that were deleted, reversed or changed are written
                                // back to transaction details; kept bills are not.
                                RecClaimHelper.addWriteBackTransDetailRec(writeBackTransDetailRecSet, relaRec);
                        }
                    }
                }
            }
            claimNoticeAllList.add(info);

            // Same write-off check as the full-confirm path, again only on the first entry's core
            // bill type; a written-off notice is left out of the coordinated push.
            boolean isWriteOff = ClaimWriteOffHelper.isWriteOffClaimCenterBill(info);
                List<String> coreBillTypes = info.getDynamicObjectCollection("entryentity").stream().map(t -> t.getString("e_corebilltype")).collect(Collectors.toList());
            if (isWriteOff && !coreBillTypes.isEmpty()) {
                    DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("cas_corebill_setting", "isbizwriteoff",
                            new QFilter[] {new QFilter("biztype", "=", "cas_claimbill"), new QFilter("number", "=", coreBillTypes.get(0))});
                if (null != setting && setting.getBoolean("isbizwriteoff")) {
                    needWriteOffRecClaimBill.add(info);
                        // 需要核销的不再需要推送生成进账单
                    needPushFlag = false;
                }
            }
            if (needPushFlag) {
                partConfirmNeedPushRecClaimBill.add(info);
            }
        }
        }

        // Each notice gets a summary of its payment or receiving types, counted only over entries
        // not flagged as over the amount.
        for (DynamicObject claimNotice : claimNoticeAllList) {
            // 要根据e_paybillstatus和e_billstatus来判断
            String businessType = claimNotice.getString("businesstype");
            if (StringUtils.equals(businessType, BusinessTypeEnum.PAY.getValue())) {
                DynamicObjectCollection payEntries = claimNotice.getDynamicObjectCollection("payentity");
                // Payment notices look at pay entries not flagged e_paybillstatus and collect
                // their payment types.
                Set<DynamicObject> paymentTypeSet = payEntries.stream().filter(o -> !o.getBoolean("e_paybillstatus")).map(o -> o.getDynamicObject("e_paymenttype"))
                    .collect(Collectors.toSet());
                // No live type clears the header type; one type is copied to the header. Several
                // types set the multi flag with the default bill type when one was found;
                // otherwise the flag is cleared and the header type is left as it was.
                if (paymentTypeSet.size() == 0) {
                    claimNotice.set("multipaymenttype", false);
                    claimNotice.set("paytype", null);
                } else if (paymentTypeSet.size() == 1) {
                    claimNotice.set("multipaymenttype", false);
                    claimNotice.set("paytype", paymentTypeSet.iterator().next());
                } else if (EmptyUtil.isNoEmpty(paymentBillType)) {
                    claimNotice.set("multipaymenttype", true);
                    claimNotice.set("paytype", paymentBillType);
                } else {
                    claimNotice.set("multipaymenttype", false);
                }
            } else {
                DynamicObjectCollection recEntries = claimNotice.getDynamicObjectCollection("entryentity");
                // Receipt notices apply the same rule to receiving types. For example, live
                // entries with types A and B set multireceivingtype and use the default receiving
                // bill type.
                Set<DynamicObject> recTypeSet = recEntries.stream().filter(o -> !o.getBoolean("e_billstatus"))
                    .map(o -> o.getDynamicObject("e_receivingtype")).collect(Collectors.toSet());
                if (recTypeSet.size() == 0) {
                    claimNotice.set("multireceivingtype", false);
                    claimNotice.set("recpaytype", null);
                } else if (recTypeSet.size() == 1) {
                    claimNotice.set("multireceivingtype", false);
                    claimNotice.set("recpaytype", recTypeSet.iterator().next());
                } else if (EmptyUtil.isNoEmpty(receivingBillType)) {
                    claimNotice.set("multireceivingtype", true);
                    claimNotice.set("recpaytype", receivingBillType);
                } else {
                    claimNotice.set("multireceivingtype", false);
                }
            }
        }

        // Payment notices are pushed first; the first error message is thrown as KDBizException,
        // which stops the whole operation.
        if (!needPushCasPayList.isEmpty()) {
            OperationResult executeOperate =
                OperateServiceHelper.executeOperate("pushpayment", "cas_claimcenterbill", needPushCasPayList.toArray(new DynamicObject[] {}), OperateOption.create());
            if (!executeOperate.isSuccess() && !executeOperate.getAllErrorInfo().isEmpty()) {
                throw new KDBizException(executeOperate.getAllErrorInfo().get(0).getMessage());
            }
        }

        // Change-mode bills are sent through recinfochgsave before any deletion or new push; the
        // call runs even when the list is empty.
        dealChangeType(recBilChangeList);

        // Draft locks are released while the saved bills still hold their draft data in memory, so
        // this must come before the delete.
        releseLock();
        // Saved bills are deleted before new bills are pushed, and its returned result is not
        // examined.
        OperateServiceHelper.execOperate("deletenotvalidate", "cas_recbill", delRecBillList.toArray(new DynamicObject[] {}), OperateOption.create());

        // 完成认领操作，统一推送进账单,分录认领通知单合并推送生成进账单
        if (needPushRecClaimBill.size() > 0) {
            // The confirm variable tells the pushandsave operation it comes from this
            // confirmation. When some notices have settle-type data, unclaim is set to "true" and
            // one variable per notice id carries that data.
            OperateOption create = OperateOption.create();
            create.setVariableValue("confirm", "pushandsave");
            if (!unclaimIdMap.isEmpty()) {
                create.setVariableValue("unclaim", "true");
                for (Map.Entry<Long, String> mapEntry : unclaimIdMap.entrySet()) {
                    create.setVariableValue(String.valueOf(mapEntry.getKey()), mapEntry.getValue());
                }
            }
            OperationResult executeOperate =
                OperateServiceHelper.executeOperate("pushandsave", "cas_claimcenterbill", needPushRecClaimBill.toArray(new DynamicObject[] {}),create);
            // Only the first error message is raised; a failed result without error details lets
            // the operation continue.
            if (!executeOperate.isSuccess()) {
                if (executeOperate.getAllErrorInfo().size() > 0) {
                    throw new KDBizException(executeOperate.getAllErrorInfo().get(0).getMessage());
                }

            }
        }

        // Notices whose first core bill type is set for business write-off go through
        // claimCenterWriteOff instead of a receipt push.
        if (!needWriteOffRecClaimBill.isEmpty()) {
            ClaimWriteOffHelper.claimCenterWriteOff(needWriteOffRecClaimBill);
        }

//        保存认领通知单和认领单
        SaveServiceHelper.save(claimNoticeAllList.toArray(new DynamicObject[] {}));
        // Claim bills are saved after the notices, in one batch.
        if (!claimList.isEmpty()) {
            SaveServiceHelper.save(claimList.toArray(new DynamicObject[] {}));
        }

        // Transaction-detail write-back runs after the save, for every bill collected in both
        // loops.
        if (EmptyUtil.isNoEmpty(writeBackTransDetailRecSet)) {
            RecClaimBillHelper.writeBackTransDetail(writeBackTransDetailRecSet.toArray(new DynamicObject[] {}), false);
        }

        // 完成认领操作，部分确认，按协同生成进账单
        if (EmptyUtil.isNoEmpty(partConfirmNeedPushRecClaimBill)) {
            // Maps each part-confirmed notice to the pks of its entries that are not over-amount
            // and whose claim number was chosen for pushing; notices with no such entry are
            // skipped.
            Map<Object, Set<Object>> partConfirmPushMap = new HashMap<>(16);
            partConfirmNeedPushRecClaimBill.forEach(claimNotice -> {
                DynamicObjectCollection entries = claimNotice.getDynamicObjectCollection("entryentity");
                Set<String> partClaimNoSet = noticeIdAndPartClaimNoMap.getOrDefault(claimNotice.getPkValue(),new HashSet<>(0));
                Set<Object> entryIdSet =
                    entries.stream().filter(entry -> !entry.getBoolean("e_billstatus")).filter(entry -> partClaimNoSet.contains(entry.getString("e_claimbill")))
                    .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                if (EmptyUtil.isNoEmpty(entryIdSet)) {
                    partConfirmPushMap.put(claimNotice.getPkValue(), entryIdSet);
                }
            });

            if (partConfirmPushMap.size() > 0) {
                // One push per notice with the coordination conversion rule, so each notice's
                // entries form their own receipt bills.
                partConfirmPushMap.forEach((k,v) -> {
                    Map<Object,Set<Object>> pushParamMap = new HashMap<>(16);
                    pushParamMap.put(k, v);
                    ConvertOperationResult pushResult = CasBotpHelper.pushAndSave(ConvertRuleIdEnum.RULE_CLAIM_TO_REC_COORDINATION.getRuleId(), pushParamMap, "cas_claimcenterbill",
                            "entryentity", "cas_recbill");
                    // A push counts as failed when it is not successful, created no target bill or
                    // returned any bill report. The message comes from the result, else from the
                    // reports' failure messages joined by line breaks. An exception is raised only
                    // when some message exists.
                    if (!pushResult.isSuccess() || EmptyUtil.isEmpty(pushResult.getTargetBillIds()) || EmptyUtil.isNoEmpty((Object) pushResult.getBillReports())) {
                        String message = pushResult.getMessage();
                        if (EmptyUtil.isEmpty(message) && EmptyUtil.isNoEmpty((Object) pushResult.getBillReports())) {
                            List<String> errorMsgList = pushResult.getBillReports().stream().map(SourceBillReport::getFailMessage).collect(Collectors.toList());
                            if (EmptyUtil.isNoEmpty(errorMsgList)) {
                                message = String.join(System.lineSeparator(), errorMsgList);
                            }
                        }
                        if (EmptyUtil.isNoEmpty(message)) {
                            throw new KDBizException(message);
                        }
                    }
                });
            }
        }
    }

    /**
     * Releases draft amounts held by the receipt bills about to be deleted. Bills are skipped
     * unless their settle type is draft or check, and also when they come from cdm_drafttradebill
     * or their description equals the localized text under key ReceivRecOp_1. Each remaining bill
     * with drafts becomes one DELETE lock record with a sub-record per draft, and all records are
     * released in one call.
     */
    private void releseLock() {
        List<DraftLockInfo> lockInfoList = new ArrayList<>(10);

        for (DynamicObject recBill : delRecBillList) {
            DynamicObject settleType = recBill.getDynamicObject("settletype");
            String sourcebilltype = recBill.getString("sourcebilltype");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            boolean isFromclaim = "cas_claimcenterbill".equals(sourcebilltype);
            boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            String txt_description = recBill.getString("txt_description");
            boolean isAlloc = ResManager.loadKDString("票据池内背书", "ReceivRecOp_1", "fi-cas-opplugin", new Object[0]).equals(txt_description);
            if ((!typeDraft && !checkDraft) || isFromcdm || isAlloc) {
                logger.info("is not draftType or is from cdm {}", recBill.getString("billno"));
                continue;
            }

            // draftbill lists the drafts used, while cas_draftinfo holds the per-draft transfer
            // amount and log id.
            DynamicObjectCollection draftbillColl = recBill.getDynamicObjectCollection("draftbill");
            DynamicObjectCollection draftInfoEntrys = recBill.getDynamicObjectCollection("cas_draftinfo");

            if (draftbillColl.size() > 0) {
                // The draft ids drive the query of current available amounts and the sub-records
                // built below.
                List<Long> draftBillIds = draftbillColl.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                DynamicObject[] draftBills =
                    BusinessDataServiceHelper.load("cdm_draftbillf7", "amount,availableamount", new QFilter[] {new QFilter("id", "in", draftBillIds)});

                // 本次交易金额
                HashMap<Long, BigDecimal> draftIdTranAmountAmountMap = draftInfoEntrys.stream()
                        .collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                // 票据原始可流通金额
                HashMap<Long, BigDecimal> draftIdAvailableAmountMap =
                    Arrays.stream(draftBills).collect(Collectors.toMap(v -> v.getLong("id"), o -> o.getBigDecimal("availableamount"), (o1, o2) -> o1, HashMap::new));
                // 流水与可流通金额匹配id
                Map<Long, Long> draftIdLogIdMap = draftInfoEntrys.stream().collect(
                    Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));

                // One lock record per bill, marked DELETE and tied to the bill's entity name,
                // number and id.
                DraftLockInfo draftLockInfo = new DraftLockInfo();
                draftLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                draftLockInfo.setSourceBillType(recBill.getDataEntityType().getName());
                draftLockInfo.setBizBillNo(recBill.getString("billno"));
                draftLockInfo.setSourceBillId(recBill.getLong("id"));
                List<DraftAmountLockSubInfo> subInfoList = new ArrayList<>(8);
                for (Long lockDraftId : draftBillIds) {
                    DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                    draftAmountLockInfo.setBillId(lockDraftId);
                    // A draft missing from the query counts as zero available. A draft without a
                    // transfer row releases its full available amount; for example, no row and
                    // available 1000 releases 1000.
                    BigDecimal availableAmount = draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(lockDraftId);
                    BigDecimal transAmount = draftIdTranAmountAmountMap.get(lockDraftId) == null ? availableAmount : draftIdTranAmountAmountMap.get(lockDraftId);
                    draftAmountLockInfo.setDealAmount(transAmount);
                    // A missing log id becomes 0.
                    Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0l : draftIdLogIdMap.get(lockDraftId);
                    // For bills sourced from a notice, a draft whose log id EmptyUtil treats as
                    // empty gets no sub-record.
                    if (EmptyUtil.isEmpty(draftLogId) && isFromclaim) {
                        continue;
                    }
                    draftAmountLockInfo.setBillLogId(draftLogId);
                    // Each sub-record is an endorse-type release for one draft.
                    draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                    draftAmountLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                    subInfoList.add(draftAmountLockInfo);
                }
                // A bill whose drafts were all skipped adds no lock record.
                if (EmptyUtil.isNoEmpty(subInfoList) && subInfoList.size() > 0) {
                    draftLockInfo.setLockSubInfoList(subInfoList);
                    lockInfoList.add(draftLockInfo);
                }
            }
        }

        // The release service is called once for all bills, and only when some lock record exists.
        if (!CollectionUtils.isEmpty(lockInfoList)) {
            DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
            draftLockServiceHelper.releaseOrLockDraft(lockInfoList);
        }
    }

    /**
     * Runs at the end of the transaction: it reloads the bills sent through dealPayBillMent by pk
     * and passes them to RecSaleServiceHelper.convertSaleAndContract with false.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        Object[] ids = recBilHotList.stream().map(o -> o.getPkValue()).toArray();
        DynamicObject[] newRecBills = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("cas_recbill"));
        RecSaleServiceHelper.convertSaleAndContract(newRecBills, false);
    }

    /** 处理进账单 **/
    private void dealPayBillMent(DynamicObject recBill, DynamicObject info, List<Object> transIdList, Map<String, Object> sysParams) {
        // Reverses a paid receipt bill with a negative bill dated with the notice's bizdate, and
        // records the bill in the instance lists. Bills in any other status are left alone.
        if (!BillStatusEnum.PAY.getValue().equals(recBill.getString("billstatus"))) {
            return;
        }
        // The receiving type is read before the reversal, to decide afterwards whether the pair is
        // auto-settled.
        DynamicObject recType = recBill.getDynamicObject("receivingtype");
        DynamicObject oldRecBill = recBill;
        if (oldRecBill == null) {
            return;
        }
        /** 记录冲销的旧进账单 **/
        cancelRecBillList.add(oldRecBill);
        // The default virtual settle type is loaded only for unclaimed bills when the org
        // parameter reclaim_redvirtual is on. Its id comes from the default_virtual_setttype
        // parameter, which is read as a map.
        DynamicObject defaultVirtualSetType = null;
        if (recBill.getBoolean("isunclaim") && (Boolean)sysParams.getOrDefault("reclaim_redvirtual", false)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> defaultVirtualSetTypeMap = (Map)sysParams.get("default_virtual_setttype");
            Object id = defaultVirtualSetTypeMap.get("id");
            defaultVirtualSetType = BusinessDataServiceHelper.loadSingle(id, "bd_settlementtype", "id,settlementtype");
        }
        // A null result from dealReverse means no negative bill was made, so nothing more is
        // recorded beyond the cancel list.
        DynamicObject newRecBill = RecBillHepler.dealReverse(oldRecBill, info.getDate("bizdate"), defaultVirtualSetType);
        // 生成负数进账单，如果 newRecBill 为 null 说明是不操作的
        if (newRecBill == null) {
            return;
        }
        if (EmptyUtil.isNoEmpty(transIdList) && "bei_transdetail".equals(info.getString("sourcetype"))) {
            HashMap<Long, HashMap<String, Object>> map = new HashMap<>(transIdList.size());
            HashMap<String, Object> transFerInfo = new HashMap<>(8);
            transFerInfo.put("recedbilltype", recBill.getDataEntityType().getName());
            transFerInfo.put("recedbillnumber", recBill.getString("billno"));
            transIdList.forEach(o -> {
                map.put((Long)o, transFerInfo);
            });
        }
        // The negative bill needs a voucher only when the original had one; generatevoucher runs
        // after the transaction.
        boolean isVoucher = oldRecBill.getBoolean("isvoucher");
        if (isVoucher) {
            newDelRecBillList.add(newRecBill);
        }

        // 关联认领通知单与负数进账单
        CasBotpHelper.saveRelation("cas_claimcenterbill", info.getLong("id"), "cas_recbill", newRecBill.getLong("id"));

        // 部分收款的收款类型，记录蓝字与负数进账单的对应关系
        if (recType != null && recType.getBoolean("ispartreceivable")) {
            // The original and negative bills are kept as a pair for auto-settlement only when the
            // receiving type allows partial receipt.
            blueRecBillList.add(oldRecBill);
            blueRedMap.put(oldRecBill.getPkValue(), newRecBill);
        }
    }

    /** 处理变更方式 **/
    private void dealChangeType(List<DynamicObject> recBilChangeList) {
        // Calls recinfochgsave on the given receipt bills with source set to "claim". The first
        // error message is raised as KDBizException; a failed result without errors is ignored.
        OperateOption create = OperateOption.create();
        create.setVariableValue("source", "claim");
        OperationResult executeOperate =
            OperateServiceHelper.executeOperate("recinfochgsave", "cas_recbill", recBilChangeList.toArray(new DynamicObject[] {}), create);
        if (!executeOperate.isSuccess() && executeOperate.getAllErrorInfo().size() > 0) {
            throw new KDBizException(executeOperate.getAllErrorInfo().get(0).getMessage());
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the transaction: dead-claim write-back for deleted and cancelled bills,
        // CANCELRECEIVE write-back, vouchers for negative bills, then auto-settlement of pairs.
        if (delRecBillList.size() > 0) {
            List<DynamicObject> needWriteBack = isNeedWriteBack(delRecBillList);
            if (needWriteBack.size() > 0) {
                delDeadClaimBill(needWriteBack);
            }
        }

        // 冲销的旧进账单回写
        if (cancelRecBillList.size() > 0) {
            List<DynamicObject> cancelNeedWriteBack = isNeedWriteBack(cancelRecBillList);
            if (cancelNeedWriteBack.size() > 0) {
                delDeadClaimBill(cancelNeedWriteBack);
            }
            // 回写取消收款
            for (DynamicObject cancelRecBill : cancelRecBillList) {
                // Each reversed bill is written back with CANCELRECEIVE, whether or not it needed
                // the dead-claim write-back.
                RecBillOverAmountHelper.getWriteBackVad(cancelRecBill, WriteBackOperateEnum.CANCELRECEIVE, false);
            }

        }

        // 负数进账单生成凭证
        if (newDelRecBillList.size() > 0) {
            List<Object> recIdList = newDelRecBillList.stream().map(o -> o.getPkValue()).collect(Collectors.toList());
            // Voucher failures are only logged here, because the confirmation is already
            // committed.
            OperationResult operate = OperateServiceHelper.execOperateWithoutThrow("generatevoucher", "cas_recbill", recIdList.toArray(),OperateOption.create());
            if (operate != null && !operate.isSuccess()) {
                logger.error("RecClaimToAccountOp generatevoucher error:" + operate.getMessage());
            }
        }

        // 部分认领，蓝字与负数进账单自动结算
        if (blueRecBillList.size() > 0) {
            // Each original bill is settled against its negative bill through the remote recself
            // autoSettle service. A failure is logged and the loop moves on to the next pair.
            for (DynamicObject blueRecBill : blueRecBillList) {
                DynamicObject redRecBill = blueRedMap.get(blueRecBill.getPkValue());
                if (CasHelper.isNotEmpty(redRecBill)) {
                    try {
                        Object result =
                            DispatchServiceHelper.invokeBizService("fi", "ar", "recself", "autoSettle", new Object[] {new DynamicObject[] {blueRecBill}, new DynamicObject[] {redRecBill}});
                        SerializationUtils.toJsonString(result);
                    } catch (Exception exc) {
                        logger.error("RecClaimToAccountOp autoSettle error:", exc);
                    }
                }
            }
        }
    }

    /** 检查是否需要回写到核心单据 **/
    private List<DynamicObject> isNeedWriteBack(List<DynamicObject> recBill) {
        // Picks receipt bills whose source is empty or a claim notice and whose entries point to
        // fr_glreim_paybill, fr_glreim_recbill, ar_finarbill or sm_salorder. A bill is added once
        // for each matching entry, so it can appear more than once; delDeadClaimBill collects
        // claim numbers into a set, so repeats are harmless.
        List<DynamicObject> needWriteBackRecBillList = new ArrayList<>();
        for (DynamicObject info : recBill) {
            String sourcebilltype = info.getString("sourcebilltype");
            if (CasHelper.isNotEmpty(sourcebilltype) && !"cas_claimcenterbill".equals(sourcebilltype)) {
                continue;
            }
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                if ("fr_glreim_paybill".equals(entry.getString("e_corebilltype")) || "fr_glreim_recbill".equals(entry.getString("e_corebilltype"))) {
                    needWriteBackRecBillList.add(info);
                }
                if ("ar_finarbill".equals(entry.getString("e_corebilltype"))) {
                    needWriteBackRecBillList.add(info);
                }
                if ("sm_salorder".equals(entry.getString("e_corebilltype"))) {
                    needWriteBackRecBillList.add(info);
                }
            }
        }
        return needWriteBackRecBillList;
    }

    /** 对已废弃的认领单执行回写 **/
    private void delDeadClaimBill(List<DynamicObject> needWriteBack) {
        // Claim numbers come from the bills' entries, ignoring blank ones, and a set removes
        // duplicates.
        Set<String> claimBillNos = new HashSet<>(10);

        for (DynamicObject recBill : needWriteBack) {
            DynamicObjectCollection entry = recBill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                String claimBillNo = row.getString("e_claimbill");
                if (StringUtils.isNotBlank(claimBillNo)) {
                    claimBillNos.add(claimBillNo);
                }
            }
        }

        if (claimBillNos.size() > 0) {
            // Only claim bills with these numbers that are in DEAD status are written back.
            QFilter filter = new QFilter("billno", "in", claimBillNos).and(new QFilter("billstatus", "=", BillStatusEnum.DEAD.getValue()));
            DynamicObject[] claims = BusinessDataServiceHelper.load("cas_claimbill", "id", new QFilter[] {filter});

            if (claims.length > 0) {
                Set<Object> claimIds = new HashSet(claims.length);
                for (DynamicObject claim : claims) {
                    claimIds.add(claim.getPkValue());
                }

                // The dead claims are reloaded with full metadata before UNSUBMIT write-back,
                // since the query above fetched only ids.
                DynamicObject[] claimBills = BusinessDataServiceHelper.load(claimIds.toArray(), EntityMetadataCache.getDataEntityType("cas_claimbill"));
                for (DynamicObject claimBill : claimBills) {
                    RecBillOverAmountHelper.getWriteBackVad(claimBill, WriteBackOperateEnum.UNSUBMIT, false);
                }
            }
        }
    }
}
