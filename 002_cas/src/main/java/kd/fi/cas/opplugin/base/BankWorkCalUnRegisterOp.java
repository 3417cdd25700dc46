/*
 * Removes BankWorkCalControl registrations for the entities named by the calendars being
 * processed, then registers them again with the op keys of the other calendars that still name
 * those entities. It first collects the entity numbers and ids, then loads the remaining calendars
 * outside this batch. Deletion and re-registration run in a new transaction, so an entity no other
 * calendar references is left without the rule.
 */
package kd.fi.cas.opplugin.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.fi.cas.helper.BankWorkCalHelper;
import kd.fi.cas.prop.BankWorkCalendarProp;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 公共-银行工作日历 业务规则注销
 */
public class BankWorkCalUnRegisterOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billvalientry");
        fieldKeys.add("bve_mainentity");
        //业务规则使用字段
        fieldKeys.add("enable");
        fieldKeys.add("id");
        fieldKeys.add("bve_opkey");
    }


    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        this.register(Arrays.asList(e.getDataEntities()));
    }


    /**
     * @Desc: 删除来源单据的BankWorkCalControl类型的业务规则，根据其他日历的操作规则重新注册
     */
    private void register(List<DynamicObject> dataList) {

        // Only the incoming entries are read; unlike the register path, stored copies are not
        // consulted.
        Set<String> sourceTypeSet = dataList.stream().map(o -> o.getDynamicObjectCollection("billvalientry"))
                .filter(EmptyUtil::isNoEmpty)
                .flatMap(o -> o.stream().map(p -> p.getDynamicObject("bve_mainentity").getString("number")))
                .collect(Collectors.toSet());
        // The ids exclude the calendars being processed from the lookup below, so their own op
        // keys are not re-registered.
        List<Long> idList = dataList.stream().map(o -> o.getLong("id")).distinct().collect(Collectors.toList());

        DynamicObject[] dbDataArr = BusinessDataServiceHelper.load("cas_bank_work_calendar", BankWorkCalendarProp.QUERY_FIELDS,
                new QFilter[]{new QFilter(String.join(".", "billvalientry", "bve_mainentity"), "in", sourceTypeSet),
                        new QFilter("id", "not in", idList)});
        // The map stays empty when no other calendar names these entities, and then the loop below
        // saves nothing.
        Map<String, Set<String>> opKeyMap = new HashMap<>(8);
        if (EmptyUtil.isNoEmpty(dbDataArr)) {
            BankWorkCalHelper.fillOpKeyMap(opKeyMap, Arrays.asList(dbDataArr));
        }

        //在新事务中注册业务规则
        try (TXHandle tx = TX.requiresNew()) {
            try {
                //删除原有注册的信息
                sourceTypeSet.forEach(entityNumber -> OpBizRuleSetServiceHelper.deleteOpBizRuleSet(entityNumber, "BankWorkCalControl"));

                //按实体重新注册其他日历的操作
                for (Map.Entry<String, Set<String>> entry : opKeyMap.entrySet()) {
                    String sourceBillType = entry.getKey();
                    Set<String> opKeySet = entry.getValue();
                    OpBizRuleSetServiceHelper.saveOpBizRuleSet(sourceBillType, "BankWorkCalControl", new ArrayList<>(opKeySet));
                }
            } catch (Exception ex) {
                //出现异常回滚并抛出
                tx.markRollback();
                throw ex;
            }
        }
    }
}
