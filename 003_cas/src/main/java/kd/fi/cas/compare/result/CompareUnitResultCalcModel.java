/*
 * Intersects the match results of several rules. fromUnitList wraps each CompareUnit's result list
 * in one model. The first model is seeded with initFirstModel, and each later model calls
 * intersection with the model before it, so currentList holds the rows that matched under every
 * rule so far. The last model's state is read in two ways: groups with several targets, and a map
 * from a single target to its sources.
 */
package kd.fi.cas.compare.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.cas.compare.CompareUnit;

/**
 * 多规则结果计算模型：每个比对单元一个，按权重依次求交集，得到在全部规则下都匹配的源行与目标行
 */
public class CompareUnitResultCalcModel {
    private final List<CompareUnitResult> unitResultList;
    /**
     * 剩余结果，key:目标id value:源id集合
     */
    private final Map<Object, Set<Object>> resultMap = new HashMap<>();
    /**
     * 当前求交后的结果组
     */
    private List<CompareUnitResult> currentList = new ArrayList<>();

    public CompareUnitResultCalcModel(List<CompareUnitResult> unitResultList) {
        this.unitResultList = unitResultList;
    }

    public static List<CompareUnitResultCalcModel> fromUnitList(List<CompareUnit> compareUnitList) {
        List<CompareUnitResultCalcModel> models = new ArrayList<>(compareUnitList.size());
        for (CompareUnit unit : compareUnitList) {
            models.add(new CompareUnitResultCalcModel(unit.getResult()));
        }
        return models;
    }

    /**
     * 权重：结果分组越多，规则区分度越高
     */
    public int getWeight() {
        // Number of result groups: a rule that split the rows into 5 groups weighs 5.
        return unitResultList.size();
    }

    public Map<Object, Set<Object>> getResultMap() {
        return resultMap;
    }

    /**
     * 以本单元自身结果为求交的起点
     */
    public void initFirstModel() {
        currentList = new ArrayList<>();
        for (CompareUnitResult r : unitResultList) {
            // The sets are copied so that later intersections never change the unit's own results.
            currentList.add(new CompareUnitResult(new HashSet<>(r.getSrcIdSet()), new HashSet<>(r.getTarIdSet())));
        }
    }

    /**
     * 以本单元结果与上一模型求交后的结果再求交：源与目标都同时在两组中才保留
     */
    public void intersection(CompareUnitResultCalcModel prevModel) {
        List<CompareUnitResult> list = new ArrayList<>();
        // Every previous group is crossed with every own group. Example: previous {A,B}→{X,Y} and
        // own {B,C}→{Y} give {B}→{Y}.
        for (CompareUnitResult prev : prevModel.currentList) {
            for (CompareUnitResult own : unitResultList) {
                Set<Object> src = new HashSet<>(prev.getSrcIdSet());
                src.retainAll(own.getSrcIdSet());
                // A pair survives only if it shares at least one source and at least one target.
                if (src.isEmpty()) {
                    continue;
                }
                Set<Object> tar = new HashSet<>(prev.getTarIdSet());
                tar.retainAll(own.getTarIdSet());
                if (!tar.isEmpty()) {
                    list.add(new CompareUnitResult(src, tar));
                }
            }
        }
        // Replaces the model's state rather than merging into it, so only the latest previous
        // model counts.
        currentList = list;
    }

    /**
     * 整组匹配的结果：多个目标行与源行整组匹配
     */
    public Set<CompareUnitResult> getEntireMatchedList() {
        Set<CompareUnitResult> set = new LinkedHashSet<>();
        for (CompareUnitResult r : currentList) {
            // Groups with exactly one target are left to getFinalResult, so the two outputs split
            // currentList by target count. Equal groups appear once in the set.
            if (r.getTarIdSet().size() > 1) {
                set.add(r);
            }
        }
        return set;
    }

    /**
     * 单个目标行的结果，key:目标id value:源id集合
     */
    public Map<Object, Set<Object>> getFinalResult() {
        Map<Object, Set<Object>> map = new HashMap<>();
        for (CompareUnitResult r : currentList) {
            if (r.getTarIdSet().size() == 1) {
                // Groups that share the same single target have their sources merged: {A}→{X} and
                // {B}→{X} give X→{A,B}.
                map.computeIfAbsent(r.getTarIdSet().iterator().next(), t -> new HashSet<>())
                        .addAll(r.getSrcIdSet());
            }
        }
        return map;
    }
}
