/*
 * Checks stored balances against summed occurrence data for one request and reports which accounts
 * need recomputing. checkBalance switches the request to per-period querying and delegates to
 * checkBalanceData. That method loads balances through BalanceDataService, keyed with getKey, and
 * occurrence sums through BalanceOccurDataService, then compares amounts and counts key by key.
 * The result carries a copy of the request's filters whose account set lists the accounts to
 * recompute.
 */
package kd.fi.cas.business.balancemodel.check;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.balancemodel.log.bean.OccurDataInfo;
import kd.fi.cas.business.balancemodel.log.type.BalanceModelLogUtil;
import kd.fi.cas.business.balancemodel.service.BalanceDataService;
import kd.fi.cas.business.balancemodel.service.BalanceOccurDataService;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.util.DateUtils;

public class BalanceModelCheckHelper {
    private static final Log log = LogFactory.getLog(BalanceModelCheckHelper.class);

    /**
     * A null request yields a freshly constructed BalanceCheckResult. Any failure is logged and
     * rethrown as a KDBizException whose message carries the request's trace id so the log entry
     * can be found.
     */
    public static BalanceCheckResult checkBalance(RequestBalanceParameter requestBalanceParameter){
        //比较校验
        BalanceCheckResult checkResult = new BalanceCheckResult();

        if(requestBalanceParameter==null) {
            return checkResult;
        }

        try{
            // The flag is set on the caller's own request object and stays set after this call.
            requestBalanceParameter.setQueryByPeriod(true);
            checkResult = checkBalanceData(requestBalanceParameter);
            return checkResult;
        }catch (Exception e){
            log.error(e);
            throw new KDBizException(String.format(ResManager
                    .loadKDString("余额检查发生异常，请联系管理员查看日志“traceId:%s”。", "BalanceModelCheckHelper_1",
                                  "fi-cas-business", new Object[0]),
                                                   RequestContext.get().getTraceId()));
        }
    }

    /**
     * checkOk is only ever set to false here; when nothing differs the result keeps whatever value
     * it was constructed with.
     */
    private static BalanceCheckResult checkBalanceData(RequestBalanceParameter requestBalanceParameter) throws Exception{
        Map<String, OccurDataInfo> balanceObjs = getBalanceObjs(requestBalanceParameter);
        Map<String, OccurDataInfo> occurObjs = sumOccurObj(requestBalanceParameter);

        BalanceCheckResult result = new BalanceCheckResult();
        result.setReCalObj(new RequestBalanceParameter());

        simpleCopy(result.getReCalObj(),requestBalanceParameter);
        //balanceObj没有数据，occurObj有数据，则需要计算
        if(balanceObjs.size()==0 && occurObjs.size()>0){
            result.getReCalObj().setAccountIds(requestBalanceParameter.getAccountIds());
            result.setCheckOk(false);
            return result;
        }

        // Start from an empty set so that only accounts failing a comparison below are listed, not
        // every account copied from the request.
        result.getReCalObj().setAccountIds(new HashSet<>(16));
        //比较occurObj和balanceObj，获取重算的
        for(Map.Entry<String, OccurDataInfo> entry: balanceObjs.entrySet()){
            String key = entry.getKey();
            OccurDataInfo balanceObj = entry.getValue();
            // A key with no occurrence sum is compared against a blank OccurDataInfo, so a stored
            // balance with activity but no matching occurrences is flagged.
            OccurDataInfo occurObj = occurObjs.get(key)==null?new OccurDataInfo():occurObjs.get(key);
            if(!isSame(balanceObj,occurObj)){
                result.getReCalObj().getAccountIds().add(balanceObj.getAcctid());
                result.setCheckOk(false);
            }
        }
        //occurObj有数据但balanceObj没有对应数据，也需要重算
        for(Map.Entry<String, OccurDataInfo> entry: occurObjs.entrySet()){
            OccurDataInfo occurObj = entry.getValue();
            // Occurrences without a stored balance count only when they differ from a blank entry,
            // so an empty sum there does not trigger recomputing.
            if(!balanceObjs.containsKey(entry.getKey()) && !isSame(new OccurDataInfo(),occurObj)){
                result.getReCalObj().getAccountIds().add(occurObj.getAcctid());
                result.setCheckOk(false);
            }
        }

        return result;
    }

    private static void simpleCopy(RequestBalanceParameter target,RequestBalanceParameter source){
        target.setOrgIds(source.getOrgIds());
        target.setCurrencyIds(source.getCurrencyIds());
        target.setAccountIds(source.getAccountIds());
        target.setStartDate(source.getStartDate());
        target.setEndDate(source.getEndDate());
        target.setType(source.getType());
        target.setReset(source.isReset());
        target.setRecomputeCurrent(source.getRecomputeCurrent());
    }

    private static Map<String, OccurDataInfo> sumOccurObj(RequestBalanceParameter requestBalanceParameter) {
        return BalanceOccurDataService.getInstance()
                .sumOccurDatas(BalanceOccurDataService.getInstance()
                        .buildOccurDatas(Collections.singletonList(requestBalanceParameter)));
    }

    /**
     * BigDecimal.compareTo ignores scale, so 10.0 and 10.00 match, while the counts must be
     * exactly equal.
     */
    private static boolean isSame(OccurDataInfo balanceObj, OccurDataInfo occurObj) {
        return balanceObj.getCreditamount().compareTo(occurObj.getCreditamount()) == 0 &&
                balanceObj.getDebitamount().compareTo(occurObj.getDebitamount()) == 0 &&
                balanceObj.getCount() == occurObj.getCount();

    }

    private static Map<String, OccurDataInfo> getBalanceObjs(RequestBalanceParameter requestBalanceParameter) throws Exception{
        Map<String, OccurDataInfo> returns = new HashMap<>(16);
        List<ResponseBalances> balances = BalanceDataService.getInstance().getBalances(Collections.singletonList(requestBalanceParameter), BalanceQueryType.BEGINDATE);
        for(ResponseBalances row: balances) {
            OccurDataInfo occurInfo = getInfoObj(row);
            // If two rows produce the same key, HashMap.put keeps only the later one.
            returns.put(getKey(occurInfo), occurInfo);
        }

        return returns;
    }

    public static String getKey(OccurDataInfo dataInfo){
        return getKey(dataInfo.getStartDate(),Long.valueOf(dataInfo.getOrgid()),Long.valueOf(dataInfo.getAcctid()),Long.valueOf(dataInfo.getCurrencyid()));
    }

    /**
     * Joins the date's month-day form, org, account and currency with "!" separators, e.g. org 1,
     * account 2, currency 3 gives "<month-day>!1!2!3".
     */
    public static String getKey(Date date,Long orgid,Long acctid,Long currencyid){
        return StringUtils.join(new Serializable[]{DateUtils.getMonthDay(date), "!", orgid, "!", acctid, "!", currencyid});
    }

    /**
     * Builds a comparable record from a balance row, with id 0 and an empty string, taking its
     * org, account, currency, pay and revenue amounts, dates and stroke count.
     */
    private static OccurDataInfo getInfoObj(ResponseBalances row) {
        return BalanceModelLogUtil.buildDataInfo(0L, "", row.getOrgId().longValue(), row.getAccountId().longValue(), row.getCurrencyId().longValue(),
                                                 row.getBalance().getPayAmount(), row.getBalance().getRevenueAmount(),
                                                 null, true, row.getStartDate(), row.getEndDate(), row.getBalance().getStroke().intValue());
    }
}
