/*
 * Checks, reserves, rolls back, records and cancels the write-off of receipt claim-center bills
 * against their core bills and the bank transaction detail they come from. Each public flow first
 * checks that the bill comes from bei_transdetail with business type rec, then reduces the entry
 * core bill types to -1, 0 or 1 through getClaimCenterWriteOffDiff, and calls write-off services
 * only when the result is 1. Each bill type's service is found from its core bill setting; one
 * DtxWriteOffParam is reused, with its bill type reset before each call. claimCenterCampOn records
 * the types it has reserved so that claimUnCampOn undoes only those, while claimCenterWriteOff and
 * claimUnCampOn register their handlers on an ECGlobalSession begun just before.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.service.ResultCodeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.business.pojo.DtxWriteOffParam;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.fi.cas.helper.ManualWriteOffHelper;
import kd.fi.cas.param.WriteOffParam;
import kd.fi.cas.pojo.WriteOffInvokeConfig;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 收款认领与核销处理帮助类
 */
public class ClaimWriteOffHelper {
    private static final Log logger = LogFactory.getLog(ClaimWriteOffHelper.class);

    /**
     * 生成唯一id
     */
    public static String genWriteOffBatchId() {
        // The id becomes the batch id carried by every WriteOffParam and DtxWriteOffParam built in
        // one flow, so all services called for that flow see the same batch.
        return ID.genStringId();
    }

    /**
     * 是否是认领核销中心单据
     */
    public static boolean isWriteOffClaimCenterBill(DynamicObject claimCenterBill) {
        // Null-safe gate used by every public flow: a bill failing either test is skipped, with
        // verify methods returning true and the others returning without side effects.
        return null != claimCenterBill
                && "bei_transdetail".equals(claimCenterBill.getString("sourcetype"))
                && "rec".equals(claimCenterBill.getString("businesstype"));
    }

    /**
     * 认领类型-核销中心是否业务核销
     */
    public static int getClaimWriteOffDiff(Set<String> coreBillTypes, String claimCenterNo) {
        // The second filter keeps only entries whose e_billstatus is "0", so the query returns one
        // row for each such entry of the bill with this number.
        QFilter[] filters = new QFilter[]{
                new QFilter("billno", "=", claimCenterNo),
                new QFilter("entryentity.e_billstatus", "=", "0")
        };

        // The alias billtype names the selected entry field, and collecting to a set removes
        // repeated types across entries.
        Set<String> typeList = QueryServiceHelper.query("cas_claimcenterbill",
                "entryentity.e_corebilltype billtype", filters)
                .stream().map(t -> t.getString("billtype")).collect(Collectors.toSet());
        // The caller's types are merged in, so the result covers both the stored entries with
        // status "0" and the types passed in.
        typeList.addAll(coreBillTypes);
        return getClaimCenterWriteOffDiff(typeList);
    }

    /**
     * 认领类型-核销中心是否业务核销
     */
    public static int getClaimCenterWriteOffDiff(Set<String> typeList) {
        // 无核销单据
        if (typeList.isEmpty()) {
            // -1 means no business write-off; every caller treats it as nothing to verify, reserve
            // or cancel.
            return -1;
        }
        // 认领核销单据类型
        Set<String> noBlankSet = typeList.stream().filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        // Counted over the original set rather than noBlankSet so that the final return can tell
        // whether a blank or null type was present.
        long noBlankSize = typeList.stream().filter(StringUtils::isNotBlank).count();
        // 未设置核销相关
        if (noBlankSet.isEmpty()) {
            // Only blank types means no core bill is configured, which is treated the same as an
            // empty set.
            return -1;
        }
        // 是否业务核销
        Map<String, Boolean> isBizWfMap = CoreBillSettingHelper.getCoreBillSetting("cas_claimbill", noBlankSet)
                .values().stream().collect(Collectors.toMap(t -> t.getString("number"), t -> t.getBoolean("isbizwriteoff")));
        // A type with no core bill setting counts as FALSE, so the set holds {true}, {false} or
        // both.
        Set<Boolean> typeRes = noBlankSet.stream()
                .map(t -> isBizWfMap.getOrDefault(t, Boolean.FALSE))
                .collect(Collectors.toSet());
        // 无核销配置结果
        if (typeRes.isEmpty()) {
            return -1;
        }
        // 单据设置核销类型是否一致（true or false）
        if (typeRes.size() > 1) {
            // Mixed settings give 0. Otherwise, with types {A, B} both set to true the result is
            // 1; with {A, ""} and A true, noBlankSize is 1 against a set size of 2, so the result
            // is 0; with A false the result is -1.
            return 0;
        }
        // true or false
        boolean coreSet = typeRes.iterator().next();
        // 存在未设置单据类型的分录且为业务核销时视为不一致
        return noBlankSize != typeList.size() && coreSet ? 0 : (coreSet ? 1 : -1);
    }

    /**
     * 组装认领预占参数
     */
    public static List<WriteOffParam> makeCampOnParam(String batchId, DynamicObject claimCenterBill) {
        // sourceid holds the transaction detail id as text; Long.parseLong throws
        // NumberFormatException if it is null or not numeric.
        long transId = Long.parseLong(claimCenterBill.getString("sourceid"));
        long currencyId = claimCenterBill.getLong("currency.id");

        // 核心单据
        List<WriteOffParam> paramList = claimCenterBill.getDynamicObjectCollection("entryentity")
                .stream()
                .map(t -> new WriteOffParam(batchId, t.getString("e_corebilltype"), Long.parseLong(t.getString("e_corebillid")),
                        t.getString("e_corebillno"), Long.valueOf(0), currencyId, t.getBigDecimal("e_receivableamt")))
                .collect(Collectors.toList());
        // 交易明细
        paramList.add(new WriteOffParam(batchId, "bei_transdetail_cas", transId, claimCenterBill.getString("tradedetailno"),
                Long.valueOf(0), currencyId, claimCenterBill.getBigDecimal("reamount")));
        // Every entry is included, whatever its e_billstatus, and the transaction detail comes
        // last with the bill's reamount as its amount; the entry row id is always 0.
        return paramList;
    }

    /**
     * 组装未认领分录的核销SDK参数
     */
    public static DtxWriteOffParam makeWriteOffParam(DynamicObject claimCenterBill,
                                                     String batchId,
                                                     Function<WriteOffParam, Map<String, Object>> paramMapFunction) {
        // The transaction id becomes the single element of the transIds list.
        long transId = Long.parseLong(claimCenterBill.getString("sourceid"));
        long currencyId = claimCenterBill.getLong("currency.id");

        // 核心单据
        List<WriteOffParam> paramList = claimCenterBill.getDynamicObjectCollection("entryentity")
                .stream()
                .filter(t -> !t.getBoolean("e_billstatus"))
                .map(t -> new WriteOffParam(batchId, t.getString("e_corebilltype"), Long.parseLong(t.getString("e_corebillid")),
                        t.getString("e_corebillno"), Long.valueOf(0), currencyId, t.getBigDecimal("e_receivableamt")))
                .collect(Collectors.toList());

        // 构造SDK参数
        List<Map<String, Object>> paramMapList = paramList.stream().map(paramMapFunction).collect(Collectors.toList());
        // The bill type is left null here; callers set it per core bill type with setBillType
        // before each service call. Only entries whose e_billstatus is false become parameters.
        return new DtxWriteOffParam(batchId, null, Collections.singletonList(transId), paramMapList);
    }

    /**
     * 认领核销中心单据获取核销批次ID（交易明细带出的）
     */
    private static String getWriteOffBatchId(DynamicObject claimCenterBill) {
        long transId = Long.parseLong(claimCenterBill.getString("sourceid"));
        String batchId = getTransBatchId(transId);
        // A batch already recorded on the transaction detail is reused, so write-off data links to
        // the batch it was first reserved under; a fresh id is made only when none is stored.
        return StringUtils.isNotBlank(batchId) ? batchId : genWriteOffBatchId();
    }

    /**
     * 获取交易明细的核销批次（无则返回null）
     */
    private static String getTransBatchId(Long transId) {
        // Reads only the writeoffbatch field of the one transaction detail with this id.
        DynamicObject transBill = QueryServiceHelper.queryOne("bei_transdetail_cas", "writeoffbatch",
                new QFilter("id", "=", transId).toArray());
        // No matching row gives null, which the caller treats the same as a blank batch.
        return Objects.nonNull(transBill) ? transBill.getString("writeoffbatch") : null;
    }

    /**
     * 获取变更\申诉类型的核销单据信息
     */
    public static List<WriteOffParam> getClaimBillParam(String claimNo, String batchId, long currencyId) {
        QFilter qFilter = new QFilter("claimno", "=", claimNo);
        // Only change and appeal claim bills for this claim number are read, and they are further
        // narrowed below to status C and the NOTCLAIM handle status.
        qFilter.and(new QFilter("claimtype", "in", new String[]{ClaimTypeEnum.CHANGE.getValue(), ClaimTypeEnum.APPEAL.getValue()}));
        qFilter.and(new QFilter("billstatus", "=", "C"));
        qFilter.and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue()));
        String selectProp = "id,entryentity.e_corebilltype,entryentity.e_corebillid,entryentity.e_corebillno,entryentity.e_receivableamt";
        // 已审核
        DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimbill", selectProp, new QFilter[]{qFilter});
        // Entries are flattened across all matching bills. An entry with a blank core bill type or
        // id is dropped, because isNoneBlank requires both values to be non-blank; this also keeps
        // Long.parseLong from receiving a blank id.
        return Arrays.stream(colls)
                .flatMap(t -> t.getDynamicObjectCollection("entryentity").stream())
                .filter(t -> StringUtils.isNoneBlank(new CharSequence[]{t.getString("e_corebilltype"), t.getString("e_corebillid")}))
                .map(t -> new WriteOffParam(batchId, t.getString("e_corebilltype"), Long.parseLong(t.getString("e_corebillid")),
                        t.getString("e_corebillno"), Long.valueOf(0), currencyId, t.getBigDecimal("e_receivableamt")))
                .collect(Collectors.toList());
    }

    /**
     * 认领单据类型对应的核销配置设置
     */
    public static Map<String, DynamicObject> getAllBillTypeCoreBillMap(Collection<DynamicObject> claimCenterBillList) {
        // 认领单据类型
        Set<String> allBillType = claimCenterBillList.stream()
                .flatMap(t -> t.getDynamicObjectCollection("entryentity").stream())
                .filter(t -> !t.getBoolean("e_billstatus"))
                .map(t -> t.getString("e_corebilltype"))
                .collect(Collectors.toSet());
        // 核销配置信息
        return CoreBillSettingHelper.getCoreBillSetting("cas_claimbill", allBillType);
    }

    /**
     * 当前认领单据对应的核销配置
     */
    public static Map<String, DynamicObject> getClaimCoreBillMap(Map<String, DynamicObject> allTypeMap,
                                                                 DynamicObject claimCenterBill) {

        // Uses the same e_billstatus filter as getAllBillTypeCoreBillMap, so its types are a
        // subset of the types that map was built from.
        Set<String> billType = claimCenterBill.getDynamicObjectCollection("entryentity")
                .stream()
                .filter(t -> !t.getBoolean("e_billstatus"))
                .map(t -> t.getString("e_corebilltype"))
                .collect(Collectors.toSet());
        // Types of this bill that have no entry in allTypeMap are left out of the result.
        return allTypeMap.entrySet().stream()
                .filter(t -> billType.contains(t.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * 获取所有核销单据类型
     */
    private static Set<String> getClaimBillTypes(DynamicObject claimCenterBill) {
        // Entries whose e_billstatus is true are skipped, so only the remaining entries decide
        // which core bill settings are used.
        return claimCenterBill.getDynamicObjectCollection("entryentity")
                .stream()
                .filter(t -> !t.getBoolean("e_billstatus"))
                .map(t -> t.getString("e_corebilltype"))
                .collect(Collectors.toSet());
    }

    /**
     * 处理方法调用
     */
    private static GenericServiceResult<Map<String, Object>> invokeBizService(String batchId, WriteOffInvokeConfig config, Object param) {
        // Any exception from the remote call becomes an ERROR result carrying the exception
        // message. Callers therefore only check getSuccess and never need their own try block
        // around this call.
        GenericServiceResult<Map<String, Object>> result;
        try {
            result = ManualWriteOffHelper.invokeService(
                    config.getCloudValue(), config.getAppValue(), config.getServiceNameValue(),
                    config.getMethodNameValue(), new Object[]{param}
            );
        } catch (Exception e) {
            logger.error("bathchId[{}] invoke bizService {}#{} error:", batchId, config.getServiceNameValue(),
                    config.getMethodNameValue(), e.getMessage());
            result = new GenericServiceResult<>(ResultCodeEnum.ERROR);
            result.setMessage(e.getMessage());
        }
        // A result without data gets a new map, so the batchId entry is always present for whoever
        // reads the result.
        Map<String, Object> data = result.getData();
        if (null == data) {
            data = new HashMap<>(16);
            result.setData(data);
        }
        data.put("batchId", batchId);
        return result;
    }


    // ###############取消认领与核销需要用到的方法###############

    /**
     * 获取中心单据对应的交易明细核销相关信息
     */
    public static DynamicObject getWriteOffTransDetail(String claimCenterNo) {
        // The claim-center bill is found by its number only to read sourceid; if it is missing,
        // null is returned without a second query.
        DynamicObject trans = QueryServiceHelper.queryOne("cas_claimcenterbill", "sourceid",
                new QFilter("billno", "=", claimCenterNo).toArray());
        if (EmptyUtil.isEmpty(trans)) {
            return null;
        }

        // May also return null if no transaction detail has that id; callers check for null and
        // for a blank writeoffbatch before using it.
        return QueryServiceHelper.queryOne("bei_transdetail_cas", "id,writeoffbatch,receredtype",
                new QFilter("id", "=", Long.parseLong(trans.getString("sourceid"))).toArray());
    }

    /**
     * 核销中心获取核销信息
     */
    public static List<WriteOffParam> getBatchWriteOff(String batchId) {
        // Each returned row is one link entry of the batch; billid, entry and amount come back as
        // strings and are parsed into a WriteOffParam.
        String selectProp = "billtype,entryentity.billid billid,entryentity.entry entry,entryentity.amount amount";
        // An unknown batch id gives an empty list, which leads to no service registrations in
        // claimCenterWriteOff.
        return QueryServiceHelper.query("bei_transbill_wflk", selectProp,
                new QFilter("batchid", "=", batchId).toArray())
                .stream().map(t -> new WriteOffParam(batchId, t.getString("billtype"), Long.parseLong(t.getString("billid")),
                        Long.parseLong(t.getString("entry")), new BigDecimal(t.getString("amount"))))
                .collect(Collectors.toList());
    }


    /**
     * Returns true when nothing needs checking and false on mixed settings or on any failed check.
     * It calls each core bill type's verify service and then the CLAIM_VERIFY transaction check,
     * and leaves no reservation behind.
     */
    public static boolean claimCenterVerify(DynamicObject data) {
        String claimNo = data.getString("billno");
        boolean isWriteOff = isWriteOffClaimCenterBill(data);
        // 非收款认领核销单据，不需要处理
        if (!isWriteOff) {
            return true;
        }

        // For change or appeal claims, the core bills come from the audited change or appeal claim
        // bills with the same number, not from this bill's own entries.
        boolean isChangeOrAppeal = StringUtils.equalsAny(data.getString("claimstatus"),
                ClaimStatusEnum.CHANGE.getValue(), ClaimStatusEnum.APPEAL.getValue());


        // 如果是变更或者申诉类型构造核销参数列表
        List<WriteOffParam> changeClaimParam = new ArrayList<>(10);
        // A new batch id on each call, so a verify run and a later reservation never share a
        // batch.
        String batchId = ClaimWriteOffHelper.genWriteOffBatchId();
        Set<String> billTypes;
        if (isChangeOrAppeal) {
            long currencyId = data.getLong("currency.id");
            changeClaimParam = ClaimWriteOffHelper.getClaimBillParam(claimNo, batchId, currencyId);
            billTypes = changeClaimParam.stream().map(WriteOffParam::getBillType).collect(Collectors.toSet());
        } else {
            // All entries count here whatever their e_billstatus, while the settings looked up
            // below use getClaimBillTypes, which skips entries whose e_billstatus is true.
            billTypes = data.getDynamicObjectCollection("entryentity")
                    .stream().map(t -> t.getString("e_corebilltype")).collect(Collectors.toSet());
        }

        // The three outcomes below are -1 (no check needed), 0 (mixed settings, fail) and 1 (run
        // the service checks).
        int writeOffDiff = ClaimWriteOffHelper.getClaimCenterWriteOffDiff(billTypes);

        if (writeOffDiff == -1) {
            // 非业务核销，不需要校验
            return true;
        } else if (writeOffDiff == 0) {
            // 单据设置核销类型不一致
            return false;
        } else {
            long currencyId = data.getLong("currency.id");
            // 核销参数
            DtxWriteOffParam claimParam;
            //获取所有核销单据类型对应核销配置信息
            Map<String, DynamicObject> billTypeClaimMap;

            if (isChangeOrAppeal) {
                // 核销参数
                List<Map<String, Object>> billList = changeClaimParam.stream()
                        .map(WriteOffParam::toWriteOffMap).collect(Collectors.toList());
                // The single transaction id sent to every verify service is the bill's own
                // sourceid.
                long transId = Long.parseLong(data.getString("sourceid"));

                // 核销传参
                claimParam = new DtxWriteOffParam(batchId, null, Collections.singletonList(transId), billList);
                // For change or appeal claims, the settings are keyed by the types gathered from
                // those claim bills.
                billTypeClaimMap = CoreBillSettingHelper.getCoreBillSetting("cas_claimbill", billTypes);
            } else {
                billTypeClaimMap = CoreBillSettingHelper.getCoreBillSetting("cas_claimbill",
                        ClaimWriteOffHelper.getClaimBillTypes(data));
                // This path includes only entries whose e_billstatus is false, matching the types
                // used for billTypeClaimMap.
                claimParam = ClaimWriteOffHelper.makeWriteOffParam(data, batchId, WriteOffParam::toWriteOffMap);
            }


            // 各单据类型检查
            for (Map.Entry<String, DynamicObject> entry : billTypeClaimMap.entrySet()) {
                // The verify entry of each type's setting names the cloud, app, service and method
                // to call.
                WriteOffInvokeConfig invokeConfig = CoreBillSettingHelper.getInvokeConfig(entry.getValue(), "verify");
                // The same parameter object is reused; toParamMap is built after setBillType, so
                // each call carries its own type.
                claimParam.setBillType(entry.getKey());
                // 调用处理方法
                GenericServiceResult<Map<String, Object>> verifyResult
                        = invokeBizService(claimParam.getBatchId(), invokeConfig, claimParam.toParamMap());
                // The first failing type stops the loop, and later types are not checked.
                if (!verifyResult.getSuccess()) {
                    logger.error("单据类型【{}】检查失败：{}", entry.getKey(), verifyResult.getMessage());
                    return false;
                }
            }

            try {
                // 交易校验参数
                List<WriteOffParam> campOnParam;
                if (isChangeOrAppeal) {
                    // This is the same list as changeClaimParam, so the add appends the
                    // transaction detail entry to it after the per-type calls have already used
                    // it.
                    campOnParam = changeClaimParam;
                    // get(0) reads the single id from the singleton list built above.
                    campOnParam.add(new WriteOffParam(claimParam.getBatchId(), "bei_transdetail_cas", claimParam.getTransIds().get(0),
                            data.getString("tradedetailno"), Long.valueOf(0), currencyId, data.getBigDecimal("reamount")));
                } else {
                    campOnParam = ClaimWriteOffHelper.makeCampOnParam(batchId, data);
                }

                // 交易明细校验
                GenericServiceResult<Map<String, Object>> result
                        = ManualWriteOffHelper.invokeBizService("CLAIM_VERIFY", new Object[]{campOnParam});
                // A null result counts as a failure and is logged with an empty message.
                if (null == result || !result.getSuccess()) {
                    String msg = null != result ? result.getMessage() : "";
                    logger.error("交易明细校验失败：{}", msg);
                    return false;
                }
            } catch (Exception ex) {
                // Any exception while building the parameters or calling the service makes
                // verification return false instead of throwing.
                logger.error("交易明细校验失败：", ex);
                return false;
            }
        }

        // 默认
        return true;
    }

    /**
     * 认领-核销中心预占方法
     */
    public static void claimCenterCampOn(DynamicObject data) {
        // Runs the same steps as claimCenterVerify but reserves instead of checking, and throws
        // KDBizException on failure after undoing the types already reserved.
        String claimNo = data.getString("billno");
        boolean isWriteOff = isWriteOffClaimCenterBill(data);
        // 非收款认领核销单据，不需要处理
        if (!isWriteOff) {
            return;
        }

        boolean isChangeOrAppeal = StringUtils.equalsAny(data.getString("claimstatus"),
                ClaimStatusEnum.CHANGE.getValue(), ClaimStatusEnum.APPEAL.getValue());


        // 如果是变更或者申诉类型构造核销参数列表
        List<WriteOffParam> changeClaimParam = new ArrayList<>(10);
        String batchId = ClaimWriteOffHelper.genWriteOffBatchId();
        Set<String> billTypes;
        if (isChangeOrAppeal) {
            long currencyId = data.getLong("currency.id");
            changeClaimParam = ClaimWriteOffHelper.getClaimBillParam(claimNo, batchId, currencyId);
            billTypes = changeClaimParam.stream().map(WriteOffParam::getBillType).collect(Collectors.toSet());
        } else {
            billTypes = data.getDynamicObjectCollection("entryentity")
                    .stream().map(t -> t.getString("e_corebilltype")).collect(Collectors.toSet());
        }

        int writeOffDiff = ClaimWriteOffHelper.getClaimCenterWriteOffDiff(billTypes);

        // Both -1 and 0 return quietly here, while claimCenterVerify returns false for 0.
        if (writeOffDiff != 1) {
            // 非预占，不需要执行
            return;
        } else {
            long currencyId = data.getLong("currency.id");
            // 核销参数
            DtxWriteOffParam claimParam;
            //获取所有核销单据类型对应核销配置信息
            Map<String, DynamicObject> billTypeClaimMap;

            if (isChangeOrAppeal) {
                // 核销参数
                List<Map<String, Object>> billList = changeClaimParam.stream()
                        .map(WriteOffParam::toWriteOffMap).collect(Collectors.toList());
                long transId = Long.parseLong(data.getString("sourceid"));

                // 核销传参
                claimParam = new DtxWriteOffParam(batchId, null, Collections.singletonList(transId), billList);
                billTypeClaimMap = CoreBillSettingHelper.getCoreBillSetting("cas_claimbill", billTypes);
            } else {
                billTypeClaimMap = CoreBillSettingHelper.getCoreBillSetting("cas_claimbill",
                        ClaimWriteOffHelper.getClaimBillTypes(data));
                claimParam = ClaimWriteOffHelper.makeWriteOffParam(data, batchId, WriteOffParam::toWriteOffMap);
            }

            // 预占成功、失败时需要回退的类型
            Set<String> successType = new HashSet<>(16);

            // 各单据类型预占
            for (Map.Entry<String, DynamicObject> entry : billTypeClaimMap.entrySet()) {
                // Uses the campOn entry of each setting; claimUnCampOn later uses the unCampOn
                // entry of the same setting.
                WriteOffInvokeConfig invokeConfig = CoreBillSettingHelper.getInvokeConfig(entry.getValue(), "campOn");
                claimParam.setBillType(entry.getKey());
                // 调用处理方法
                GenericServiceResult<Map<String, Object>> campOnResult
                        = invokeBizService(claimParam.getBatchId(), invokeConfig, claimParam.toParamMap());
                // The failing type is not yet in successType, so only the types reserved before it
                // are rolled back.
                if (!campOnResult.getSuccess()) {
                    logger.error("单据类型【{}】预占失败：{}", entry.getKey(), campOnResult.getMessage());
                    // 执行回退逻辑
                    claimUnCampOn(claimParam, billTypeClaimMap, successType);
                    throw new KDBizException(campOnResult.getMessage());
                }
                // 预占成功，记录预占单据类型
                successType.add(entry.getKey());
            }

            try {
                // 交易预占参数
                List<WriteOffParam> campOnParam;
                if (isChangeOrAppeal) {
                    campOnParam = changeClaimParam;
                    campOnParam.add(new WriteOffParam(claimParam.getBatchId(), "bei_transdetail_cas", claimParam.getTransIds().get(0),
                            data.getString("tradedetailno"), Long.valueOf(0), currencyId, data.getBigDecimal("reamount")));
                } else {
                    // In the normal case the transaction detail parameters include every entry
                    // plus the transaction itself.
                    campOnParam = ClaimWriteOffHelper.makeCampOnParam(batchId, data);
                }

                // 交易明细预占尝试
                GenericServiceResult<Map<String, Object>> result
                        = ManualWriteOffHelper.invokeBizService("CLAIM_CAMP_ON", new Object[]{campOnParam});
                if (null == result || !result.getSuccess()) {
                    String msg = null != result ? result.getMessage() : "";
                    logger.error("交易明细预占失败：{}", msg);
                    // Undoes every per-type reservation, because the transaction detail could not
                    // be reserved.
                    claimUnCampOn(claimParam, billTypeClaimMap, successType);
                    // The KDBizException thrown next is caught by the catch below, which calls
                    // claimUnCampOn again; clearing the set makes that second call return at once
                    // instead of undoing the same types twice.
                    successType.clear();
                    throw new KDBizException(msg);
                }
            } catch (Exception ex) {
                logger.error("交易明细预占失败：", ex);
                // A failure thrown by the trade detail call itself reaches here, so any types
                // already camped on are rolled back before rethrowing.
                claimUnCampOn(claimParam, billTypeClaimMap, successType);
                // Only the message is kept; the original exception is passed to the logger above.
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * 逆向取消预占数据
     *
     * @param dtxParam       核销数据
     * @param billTypeClaim  所有单据类型对应的核销配置
     * @param successCampOn  预占成功的类型
     */
    private static void claimUnCampOn(DtxWriteOffParam dtxParam,
                                      Map<String, DynamicObject> billTypeClaim,
                                      Set<String> successCampOn) {
        // 无需回滚
        if (successCampOn.isEmpty()) {
            // Nothing was reserved, so no transaction or session is opened.
            return;
        }

        // Keeps only the settings of the reserved types, so the unCampOn loop never touches a type
        // whose campOn was not called or failed.
        Map<String, DynamicObject> unCampMap = billTypeClaim.entrySet()
                .stream()
                .filter(t -> successCampOn.contains(t.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // TX.required joins the current transaction or starts one, and the handle is closed when
        // the block ends.
        try (TXHandle handle = TX.required()) {
            try {
                // The transaction ids become the session's business info, typed as
                // bei_transdetail_cas.
                List<String> businessIds = dtxParam.getTransIds().stream()
                        .map(String::valueOf).collect(Collectors.toList());

                // The session must be begun and set to asynchronous before any register call; each
                // registered service is handed the write-off parameter rather than called here.
                ECGlobalSession.begin("cas_claim_writeoff_uncampon", DBRoute.of("cas"), true);
                // 异步执行
                ECGlobalSession.setAsync(true);
                ECGlobalSession.setBusinessType("bei_transdetail_cas");
                ECGlobalSession.setBusinessInfo(businessIds);

                // 取消预占
                for (Map.Entry<String, DynamicObject> entry : unCampMap.entrySet()) {
                    // 反向取消预占
                    WriteOffInvokeConfig invokeConfig = CoreBillSettingHelper
                            .getInvokeConfig(entry.getValue(), "unCampOn");
                    // The bill type is set before each registration so that every registered
                    // service is given its own type.
                    dtxParam.setBillType(entry.getKey());
                    // 调用处理方法
                    ECGlobalSession.register(invokeConfig.getCloudValue(), invokeConfig.getAppValue(),
                            invokeConfig.getServiceNameValue(), dtxParam);
                }
            } catch (Exception ex) {
                // Marks the surrounding transaction for rollback and rethrows, so a failed
                // rollback also fails the reservation that triggered it.
                handle.markRollback();
                logger.error("claimUnCampOn error:", ex);
                throw new KDBizException(ex.getMessage());
            }
        }
    }


    /**
     * 收款认领且业务核销后，处理需要冗余核销数据
     * @param needWriteOffRecClaimBill 参数
     */
    public static void claimCenterWriteOff(Collection<DynamicObject> needWriteOffRecClaimBill) {
        // The sourceid values are passed as the session's business ids without parsing, one per
        // bill.
        List<String> businessIds = needWriteOffRecClaimBill.stream()
                .map(t -> t.getString("sourceid"))
                .collect(Collectors.toList());

        // One session covers all bills passed in, and each bill's per-type handlers are registered
        // on it in the loop below.
        ECGlobalSession.begin("cas_claimbill_writeoff", DBRoute.of("cas"), true);
        // 异步执行
        ECGlobalSession.setAsync(true);
        ECGlobalSession.setBusinessType("bei_transdetail_cas");
        ECGlobalSession.setBusinessInfo(businessIds);

        // Each bill is handled on its own: batch, link rows, settings and registrations are all
        // per bill.
        for (DynamicObject info : needWriteOffRecClaimBill) {
            // 交易id
            long transId = Long.parseLong(info.getString("sourceid"));
            // 核销批次id
            String batchId = ClaimWriteOffHelper.getWriteOffBatchId(info);
            // 批次核销信息
            List<WriteOffParam> paramList = ClaimWriteOffHelper.getBatchWriteOff(batchId);
            // These are built from the batch link rows with toParamMap, while the verify and
            // reservation flows use toWriteOffMap.
            List<Map<String, Object>> mapList = paramList.stream().map(WriteOffParam::toParamMap).collect(Collectors.toList());
            // 核销参数
            DtxWriteOffParam dtxParam = new DtxWriteOffParam(batchId, null, Collections.singletonList(transId), mapList);
            // 单据类型
            Set<String> billTypes = paramList.stream()
                    .map(WriteOffParam::getBillType)
                    .collect(Collectors.toSet());

            // Only types that appear in the batch link rows get a process handler registered.
            Map<String, DynamicObject> billTypeClaimMap = CoreBillSettingHelper
                    .getCoreBillSetting("cas_claimbill", billTypes);

            // 注册核销处理
            for (Map.Entry<String, DynamicObject> entry : billTypeClaimMap.entrySet()) {
                // The process entry of each setting names the service registered for this type.
                WriteOffInvokeConfig invokeConfig
                        = CoreBillSettingHelper.getInvokeConfig(entry.getValue(), "process");

                dtxParam.setBillType(entry.getKey());

                // 调用处理方法
                ECGlobalSession.register(invokeConfig.getCloudValue(), invokeConfig.getAppValue(),
                        invokeConfig.getServiceNameValue(), dtxParam);
            }
        }
    }


    /**
     * Returns false only when the bill uses business write-off and the CLAIM_CANCEL_VERIFY service
     * fails or returns null; every other case returns true.
     */
    public static boolean claimCenterCancelVerify(DynamicObject info) {
        String claimNo = info.getString("billno");
        boolean isWriteOff = isWriteOffClaimCenterBill(info);
        // 非收款认领核销单据，不需要处理
        if (!isWriteOff) {
            return true;
        }

        Set<String> billTypes = info.getDynamicObjectCollection("entryentity")
                .stream().map(t -> t.getString("e_corebilltype")).collect(Collectors.toSet());
        // getClaimWriteOffDiff also adds the types of the stored entries whose e_billstatus is
        // "0", so those types take part in the decision too.
        int writeOffDiff = ClaimWriteOffHelper.getClaimWriteOffDiff(billTypes, claimNo);

        // 0 and -1 skip the check and end in the true at the end of the method.
        if (writeOffDiff == 1) {
            // 获取关联交易明细
            DynamicObject transDetail = ClaimWriteOffHelper.getWriteOffTransDetail(claimNo);
            // 未设置预占、未产生核销
            if (Objects.isNull(transDetail) || StringUtils.isBlank(transDetail.getString("writeoffbatch"))) {
                // With no transaction detail or no batch, nothing was reserved or written off, so
                // there is nothing to cancel.
                return true;
            }

            // 取消核销校验
            String batchId = transDetail.getString("writeoffbatch");
            // The service is given only the batch id from the transaction detail.
            GenericServiceResult<Map<String, Object>> result
                    = ManualWriteOffHelper.invokeBizService("CLAIM_CANCEL_VERIFY", new Object[]{batchId});
            // 是否成功
            return null != result && result.getSuccess();
        }

        return true;
    }

    public static void claimCenterCancel(Map<String, DynamicObject> billTypeMap, DynamicObject info) {
        String claimNo = info.getString("billno");
        boolean isWriteOff = isWriteOffClaimCenterBill(info);
        // 非收款认领核销单据，不需要处理
        if (!isWriteOff) {
            return;
        }

        Set<String> billTypes = info.getDynamicObjectCollection("entryentity")
                .stream().map(t -> t.getString("e_corebilltype")).collect(Collectors.toSet());
        // Uses the same classification as claimCenterCancelVerify, so a bill that passed that
        // check follows the same branch here.
        int writeOffDiff = ClaimWriteOffHelper.getClaimWriteOffDiff(billTypes, claimNo);

        if (writeOffDiff == 1) {
            // 获取关联交易明细
            DynamicObject transDetail = ClaimWriteOffHelper.getWriteOffTransDetail(claimNo);
            // 未设置预占、未产生核销
            if (Objects.isNull(transDetail) || StringUtils.isBlank(transDetail.getString("writeoffbatch"))) {
                // No batch on the transaction detail means there is nothing to cancel, so the
                // method returns without calling any operation.
                return;
            }

            // 按交易明细核销类型区分处理
            if ("3".equals(transDetail.getString("receredtype"))) {
                // 执行取消核销匹配
                OperateOption option = OperateOption.create();
                // Sets the fromClaim variable to the text "true" for the operation run next.
                option.setVariableValue("fromClaim", Boolean.TRUE.toString());
                // When receredtype is "3", cancelconfirmwriteoff runs on the transaction detail; a
                // failure throws KDBizException with the operation's message.
                OperationResult confirmResult = OperationServiceHelper.executeOperate("cancelconfirmwriteoff",
                        "bei_transdetail_cas", new Object[]{transDetail.getLong("id")}, option);
                if (!confirmResult.isSuccess()) {
                    logger.info("取消核销匹配失败");
                    throw new KDBizException(confirmResult.getMessage());
                }
            } else {
                // 否则，直接取消收款认领核销
                OperationResult claimResult = OperationServiceHelper.executeOperate("cancelclaimwriteoff",
                        "bei_transdetail_cas", new Object[]{transDetail.getLong("id")}, OperateOption.create());
                // Any other receredtype runs cancelclaimwriteoff on the same transaction detail
                // id, with default options, and throws on failure.
                if (!claimResult.isSuccess()) {
                    logger.info("取消收款认领核销失败");
                    throw new KDBizException(claimResult.getMessage());
                }
            }
        }
    }
}
