/*
 * Turns one matching round into one-to-one pairs. It first drops source ids that the round pairs
 * with more than one target. It then accepts whole results that hold a target id matched exactly
 * once. Finally it pairs each remaining multiply matched target with the first source id of the
 * first result that holds it. Accepted ids are removed from the data lists, and so are the
 * ambiguous source ids, so later rounds skip them.
 */
package kd.fi.cas.compare.strategy;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.cas.compare.data.CompareData;
import kd.fi.cas.compare.data.CompareRule;
import kd.fi.cas.compare.result.CompareResult;

/**
 * @Description 多规则一对一策略
 **/
public class MultiRuleOneToOneCompareStrategy extends AbstractMultiRuleCompareStrategy {

    public MultiRuleOneToOneCompareStrategy(List<List<CompareRule>> ruleList) {
        super(ruleList);
    }

    @Override
    protected void handleResult(List<CompareResult> successList, List<CompareResult> resultList,
                                List<CompareData> srcDataList, List<CompareData> tarDataList,
                                List<CompareRule> compareRules) {
        // 本轮比对排除src多对的数据
        // 计算本轮比对结果中,srcId对应的tarId个数
        Map<Object, Integer> srcIdPresentCntMap = new HashMap<>();
        for (CompareResult result : resultList) {
            Set<Object> srcIdSet = result.getSrcIdSet();
            for (Object srcId : srcIdSet) {
                // For each source id, sums the target set sizes over all results that hold it. For
                // example, s1 in a result with targets {t1,t2} and in another with {t3} gives 3,
                // so s1 counts as multiple.
                Integer pCnt = srcIdPresentCntMap.computeIfAbsent(srcId, t -> 0);
                int tarSize = result.getTarIdSet().size();
                srcIdPresentCntMap.put(srcId, pCnt + tarSize);
            }
        }
        // 获取出现次数大于1的id,为多对,暂不处理
        Set<Object> multiSrcIdSet = srcIdPresentCntMap.entrySet().stream()
                .filter(entry -> entry.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toSet());
        // 从本轮比对的结果集中移除多对的srcId
        for (CompareResult compareResult : resultList) {
            // This edits the results' own source sets in place, which can leave a result with an
            // empty source set; such results are skipped below.
            compareResult.getSrcIdSet().removeAll(multiSrcIdSet);
        }
        // 从源数据中移除多对数据
        removeFromDataList(srcDataList, multiSrcIdSet);

        // 至此已经完成srcId的多对去除
        // 还需处理一对多的tarId的去除
        // 准备等待移除的源数据与目标数据集合
        Set<Object> waitRemoveSrcIdSet = new HashSet<>();
        Set<Object> waitRemoveTarIdSet = new HashSet<>();
        // 计算tarId出现次数
        Map<Object, Integer> tarIdPresentCntMap = new HashMap<>();
        for (CompareResult result : resultList) {
            Set<Object> tarIdSet = result.getTarIdSet();
            for (Object tarId : tarIdSet) {
                Integer pCnt = tarIdPresentCntMap.computeIfAbsent(tarId, t -> 0);
                // Counting happens after the source removal, so a target whose results lost all
                // their source ids gets 0 and lands in neither the single set nor the multiple
                // set.
                int srcSize = result.getSrcIdSet().size();
                tarIdPresentCntMap.put(tarId, pCnt + srcSize);
            }
        }
        // 获取目标集合中一对一出现的tarId
        Set<Object> singleMatchTarIdSet = tarIdPresentCntMap.entrySet().stream()
                .filter(entry -> entry.getValue() == 1).map(Map.Entry::getKey).collect(Collectors.toSet());
        // 保留一对一的匹配结果
        List<CompareResult> waitRemoveResultList = new ArrayList<>();
        for (CompareResult result : resultList) {
            // 跳过srcId已全部移除的结果
            if (result.getSrcIdSet().size() == 0) {
                continue;
            }
            // One target id counted exactly once is enough to accept the whole result, along with
            // any other target ids it holds.
            Set<Object> intersection = Sets.intersection(singleMatchTarIdSet, result.getTarIdSet());
            if (intersection.size() > 0) {
                // 目标集合中匹配次数为1的tarId,为一对一,无需处理
                successList.add(result);
                waitRemoveSrcIdSet.addAll(result.getSrcIdSet());
                waitRemoveTarIdSet.addAll(result.getTarIdSet());
                // 匹配完成后,从原集合移除本条结果
                waitRemoveResultList.add(result);
            }
        }
        // CompareResult does not override equals, so this removes results by identity.
        resultList.removeAll(waitRemoveResultList);

        // 处理剩余的一对多
        Set<Object> multiMatchTarIdSet = tarIdPresentCntMap.entrySet().stream()
                .filter(entry -> entry.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toSet());
        Set<Object> matchedTarIdSet = new HashSet<>();
        for (CompareResult result : resultList) {
            Set<Object> tarIdSet = result.getTarIdSet();
            if (result.getSrcIdSet().size() == 0) {
                continue;
            }
            // matchedTarIdSet.add returns false for a target already claimed, so the earliest
            // result in list order wins. For example, results {s2→t2} and {s3→t2} yield only the
            // pair s2,t2, and s3 stays in the data for later rounds.
            for (Object tarId : tarIdSet) {
                // 校验匹配结果的id是否存在多条匹配
                if (multiMatchTarIdSet.contains(tarId) &&
                        matchedTarIdSet.add(tarId)) {
                    /*
                     * 取结果中第一个srcId与该tarId匹配
                     */
                    Object srcId = result.getSrcIdSet().iterator().next();
                    waitRemoveSrcIdSet.add(srcId);
                    waitRemoveTarIdSet.add(tarId);
                    successList.add(new CompareResult(Collections.singleton(tarId),
                            Collections.singleton(srcId)));
                }
            }
        }
        // 从待比对集合移除已匹配项,此处无需移除多对的数据
        removeFromDataList(srcDataList, waitRemoveSrcIdSet);
        // Only accepted ids are removed here; the ambiguous source ids were already removed from
        // srcDataList above.
        removeFromDataList(tarDataList, waitRemoveTarIdSet);
    }
}
