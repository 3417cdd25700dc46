/*
 * Runs a list of rule groups over the same source and target data, one matching round per group in
 * list order. compare first copies both data lists, then builds a StandardCompareStrategy for each
 * group over the shared copies. It passes that round's results, the copies and the group to
 * handleResult, and returns the success list. A stopwatch labels each step. Two helpers check
 * whether a group's rules compare the bank statement flag with a journal flag.
 */
package kd.fi.cas.compare.strategy;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.cas.compare.data.CompareData;
import kd.fi.cas.compare.data.ComparePropValue;
import kd.fi.cas.compare.data.CompareRule;
import kd.fi.cas.compare.data.CompareRuleGroup;
import kd.fi.cas.compare.result.CompareResult;
import kd.fi.cas.util.StopWatchWithSummary;
import kd.fi.cas.util.StringUtils;

/**
 * @Description 多规则比对策略抽象类
 **/
public abstract class AbstractMultiRuleCompareStrategy implements ICompareStrategy {

    /**
     * 多条规则集合
     */
    private List<List<CompareRule>> ruleList;

    /**
     * Holds one group per inner rule list, in the same order as ruleList; compare iterates these,
     * not ruleList.
     */
    private List<CompareRuleGroup> ruleGroupList;

    /**
     * Created unstarted; each nextStep call in compare labels a timing step with a localized
     * message.
     */
    private StopWatchWithSummary watch = StopWatchWithSummary.createUnstarted();

    /**
     * 日记账对账标识set,用于标识匹配规则是否包含日记账的对账标识
     */
    private static final Set<String> journalFlags;

    /**
     * 银行流水标识
     */
    private static final String BANK_STATEMENT_FLAG = "bankcheckflag";

    static {
        // These are the target property names treated as journal reconciliation flags. isExistFlag
        // and isFlagEquals count them only when the source property is the bank statement flag.
        journalFlags = new HashSet<>(8);
        journalFlags.add("bankcheckflag_old");
        journalFlags.add("bankcheckflag");
        journalFlags.add("bankcheckentity.ebankcheckflag");
    }

    public AbstractMultiRuleCompareStrategy(List<List<CompareRule>> ruleList) {
        this.ruleList = ruleList;
        this.ruleGroupList = ruleList.stream().map(CompareRuleGroup::new)
                .collect(Collectors.toList());
    }

    /**
     * Both constructor parameters erase to List, so this otherwise unused boolean is what lets the
     * overload sit beside the one above. ruleList is built from each group's rule list.
     */
    public AbstractMultiRuleCompareStrategy(List<CompareRuleGroup> ruleGroupList, boolean flag) {
        this.ruleList = ruleGroupList.stream().map(CompareRuleGroup::getCompareRuleList)
                .collect(Collectors.toList());
        this.ruleGroupList = ruleGroupList;
    }

    @Override
    public List<CompareResult> compare(List<CompareData> srcDataList, List<CompareData> tarDataList) {
        // 拷贝数据源
        watch.nextStep(ResManager.loadKDString("拷贝数据源",
                "AbstractMultiRuleCompareStrategy_0", "fi-cas-common"));
        // The copies hold new HashSets of the same value objects, so removing entries from them
        // leaves the caller's CompareData sets untouched.
        List<CompareData> srcDataListCopy = copyCompareData(srcDataList);
        List<CompareData> tarDataListCopy = copyCompareData(tarDataList);
        List<CompareResult> successList = new LinkedList<>();
        // Groups run in list order and share the two copies, so anything removed from the copies
        // after one round is absent from every later round.
        for (CompareRuleGroup compareRules : ruleGroupList) {
            watch.nextStep(ResManager.loadKDString("执行匹配算法",
                    "AbstractMultiRuleCompareStrategy_1", "fi-cas-common"));
            // A new single-group strategy is built for each round and reads the copies as they
            // stand at that point.
            ICompareStrategy strategy = new StandardCompareStrategy(compareRules);
            List<CompareResult> resultList = strategy.compare(srcDataListCopy, tarDataListCopy);
            watch.nextStep(ResManager.loadKDString("处理本轮匹配结果",
                    "AbstractMultiRuleCompareStrategy_2", "fi-cas-common"));
            handleResult(successList, resultList, srcDataListCopy, tarDataListCopy, compareRules);
        }
        return successList;
    }

    /**
     * 从比对数据中删除已经有匹配结果的数据
     *
     * @param dataList 数据list
     * @param idList   待删除id
     */
    protected void removeFromDataList(List<CompareData> dataList, Collection<Object> idList) {
        // Each CompareData gets its own probe set because each probe carries that data's property
        // name. A stored value is removed only if ComparePropValue equality accepts a probe with
        // the same property name and id. An empty idList removes nothing.
        for (CompareData data : dataList) {
            Set<ComparePropValue> waitRemoveValList = new HashSet<>(idList.size());
            for (Object id : idList) {
                ComparePropValue propValue = new ComparePropValue();
                propValue.setPropName(data.getPropName());
                propValue.setId(id);
                waitRemoveValList.add(propValue);
            }
            data.getPropValues().removeAll(waitRemoveValList);
        }
    }

    /**
     * 拷贝比对数据
     *
     * @param dataList 比对数据list
     * @return 比对数据list拷贝
     */
    private List<CompareData> copyCompareData(List<CompareData> dataList) {
        List<CompareData> copyDataList = new LinkedList<>();
        for (CompareData compareData : dataList) {
            CompareData dataCopy = new CompareData(compareData.getPropName(),
                    new HashSet(compareData.getPropValues()));
            copyDataList.add(dataCopy);
        }
        return copyDataList;
    }

    /**
     * 是否存在日记账的对账标识
     *
     * @param compareRules 规则集合
     * @return 判断匹配规则是否包含日记账的对账标识
     */
    protected boolean isExistFlag(List<CompareRule> compareRules) {
        // Returns false when the strategy was built with an empty rule list, whatever compareRules
        // holds.
        if (ruleList == null || ruleList.size() == 0) {
            return false;
        }
        for (CompareRule compareRule : compareRules) {
            String propNameSrc = compareRule.getPropNameSrc();
            String propNameTgt = compareRule.getPropNameTgt();
            if (!StringUtils.isEmpty(propNameSrc) && !StringUtils.isEmpty(propNameTgt)) {
                // One rule with source bankcheckflag and a target in journalFlags is enough,
                // whatever its symbol. Rules with an empty side are ignored.
                if (BANK_STATEMENT_FLAG.equals(propNameSrc) && journalFlags.contains(propNameTgt)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断标志是否相等
     *
     * @param compareRules 规则集合
     * @param existFlag    是否存在日记账的对账标识
     * @return 不存在对账标识,或存在对账标识的相等匹配规则时为true
     */
    protected boolean isFlagEquals(List<CompareRule> compareRules, boolean existFlag) {
        // Without a flag rule there is nothing to check, so the flags count as equal.
        if (!existFlag) {
            return true;
        }
        for (CompareRule compareRule : compareRules) {
            String propNameSrc = compareRule.getPropNameSrc();
            String propNameTgt = compareRule.getPropNameTgt();
            CompareRule.Symbol symbol = compareRule.getSymbol();
            if (!StringUtils.isEmpty(propNameSrc) && !StringUtils.isEmpty(propNameTgt)) {
                // Unlike isExistFlag, the flag rule must also use the EQUALS symbol. For example,
                // bankcheckflag against bankcheckflag_old with any other symbol gives false.
                if (BANK_STATEMENT_FLAG.equals(propNameSrc) && journalFlags.contains(propNameTgt)
                        && symbol == CompareRule.Symbol.EQUALS) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 单条匹配规则处理结果
     *
     * @param successList        匹配结果
     * @param resultList         单条匹配规则处理结果
     * @param srcDataList        源数据
     * @param tarDataList        目标数据
     * @param compareRules       规则集合
     */
    protected abstract void handleResult(List<CompareResult> successList, List<CompareResult> resultList,
                                         List<CompareData> srcDataList, List<CompareData> tarDataList,
                                         List<CompareRule> compareRules);

    /**
     * 单条匹配规则处理结果(默认不处理)
     *
     * @param successList        匹配结果
     * @param resultList         单条匹配规则处理结果
     * @param srcDataList        源数据
     * @param tarDataList        目标数据
     * @param compareRules       规则组
     */
    protected void handleResult(List<CompareResult> successList, List<CompareResult> resultList,
                                List<CompareData> srcDataList, List<CompareData> tarDataList,
                                CompareRuleGroup compareRules) {
        successList = resultList;
    }

}
