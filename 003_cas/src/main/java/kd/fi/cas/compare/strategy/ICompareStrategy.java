package kd.fi.cas.compare.strategy;

import java.util.List;

import kd.fi.cas.compare.data.CompareData;
import kd.fi.cas.compare.result.CompareResult;

/**
 * 对账匹配策略
 */
public interface ICompareStrategy {

    /**
     * 比对源数据与目标数据
     * @param srcDataList 源数据，每个属性一个CompareData
     * @param tarDataList 目标数据，每个属性一个CompareData
     * @return 匹配结果
     */
    List<CompareResult> compare(List<CompareData> srcDataList, List<CompareData> tarDataList);
}
