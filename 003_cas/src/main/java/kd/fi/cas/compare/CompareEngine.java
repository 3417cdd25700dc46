/*
 * Turns two row lists, source and target, into column-wise comparison data and hands both to a
 * pluggable strategy that does the matching. Each row is a map of property name to value, and
 * every value becomes a ComparePropValue tagged with the row's id. The values are then regrouped
 * into one CompareData per property name. Bank-check flag values are merged per row id and written
 * back into their group before the data is returned.
 */
package kd.fi.cas.compare;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.cas.compare.data.CompareData;
import kd.fi.cas.compare.data.ComparePropValue;
import kd.fi.cas.compare.result.CompareResult;
import kd.fi.cas.compare.strategy.ICompareStrategy;
import kd.fi.cas.util.StringUtils;

public class CompareEngine {
    /**
     * Rows to match; each map is expected to carry an "id" entry, which tags every value taken
     * from that row.
     */
    private List<Map<String, Object>> srcDataList;
    private List<Map<String, Object>> tarDataList;

    public static final String ID = "id";
    public static final String ENTRY_FLAG = "bankcheckentity.ebankcheckflag";

    public CompareEngine(List<Map<String, Object>> srcDataList, List<Map<String, Object>> tarDataList) {
        this.srcDataList = srcDataList;
        this.tarDataList = tarDataList;
    }

    /**
     * 对账匹配引擎，通过传入对账策略进行对账匹配
     * @param strategy 对账策略
     * @return 对账匹配结果，包含匹配的结果与匹配的分录数据
     */
    public List<CompareResult> compare(ICompareStrategy strategy) {
        // Both sides are converted afresh on every call, so several strategies can run over the
        // same rows.
        return strategy.compare(transDataToValList(srcDataList), transDataToValList(tarDataList));
    }

    /**
     * 源数据集转为匹配用的数据对象
     * @param dataList 源数据
     * @return 匹配用的数据对象
     */
    private List<CompareData> transDataToValList(List<Map<String, Object>> dataList) {
        Map<Object, String> entryFlags = new HashMap<>(16);
        Map<ComparePropValue, String> compareFlags = new HashMap<>(16);
        // The stream is sequential, so rows are visited in list order, and the shared flag maps
        // below fill in that order.
        List<CompareData> data = dataList.stream().map(o -> {
            Object id = o.get(ID);
            Set<ComparePropValue> propValueSet = new HashSet<>(o.size());
            for(Map.Entry<String, Object> entry : o.entrySet()) {
                ComparePropValue propValue = new ComparePropValue();
                propValue.setId(id);
                if(ENTRY_FLAG.equals(entry.getKey())) {
                    // Rows sharing an id merge their flags: id 7 with "a" and then "b" records "a"
                    // and then "a,b".
                    String entryFlag = entryFlags.get(id);
                    // A null flag becomes the text "null", which is non-empty and so is recorded
                    // below.
                    String flag = String.valueOf(entry.getValue());
                    String setFlag = flag;
                    if(StringUtils.isNotEmpty(entryFlag)){
                        setFlag = entryFlag+","+ flag;
                    }
                    propValue.setData(setFlag);
                    entryFlags.put(id, setFlag);
                    // Only non-empty merged flags other than "journal" are kept for the write-back
                    // in dealData.
                    if(StringUtils.isNotEmpty(setFlag)&& ! "journal".equals(setFlag)){
                        compareFlags.put(propValue, setFlag);
                    }
                } else {
                    propValue.setData(entry.getValue());
                }
                propValue.setPropName(entry.getKey());
                propValueSet.add(propValue);
            }
            return propValueSet;
        }).flatMap(Collection::stream)
                .collect(Collectors.groupingBy(ComparePropValue::getPropName, Collectors.toSet()))
                .entrySet().stream().map(o -> new CompareData(o.getKey(), o.getValue()))
                .collect(Collectors.toList());
        dealData(compareFlags, data);
        return data;
    }

    /**
     * 处理数据，修改复制与更改来源的数据关系
     * @param compareFlags 与其它来源的数据关联关系
     * @param data 当前来源数据
     */
    private void dealData(Map<ComparePropValue, String> compareFlags, List<CompareData> data){
        if(compareFlags.isEmpty()) {
            return;
        }
        // Only the bank-check flag group is touched: each recorded value is found in it by
        // equality, overwritten with its merged flag and added back to the set.
        for(CompareData compareData : data) {
            String proName = compareData.getPropName();
            if(!ENTRY_FLAG.equals(proName)) {
                continue;
            }
            Set<ComparePropValue> propValues = compareData.getPropValues();
            List<ComparePropValue> propValueList = new ArrayList<>(propValues);
            for(Map.Entry<ComparePropValue, String> flags : compareFlags.entrySet()) {
                ComparePropValue comparePropValue = flags.getKey();
                String flag = flags.getValue();
                ComparePropValue propValue = propValueList.get(propValueList.indexOf(comparePropValue));
                if(propValue == null) {
                    continue;
                }
                propValue.setData(flag);
                propValues.add(propValue);
            }
        }
    }

}
