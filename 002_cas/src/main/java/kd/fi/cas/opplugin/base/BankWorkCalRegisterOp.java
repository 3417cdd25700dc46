/*
 * Rebuilds the BankWorkCalControl business rule registrations for every source bill entity a bank
 * work calendar refers to, whenever calendars are saved. It gathers entity numbers from both the
 * incoming calendars and their stored copies, then collects op keys from the incoming calendars
 * and from other calendars naming the same entities. In a separate transaction it deletes each
 * entity's rule set and saves it again with the merged op keys. BankWorkCalCtrlPlugin reads these
 * registrations to decide which operations it intercepts.
 */
package kd.fi.cas.opplugin.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.fi.cas.helper.BankWorkCalHelper;
import kd.fi.cas.prop.BankWorkCalendarProp;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.base.BankWorkCalRegisterValidator;

/**
 * @Description 公共-银行工作日历 业务规则注册
 */
public class BankWorkCalRegisterOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // These fields must be loaded for the validator and for fillOpKeyMap to see the entry
        // rows, the target entities, op keys and enable state.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billvalientry");
        fieldKeys.add("bve_mainentity");
        //业务规则使用字段
        fieldKeys.add("enable");
        fieldKeys.add("id");
        fieldKeys.add("bve_opkey");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.getValidators().add(new BankWorkCalRegisterValidator());
    }


    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        // Registration runs inside the operation's transaction event, after the validators have
        // accepted the data.
        this.register(Arrays.asList(e.getDataEntities()));
    }


    /**
     * @Desc: 注册业务规则，删除来源单据的BankWorkCalControl类型的,根据操作 规则 重新注册
     */
    private void register(List<DynamicObject> dataList) {
        // Every entity number in this set has its registration deleted, whether or not it is
        // registered again afterwards.
        Set<String> delBizRuleEntitySet = new HashSet<>(8);
        //1、获取变更单据entityNumber集合
        List<Long> idList = dataList.stream().map(o -> o.getLong("id")).distinct().collect(Collectors.toList());

        Set<String> sourceTypeSet = dataList.stream().map(o -> o.getDynamicObjectCollection("billvalientry"))
                .filter(EmptyUtil::isNoEmpty)
                .flatMap(o -> o.stream().map(p -> p.getDynamicObject("bve_mainentity").getString("number")))
                .collect(Collectors.toSet());
        delBizRuleEntitySet.addAll(sourceTypeSet);

        //更新/删除之后从新注册，先删除，后注册，所以更新/删除的时候也要记录原来的注册实体，否则在保存后，如果再删除实体会导致原来的注册实体没有更新
        DynamicObject[] dbDataArr = BusinessDataServiceHelper.load("cas_bank_work_calendar", BankWorkCalendarProp.QUERY_FIELDS, new QFilter[]{new QFilter("id", "in", idList)});
        if (EmptyUtil.isNoEmpty(dbDataArr)) {
            Arrays.stream(dbDataArr).forEach(dbData -> {
                DynamicObjectCollection billValidateEntries = dbData.getDynamicObjectCollection("billvalientry");
                if (EmptyUtil.isNoEmpty(billValidateEntries)) {
                    Set<String> entitySet = billValidateEntries.stream().filter(p -> EmptyUtil.isNoEmpty(p.getDynamicObject("bve_mainentity")))
                            .map(p -> p.getDynamicObject("bve_mainentity").getString("number")).collect(Collectors.toSet());
                    delBizRuleEntitySet.addAll(entitySet);
                }
            });
        }

        //2、获取需要处理的数据
        Map<String, Set<String>> opKeyMap = new HashMap<>(8);
        // Keys of this map become the entity numbers and values the op keys passed to
        // saveOpBizRuleSet.
        BankWorkCalHelper.fillOpKeyMap(opKeyMap, dataList);

        //3、获取其他日历中注册了相同entityNumber的数据
        dbDataArr = BusinessDataServiceHelper.load("cas_bank_work_calendar", BankWorkCalendarProp.QUERY_FIELDS,
                new QFilter[]{new QFilter(String.join(".", "billvalientry", "bve_mainentity"), "in", delBizRuleEntitySet),
                        new QFilter("id", "not in", idList)});
        if (EmptyUtil.isNoEmpty(dbDataArr)) {
            BankWorkCalHelper.fillOpKeyMap(opKeyMap, Arrays.asList(dbDataArr));
        }
        //4、在新事务中注册业务规则
        try (TXHandle tx = TX.requiresNew()) {
            try {
                //4.1、删除原有注册的信息
                delBizRuleEntitySet.forEach(entityNumber -> OpBizRuleSetServiceHelper.deleteOpBizRuleSet(entityNumber, "BankWorkCalControl"));

                //4.2、按实体重新注册操作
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
