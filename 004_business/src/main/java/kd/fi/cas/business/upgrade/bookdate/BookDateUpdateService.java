/*
 * Picks an upgrade strategy by bill type and runs it, either for given bill ids or for the bills a
 * filter matches. A static map ties each of the four supported bill types to its
 * AbstractUpgradeBookDate subclass. upgradeBookDateQueryFilter queries ids of matching bills whose
 * bookdate is still null and hands them to upgradeBookDateByIds, which parses the strategy's JSON
 * reply into RpcResult and reports success as a boolean.
 */
package kd.fi.cas.business.upgrade.bookdate;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.dao.RpcResult;
import kd.fi.cas.util.EmptyUtil;

/**
 * 历史业务数据过账日期升级
 */
public class BookDateUpdateService{

    /**
     * The logger is created for AbstractUpgradeBookDate, so these messages appear under that
     * class.
     */
    private final static Log LOGGER = LogFactory.getLog(AbstractUpgradeBookDate.class);

    /**
     * Built once in the static block and shared by all instances; each strategy object is reused
     * across calls.
     */
    private static final Map<String, AbstractUpgradeBookDate> strategyMap;

    /**
     * Holds the same four keys as strategyMap; the guards check this set, so a type added to one
     * must be added to the other or get returns null.
     */
    private static final Set<String> billTypeSet = Sets.newHashSet("cas_agentpaybill", "cas_paybill",
            "cas_recbill", "cas_exchangebill");
    static {
        strategyMap = new HashMap<>();
        strategyMap.put("cas_agentpaybill", new AgentUpgradeBookDate());
        strategyMap.put("cas_paybill", new PaymentUpgradeBookDate());
        strategyMap.put("cas_recbill", new ReceiveUpgradeBookDate());
        strategyMap.put("cas_exchangebill", new ExchangeUpgradeBookDate());
    }

    /**
     *  过账日期升级
     */
    public boolean upgradeBookDateByIds(Set<Long> ids,String billType) {
        // A null or empty type, empty ids, or an unknown type returns false without running any
        // strategy.
        if (EmptyUtil.isEmpty(billType)|| EmptyUtil.isEmpty(ids) || !billTypeSet.contains(billType)) {
            return false;
        }
        AbstractUpgradeBookDate strategy = strategyMap.get(billType);
        // Any exception from the strategy or from JSON parsing is logged and turned into false, so
        // callers only see the boolean.
        try {
            String result = strategy.upgradeBookDateByIds(ids);
            RpcResult resultRes = JSON.parseObject(result, RpcResult.class);
            if(resultRes.isSuccess()){
                return true;
            }
            LOGGER.warn("update fail ，billType：" + billType);
        }catch (Exception e){
            LOGGER.error("update exception，billType：" + billType, e);
        }
        return false;
    }

    public boolean upgradeBookDateQueryFilter(QFilter qFilter, String billType) {
        if (!EmptyUtil.isEmpty(billType) && billTypeSet.contains(billType)) {
            // A valid type with an empty filter returns false rather than querying every bill.
            if (EmptyUtil.isEmpty(qFilter)) {
                return false;
            }
            // Adding the null-bookdate filter keeps bills that already have a bookdate out of the
            // id set.
            DynamicObjectCollection bills = QueryServiceHelper.query(billType, "id", new QFilter[]{qFilter,
                    QFilter.isNull("bookdate")});
            // An empty result counts as success and returns true, unlike an empty id set passed
            // directly to upgradeBookDateByIds, which returns false.
            if (EmptyUtil.isEmpty(bills)) {
                LOGGER.warn("no Data by qft ");
                return true;
            }
            Set<Long> idSet = new HashSet<>(bills.size());
            for (DynamicObject item : bills) {
                if (item != null) {
                    idSet.add(item.getLong("id"));
                }
            }
            return upgradeBookDateByIds(idSet, billType);

        } else {
            return false;
        }
    }
}
