/*
 * Scheduled task that downloads bank statements: it chooses the bank accounts to process and a
 * period, then passes both to BankJournalDownloadSchedule. If the parameters name one account,
 * only that id is used. Otherwise every account in am_acctbank_schedule that is open, or that was
 * closed on or after the period start date, is loaded. A missing period defaults to "0", and any
 * failure in the download call is rethrown as a system-error KDException.
 */
package kd.fi.cas.business.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.schedule.BankJournalDownloadSchedule;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * 银行流水下载定时任务
 * 入参格式示例：
 * {"bankaccountnumber":"{\"id\":\"1\",\"number\":\"1232\"}","schedule_cycle":"1"}
 * 根据入参确定账号列表及执行周期，交给银行流水下载服务处理
 */
public class BankJournalDownTask extends AbstractTask {

    /**
     * 日志工具类
     */
    private static final Log logger = LogFactory.getLog(BankJournalDownTask.class);
    private static final String ACCOUNT_BANK = "bankaccountnumber";
    private static final String ACCOUNT_BANK_ID = "id";
    private static final int INIT_CAPACITY = 100;                            //默认初始容器容量
    private static final String EXECUTE_PERIOD = "schedule_cycle";           //执行定时周期
    private static final String EXECUTE_PERIOD_ZERO = "0";                   //执行定时周期为0
    private static final String IS_BANK_INTERFACE = "issetbankinterface";   //银企接口
    private static final String BANK_INTERFACE = "1";            //银企


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 账号,可能为空
        String accountBank = (String) map.get(ACCOUNT_BANK);
        // The account parameter is a JSON string such as {"id":"1","number":"1232"}, and only its
        // id is read. If there is no id, accountBankId stays null and the task loads all scheduled
        // accounts instead.
        JSONObject jsonObject = JSONObject.parseObject(accountBank);
        Long accountBankId = null;
        if(EmptyUtil.isNoEmpty(jsonObject)){

            accountBankId = jsonObject.getLong(ACCOUNT_BANK_ID);
        }

        List<Long> accountBankIds = new ArrayList<Long>(INIT_CAPACITY);

        // The period is passed to parseInt below, so it has to be an integer string. When no
        // account id is given, a non-numeric value fails at the date step, outside the try.
        String executePeriod = (String) map.get(EXECUTE_PERIOD);
        if (StringUtils.isEmpty(executePeriod)) {
            executePeriod = EXECUTE_PERIOD_ZERO;
        }

        logger.info(String.format("BankJournalDownTask::Receive the parameters from schedule requests: accountBank:%s, executePeriod:%s", accountBank, executePeriod));
        if (accountBankId == null) {

            // 获取待执行的账号银行列表：未销户，或在周期开始日之后销户的账号
            Date startDate = DateUtils.getLastDay(DateUtils.getCurrentDate(),Integer.parseInt(executePeriod));
            QFilter filter = new QFilter("acctstatus", "!=", "closed");
            // Closed accounts are kept only when their closedate is on or after startDate, so an
            // account closed during the period still has its statements downloaded.
            filter = filter.or(new QFilter("acctstatus","=","closed").and("closedate",">=",startDate));
            DynamicObject[] accountBanks =  BusinessDataServiceHelper.load("am_acctbank_schedule",
                    "id", new QFilter[]{filter});

            // If no account matches, the task ends without calling the download service.
            if(accountBanks.length == 0){
                logger.info("BankJournalDownTask::There is no account in the schedule of bank!!!!");
                return;
            }
            //转为集合
            accountBankIds = Arrays.stream(accountBanks).filter(d -> EmptyUtil.isNoEmpty(d.get("id")))
                    .map(ab->{
                        return ab.getLong("id");
                    }).collect(Collectors.toList());

            logger.info(String.format("BankJournalDownTask::Searched account bank ids which size is: %s", accountBankIds.size()));
        } else {
            // A single given account is used as it is, without the status and close-date check
            // that the query path applies.
            accountBankIds.add(accountBankId);
        }

        try {
            // Exceptions from the download are wrapped in a KDException with the system error
            // code, including a period that does not parse at this point.
            BankJournalDownloadSchedule.getInstance().download(accountBankIds,Integer.parseInt(executePeriod));
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, new Object[]{e});
        }
    }




}
