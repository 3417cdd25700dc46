/*
 * Matches a cash receipt or payment bill, created from a bank transaction detail, with the
 * opposite-side detail of a same-name transfer, meaning a transfer between accounts that belong to
 * the same company. The counterpart detail is marked accounted against the bill, and the bill's
 * matched and unmatched amounts and bank check flags are updated. isSynonymDetail decides
 * same-name status from names or account ownership. getOtherDetailByThisDetail finds pending
 * counterparts by day, amount, accounts and currency. The counterpart is saved in its own new
 * transaction before the link and the bill are saved. The cancel path resets the details linked to
 * downstream bills back to pending, recomputing their rule names.
 */
package kd.fi.cas.business.opservice.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.business.helper.CasFlowConfirmLogHelper;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.enums.ReceredtypeEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasDetailInfoExtFieldsHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 现金的同名转账和现金的规则自动匹配
 */
public class DealCasSameTransAndRuleNameHelper {
    /**
     * Shared by every method for progress logging; no other state is shared between calls.
     */
    private static Log logger = LogFactory.getLog(DealCasSameTransAndRuleNameHelper.class);


    /**
     * Finds the source detail from the bill's sourcebilltype and sourcebillid, then returns unless
     * that detail is flagged synonym. It picks a pending counterpart, guards it with a
     * distributed-transaction check and a mutex, and re-reads its status under the lock. It then
     * accounts the counterpart against bizbill and saves both. On every early return bizbill
     * itself is left unsaved.
     */
    public static void dealSameNameTrans(DynamicObject bizbill, String ruleWay) {
        String entityName = bizbill.getDataEntityType().getName();
        String sourceDetailBilltype = bizbill.getString("sourcebilltype");
        Long sourceBillId = bizbill.getLong("sourcebillid");
        logger.info("同名转账业务--------保存处理,业务单据id:{}，业务单据实体标识entityName:{};源单实体类型(交易明细)sourceDetailBilltype：{}，源单id(交易明细)：{}", bizbill.getPkValue(), entityName, sourceDetailBilltype, sourceBillId);

        logger.info("同名转账业务--------找到源交易明细单:{}", sourceBillId);
        // The full detail is loaded because bizdate, amounts, accounts and recedbillentry are all
        // read from it later.
        DynamicObject thisDetail = BusinessDataServiceHelper.loadSingle(sourceBillId, EntityMetadataCache.getDataEntityType(sourceDetailBilltype));
        if (!thisDetail.getBoolean("synonym")) {
            return;
        }
        // Loaded before the counterpart search so that each bank check entry row added later can
        // copy the counterpart's extra detail fields.
        Map<String, Pair<String, DataType>> detailInfoFieldsMap = CasDetailInfoExtFieldsHelper.getDetailInfoFields(entityName);
        // The bill's entity name, not the detail's, is passed because it decides which amount side
        // must match.
        Set<DynamicObject> otherDetails = getOtherDetailByThisDetail(thisDetail, entityName);
        if (EmptyUtil.isEmpty(otherDetails)) {
            return;
        }
        String billFlag = bizbill.getDataEntityType().getName();
        // The candidates come from Collectors.toSet, which has no defined order, so with several
        // candidates any one of them may be chosen.
        DynamicObject otherDetailDO = otherDetails.stream().findFirst().orElseGet(() -> null);
        if (otherDetailDO == null) {
            return;
        }
        String otherDetailBillType = otherDetailDO.getDataEntityType().getName();
        logger.info("同名转账业务--------源交易明细:{},对应的另一方交易明细id:{},另一方交易明细类型:{}", thisDetail.getPkValue(), otherDetailDO.getPkValue(), otherDetailBillType);
        // 验证另一方交易明细是否被锁定
        List<String> otherDetailIds = Collections.singletonList(otherDetailDO.getString("id"));
        // A non-empty result means the counterpart is still held by a distributed transaction, so
        // it is left alone rather than overwritten.
        if (!TxCheckUtil.getLocked(otherDetailIds).isEmpty()) {
            logger.info("同名转账业务-------另一方的交易明细还在分布式事务中，不重复处理。另一方交易明细id：{}", otherDetailDO.getPkValue());
            return;
        }
        // 再用分布式锁再次检查另一边的明细是否被占用
        boolean isLocked = MutexServiceHelper.request(otherDetailDO.getString("id"), otherDetailBillType, "batchWork_bench");
        if (!isLocked) {
            logger.info("同名转账业务-------另一方的交易明细匹配入账处理中，不重复处理。另一方交易明细id：{}", otherDetailDO.getPkValue());
            return;
        }
        try {
            // The status is read again from the database after locking, because otherDetailDO was
            // loaded before the lock and another process may have accounted it in between.
            DynamicObject currentOther = QueryServiceHelper.queryOne(otherDetailBillType, "receredtype", new QFilter[]{new QFilter("id", "=", otherDetailDO.getPkValue())});
            // A null result means the row is gone. The status is compared as text, so only a row
            // still exactly Pending goes on.
            if (currentOther == null || !String.valueOf(ReceredtypeEnum.Pending.getValue()).equals(currentOther.getString("receredtype"))) {
                logger.info("同名转账业务-------另一方的交易明细状态已变更，不重复处理。另一方交易明细id：{}", otherDetailDO.getPkValue());
                return;
            }
            // These changes are only in memory until the save inside the new transaction below.
            otherDetailDO.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
            otherDetailDO.set("recedbillnumber", bizbill.getString("billno"));
            otherDetailDO.set("isreced", "1");
            otherDetailDO.set("recedbilltype", billFlag);
            otherDetailDO.set("smartmatch", "1");
            // For cas_recbill the counterpart was searched by debitamount, so its debit goes to
            // the bill's pay side; otherwise its credit goes to the rec side. Example:
            // matchamountpay 0 and unmatchamountpay 500 with a counterpart debit of 500 become 500
            // and 0.
            BigDecimal matchMoney = BigDecimal.ZERO;
            String direction = "";
            if ("cas_recbill".equals(entityName)) {
                matchMoney = otherDetailDO.getBigDecimal("debitamount");
                direction = "pay";
                bizbill.set("matchamountpay", bizbill.getBigDecimal("matchamountpay").add(matchMoney));
                bizbill.set("unmatchamountpay", bizbill.getBigDecimal("unmatchamountpay").subtract(matchMoney));
            } else {
                matchMoney = otherDetailDO.getBigDecimal("creditamount");
                direction = "rec";
                bizbill.set("matchamountrec", bizbill.getBigDecimal("matchamountrec").add(matchMoney));
                bizbill.set("unmatchamountrec", bizbill.getBigDecimal("unmatchamountrec").subtract(matchMoney));
            }
            // The counterpart is treated as fully confirmed: the whole matched amount is confirmed
            // and nothing is left unconfirmed.
            otherDetailDO.set("confirmamount", matchMoney);
            otherDetailDO.set("unconfirmamount", BigDecimal.ZERO);
            // The first recedbillentry row's operation number, or "" when there are no rows, is
            // carried to the counterpart's entry and to the confirm log. This ties both sides to
            // one operation.
            String opNumber = thisDetail.getDynamicObjectCollection("recedbillentry")
                    .stream()
                    .map(t -> t.getString("e_opnumber"))
                    .findFirst()
                    .orElse("");
            // Adds a received-bill entry on the counterpart that points to bizbill's entity,
            // billno and id, with the matched amount, the direction and the operation number.
            AutoMatchHelper.setRecedBillEntry(otherDetailDO, bizbill.getDataEntityType().getName(), bizbill.getString("billno"), bizbill.getLong("id"), 0L, "", matchMoney, direction, opNumber);
            // A bill may carry bankcheckflag, bankcheckflag_tag or both. The recheck below decides
            // which field holds the full joined list.
            boolean haveBankcheckflag = bizbill.getDataEntityType().getProperties().stream().anyMatch(o -> "bankcheckflag".equals(o.getName()) || "bankcheckflag_tag".equals(o.getName()));
            if (haveBankcheckflag) {
                String bankcheckflag = otherDetailDO.getString("bankcheckflag");
                haveBankcheckflag = bizbill.getDataEntityType().getProperties().stream().anyMatch(o -> "bankcheckflag_tag".equals(o.getName()));
                String bussbankcheckflag = haveBankcheckflag ? bizbill.getString("bankcheckflag_tag") : bizbill.getString("bankcheckflag");
                // A non-blank existing list gets the counterpart flag appended after a comma, for
                // example "A" plus "B" gives "A,B". A blank list is replaced by the counterpart
                // flag alone.
                if (!(bussbankcheckflag == null || bussbankcheckflag.trim().length() < 1)) //如果单据的核销标识为空，赋值一下
                {
                    bussbankcheckflag = String.join(",", bussbankcheckflag, bankcheckflag);
                } else {
                    bussbankcheckflag = bankcheckflag;
                }
                // bankcheckflag receives the result of CasHelper.subFlag, while bankcheckflag_tag,
                // when present, keeps the full joined string.
                bizbill.set("bankcheckflag", CasHelper.subFlag(bussbankcheckflag));
                if (haveBankcheckflag) {
                    bizbill.set("bankcheckflag_tag", bussbankcheckflag);
                }
                // One bankcheckentity row is added per comma-separated counterpart flag, so
                // "F1,F2" adds two rows, each filled with the counterpart's extra detail fields.
                if (bizbill.containsProperty("bankcheckentity") && !EmptyUtil.isEmpty(bankcheckflag)) {
                    DynamicObjectCollection bankCheckEntity = bizbill.getDynamicObjectCollection("bankcheckentity");
                    String[] split = bankcheckflag.split(",");
                    for (String flag : split) {
                        if (!EmptyUtil.isEmpty(split)) {
                            DynamicObject dynamicObject = bankCheckEntity.addNew();
                            dynamicObject.set("ebankcheckflag", flag);
                            CasDetailInfoExtFieldsHelper.setDetailInfoEntry(otherDetailDO, dynamicObject, detailInfoFieldsMap);
                        }
                    }
                }
            }
            otherDetailDO.set("receredway", ReceredWayEnum.AUTOMATCH.getValue());
            // The same-transfer match log is updated from the counterpart and the source detail id
            // before the counterpart is saved.
            CasFlowConfirmLogHelper.updateSameTransMatchLog(opNumber, otherDetailDO, sourceBillId);
            // TX.requiresNew commits the counterpart apart from the caller's transaction; closing
            // the handle ends that inner transaction.
            try (TXHandle tx = TX.requiresNew()) {
                SaveServiceHelper.save(new DynamicObject[]{otherDetailDO});
            }
        } finally {
            // 释放另一方交易明细锁
            MutexServiceHelper.release(otherDetailDO.getString("id"), otherDetailBillType, "batchWork_bench");
        }

        // The link from counterpart to bill and the bill save run after the lock is released and
        // inside the caller's transaction; they are skipped when the status check returned early.
        CasBotpHelper.saveRelation(otherDetailDO.getDataEntityType().getName(), (Long) otherDetailDO.getPkValue(), bizbill.getDataEntityType().getName(), (Long) bizbill.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{bizbill});
    }

    /**
     * 待认领取消规则，原同名转账要退回待认领
     */
    @Deprecated
    public static void dealCancleRuleSameNameTrans(List<DynamicObject> thisDetails, String entityName) {
        // Keeps only same-name details. For each one, it finds the bills pushed from it, then
        // resets every detail linked to those bills, of this type and of the paired type, back to
        // pending.
        Set<DynamicObject> filterThisDetails = filterTheSameNameTrans(thisDetails.toArray(new DynamicObject[0]));
        if (CollectionUtils.isEmpty(filterThisDetails)) {
            return;
        }
        for (DynamicObject thisDetail : filterThisDetails) {
            String detailEntityName = thisDetail.getDataEntityType().getName();
            // bei_intelpay pairs with bei_intelrec; every other type, bei_intelrec included, pairs
            // with bei_transdetail_cas.
            String otherDetailEntityName = "bei_transdetail_cas";
            if ("bei_intelpay".equalsIgnoreCase(detailEntityName)) {
                otherDetailEntityName = "bei_intelrec";
            }
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(detailEntityName, new Long[]{(Long) thisDetail.getPkValue()});
            if (CollectionUtils.isEmpty(targetBills)) {
                return;
            }
            // Target ids of all entity types are merged, but only the first key is used as the
            // target entity name for each of them.
            Set<Long> bizBillIds = targetBills.entrySet().stream().map(Map.Entry::getValue).flatMap(Collection::stream).collect(Collectors.toSet());
            String targetEntityName = targetBills.keySet().stream().findFirst().orElseGet(() -> null);
            for (Long bizBillId : bizBillIds) {
                Set<Long> detailSet = CasBotpHelper.getSrcBillByDestBill(bizBillId, targetEntityName, detailEntityName);
                if (!CollectionUtils.isEmpty(detailSet)) {
                    updateDetail(detailSet, detailEntityName);
                }
                // When the paired type equals this detail's type, the same rows were already reset
                // above, so the second pass is skipped.
                if (!otherDetailEntityName.equalsIgnoreCase(detailEntityName)) {
                    Set<Long> otherDetailSet = CasBotpHelper.getSrcBillByDestBill(bizBillId, targetEntityName, otherDetailEntityName);
                    if (!CollectionUtils.isEmpty(otherDetailSet)) {
                        updateDetail(otherDetailSet, otherDetailEntityName);
                    }
                }
            }
        }
    }

    /**
     * Loads the given details, then stores in rulename the name RecPayRuleHelper derives from each
     * detail's loaded data. It clears the receipt fields and entries, sets the status to Pending
     * and saves in a new transaction.
     */
    private static void updateDetail(Set<Long> detailSet, String entityName) {
        DynamicObject[] thisSrcDetails = BusinessDataServiceHelper.load(detailSet.toArray(), EntityMetadataCache.getDataEntityType(entityName));
        // 获取命中规则名称
        for (DynamicObject transDetail : thisSrcDetails) {
            // The rule name is taken before the reset loop, from the data as loaded.
            String matchRuleName = RecPayRuleHelper.getNameByDetailApi(transDetail);
            transDetail.set("rulename", matchRuleName);
        }
        Arrays.stream(thisSrcDetails).forEach(v -> {
            v.set("receredtype", ReceredtypeEnum.Pending.getValue());
            v.set("isreced", "0");
            v.set("recedbilltype", null);
            v.set("recedbillnumber", null);
            v.set("receredway", null);
            AutoMatchHelper.deleteRecedBillEntry(v);
        });
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(thisSrcDetails);
        }
    }

    /**
     * Narrows details to same-name transfers whose counterpart account, found by oppbanknumber or
     * opprelacct in bd_accountbanks, belongs to the same company as the detail's own account.
     * Returns null, not an empty set, when any step finds nothing.
     */
    private static Set<DynamicObject> filterTheSameNameTrans(DynamicObject[] thisSrcDetail) {
        Set<DynamicObject> sameNameTransList = Arrays.stream(thisSrcDetail)
                .filter(detail -> isSynonymDetail(detail, detail.getDynamicObject("accountbank"), detail.getDynamicObject("company")))
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(sameNameTransList)) {
            return null;
        }
        Set<DynamicObject> dynamicObjects = sameNameTransList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getString("oppbanknumber"))).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return null;
        }
        DynamicObjectCollection acctDynamics = QueryServiceHelper.query("bd_accountbanks",
                "id,bankaccountnumber,company.id",
                new QFilter[]{new QFilter("bankaccountnumber", "in",
                        dynamicObjects
                                .stream().map(a -> a.getString("oppbanknumber")).collect(Collectors.toSet()))});
        // Only when no oppbanknumber value matches an account is the candidate set rebuilt from
        // details with opprelacct, and only those numbers are looked up.
        if (EmptyUtil.isEmpty(acctDynamics)) {
            dynamicObjects = sameNameTransList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getString("opprelacct"))).collect(Collectors.toSet());
            acctDynamics = QueryServiceHelper.query("bd_accountbanks",
                    "id,bankaccountnumber,company.id",
                    new QFilter[]{new QFilter("bankaccountnumber", "in",
                            dynamicObjects
                                    .stream().map(a -> a.getString("opprelacct")).collect(Collectors.toSet()))});
        }

        // Maps each counterpart account number to its company id.
        Map<String, Long> map = new HashMap<>(dynamicObjects.size());
        acctDynamics.forEach(e -> map.put(e.getString("bankaccountnumber"), e.getLong("company.id")));
        //当前的
        DynamicObjectCollection thisAccts = QueryServiceHelper.query("bd_accountbanks",
                "id,bankaccountnumber,company.id",
                new QFilter[]{new QFilter("id", "in",
                        dynamicObjects
                                .stream().map(a -> a.getDynamicObject("accountbank").getLong("id")).collect(Collectors.toSet()))});
        if (CollectionUtils.isEmpty(thisAccts)) {
            return null;
        }
        Map<Long, Long> thisMaps = new HashMap<>(thisAccts.size());
        thisAccts.forEach(e -> thisMaps.put(e.getLong("id"), e.getLong("company.id")));

        return dynamicObjects.stream().filter(e -> {
            // oppbanknumber is tried first and opprelacct second. Example: oppbanknumber "X" is
            // not in the map, opprelacct "Y" maps to company 10 and the own account maps to 10, so
            // the detail is kept.
            Long oppCompany = (EmptyUtil.isEmpty(map.get(e.getString("oppbanknumber")))) ? map.get(e.getString("opprelacct")) : map.get(e.getString("oppbanknumber"));
            return oppCompany != null && oppCompany.equals(thisMaps.get(e.getDynamicObject("accountbank").getLong("id")));
        }).collect(Collectors.toSet());

    }

    /**
     * 判断该交易明细是否是同名交易
     *
     * @return 如果是同名交易返回true，否则返回false
     */
    public static boolean isSynonymDetail(DynamicObject transDetail, DynamicObject acctBank, DynamicObject company) {
        String oppUnit = transDetail.getString("oppunit");
        String oppBankNumber = transDetail.getString("oppbanknumber");
        if (EmptyUtil.isNoEmpty(oppUnit)) {
            if (null != acctBank) {
                // 判断对方户名和账号户名是否一致
                String acctName = acctBank.getString("acctname");
                if (oppUnit.equals(acctName)) {
                    return true;
                }
                // 开户组织判断
                String openOrgName = EmptyUtil.isEmpty(acctBank.getDynamicObject("openorg")) ? "" : acctBank.getDynamicObject("openorg").getString("name");
                if (oppUnit.equals(openOrgName)) {
                    return true;
                }
            }
            if (EmptyUtil.isNoEmpty(company)) {
                // 判断对方户名和公司名是否一致
                String companyName = company.getString("name");
                if (oppUnit.equals(companyName)) {
                    return true;
                }
            }
        }
        if (EmptyUtil.isNoEmpty(oppBankNumber) && EmptyUtil.isNoEmpty(company)) {
            String companyName = company.getString("name");
            // 判断虚拟账号的所属公司是否和本方公司一致
            QFilter filter = new QFilter("virtualentity.virtualaccount", "=", oppBankNumber);
            // 对方账号是否是虚拟账号且虚拟账的所属公司跟本方公司是否一致，如果是虚拟账号且所属公司相同，那么也可以判定为同名转账
            DynamicObject acctBankByVirtual = QueryServiceHelper.queryOne("bd_accountbanks", "company.name", new QFilter[]{filter});
            if (EmptyUtil.isNoEmpty(acctBankByVirtual)) {
                String applyComapny = acctBankByVirtual.getString("company.name");
                // A virtual account found here settles the result, true or false, without the
                // real-account lookup below.
                return companyName.equals(applyComapny);
            }

            DynamicObject oppAcctBank = QueryServiceHelper.queryOne("bd_accountbanks", "company.name", new QFilter[]{new QFilter("bankaccountnumber", "=", oppBankNumber)});
            if (EmptyUtil.isNoEmpty(oppAcctBank)) {
                String applyComapny = oppAcctBank.getString("company.name");
                return companyName.equals(applyComapny);
            }
        }
        return false;
    }

    /**
     * 根据同名转账业务的交易明细是否有匹配成功的另一方的交易明细
     */
    private static Set<DynamicObject> getOtherDetailByThisDetail(DynamicObject thisDetail, String entityName) {
        String detailEntityName = thisDetail.getDataEntityType().getName();
        String otherBotpDetailEntityName = "bei_transdetail_cas";
        if ("bei_intelpay".equalsIgnoreCase(detailEntityName)) {
            otherBotpDetailEntityName = "bei_intelrec";
        } else {
            if ("bei_intelrec".equalsIgnoreCase(detailEntityName)) {
                otherBotpDetailEntityName = "bei_intelpay";
            }
        }
        String thisAmtField = "debitamount";
        String otherAmtField = "creditamount";
        if ("cas_recbill".equals(entityName)) {
            thisAmtField = "creditamount";
            otherAmtField = "debitamount";
        }

        Date bizdate = thisDetail.getDate("bizdate");
        // The two DateUtils calls give the lower and upper bounds of bizdate's day, so candidates
        // must fall on the same business day.
        Date thisDateStartDate = DateUtils.getDataFormat(bizdate, true);
        Date thisDateEndDate = DateUtils.getDataFormat(bizdate, false);
        BigDecimal limitAmt = thisDetail.getBigDecimal(thisAmtField);
        String banknumber = "";
        DynamicObject banknumberObj = thisDetail.getDynamicObject("accountbank");
        if (banknumberObj != null) {
            banknumber = banknumberObj.getString("bankaccountnumber");
        }
        String oppbanknumber = thisDetail.getString("oppbanknumber");
        DynamicObject currency = thisDetail.getDynamicObject("currency");
        QFilter dateFilter = new QFilter("bizdate", ">=", thisDateStartDate).and("bizdate", "<=", thisDateEndDate);
        QFilter amtFilter = new QFilter(otherAmtField, "=", limitAmt);
        // The candidate's own account must be this detail's oppbanknumber, or its opprelacct when
        // one is set.
        QFilter oppbankCurrFilter = new QFilter("accountbank.bankaccountnumber", "=", oppbanknumber);
        String opprelacct = thisDetail.getString("opprelacct");
        if (EmptyUtil.isNoEmpty(opprelacct)) {
            oppbankCurrFilter.or("accountbank.bankaccountnumber", "=", opprelacct);
        }
        // When this detail's account number is known, the candidate must also point back to it
        // through oppbanknumber or opprelacct.
        if (!EmptyUtil.isEmpty(banknumber)) {
            QFilter bankNumberFilter = new QFilter("oppbanknumber", "=", banknumber);
            bankNumberFilter.or("opprelacct", "=", banknumber);
            oppbankCurrFilter.and(bankNumberFilter);
        }
        // Currency is only constrained when this detail has one.
        if (!EmptyUtil.isEmpty(currency)) {
            oppbankCurrFilter.and(new QFilter("currency", "=", currency.getPkValue()));
        }
        // Only Pending candidates qualify, so details already accounted are never matched twice.
        QFilter statusFilter = new QFilter("receredtype", "=", ReceredtypeEnum.Pending.getValue());
        QFilter[] waitRuleFilters = new QFilter[]{dateFilter, amtFilter, statusFilter, oppbankCurrFilter};

        DynamicObject[] otherDetails = BusinessDataServiceHelper.load(otherBotpDetailEntityName,
                "id,billno,company,bizdate,currency,debitamount,creditamount,"
                        + "receredtype,isreced,oppunit,accountbank,recedbillnumber,receredway,recedbilltype,"
                        + "bankcheckflag,oppbanknumber,smartmatch,confirmamount,unconfirmamount,"
                        + AutoMatchHelper
                        .getMatchFieldKeys().stream().reduce((s1, s2) -> String
                                .join(",", s1, s2)).orElse("id")
                        + CasDetailInfoExtFieldsHelper
                        .getSrcDetailInfoSelectFields(entityName), waitRuleFilters);
        // Each candidate must also be a same-name transfer judged from its own account and
        // company.
        return Arrays.stream(otherDetails).filter(detail -> isSynonymDetail(detail, detail
                .getDynamicObject("accountbank"), detail.getDynamicObject("company"))).collect(Collectors.toSet());
    }


    @SdkDeprecated
    public static void dealSameNameTrans(DynamicObject bizbill) {
        logger.info("同名转账业务--------保存处理,业务单据id" + bizbill.getPkValue());
        String entityName = bizbill.getDataEntityType().getName();
        String sourceDetailBilltype = bizbill.getString("sourcebilltype");
        logger.info("同名转账业务--------业务单据实体标识entityName:" + entityName + ";源单实体类型(交易明细)sourceDetailBilltype" + sourceDetailBilltype);
        Set<Long> detailSet = CasBotpHelper.getSrcBillByDestBill(bizbill.getLong("id"), entityName, sourceDetailBilltype);
        if (CollectionUtils.isEmpty(detailSet)) {
            return;
        }
        logger.info("同名转账业务--------找到源交易明细单" + detailSet);
        DynamicObject[] thisSrcDetails = BusinessDataServiceHelper.load(detailSet.toArray(), EntityMetadataCache.getDataEntityType(sourceDetailBilltype));
        Set<DynamicObject> filterThisDetails = filterTheSameNameTrans(thisSrcDetails);
        if (CollectionUtils.isEmpty(filterThisDetails)) {
            return;
        }
        for (DynamicObject thisDetail : filterThisDetails) {
            // The counterpart later receives this detail's own receredway instead of AUTOMATCH.
            String way = thisDetail.getString("receredway");
            Set<DynamicObject> otherDetails = getOtherDetailByThisDetail(thisDetail, entityName);
            if (EmptyUtil.isEmpty(otherDetails)) {
                return;
            }
            String billFlag = bizbill.getDataEntityType().getName();
            logger.info("同名转账业务--------源交易明细:" + thisDetail.getPkValue() + "对应的另一个交易明细id" + thisDetail.getPkValue());
            DynamicObject otherDetailDO = otherDetails == null ? null : otherDetails.stream().findFirst().orElseGet(() -> null);
            if (otherDetailDO == null)
                return;

            otherDetailDO.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
            otherDetailDO.set("recedbillnumber", bizbill.getString("billno"));
            otherDetailDO.set("isreced", "1");
            otherDetailDO.set("recedbilltype", billFlag);
            BigDecimal matchMoney = BigDecimal.ZERO;
            if ("cas_recbill".equals(entityName)) {
                matchMoney = otherDetailDO.getBigDecimal("debitamount");
                bizbill.set("matchamountpay", bizbill.getBigDecimal("matchamountpay").add(matchMoney));
                bizbill.set("unmatchamountpay", bizbill.getBigDecimal("unmatchamountpay").subtract(matchMoney));
            } else {
                matchMoney = otherDetailDO.getBigDecimal("creditamount");
                bizbill.set("matchamountrec", bizbill.getBigDecimal("matchamountrec").add(matchMoney));
                bizbill.set("unmatchamountrec", bizbill.getBigDecimal("unmatchamountrec").subtract(matchMoney));
            }
            // Uses the shorter setRecedBillEntry form, without direction and operation number.
            AutoMatchHelper.setRecedBillEntry(otherDetailDO, bizbill.getDataEntityType().getName(), bizbill.getString("billno"), bizbill.getLong("id"), 0L, "", matchMoney);
            boolean haveBankcheckflag = bizbill.getDataEntityType().getProperties().stream().anyMatch(o -> "bankcheckflag".equals(o.getName()) || "bankcheckflag_tag".equals(o.getName()));
            if (haveBankcheckflag) {
                String bankcheckflag = otherDetailDO.getString("bankcheckflag");
                haveBankcheckflag = bizbill.getDataEntityType().getProperties().stream().anyMatch(o -> "bankcheckflag_tag".equals(o.getName()));
                String bussbankcheckflag = haveBankcheckflag ? bizbill.getString("bankcheckflag_tag") : bizbill.getString("bankcheckflag");
                if (!(bussbankcheckflag == null || bussbankcheckflag.trim().length() < 1)) //如果单据的核销标识为空，赋值一下
                {
                    bussbankcheckflag = String.join(",", bussbankcheckflag, bankcheckflag);
                } else {
                    bussbankcheckflag = bankcheckflag;
                }
                bizbill.set("bankcheckflag", CasHelper.subFlag(bussbankcheckflag));
                if (haveBankcheckflag) {
                    bizbill.set("bankcheckflag_tag", bussbankcheckflag);
                }
                if (bizbill.containsProperty("bankcheckentity") && !EmptyUtil.isEmpty(bankcheckflag)) {
                    DynamicObjectCollection bankCheckEntity = bizbill.getDynamicObjectCollection("bankcheckentity");
                    String[] split = bankcheckflag.split(",");
                    for (String flag : split) {
                        if (!EmptyUtil.isEmpty(split)) {
                            DynamicObject dynamicObject = bankCheckEntity.addNew();
                            dynamicObject.set("ebankcheckflag", flag);
                        }
                    }
                }
            }
            otherDetailDO.set("receredway", way);
            // As in the newer variant, the counterpart commits in its own transaction, while the
            // link and the bill save follow in the caller's.
            try (TXHandle tx = TX.requiresNew()) {
                SaveServiceHelper.save(new DynamicObject[]{otherDetailDO});
            }

            CasBotpHelper.saveRelation(otherDetailDO.getDataEntityType().getName(), (Long) otherDetailDO.getPkValue(), bizbill.getDataEntityType().getName(), (Long) bizbill.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{bizbill});
        }
    }

}
