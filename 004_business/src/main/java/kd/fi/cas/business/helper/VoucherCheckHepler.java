/*
 * Checks or unchecks the general-ledger vouchers generated from business bills, for one bill or a
 * batch. Each entry point first reads the bill's isvoucher flag and organization and tests an
 * organization parameter: cs105 in batch mode, SystemParameterHelper.isBillBookJournal for a
 * single bill. It then finds linked vouchers through ai_daptracker rows keyed by sourcebillid and
 * keeps only those in the eligible state. operateCheck looks at other bills sharing those vouchers
 * before getOpResult runs the gl_voucher operation named by the key. The public methods throw
 * KDBizException when the operation reports failure, and batch methods stop at the first failing
 * source bill.
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.errorcode.CasErrorCode;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Stateless static helper; the two constants below are ischeck values compared against gl_voucher
 * data.
 */
public class VoucherCheckHepler {
    /**
     * ischeck value the uncheck paths require, described by their comments as checked and
     * unposted; vouchers in any other check state are left alone.
     */
    private final static String VCHECKED = "c";
    /**
     * ischeck value of vouchers awaiting check; only vouchers in this state are checked, through
     * the batch query filter and isCheck.
     */
    private final static String VOUCHERCHECKSTATUS_TOBE = "b";

    /**
     * 对业务单据的凭证进行审核
     */
    public static void doVoucherCheck(DynamicObject info) {
        //先处理凭证
        boolean result = vouCherCheck(info);
        // A false result comes from operateCheck; cases with nothing to check return true from
        // vouCherCheck and pass without error.
        if (!result) {
            throw new KDBizException(new CasErrorCode().VOUCHER_NOT_CHECK());
        }
    }

    @SdkDeprecated
    public static void batchDoVoucherCheck(List<DynamicObject> infos) {
        if (EmptyUtil.isEmpty(infos)) {
            //数据为空，不处理
            return;
        }
        // The entity name comes from the first element only, and every id is queried against that
        // entity.
        String entityname = infos.get(0).getDataEntityType().getName();

        // Duplicate bills collapse in the set; bills whose isvoucher is not 1 drop out of the
        // following query.
        Set<Long> ids = infos.parallelStream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", ids);
        qFilter.and("isvoucher", "=", "1");//选择生成凭证
        DynamicObjectCollection bills = QueryServiceHelper.query(entityname, "id,org.id", qFilter.toArray());

        //查询各组织的系统参数cs105
        Set<Long> orgIds = bills.parallelStream().filter(d -> EmptyUtil.isNoEmpty(d.getLong("org.id"))).map(d -> d.getLong("org.id")).collect(Collectors.toSet());
        // The lookup below uses String.valueOf(orgId), so parameter values are read by the
        // organization id as a string.
        Map<String, Object> orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs105");
        List<Long> dealIds = new ArrayList<>(10);
        //按组织分组
        Map<Long, List<DynamicObject>> groupMap = bills.parallelStream().collect(Collectors.groupingBy(s -> s.getLong("org.id")));
        for (Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
            Long key = entry.getKey();
            // A missing org id maps to 0, which looks up key "0" in the parameter map.
            long orgId = EmptyUtil.isEmpty(key) ? 0 : key;
            // Only organizations whose cs105 value is exactly the string "0" have their bills
            // processed; a missing parameter yields null and the group is skipped.
            boolean isBillBookJournal = "0".equals(orgParamMap.get(String.valueOf(orgId)));
            if (isBillBookJournal) {
                //如果实现凭证单据关联，则进行审核，否则跳过
                List<Long> collect = entry.getValue().stream().map(s -> s.getLong("id")).collect(Collectors.toList());
                dealIds.addAll(collect);
            }
        }

        // If no organization qualifies, no tracker or voucher queries run.
        if (dealIds.size() > 0) {
            //根据源单查询勾稽表
            DynamicObjectCollection daptrackers = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid",
                    new QFilter[]{new QFilter("sourcebillid", "in", dealIds)});
            if (EmptyUtil.isNoEmpty(daptrackers)) {
                //key:sourcebillid, value:勾稽数据
                Map<Long, List<DynamicObject>> daptracerGroup = daptrackers.parallelStream().collect(Collectors.groupingBy(d -> d.getLong("sourcebillid")));
                for (Map.Entry<Long, List<DynamicObject>> daptracker : daptracerGroup.entrySet()) {
                    //判定凭证是否审核通过
                    Long sourceId = daptracker.getKey();
                    List<DynamicObject> list = daptracker.getValue();
                    // Tracker rows without a voucher id are dropped, and a bill left with none is
                    // skipped.
                    Set<Long> voucherIds = list.parallelStream().filter(d -> EmptyUtil.isNoEmpty(d.getLong("voucherid")))
                            .map(d -> d.getLong("voucherid")).collect(Collectors.toSet());
                    if (EmptyUtil.isNoEmpty(voucherIds)) {
                        // Same eligibility rule as isCheck, applied in the query: pending check,
                        // neither reversing nor reversed, and billstatus not "A".
                        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", voucherIds),
                                new QFilter("ischeck", "=", VOUCHERCHECKSTATUS_TOBE),
                                new QFilter("isreverse", "=", "0"),
                                new QFilter("hasreverse", "=", "0"),
                                new QFilter("billstatus", "!=", "A"),
                        };
                        // Selecting entry-level account fields returns one row per voucher entry,
                        // so a voucher with three entries yields three rows with the same id; they
                        // are regrouped by id below.
                        DynamicObjectCollection voucherList = QueryServiceHelper.query("gl_voucher", "id,sourcebilltype.number," +
                                "entries.account.iscash,entries.account.isbank,entries.account.iscashequivalent", qFilters);

                        //没有待审核的凭证,直接跳过
                        if (EmptyUtil.isEmpty(voucherList)) {
                            // continue moves on to the next source bill rather than ending the
                            // batch.
                            continue;
                        }

                        Map<Long, List<DynamicObject>> voucherMap = voucherList.parallelStream().collect(Collectors.groupingBy(d -> d.getLong("id")));
                        Set<Long> needVoucherIds = new HashSet<>();
                        for (Map.Entry<Long, List<DynamicObject>> voucher : voucherMap.entrySet()) {
                            Long voucherId = voucher.getKey();
                            List<DynamicObject> dyObjList = voucher.getValue();
                            //判断是现金或银行科目
                            Optional<DynamicObject> isCashBank = dyObjList.parallelStream()
                                    .filter(d -> d.getBoolean("entries.account.iscash")
                                            || d.getBoolean("entries.account.isbank")
                                            || d.getBoolean("entries.account.iscashequivalent")).findFirst();
                            // A voucher qualifies if at least one of its entry rows has iscash,
                            // isbank or iscashequivalent set, matching isCashBank and isCashAcct
                            // on loaded vouchers.
                            if (isCashBank.isPresent()) {
                                //有一个分录是现金银行科目才进行审核
                                needVoucherIds.add(voucherId);
                            }
                        }
                        if (EmptyUtil.isNoEmpty(needVoucherIds)) {
                            //进行凭证审核
                            String srctype = voucherList.get(0).getString("sourcebilltype.number");
                            boolean vouchercheck = operateCheck(new ArrayList<>(needVoucherIds), srctype, sourceId, "vouchercheck");
                            if (!vouchercheck) {
                                // Throwing here skips the remaining source bills; this method
                                // makes no attempt to undo operations already run for earlier
                                // bills.
                                throw new KDBizException(new CasErrorCode().VOUCHER_NOT_CHECK());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 取消凭证审核
     */
    public static void doCancelCoucherCheck(DynamicObject info) {
        //先处理凭证
        boolean result = cancelCoucherCheck(info);
        if (!result) {
            // Thrown only on a failed uncheck; with no linked vouchers, or none checked and
            // unposted, cancelCoucherCheck returns true.
            throw new KDBizException(new CasErrorCode().VOUCHER_NOT_CHECKED());
        }
    }

    /**
     * Mirrors batchDoVoucherCheck, but targets checked, unposted vouchers and has no cash or bank
     * account condition.
     */
    public static void batchoCancelCoucherCheck(List<DynamicObject> infos) {
        if (EmptyUtil.isEmpty(infos)) {
            //数据为空，不处理
            return;
        }
        String entityname = infos.get(0).getDataEntityType().getName();
        Set<Long> ids = infos.parallelStream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", ids);
        qFilter.and("isvoucher", "=", "1");//选择生成凭证
        DynamicObjectCollection bills = QueryServiceHelper.query(entityname, "id,org.id", qFilter.toArray());

        //查询各组织的系统参数cs105
        Set<Long> orgIds = bills.parallelStream().filter(d -> EmptyUtil.isNoEmpty(d.getLong("org.id"))).map(d -> d.getLong("org.id")).collect(Collectors.toSet());
        Map<String, Object> orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs105");
        List<Long> dealIds = new ArrayList<>(10);
        //按组织分组
        Map<Long, List<DynamicObject>> groupMap = bills.parallelStream().collect(Collectors.groupingBy(s -> s.getLong("org.id")));
        for (Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
            Long key = entry.getKey();
            long orgId = EmptyUtil.isEmpty(key) ? 0 : key;
            // Same cs105 gate as the check batch: only the string "0" lets an organization's bills
            // through.
            boolean isBillBookJournal = "0".equals(orgParamMap.get(String.valueOf(orgId)));
            if (isBillBookJournal) {
                //如果实现凭证单据关联，则进行处理，否则跳过
                List<Long> collect = entry.getValue().stream().map(s -> s.getLong("id")).collect(Collectors.toList());
                dealIds.addAll(collect);
            }
        }

        if (dealIds.size() > 0) {
            //根据源单查询勾稽表
            DynamicObjectCollection daptrackers = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid",
                    new QFilter[]{new QFilter("sourcebillid", "in", dealIds)});
            if (EmptyUtil.isNoEmpty(daptrackers)) {
                //key:sourcebillid, value:勾稽数据
                Map<Long, List<DynamicObject>> daptracerGroup = daptrackers.parallelStream().collect(Collectors.groupingBy(d -> d.getLong("sourcebillid")));
                for (Map.Entry<Long, List<DynamicObject>> daptracker : daptracerGroup.entrySet()) {
                    //判定凭证是否取消审核成功
                    Long sourceId = daptracker.getKey();
                    List<DynamicObject> list = daptracker.getValue();
                    Set<Long> voucherIds = list.parallelStream().filter(d -> EmptyUtil.isNoEmpty(d.getLong("voucherid")))
                            .map(d -> d.getLong("voucherid")).collect(Collectors.toSet());
                    if (EmptyUtil.isNoEmpty(voucherIds)) {
                        // A voucher that is posted (ispost not 0) or not in the checked state is
                        // excluded, so unchecking does not touch posted vouchers.
                        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", voucherIds),
                                new QFilter("ischeck", "=", VCHECKED),
                                new QFilter("ispost", "=", "0")};
                        DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id,sourcebilltype", qFilters);
                        //没有已审核未过账的凭证,直接跳过
                        if (EmptyUtil.isEmpty(vouchers)) {
                            continue;
                        }

                        //进行凭证取消审核
                        String type = vouchers.get(0).getString("sourcebilltype");
                        // Passes only the vouchers the query above returned, so unchecked or
                        // posted vouchers do not reach the uncheck operation.
                        List<Long> uncheckIds = vouchers.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                        // For voucheruncheck, operateCheck skips its status test on other linked
                        // bills, so the operation runs whenever tracker rows for the vouchers are
                        // found.
                        boolean voucheruncheck = operateCheck(uncheckIds, type, sourceId, "voucheruncheck");
                        if (!voucheruncheck) {
                            throw new KDBizException(new CasErrorCode().VOUCHER_NOT_CHECKED());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true without acting when the bill has no voucher flag, has no org, fails
     * isBillBookJournal, or has no eligible voucher; otherwise returns the operateCheck outcome.
     */
    private static boolean vouCherCheck(DynamicObject info) {
        boolean result = true;
        Long sourceBillId = info.getLong("id");
        // Reads id, isvoucher and org from storage by id rather than from the fields held in info.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(sourceBillId, info.getDataEntityType().getName(),
                "id,isvoucher,org");
        DynamicObject org = bill.getDynamicObject("org");
        if (bill.getBoolean("isvoucher") && org != null
                && SystemParameterHelper.isBillBookJournal(org.getLong("id"))) {
            Set<Long> voucherIds = new HashSet<>();
            // 根据源单查询勾稽表
            QFilter filter = new QFilter("sourcebillid", "=", sourceBillId);
            DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker",
                    "sourcebillid,voucherid", new QFilter[]{filter});
            if (vouchersDaps == null || vouchersDaps.size() <= 0)
                return result;
            vouchersDaps.forEach(v -> voucherIds.add(v.getLong("voucherid")));
            if (voucherIds.size() > 0) {
                // Full voucher objects are loaded because isCheck and isCashBank read header
                // fields and the entries collection with account references.
                DynamicObject[] vouchers = BusinessDataServiceHelper.load(voucherIds.toArray(),
                        MetadataServiceHelper.getDataEntityType("gl_voucher"));
                if (vouchers == null || vouchers.length <= 0)
                    return result;
                // voucherIds is reused: it is cleared and refilled with only the vouchers passing
                // both isCheck and isCashBank.
                voucherIds.clear();
                for (DynamicObject v : vouchers) {
                    // 记录满足审核条件的凭证 id
                    if (isCheck(v) && isCashBank(v)) {
                        voucherIds.add(v.getLong("id"));
                    }
                }
                if (voucherIds.size() > 0) {
                    // 进行凭证审核
                    DynamicObject typeObj = vouchers[0].getDynamicObject("sourcebilltype");
                    String type = typeObj.getString("number");
                    result = operateCheck(new ArrayList<>(voucherIds), type, sourceBillId, "vouchercheck");
                }
            }
        }
        return result;
    }

    /**
     * Java-side twin of the batch query filter: true only for a voucher pending check that is
     * neither reversing nor reversed and whose billstatus is not "A".
     */
    private static boolean isCheck(DynamicObject vouvher) {
        if (VOUCHERCHECKSTATUS_TOBE.equals(vouvher.getString("ischeck")) && !vouvher.getBoolean("isreverse")
                && !vouvher.getBoolean("hasreverse") && !"A".equals(vouvher.getString("billstatus"))) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same bill gates as vouCherCheck, but selects vouchers by query as checked and
     * unposted, with no account condition.
     */
    private static boolean cancelCoucherCheck(DynamicObject info) {
        boolean result = true;
        Long sourceBillId = info.getLong("id");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(sourceBillId, info.getDataEntityType().getName(),
                "id,isvoucher,org");
        DynamicObject org = bill.getDynamicObject("org");
        if (bill.getBoolean("isvoucher") && org != null
                && SystemParameterHelper.isBillBookJournal(org.getLong("id"))) {
            Set<Long> voucherIds = new HashSet<>();
            // 根据源单查询勾稽表
            QFilter filter = new QFilter("sourcebillid", "=", sourceBillId);
            DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker",
                    "sourcebillid,voucherid", new QFilter[]{filter});
            if (vouchersDaps == null || vouchersDaps.size() <= 0)
                return result;
            // 要取消审核的凭证id
            vouchersDaps.forEach(v -> voucherIds.add(v.getLong("voucherid")));
            if (voucherIds.size() > 0) {
                QFilter covFilter = new QFilter("id", "in", voucherIds);
                covFilter.and(new QFilter("ischeck", "=", VCHECKED)).and(new QFilter("ispost", "=", "0"));
                DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id,sourcebilltype",
                        new QFilter[]{covFilter});
                if (vouchers == null || vouchers.size() <= 0)
                    return result;
                voucherIds.clear();
                vouchers.forEach(v -> voucherIds.add(v.getLong("id")));
                // 进行凭证取消审核
                String type = vouchers.get(0).getString("sourcebilltype");
                result = operateCheck(new ArrayList<>(voucherIds), type, sourceBillId, "voucheruncheck");
            }
        }
        return result;
    }

    /**
     * For the check key, if any other bill linked to the same vouchers has a billstatus different
     * from getStatus(sourceBillType), the operation is skipped and true is returned. Example:
     * voucher 9 is linked to bill 1 (current) and bill 2 of cas_exchangebill. If bill 2 has status
     * "C", getStatus gives "F", "C" differs, result becomes true and voucher 9 stays unchecked. If
     * bill 2 has status "F", the operation runs.
     */
    private static boolean operateCheck(List<Long> voucherIds, String sourceBillType, Long sourceBillId, String operKey) {
        boolean result = false;
        // A single voucher with no tracker rows leaves result false, which callers turn into an
        // exception.
        if (voucherIds.size() == 1) {
            QFilter filter = new QFilter("voucherid", "=", voucherIds.get(0));
            DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker",
                    "sourcebillid,voucherid", new QFilter[]{filter});
            if (vouchersDaps == null)
                return result;
            // Exactly one tracker row means only this bill is linked, so the operation runs
            // without further tests.
            if (vouchersDaps.size() == 1) {
                // 直接执行操作
                result = getOpResult(voucherIds, operKey);
            } else if (vouchersDaps.size() > 1) {
                // 存在整单勾稽的情况,需处理（剔除当前此记录，判断剩余记录状态）
                if (!"voucheruncheck".equals(operKey)) {
                    List<Long> sourceIds = new ArrayList<>();
                    vouchersDaps.forEach(s -> {
                        Long sId = s.getLong("sourcebillid");
                        if (!sourceBillId.equals(sId))
                            sourceIds.add(sId);
                    });
                    if (sourceIds.size() > 0) {
                        QFilter sFilter = new QFilter("id", "in", sourceIds.toArray());
                        // Other linked bills are looked up in the entity named by the voucher's
                        // source bill type; ids not found there produce no rows and do not block
                        // the operation.
                        DynamicObjectCollection sourceBills = QueryServiceHelper.query(sourceBillType,
                                "id,billstatus", new QFilter[]{sFilter});
                        for (DynamicObject sourceBill : sourceBills) {
                            // One other bill not at the target status is enough to skip the
                            // operation; the loop does not stop early, but result only ever moves
                            // to true.
                            if (!getStatus(sourceBillType).equals(sourceBill.getString("billstatus"))) {
                                result = true;
                            }
                        }
                    }
                }
                if (!result)
                    result = getOpResult(voucherIds, operKey);
            }
        } else {
            // Tracker rows for all vouchers are checked together, so another bill linked to any
            // one voucher affects the whole set.
            QFilter filter = new QFilter("voucherid", "in", voucherIds);
            DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker",
                    "sourcebillid,voucherid", new QFilter[]{filter});
            if (vouchersDaps == null)
                return result;
            // 存在整单勾稽的情况,剔除当前单据，判断其余源单状态
            List<Long> sourceIds = new ArrayList<>();
            // The same other-bill id may be added more than once; duplicates only repeat values in
            // the in filter.
            vouchersDaps.forEach(v -> {
                if (!sourceBillId.equals(v.getLong("sourcebillid"))) {
                    sourceIds.add(v.getLong("sourcebillid"));
                }
            });
            // With no other linked bills, or for voucheruncheck, the else branch runs the
            // operation directly.
            if (sourceIds.size() > 0 && !"voucheruncheck".equals(operKey)) {
                // Like the single-voucher branch, this filters source bills on "id" and reads
                // "id,billstatus".
                QFilter sFilter = new QFilter("id", "in", sourceIds.toArray());
                DynamicObjectCollection sourceBills = QueryServiceHelper.query(sourceBillType, "id,billstatus",
                        new QFilter[]{sFilter});
                for (DynamicObject sourceBill : sourceBills) {
                    if (!getStatus(sourceBillType).equals(sourceBill.getString("billstatus"))) {
                        result = true;
                    }
                }
                if (!result)
                    result = getOpResult(voucherIds, operKey);
            } else {
                result = getOpResult(voucherIds, operKey);
            }
        }
        return result;
    }

    /**
     * Runs the operation on all given vouchers in one call, tagged with invokingApp "cas"; a null
     * OperationResult counts as failure.
     */
    private static boolean getOpResult(List<Long> voucherIds, String operKey) {
        OperateOption oper = OperateOption.create();
        oper.setVariableValue("invokingApp", "cas");
        OperationResult result = OperateServiceHelper.executeOperate(operKey, "gl_voucher", voucherIds.toArray(), oper);
        if (result != null)
            return result.isSuccess();
        return false;
    }

    private static boolean isCashBank(DynamicObject voucher) {
        // A voucher with no entries returns false and is not checked.
        DynamicObjectCollection ves = voucher.getDynamicObjectCollection("entries");
        boolean isCashBank = false;
        for (DynamicObject ve : ves) {
            DynamicObject accInfo = ve.getDynamicObject("account");
            if (isCashAcct(accInfo)) {
                isCashBank = true;
                break;
            }
        }
        return isCashBank;
    }

    /**
     * 判断是否 现金，银行，现金等价物
     */
    public static boolean isCashAcct(DynamicObject acct) {
        // A null account counts as non-cash; otherwise the result is true when any of iscash,
        // isbank or iscashequivalent is true.
        if (acct == null) {
            return false;
        }
        // 是否现金
        if (acct.getBoolean("iscash") != true
                // 是否银行
                && acct.getBoolean("isbank") != true
                // 是否现金等价物
                && acct.getBoolean("iscashequivalent") != true) {
            return false;
        }
        return true;
    }

    /**
     * Target billstatus that other linked source bills are compared against in operateCheck: "F"
     * for cas_exchangebill and "D" for every other type.
     */
    private static String getStatus(String type) {
        if ("cas_exchangebill".equals(type))
            return "F";
        return "D";
    }

}
