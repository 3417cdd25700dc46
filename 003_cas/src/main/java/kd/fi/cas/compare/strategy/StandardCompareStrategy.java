/*
 * Matches source and target rows under one rule group using a chain of comparison units that run
 * in order. From the second unit on, each unit keeps only the targets the previous unit matched.
 * Before a unit compares, its null or blank values are taken out and paired according to the
 * rule's null-match flags, and those pairs are added to the unit's results afterwards.
 * revertResult then folds the unit results into CompareResult objects, each tagged with the
 * group's rule id.
 */
package kd.fi.cas.compare.strategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.compare.CompareUnit;
import kd.fi.cas.compare.data.CompareData;
import kd.fi.cas.compare.data.ComparePropValue;
import kd.fi.cas.compare.data.CompareRule;
import kd.fi.cas.compare.data.CompareRuleGroup;
import kd.fi.cas.compare.result.CompareResult;
import kd.fi.cas.compare.result.CompareUnitResult;
import kd.fi.cas.compare.result.CompareUnitResultCalcModel;

/**
 * @Description 标准比对算法策略
 **/
public class StandardCompareStrategy implements ICompareStrategy {

    private static final Log LOGGER = LogFactory.getLog(StandardCompareStrategy.class);

    /**
     * 规则集合
     */
    private List<CompareRule> ruleList;

    /**
     * 规则组
     */
    private CompareRuleGroup ruleGroup;

    /**
     * Wraps the list in a group. The other constructor leaves ruleList null; compare reads only
     * ruleGroup.
     */
    public StandardCompareStrategy(List<CompareRule> ruleList) {
        this.ruleList = ruleList;
        this.ruleGroup = new CompareRuleGroup(ruleList);
    }

    public StandardCompareStrategy(CompareRuleGroup ruleGroup) {
        this.ruleGroup = ruleGroup;
    }

    @Override
    public List<CompareResult> compare(List<CompareData> srcDataList,
                                       List<CompareData> tarDataList) {
        List<CompareUnit> compareUnitList = CompareUnit.fromPropValList(srcDataList, tarDataList,
                ruleGroup.getCompareRuleList());
        // 记录上一个比对单元
        CompareUnit prevUnit = null;
        for (int i = 0; i < compareUnitList.size(); i++) {
            CompareUnit unit = compareUnitList.get(i);
            // 若数据中存在null值,先单独处理null匹配
            List<ComparePropValue> srcNullDataList = unit.getSrcValList().stream()
                    .filter(o -> o.getData() == null
                            || (o.getData() instanceof String && ((String) o.getData()).trim().length() == 0))
                    .collect(Collectors.toList());
            // A value counts as null when it is null or a String that is empty after trim. Other
            // types, such as a zero number, are never treated as null.
            List<ComparePropValue> tarNullDataList = unit.getTarValList().stream()
                    .filter(o -> o.getData() == null
                            || (o.getData() instanceof String && ((String) o.getData()).trim().length() == 0))
                    .collect(Collectors.toList());
            List<CompareUnitResult> nullMatchResultList = new ArrayList<>();
            // 获取null匹配规则
            CompareRule rule = unit.getCompareRule();
            // With isNullMatch and isAllNullMatch, each side's nulls pair with every value of the
            // other side, nulls included. isNullMatch alone pairs them only with non-null values.
            // isAllNullMatch alone pairs nulls only with each other. With neither flag, no null
            // pairs are added.
            if (rule.isNullMatch()) {
                if (rule.isAllNullMatch()) {
                    // null值与对方全部数据匹配
                    addNullMatchData(unit.getSrcValList(), tarNullDataList,
                            nullMatchResultList, srcNullDataList, unit.getTarValList());
                } else {
                    // null值只与对方非null数据匹配
                    Set<ComparePropValue> srcValList = new HashSet<>(unit.getSrcValList());
                    // These copies let the nulls be dropped for this pairing without touching the
                    // unit's lists, which lose their nulls only afterwards.
                    Set<ComparePropValue> tarValList = new HashSet<>(unit.getTarValList());
                    // 剔除全部null值
                    srcNullDataList.forEach(srcValList::remove);
                    tarNullDataList.forEach(tarValList::remove);
                    addNullMatchData(srcValList, tarNullDataList,
                            nullMatchResultList, srcNullDataList, tarValList);
                }
            } else if (rule.isAllNullMatch()) {
                // 表示全部null值互相匹配
                CompareUnitResult nullMatchResult = new CompareUnitResult();
                nullMatchResult.setSrcIdSet(srcNullDataList.stream()
                        .map(ComparePropValue::getId).collect(Collectors.toSet()));
                nullMatchResult.setTarIdSet(tarNullDataList.stream()
                        .map(ComparePropValue::getId).collect(Collectors.toSet()));
                nullMatchResultList.add(nullMatchResult);
            }
            // Nulls leave the unit here, so compare and the next unit's narrowing see only
            // non-null values.
            unit.getSrcValList().removeAll(srcNullDataList);
            unit.getTarValList().removeAll(tarNullDataList);

            // From the second unit on, a target survives only if the previous unit matched its id,
            // counting the null pairs added to that unit's results; the first unit keeps every
            // target.
            if (prevUnit != null) {
                // 上一比对单元已匹配的目标id
                Set<Object> remainTarSet = prevUnit.getResult().stream()
                        .map(CompareUnitResult::getTarIdSet)
                        .flatMap(Collection::stream).collect(Collectors.toSet());
                Set<ComparePropValue> remainTarValList = unit.getTarValList();
                // 剔除目标数据中上一比对单元未匹配的数据
                List<ComparePropValue> removeList = new ArrayList<>();
                for (ComparePropValue tarVal : remainTarValList) {
                    if (!remainTarSet.contains(tarVal.getId())) {
                        removeList.add(tarVal);
                    }
                }
                remainTarValList.removeAll(removeList);
            }
            // If either side is empty the unit calls skip instead of compare, and its null pairs
            // are still added below.
            if (unit.getTarValList().size() > 0 && unit.getSrcValList().size() > 0) {
                unit.compare();
            } else {
                unit.skip();
            }
            unit.getResult().addAll(nullMatchResultList);
            // prevUnit is set even after a skip, so if that unit's results hold no target id, the
            // next unit loses every target.
            prevUnit = unit;
        }
        return revertResult(compareUnitList);
    }

    /**
     * Adds two results: all ids of srcValList against the target null ids, and the source null ids
     * against all ids of tarValList. For example, src {a, b=null} and tar {x, y=null} give {a}→{y}
     * and {b}→{x} without all-null, or {a,b}→{y} and {b}→{x,y} with it. Either side of a result
     * may be empty.
     */
    private void addNullMatchData(Set<ComparePropValue> srcValList,
                                  List<ComparePropValue> tarNullDataList,
                                  List<CompareUnitResult> nullMatchResultList,
                                  List<ComparePropValue> srcNullDataList,
                                  Set<ComparePropValue> tarValList) {
        // 源数据与目标null值匹配
        CompareUnitResult nullMatchResult = new CompareUnitResult();
        nullMatchResult.setSrcIdSet(srcValList.stream()
                .map(ComparePropValue::getId).collect(Collectors.toSet()));
        nullMatchResult.setTarIdSet(tarNullDataList.stream()
                .map(ComparePropValue::getId).collect(Collectors.toSet()));
        nullMatchResultList.add(nullMatchResult);
        // 源null值与目标数据匹配
        CompareUnitResult srcNullMatchResult = new CompareUnitResult();
        srcNullMatchResult.setSrcIdSet(srcNullDataList.stream()
                .map(ComparePropValue::getId).collect(Collectors.toSet()));
        srcNullMatchResult.setTarIdSet(tarValList.stream()
                .map(ComparePropValue::getId).collect(Collectors.toSet()));
        nullMatchResultList.add(srcNullMatchResult);
    }

    /**
     * 将各比对单元的结果合并为最终结果
     *
     * @param compareUnitList 结果单元集合
     * @return 比对结果
     */
    private List<CompareResult> revertResult(List<CompareUnit> compareUnitList) {
        // Stays null unless there are at least two units.
        Set<CompareUnitResult> allMatchedResultList = null;
        // 最终结果map,key:目标id value:源id集合
        Map<Object, Set<Object>> remainResultMap;
        // With one unit, each target id maps to the union of every source id paired with it. For
        // example, {1,2}→{A} and {3}→{A,B} give A→{1,2,3} and B→{3}.
        if (compareUnitList.size() == 1) {
            // 若只有一条规则,直接遍历即可
            remainResultMap = new HashMap<>();
            List<CompareUnitResult> unitResultList = compareUnitList.get(0).getResult();
            for (CompareUnitResult unitResult : unitResultList) {
                for (Object tarId : unitResult.getTarIdSet()) {
                    Set<Object> srcIdSet = remainResultMap.computeIfAbsent(tarId, t -> new HashSet<>());
                    srcIdSet.addAll(unitResult.getSrcIdSet());
                }
            }
        } else if (compareUnitList.size() > 1) {
            List<CompareUnitResultCalcModel> calcModelList = CompareUnitResultCalcModel.fromUnitList(compareUnitList);
            // This map is taken before sorting, so the base map belongs to the model of the first
            // unit in rule order.
            remainResultMap = calcModelList.get(0).getResultMap();
            calcModelList.sort(Comparator.comparingInt(CompareUnitResultCalcModel::getWeight));
            // After an ascending sort by weight, the loop starts at the heaviest model and
            // intersects each lighter model with the one just above it. The lightest model's whole
            // matched groups and final map form the result.
            for (int i = calcModelList.size() - 1; i >= 0; i--) {
                CompareUnitResultCalcModel currModel = calcModelList.get(i);
                if (i == calcModelList.size() - 1) {
                    // 首次以权重最高的模型为基准向前遍历
                    currModel.initFirstModel();
                } else {
                    // 非首次以自身交集前一次
                    CompareUnitResultCalcModel prevModel = calcModelList.get(i + 1);
                    currModel.intersection(prevModel);
                }
                if (i == 0) {
                    // 最后一个模型需获取最终匹配结果
                    allMatchedResultList = currModel.getEntireMatchedList();
                    remainResultMap.putAll(currModel.getFinalResult());
                }
            }
        } else {
            remainResultMap = new HashMap<>();
        }
        // 转换为对外结果
        List<CompareResult> finalResult = new ArrayList<>(remainResultMap.size());
        for (Map.Entry<Object, Set<Object>> entry : remainResultMap.entrySet()) {
            // A target left with no source ids produces no result.
            if (entry.getValue().size() == 0) {
                continue;
            }
            // Each map entry becomes a result with exactly one target id.
            CompareResult result = new CompareResult();
            Set<Object> tarIdSet = new HashSet<>();
            tarIdSet.add(entry.getKey());
            result.setRuleId(ruleGroup.getRuleId());
            result.setTarIdSet(tarIdSet);
            result.setSrcIdSet(entry.getValue());
            finalResult.add(result);
        }
        if (allMatchedResultList != null) {
            for (CompareUnitResult allMatchResult : allMatchedResultList) {
                // Whole matched groups are added unchanged unless either side is empty, so they
                // may hold several target ids.
                if(allMatchResult.getSrcIdSet().size()==0 ||allMatchResult.getTarIdSet().size()==0){
                    continue;
                }
                CompareResult result = new CompareResult();
                result.setTarIdSet(allMatchResult.getTarIdSet());
                result.setSrcIdSet(allMatchResult.getSrcIdSet());
                result.setRuleId(ruleGroup.getRuleId());
                finalResult.add(result);
            }
        }
        return finalResult;
    }

}
