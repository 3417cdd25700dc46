/*
 * Checks each request to generate a bank balance adjustment table and returns the results through
 * the shared option variables. validate reads the check date and a JSON map of current-period
 * start dates per organization. For each entity it then runs the closed-account checks, an org
 * authority check and getBalanceBillStatus. The B and C results are gathered into id lists stored
 * as bStatus and cStatus, and longer results raise an overwrite warning.
 */
package kd.fi.cas.validator;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 银行余额调节表生成校验器。
 */
public class BankVcAdjustValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 获取最后核对日期
        String endDateStr = this.getOption().getVariableValue("endDate", null);
        // All checks are skipped when endDate is absent, and then none of the three result
        // variables is written.
        if (!StringUtils.isEmpty(endDateStr)) {
            Date endDate = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
            StringBuilder bStatus = new StringBuilder();
            StringBuilder cStatus = new StringBuilder();
            StringBuilder nopermObj = new StringBuilder();
            // 各组织当前期间开始日期
            String orgBeginDateStr = this.getOption().getVariableValue("orgBeginDate", "{}");
            // Keys are org ids as strings and values are period start times compared directly with
            // closeDate.getTime() below. A missing option gives an empty map.
            Map<String, Long> orgBeginDate = (Map<String, Long>) JSON.parseObject(orgBeginDateStr, Map.class);

            // Holds the pks of closed accounts that have no close date in a batch. Their overwrite
            // warning is suppressed because an error is already reported.
            Set<Long> notShowCoverConfirmMsgIdSet = new HashSet<>(16);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bankVc = dataEntity.getDataEntity();
                DynamicObject acctBank = bankVc.getDynamicObject("accountbank");
                // 销户余额调节表处理
                String acctStatus = acctBank.getString("acctstatus");
                if (BankAcctStatusEnum.CLOSED.getValue().equals(acctStatus)) {
                    Date closeDate = acctBank.getDate("closedate");
                    Long currTermBeginDate = orgBeginDate.get(String.valueOf(bankVc.getDynamicObject("org").getLong("id")));

                    if (closeDate == null) {
                        // 销户日期为空且仅单条生成时，追加提示框
                        if (dataEntities.length == 1) {
                            String warningMsg = String.format(
                                ResManager.loadKDString("%1$s（%2$s）：该账户已销户但是销户日期为空，请问是否继续生成余额调节表？", "BankVcAdjustValidator_3",
                                    "fi-cas-opplugin"),
                                acctBank.getString("number"), bankVc.getDynamicObject("currency").getString("name"));
                            this.addWarningMessage(dataEntity, warningMsg);
                        } else {
                            notShowCoverConfirmMsgIdSet.add((Long)bankVc.getPkValue());
                            String msg = String.format(
                                ResManager.loadKDString("%1$s（%2$s）：该账户已销户且销户日期为空，请补充销户日期。", "BankVcAdjustValidator_6",
                                    "fi-cas-opplugin"),
                                acctBank.getString("number"), bankVc.getDynamicObject("currency").getString("name"));
                            this.addMessage(dataEntity, msg);
                        }
                    } else {
                        // 销户日期不为空
                        if (currTermBeginDate == null) {
                            String message = String.format(ResManager.loadKDString("请先维护组织“%1$s”的当前期间，否则无法生成余额调节表。",
                                "BankVcAdjustValidator_5", "fi-cas-opplugin"),
                                bankVc.getDynamicObject("org").getString("name"));
                            this.addMessage(dataEntity, message);
                            // continue skips the authority and existing-bill checks, so this
                            // entity adds nothing to bStatus or cStatus.
                            continue;
                        } else {
                            // 销户日期早于当前期间开始日期时不可生成
                            if (closeDate.getTime() < currTermBeginDate) {
                                String message = String.format(ResManager.loadKDString("%1$s（%2$s）：该账户已销户，不可生成销户日期所在期间之后的余额调节表。",
                                    "BankVcAdjustValidator_4", "fi-cas-opplugin"),
                                    acctBank.getString("number"), bankVc.getDynamicObject("currency").getString("name"));
                                this.addMessage(dataEntity, message);
                                continue;
                            }
                        }
                    }
                }
                // 如果非授权组织则不可生成余额调节表
                if (!AccountBankHelper.isAuthorityAccount(bankVc.getDynamicObject("accountbank"), bankVc.getDynamicObject("org"))) {
                    String message = String.format(ResManager.loadKDString("组织“%1$s”不是账户“%2$s”的管理权组织，不允许生成账户余额调节表。",
                        "BankVcAdjustValidator_1", "fi-cas-opplugin"),
                        bankVc.getDynamicObject("org").getString("name"),
                        bankVc.getDynamicObject("accountbank").getString("bankaccountnumber"));
                    this.addMessage(dataEntity, message);
                }

                String balBillStatus = getBalanceBillStatus(dataEntity, bankVc, endDate);
                // null means the cashier-initialization error was already added, so nothing else
                // is recorded.
                if (null == balBillStatus) {
                    continue;
                }
                // A saved (A) bill comes back as its bizdate formatted yyyy-MM-dd, ten characters
                // long, so it lands here and the overwrite warning names that date.
                if (balBillStatus.length() > 1) {
                    if (!notShowCoverConfirmMsgIdSet.contains((Long) bankVc.getPkValue())) {
                        String warningMsg = String.format(
                            ResManager.loadKDString("%1$s(%2$s)：本次操作会覆盖%3$s生成的余额调节表，是否继续？", "BankVcAdjustValidator_0", "fi-cas-opplugin"),
                            bankVc.getDynamicObject("accountbank").getString("number"),
                            bankVc.getDynamicObject("currency").getString("name"), balBillStatus);
                        this.addWarningMessage(dataEntity, warningMsg);
                    }
                } else {
                    // An empty result (no matching bill) fails both tests and records nothing.
                    if ("B".equals(balBillStatus)) {
                        bStatus.append(bankVc.getString("id")).append(',');
                    }
                    if ("C".equals(balBillStatus)) {
                        cStatus.append(bankVc.getString("id")).append(',');
                    }
                }
            }
            // Each list ends with a trailing comma. For example, two B bills with ids 101 and 102
            // give "101,102,".
            this.getOption().setVariableValue("bStatus", bStatus.toString());
            this.getOption().setVariableValue("cStatus", cStatus.toString());
            this.getOption().setVariableValue("nopermObj", nopermObj.toString());
        }
    }

    /**
     * 获取余额调节表单据状态
     * 
     * @param dataEntity
     *            数据实体
     * @param bankVc
     *            余额表
     * @param endDate
     *            核对日期
     * @return 单据状态
     */
    public String getBalanceBillStatus(ExtendedDataEntity dataEntity, DynamicObject bankVc, Date endDate) {
        DynamicObject org = bankVc.getDynamicObject("org");
        // 获取出纳初始化信息。
        DynamicObject initObj = PeriodHelper.getCasInitInfo(org.getLong("id"));
        boolean isFinished = initObj.getBoolean("isfinishinit");
        DynamicObject startperiod = initObj.getDynamicObject("startperiod");
        // Cashier initialization counts as missing only when it is unfinished and has no start
        // period. In that case the error is added and null tells the caller to stop.
        if (!isFinished && (startperiod == null || EmptyUtil.isEmpty(startperiod))) {
            // 组织“%1$s”未进行出纳初始化。
            addMessage(dataEntity, String.format(ResManager.loadKDString("组织“%1$s”未进行出纳初始化。",
                    "BankVcAdjustValidator_2", "fi-cas-opplugin"), bankVc.getDynamicObject("org").getString("name")));
            return null;
        }

        // 查询启用期间开始日期至核对日期之间的余额调节表
        QFilter filter =
            getBaseQfilter(bankVc).and("bizdate", ">=", DateUtils.getDataFormat(startperiod.getDate("begindate"), true))
                .and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(endDate, false)));
        // Bills are limited to this account, org and currency, with bizdate from the start
        // period's begin date up to the check date.
        DynamicObject[] balances = BusinessDataServiceHelper.load("cas_balanceadjust", "id,billstatus,bizdate",
            new QFilter[] {filter});
        if (balances == null || balances.length == 0) {
            // Returning "" means there is no existing bill in range, so the caller neither warns
            // nor lists the entity.
            return "";
        } else {
            // A future check date is clamped to today for the same-day comparison below. The query
            // above still used the unclamped date.
            if (endDate.after(DateUtils.getCurrentDate())) {
                endDate = DateUtils.getCurrentDate();
            }
            // Bills are scanned in load order and the first hit wins. A saved bill returns its
            // formatted bizdate, and a bill dated on the check day returns its billstatus.
            for (DynamicObject balance : balances) {
                // 保存
                if ("A".equals(balance.getString("billstatus"))) {
                    return DateUtils.formatString(balance.getDate("bizdate"), "yyyy-MM-dd");
                }
                if (DateUtils.isSameDay(balance.getDate("bizdate"), endDate)) {
                    return balance.getString("billstatus");
                }
            }
            DateUtils.getLastDay(new Date(), 1);
        }
        // Also reached when bills exist but none is saved or dated on the check day.
        return "";
    }

    /**
     * Matches bills by the request's bank account id, org pk and currency id. getBalanceBillStatus
     * adds the date range.
     */
    private QFilter getBaseQfilter(DynamicObject bankVc) {
        DynamicObject org = bankVc.getDynamicObject("org");
        DynamicObject accountBank = bankVc.getDynamicObject("accountbank");
        DynamicObject currency = bankVc.getDynamicObject("currency");
        QFilter filter = new QFilter("bankaccount", "=", accountBank.getLong("id"));
        filter = filter.and("org", "=", org.getPkValue()).and("currency", "=", currency.getLong("id"));
        return filter;
    }
}
