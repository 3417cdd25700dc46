/*
 * Answers report queries for balances by routing each request parameter to one of three
 * calculators: bank-enterprise interconnection, the older calculation, or the balance-model
 * calculation. Before routing, it gathers every organization and the widest date span across all
 * parameters, fetches the matching periods in one call, and turns them into a per-period list and
 * a per-organization date-range list. Every calculator receives both lists. The choice between old
 * and new calculation comes from one extension configuration flag read once per query.
 */
package kd.fi.cas.business.balancemodel.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.service.balance.BalanceBei;
import kd.fi.cas.business.balancemodel.service.balance.BalanceNewData;
import kd.fi.cas.business.balancemodel.service.balance.BalanceOldData;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.business.pojo.DateOrgPeriod;
import kd.fi.cas.business.pojo.OrgPeriod;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.PeriodHelper;

/**
 * @Description 基于新的余额模式查询，根据报表查询参数获取对应余额数据
 */
public class BalanceDataService {

    private static Log logger = LogFactory.getLog(BalanceDataService.class);
    /**
     * Holder class: the instance is created when getInstance first touches it, and the same object
     * serves every caller.
     */
    static class Singleton {
        private static final BalanceDataService instance = new BalanceDataService();
    }

    public static BalanceDataService getInstance() {
        return Singleton.instance;
    }

    /**
     * 报表查询余额数据
     * 返回对应维度的余额信息
     */
    public List<ResponseBalances> getBalances(List<RequestBalanceParameter> balParams, BalanceQueryType queryType)
        throws Exception {
        // Results from all parameters are appended to this one list in parameter order.
        List<ResponseBalances> returns = new ArrayList<>(16);
        try {
            //是否使用余额模式
            boolean useBalance = ExtendConfigHelper.useBalanceModel();
            //创建老的余额计算
            BalanceOldData oldCls = new BalanceOldData();
            //创建新的余额计算
            BalanceNewData newCls = new BalanceNewData();

            BalanceBei beiCls = new BalanceBei();

            //获取所有组织所有期间（开始）
            Map<Long, List<DynamicObject>> orgPeriodsStartMap = getOrgPeriodMap(balParams);
            //期间id，期间包含组织信息
            List<OrgPeriod> orgPeriods = new ArrayList<>(10);
            //开始日期，包含组织信息
            List<DateOrgPeriod> dateOrgPeriods = new ArrayList<>(10);
            //整理组织期间及日期范围
            delOrgPeriod(orgPeriodsStartMap, orgPeriods, dateOrgPeriods);
            //获取所有组织所有期间（结束）

            //按参数逐个计算
            for (RequestBalanceParameter balParam : balParams) {
                //是否新版本计算逻辑
                balParam.setOldBalance(!useBalance);
                // Interconnection parameters go to BalanceBei whatever the configuration flag
                // says.
                if (Objects.equals(balParam.getType(), BalanceType.BEI.getValue())) {//银企互联
                    returns.addAll(beiCls.getBalances(balParam, queryType, orgPeriods, dateOrgPeriods));
                } else if (balParam.isOldBalance()) { //老版本余额计算
                    returns.addAll(oldCls.getBalances(balParam, queryType, orgPeriods, dateOrgPeriods));
                } else { //余额模式计算
                    returns.addAll(newCls.getBalances(balParam, queryType, orgPeriods, dateOrgPeriods));
                }
            }
            return returns;
        } catch (Exception e) {
            logger.error(e);
            // After logging, business exceptions are rethrown as they are; any other exception
            // becomes a business exception carrying the trace id.
            if (e instanceof KDBizException) {
                throw e;
            }
            throw new KDBizException(String.format(
                ResManager.loadKDString("报表查询发生异常，请联系管理员查看日志“traceId:%1$s”。", "BalanceDataService_1", "fi-cas-business", new Object[0]),
                RequestContext.get().getTraceId()));
        }
    }

    /**
     * For each organization, adds one OrgPeriod per period and one DateOrgPeriod spanning the
     * earliest begin date to the latest end date of its periods. Example: periods covering days
     * 1–31 and 32–59 give one span from day 1 to day 59. An organization with an empty period list
     * gets a DateOrgPeriod whose two dates are null.
     */
    private void delOrgPeriod(Map<Long, List<DynamicObject>> orgPeriodsStartMap, List<OrgPeriod> orgPeriods,
        List<DateOrgPeriod> dateOrgPeriods) {
        for (Map.Entry<Long, List<DynamicObject>> orgPeriodsStart : orgPeriodsStartMap.entrySet()) {
            Long orgId = orgPeriodsStart.getKey();
            List<DynamicObject> periods = orgPeriodsStart.getValue();
            Date[] dates = {null, null};
            for (DynamicObject period : periods) {
                OrgPeriod orgPeriod = new OrgPeriod(orgId, period);
                orgPeriods.add(orgPeriod);
                
                Date startDate = period.getDate("begindate");
                Date endDate = period.getDate("enddate");
                Date miniDate = dates[0];
                Date maxDate = dates[1];
                // A null slot means no period has been seen yet for this organization, so the
                // first period's dates seed the range.
                if (miniDate == null || miniDate.getTime() > startDate.getTime()) {
                    miniDate = startDate;
                }
                if (maxDate == null || maxDate.getTime() < endDate.getTime()) {
                    maxDate = endDate;
                }
                dates[0] = miniDate;
                dates[1] = maxDate;
            }
            DateOrgPeriod dateOrgPeriod = new DateOrgPeriod(orgId, periods, dates[0], dates[1]);
            dateOrgPeriods.add(dateOrgPeriod);
        }
    }

    /**
     * Collects the union of organization ids over all parameters and the earliest start and latest
     * end date among them. It then fetches periods for those organizations within that span in one
     * call. Example: parameters spanning days 5–20 and 1–10 produce a single lookup for days 1–20.
     */
    private Map<Long, List<DynamicObject>> getOrgPeriodMap(List<RequestBalanceParameter> balParams) {
        //设置整个计算过程所有的组织id
        Set<Long> allOrgIds = new HashSet<>(balParams.size());
        //整表查询期初日期数组,存值为[mindate,maxdate]
        Date[] dateStartEnd = {null, null};
        for (RequestBalanceParameter balParam : balParams) {
            allOrgIds.addAll(balParam.getOrgIds());
            //取开始日期的最小值,截止日期的最大值,然后一次性取出所有期间
            Date startDate = balParam.getStartDate();
            Date endDate = balParam.getEndDate();
            Date sDate = dateStartEnd[0];
            Date eDate = dateStartEnd[1];
            //如果两者有一个为空，则直接使用新参数中的日期
            if (sDate == null || sDate.getTime() > startDate.getTime()) {
                sDate = startDate;
            }
            if (eDate == null || eDate.getTime() < endDate.getTime()) {
                eDate = endDate;
            }
            // 设置期初日期
            dateStartEnd[0] = sDate;
            // 设置期末日期
            dateStartEnd[1] = eDate;
        }

        // The result maps each organization id to its periods, which delOrgPeriod later flattens.
        Map<Long, List<DynamicObject>> orgPeriodsStartMap =
            PeriodHelper.getPeriodByOrgDate(new ArrayList<>(allOrgIds), dateStartEnd[0], dateStartEnd[1]);
        return orgPeriodsStartMap;
    }


}
