/*
 * Settles automatic bank reconciliation matches between bank statement records (source,
 * cas_bankstatement) and bank journal records (target, cas_bankjournal) once the inherited
 * multi-rule strategy has produced candidate results. The list form of handleResult runs its
 * passes in order over the shared result list. It counts the links of each source and target id,
 * merges sources linked to several targets, accepts results holding a target linked only once,
 * then settles targets linked to several sources by comparing check codes. Each pass removes what
 * it settles from the result list, so later passes see only leftovers, and accepted matches go
 * into successList while their ids leave the source and target data lists. Check codes and
 * debit/credit amounts come from getBankCheckFlagMap as BusinessInfo records keyed by id string.
 */
package kd.fi.cas.business.compare;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.compare.data.CompareData;
import kd.fi.cas.compare.data.CompareRule;
import kd.fi.cas.compare.data.CompareRuleGroup;
import kd.fi.cas.compare.result.CompareResult;
import kd.fi.cas.compare.strategy.AbstractMultiRuleCompareStrategy;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

public class BankAutoMatchStrategy extends AbstractMultiRuleCompareStrategy {


    public BankAutoMatchStrategy(List<List<CompareRule>> ruleList) {
        super(ruleList);
    }

    public BankAutoMatchStrategy(List<CompareRuleGroup> ruleList, boolean isNew) {
        super(ruleList, isNew);
    }

    private static final Log logger = LogFactory.getLog(BankAutoMatchStrategy.class);

    /**
     * Rule id stamped on every CompareResult this class creates; only the CompareRuleGroup
     * overload of handleResult sets it, so a direct call to the list overload reuses whatever the
     * previous group call left, or null.
     */
    private Object entryRuleId;

    /**
     * Records the group's rule id before delegating, so results built during this call are tagged
     * with that group.
     */
    @Override
    protected void handleResult(List<CompareResult> successList, List<CompareResult> resultList,
                                List<CompareData> srcDataList, List<CompareData> tarDataList,
                                CompareRuleGroup compareRules) {
        entryRuleId = compareRules.getRuleId();
        this.handleResult(successList, resultList, srcDataList, tarDataList, compareRules.getCompareRuleList());
    }

    /**
     * The result objects' source id sets are changed in place and resultList shrinks as passes
     * settle entries, so callers must pass mutable sets and lists.
     */
    protected void handleResult(List<CompareResult> successList, List<CompareResult> resultList,
                                List<CompareData> srcDataList, List<CompareData> tarDataList,
                                List<CompareRule> compareRules) {

        // 1.分别统计存在的结果数有几个
        // 一个源单对多个目标是特殊场景不需管，直接自动匹配即可（目标数>1)；
        // 多个源单匹配到一个目标是正常场景，需进一步处理（源单数>1）
        Map<Object,Integer> srcIdPresentCntMap = new HashMap<>();
        // existFlag and flagEquals come from inherited helpers over the rules; existFlag turns on
        // the amount and check-code tests below, and flagEquals lets a candidate skip the amount
        // test.
        boolean existFlag = isExistFlag(compareRules);
        boolean flagEquals = isFlagEquals(compareRules, existFlag);
        for (CompareResult result : resultList) {
            Set<Object> srcIdSet = result.getSrcIdSet();
            for (Object srcId : srcIdSet) {
                // 计数
                Integer pCnt = srcIdPresentCntMap.computeIfAbsent(srcId, t -> 0);
                // The count is of target links, not results: a source in two results with one
                // target each, or in one result with two targets, reaches 2 either way and counts
                // as one-to-many.
                int tarSize = result.getTarIdSet().size();
                srcIdPresentCntMap.put(srcId, pCnt+tarSize);
            }
        }

        // 2. 一对多的结果，源单存在多个记录，需先自动匹配上,需将记录从结果集中移除
        Set<Object> waitRemoveSrcIdSet = new HashSet<>();
        Set<Object> waitRemoveTarIdSet = new HashSet<>();
        List<CompareResult> waitRemoveResultList = new ArrayList<>();
        // 记录目标出现的个数
        Map<Object, Integer> tarIdPresentCntMap = new HashMap<>();
        for (CompareResult result : resultList) {
            Set<Object> tarIdSet = result.getTarIdSet();
            for (Object tarId : tarIdSet) {
                Integer pCnt = tarIdPresentCntMap.computeIfAbsent(tarId, t -> 0);
                // Mirror count for targets, adding the source set size of each result containing
                // it; passes 3 and 4 use it, and it is taken before any result is removed.
                int srcSize = result.getSrcIdSet().size();
                tarIdPresentCntMap.put(tarId, pCnt+srcSize);
            }
        }
        // Sources whose link count exceeds one are the candidates for the one-to-many merge.
        Set<Object> multiMatchSrcIdSet = srcIdPresentCntMap.entrySet().stream().filter(entry -> entry.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toSet());
        Set<Object> successSrcId = new HashSet<>();
        Set<Object> successTarId = new HashSet<>();

        logger.info("开始查找SRC:TAR一对多场景的数据,一对多SRCID：{}", multiMatchSrcIdSet);
        // 获取一对多的源单关联的目标单，如果关联的目标单，金额匹配不相等则不允许被合并为一对多
        Map<Object, Set<Object>> mergeSrcMapTarSet = getMergeSrcMapTarSet(resultList, multiMatchSrcIdSet);
        logger.info("合并多对一结果集：{}", mergeSrcMapTarSet);
        // Amounts and check codes are loaded only for the one-to-many sources and the union of
        // their targets, which is all that the pass below looks up.
        Map<String, BusinessInfo>   srcChecCodeMap  = getBankCheckFlagMap("cas_bankstatement", mergeSrcMapTarSet.keySet());
        Map<String, BusinessInfo>   tarCheckCodeMap = getBankCheckFlagMap("cas_bankjournal",mergeSrcMapTarSet.values().stream().flatMap(tarSet -> tarSet.stream()).collect(Collectors.toSet()));

        // 匹配上的集合，每匹配到一个都记录一次
        Map<Object,Set<Object>> matchedResultMap = new HashMap<>(resultList.size());
        for (CompareResult result : resultList) {
            Set<Object> srcIdSet = result.getSrcIdSet();

            Set<Object> matchedSrcIdSet = new HashSet<>();

            Set<Object> tarIdSet = result.getTarIdSet();
            // A result without targets cannot contribute a pair.
            if(tarIdSet.size() == 0) {
                continue;
            }
            // 应该移除的：判断一下此源单匹配上一对多的目标，目标单随机取一个即可（前提条件：匹配上的金额需相等）
            if(multiMatchSrcIdSet.isEmpty()) {
                logger.info("不存在一对多的数据");
                // The multi set never changes inside this loop, so an empty set ends the whole
                // pass rather than one iteration.
                break;
            }

            for (Object srcId : srcIdSet) {
                if(multiMatchSrcIdSet.contains(srcId)) {
                    // 源单存在多个关联目标，目标取一个即可,
                    Object tarId = tarIdSet.iterator().next();
                    // 记录已匹配上的源和目标,不给重复使用。
                    if (successTarId.contains(tarId)
                            || successSrcId.contains(srcId)) {
                        // Skipping a taken target or source keeps each journal line in at most one
                        // merged match; only the first target in iteration order is tried, so a
                        // result whose first target is taken gives nothing for this source even if
                        // others are free.
                        continue;
                    }
                    // 如果没有相等则不做操作
                    if (!equalAmount(srcChecCodeMap, tarCheckCodeMap, existFlag, srcId, tarId)
                            && !flagEquals
                    ) {
                        // The amount test is bypassed only when flagEquals is set; with existFlag
                        // off equalAmount returns true, so every candidate passes here.
                        continue;
                    }
                    // When the source's codes do not cover the target's, the source is also marked
                    // used, so it takes no further targets in this pass.
                    if(existFlag && !checCodeContains(srcId, tarId, srcChecCodeMap, tarCheckCodeMap)) {
                        // 对账码不包含时，按一对一单独生成结果
                        if(matchedSrcIdSet.add(srcId)) {
                            successTarId.add(tarId);
                            successSrcId.add(srcId);
                            waitRemoveSrcIdSet.add(srcId);
                            waitRemoveTarIdSet.add(tarId);
                            // 加到移除的结果集合里面
                            waitRemoveResultList.add(result);
                            successList.add(new CompareResult(Collections.singleton(tarId), Collections.singleton(srcId), entryRuleId));
                        }
                        continue;
                    }
                    // Covered check codes: the pair joins the source's merged group in
                    // matchedResultMap.
                    waitRemoveSrcIdSet.add(srcId);
                    waitRemoveTarIdSet.add(tarId);
                    // 加到移除的结果集合里面
                    waitRemoveResultList.add(result);
                    successTarId.add(tarId);
                    // With existFlag on, the source stays unmarked so later results can add
                    // targets to its group; without it the first accepted target closes the
                    // source. Example: source S in results {S:T1} and {S:T2} with covering codes
                    // yields one result of S with {T1,T2}.
                    if(!existFlag) {
                        successSrcId.add(srcId);
                    }

                    Set<Object> matchedTarIdSet = matchedResultMap.get(srcId);
                    if (matchedTarIdSet == null) {
                        matchedTarIdSet = new HashSet<>(tarIdSet.size());
                        matchedResultMap.put(srcId, matchedTarIdSet);
                    }
                    matchedTarIdSet.add(tarId);
                }
            }
        }
        // Each source's collected targets become one success result, with the target set as the
        // first argument, as in every CompareResult built here.
        for (Map.Entry<Object, Set<Object>> entry : matchedResultMap.entrySet()) {
            logger.info("添加一对多匹配到结果集中,SRCID:{},TARIDS:{}", entry.getKey(), entry.getValue());
            successList.add(new CompareResult(entry.getValue(), Collections.singleton(entry.getKey()), entryRuleId));
        }
        resultList.removeAll(waitRemoveResultList);
        for (CompareResult compareResult : resultList) {
            // Every one-to-many source leaves the remaining results and the source data list even
            // if no target was accepted for it, so later passes never see it again.
            compareResult.getSrcIdSet().removeAll(multiMatchSrcIdSet);
        }
        removeFromDataList(srcDataList, multiMatchSrcIdSet);

        // 3. 一对一的结果，在结果集有存在多的也需匹配上，需将记录从结果集中移除
        Set<Object> singleMatchTarIdSet = tarIdPresentCntMap.entrySet().stream().filter(entry -> entry.getValue() == 1).map(Map.Entry::getKey).collect(Collectors.toSet());

        // 所有目标Id
        Set<Object> allTarIdSet = resultList.stream().filter(result -> result.getSrcIdSet().size() > 0).map(CompareResult::getTarIdSet).flatMap(Collection::stream).collect(Collectors.toSet());
        // 所有原单Id
        Set<Object> allSrcIdSet = resultList.stream().filter(result -> result.getSrcIdSet().size() > 0).map(CompareResult::getSrcIdSet).flatMap(Collection::stream).collect(Collectors.toSet());

        // 原单对账码
        Map<String, BusinessInfo> srcIdToBankNoMap = getBankCheckFlagMap("cas_bankstatement", allSrcIdSet);
        // 日记账对账码金额
        Map<String, BusinessInfo> tarToBankNoMap = getBankCheckFlagMap("cas_bankjournal", allTarIdSet);

        // The single-match set holds targets whose count is exactly 1, meaning one result with one
        // source; counts date from before pass 2. The maps loaded just above cover ids of results
        // that still have sources and serve pass 4.
        for (CompareResult result : resultList) {
            if(result.getSrcIdSet().size() == 0) {
                continue;
            }

            // One uniquely linked target is enough to accept the whole result, including any other
            // targets and sources in it.
            Set<Object> intersection = Sets.intersection(singleMatchTarIdSet, result.getTarIdSet());

            if (intersection.size() > 0) {
                logger.info("存在一对一的场景的数据，匹配上的源单：{}，目标单：{}", result.getSrcIdSet(), result.getTarIdSet());
                waitRemoveSrcIdSet.addAll(result.getSrcIdSet());
                waitRemoveTarIdSet.addAll(result.getTarIdSet());
                waitRemoveResultList.add(result);
                successList.add(result);
            }
        }
        resultList.removeAll(waitRemoveResultList);

        // Targets counted above one are linked to several sources; pass 4 settles each such target
        // once.
        Set<Object> multiMatchTarIdSet = tarIdPresentCntMap.entrySet().stream().filter(entry -> entry.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toSet());

        // 4. 多对一场景，判断对账标识是否相等，如果相等则匹配上即可
        Set<Object> matchedTarIdSet = new HashSet<>();
        for (CompareResult result : resultList) {

            // 目标Id
            Set<Object> tarIdSet = result.getTarIdSet();
            if(result.getSrcIdSet().size() == 0) {
                continue;
            }
            for (Object tarId : tarIdSet) {
                // matchedTarIdSet.add returns false for a target already handled in an earlier
                // result, so a multi-linked target is settled at most once.
                if(multiMatchTarIdSet.contains(tarId) && matchedTarIdSet.add(tarId)) {
                    logger.info("存在多对一场景的数据:{}", result);
                    // 目标单的对账码全在源单中能找到才可合并，否则取第一个源单
                    BusinessInfo businessInfo = tarToBankNoMap.get(String.valueOf(tarId));
                    String tarBankCheckFlag = businessInfo.getFlag();
                    if (EmptyUtil.isNoEmpty(tarBankCheckFlag) && existFlag) {
                        logger.info("目标单据:{},存在对账标识码：{}", tarId, tarBankCheckFlag);

                        // 有的对账码逗号为分割
                        String[] bankCheckFlags = tarBankCheckFlag.split(",");
                        Set<Object> srcIdSet = result.getSrcIdSet();
                        Set<String> srcBankCheckFlags = getBankBankCheckFlagListByTar(srcIdToBankNoMap, srcIdSet);
                        boolean legal = true;
                        for (String bankCheckFlag : bankCheckFlags) {
                            // Unlike checCodeContains, this is exact set membership and each
                            // source adds its whole flag string as one element. Example: target
                            // "A,B" with sources flagged "A" and "B" is legal; a single source
                            // flagged "A,B" is not.
                            if(CasHelper.isNotEmpty(bankCheckFlag) && !srcBankCheckFlags.contains(bankCheckFlag)) {
                                logger.info("源单对账标识码：{}，不包含目标单中的对账标识码:{}", srcBankCheckFlags, bankCheckFlag);
                                legal = false;
                                break;
                            }
                        }
                        // The sources and target leave the data lists whether or not the codes
                        // matched, so an illegal group is dropped rather than retried.
                        waitRemoveSrcIdSet.addAll(srcIdSet);
                        waitRemoveTarIdSet.add(tarId);

                        if(legal) {
                            logger.info("匹配上多对一的数据，原单id:{},目标单id:{}", srcIdSet, tarId);
                            successList.add(new CompareResult(Collections.singleton(tarId), srcIdSet, entryRuleId));
                        }
                        continue;
                    }

                    // With no target code, or existFlag off, the target pairs with the first
                    // source in iteration order, and the result's other sources stay in the data
                    // list.
                    Object srcId = result.getSrcIdSet().iterator().next();
                    logger.info("目标单：{}不存在对账标识码，随机取第一条srcId:{}", tarId, srcId);
                    // 目标单不存在对账标识码，则随机取一个原始源单做处理
                    waitRemoveSrcIdSet.add(srcId);
                    waitRemoveTarIdSet.add(tarId);
                    successList.add(new CompareResult(Collections.singleton(tarId), Collections.singleton(srcId), entryRuleId));

                }
            }
        }

        logger.info("匹配成功的结果集：{}", successList);

        // Ids accepted by passes 2 to 4 leave the data lists only here.
        removeFromDataList(srcDataList, waitRemoveSrcIdSet);
        removeFromDataList(tarDataList, waitRemoveTarIdSet);
    }

    /**
     * 检查目标单的对账码是否都包含在源单的对账码中
     */

    private boolean checCodeContains(Object srcId, Object tarId, Map<String, BusinessInfo> srcChecCodeMap, Map<String, BusinessInfo> tarCheckCodeMap) {

        // Both ids must have entries in their maps.
        BusinessInfo srcBusinessInfo = srcChecCodeMap.get(String.valueOf(srcId));
        BusinessInfo tarBusinessInfo = tarCheckCodeMap.get(String.valueOf(tarId));

        String srcCheckCode = srcBusinessInfo.getFlag();
        String tarCheckCode = tarBusinessInfo.getFlag();
        logger.info("检查对账码：SRC对账码:" + srcCheckCode +",TAR对账码" + tarCheckCode);
        // Either code empty by CasHelper means no cover.
        if (CasHelper.isEmpty(tarCheckCode) || CasHelper.isEmpty(srcCheckCode)) {
            return false;
        }
        // A whole-string substring hit accepts at once; otherwise each non-empty comma part of the
        // target code must occur in the source code. Example: source "A1,B2" and target "B2,A1"
        // fail the first test but pass the split test. Matching is by substring, so "A1" is also
        // found in "A12".
        if (CasHelper.isNotEmpty(tarCheckCode) && srcCheckCode.contains(tarCheckCode)) {
            return true;
        } else {
            String[] splitTarCheckCode = tarCheckCode.split(",");
            for (String checkCode : splitTarCheckCode) {
                if (CasHelper.isNotEmpty(checkCode) && !srcCheckCode.contains(checkCode)) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 获取一对多场景下的源单和目标的对应的关系
     */
    private Map<Object, Set<Object>> getMergeSrcMapTarSet(List<CompareResult> resultList, Set<Object> needMergeSet) {
        // No sources to merge means no lookup; the empty map gives the caller empty key and value
        // id sets.
        if (needMergeSet.isEmpty()) {
            return new HashMap<>(2);
        }
        Map<Object, Set<Object>> resultMap = new HashMap<>(resultList.size());
        for (CompareResult compareResult : resultList) {
            Set<Object> srcIdSet = compareResult.getSrcIdSet();
            Set<Object> tarIdSet = compareResult.getTarIdSet();
            for (Object srcId : srcIdSet) {
                if (!needMergeSet.contains(srcId)) {
                    continue;
                }
                Set<Object> resultSet = resultMap.get(srcId);
                if (resultSet == null) {
                    resultSet = new HashSet<>(tarIdSet.size());
                    resultMap.put(srcId, resultSet);
                }
                // A source in several results collects the union of their targets, e.g. S in
                // {S:T1} and {S:T2,T3} maps to {T1,T2,T3}.
                resultSet.addAll(tarIdSet);
            }
        }
        return resultMap;
    }

    /**
     * 根据ID获取银行对账码和借贷方金额
     */
    private Map<String, BusinessInfo> getBankCheckFlagMap(String entityName, Set<Object> idSet) {
        List<Long> srcIdsList = new ArrayList<>(10);
        Iterator<Object> srcIdsIt = idSet.iterator();
        while (srcIdsIt.hasNext()) {
            String next = String.valueOf(srcIdsIt.next());
            // Each id must print as a decimal long, since Long.valueOf parses it; otherwise
            // NumberFormatException ends the call.
            srcIdsList.add(Long.valueOf(next));
        }
        Map<String, BusinessInfo> map = null;

        if ("cas_bankstatement".equals(entityName)) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(entityName,
                    "id,bankcheckflag, debitamount, creditamount",
                    new QFilter[]{new QFilter("id", "in", srcIdsList)});
            map = new HashMap<>(bills.length);
            for (DynamicObject bill : bills) {
                BusinessInfo businessInfo = new BusinessInfo(bill.getLong("id"), bill.getString("bankcheckflag"), bill.getBigDecimal("debitamount"), bill.getBigDecimal("creditamount"));
                // Keys are the id as a string, matching the String.valueOf lookups in the callers;
                // ids the query does not find have no entry.
                map.put(bill.getString("id"), businessInfo);
            }

        } else {
            DynamicObject[] bills = BusinessDataServiceHelper.load(entityName,
                    "id,bankcheckflag_tag,bankcheckentity.ebankcheckflag, debitamount, creditamount",
                    new QFilter[]{new QFilter("id", "in", srcIdsList)});
            map = new HashMap<>(bills.length);
            for (DynamicObject bill : bills) {
                DynamicObjectCollection bankCheckEntity = bill.getDynamicObjectCollection("bankcheckentity");
                List<String> flagList = new ArrayList<>(10);
                if (bankCheckEntity != null && bankCheckEntity.size() > 0) {
                    for (DynamicObject entry : bankCheckEntity) {
                        flagList.add(entry.getString("ebankcheckflag"));
                    }
                }
                // A journal with check entries gets their flags joined by commas, which is why
                // target flags are split on commas elsewhere; with no entries the
                // bankcheckflag_tag field is used instead.
                if (flagList.size() > 0) {
                    BusinessInfo businessInfo = new BusinessInfo(bill.getLong("id"),
                            String.join(",", flagList),
                            bill.getBigDecimal("debitamount"),
                            bill.getBigDecimal("creditamount"));
                    map.put(bill.getString("id"), businessInfo);
                } else {
                    BusinessInfo businessInfo = new BusinessInfo(bill.getLong("id"),
                            bill.getString("bankcheckflag_tag"),
                            bill.getBigDecimal("debitamount"),
                            bill.getBigDecimal("creditamount"));
                    map.put(bill.getString("id"), businessInfo);
                }
            }
        }
        return map;
    }

    /**
     * 获取传入单据的所有对账码（去重）
     */
    private Set<String> getBankBankCheckFlagListByTar(Map<String, BusinessInfo> srcIdToBankNoMap, Set<Object> tarIds) {
        Set<String> set = new HashSet<>();
        tarIds.forEach(s -> {
            BusinessInfo businessInfo = srcIdToBankNoMap.get(String.valueOf(s));
            // Called with source ids; each id's flag string is added whole, so a comma-joined flag
            // is not split, and every id must be present in the map.
            set.add(businessInfo.getFlag());
        });
        return set;
    }

    /**
     * 判断源单与目标单的借贷方金额是否相等
     */
    private boolean equalAmount(Map<String, BusinessInfo> srcChecCodeMap, Map<String, BusinessInfo> tarCheckCodeMap, boolean existFlag, Object srcId, Object tarId) {
        // 对账标识存在的规则才会判断金额
        if (!existFlag) {
            return true;
        }

        // Both ids must have entries, loaded by getBankCheckFlagMap.
        BusinessInfo srcBusinessInfo = srcChecCodeMap.get(String.valueOf(srcId));
        BigDecimal srcDebitAmount = srcBusinessInfo.getDebitAmount();
        BigDecimal srcCreditAmount = srcBusinessInfo.getCreditAmount();

        BusinessInfo tarBusinessInfo = tarCheckCodeMap.get(String.valueOf(tarId));
        BigDecimal tarDebitAmount = tarBusinessInfo.getDebitAmount();
        BigDecimal tarCreditAmount = tarBusinessInfo.getCreditAmount();

        // The sides are crossed: a journal debit matches a statement credit and a journal credit
        // matches a statement debit, and a zero journal side never matches. Example: journal debit
        // 100, credit 0 against statement credit 100.00 is equal, since compareTo ignores scale.
        return (BigDecimal.ZERO.compareTo(tarDebitAmount) != 0 && tarDebitAmount.compareTo(srcCreditAmount) == 0)
                || (BigDecimal.ZERO.compareTo(tarCreditAmount) != 0 && tarCreditAmount.compareTo(srcDebitAmount) == 0);

    }


    /**
     * Value holder for one loaded record: its id, check flag (for journals possibly comma-joined)
     * and debit and credit amounts.
     */
    static class BusinessInfo {
        private Long id;
        private String flag;
        private BigDecimal debitAmount;
        private BigDecimal creditAmount;

        public BusinessInfo(Long id, String flag, BigDecimal debitAmount, BigDecimal creditAmount) {
            this.id = id;
            this.flag = flag;
            this.debitAmount = debitAmount;
            this.creditAmount = creditAmount;
        }

        public Long getId() {
            return id;
        }

        public String getFlag() {
            return flag;
        }

        public BigDecimal getDebitAmount() {
            return debitAmount;
        }

        public BigDecimal getCreditAmount() {
            return creditAmount;
        }
    }

}
