/*
 * Checks bank and cash journal entries before deletion and adds a message for each rule an entry
 * breaks. Every entry must come from an allowed source and must not be in a period before the
 * org's current cash management period. Bank journals (cas_bankjournal) are also checked for the
 * ischeck flag. When org parameter cs095 is false, a bank journal is also checked against the
 * latest submitted or audited balance adjustment for its org, bank account and currency. The
 * messages are added with addMessage, not addErrorMessage.
 */
package kd.fi.cas.validator.journal;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.StringUtils;

/**
 * @Description: 删除日记账
 */
public class BankJournalDeleteValidate extends AbstractValidator {

    /**
     * Source codes that the source check below accepts for deletion.
     */
    private static final String SOURCE_ONE = "1";
    private static final String SOURCE_THREE = "3";
    private static final String SOURCE_FIVE = "5";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity:this.dataEntities) {
            // When the operation option carries the delByOp variable, the entry skips every check.
            if(getOption() != null && getOption().containsVariable("delByOp")){continue;}
            DynamicObject bankJournal = dataEntity.getDataEntity();
            DynamicObject org = bankJournal.getDynamicObject("org");
            DynamicObject currency = bankJournal.getDynamicObject("currency");
            // The message is added unless equalAllValues accepts the source against codes 1, 3 and
            // 5. The loop does not stop here, so one entry can collect several messages.
            if(!StringUtils.equalAllValues(bankJournal.getString("source"),new String[]{SOURCE_ONE,SOURCE_THREE,SOURCE_FIVE})){
                this.addMessage(dataEntity, String.format(ResManager.loadKDString("只能删除手工录入/标准导入/交易明细生成的日记账数据。",
                        "ManualJournalFromPlugin_4", "fi-cas-opplugin",new Object[0])));
            }
            QFilter filter = new QFilter("org","=",org.getLong("id"));
            // Loads the cash management init record for the entry's org. Only the first result is
            // used, and its currentperiod marks the open period.
            DynamicObject[] initDys = BusinessDataServiceHelper.load("cas_cashmgtinit", "startperiod,currentperiod", new QFilter[]{filter});
            if (!CasHelper.isEmpty(initDys)) {
                DynamicObject init = initDys[0];
                DynamicObject currPeriod = init.getDynamicObject("currentperiod");
                DynamicObject period = bankJournal.getDynamicObject("period");
                // A journal whose period comes before the current period belongs to a period that
                // is already closed. If either period is missing, the check is skipped.
                if (currPeriod != null && period != null && PeriodHelper.before(bankJournal.getDynamicObject("period"), currPeriod)) {
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("当前期间已结账，无法进行新的期间结账。",
                            "ManualJournalFromPlugin_3", "fi-cas-opplugin",new Object[0])));
                }
            }
            String entryName = bankJournal.getDynamicObjectType().getName();
            // Only bank journals reach the checked-flag and balance adjustment checks. Other
            // journal types stop after the source and period checks.
            if("cas_bankjournal".equals(entryName)){
                //已勾对日记账，不允许删除
                if(bankJournal.getBoolean("ischeck")){
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("日记账已勾对，不允许删除。",
                            "ManualJournalFromPlugin_5", "fi-cas-opplugin",new Object[0])));
                }
                DynamicObject accountBank = bankJournal.getDynamicObject("accountbank");
                // The balance adjustment check runs only while this org-level parameter is false.
                boolean parameterBoolean = SystemParameterHelper.getParameterBoolean(org.getLong("id"),"cs095");
                if(!parameterBoolean){
                    // Fetches the most recent balance adjustment for this org, bank account and
                    // currency.
                    DynamicObject balanceAdust = BalanceAdjustHelper.getLastBalanceAdjust(org.getLong("id"), accountBank.getLong("id"), currency.getLong("id"));
                    if(balanceAdust != null && (BillStatusEnum.AUDIT.getValue().equals(balanceAdust.getString("billstatus")) || BillStatusEnum.SUBMIT.getValue().equals(balanceAdust.getString("billstatus")))){
                        Date bookDate = bankJournal.getDate("bookdate");
                        if(bookDate != null){
                            Date date = balanceAdust.getDate("bizdate");
                            // The entry is blocked when the adjustment's bizdate is later than the
                            // journal's bookdate. For example, bookdate March 10 and bizdate March
                            // 31 adds a message that names the adjustment's status and bill
                            // number. A bizdate equal to the bookdate passes.
                            if(date.after(bookDate)){
                                // The label shows submitted when the status is SUBMIT and audited
                                // otherwise; the outer condition admits only these two.
                                String billSatus = BillStatusEnum.SUBMIT.getValue().equals(balanceAdust.getString("billstatus")) ? ResManager.loadKDString("已提交", "ManualJournalFromPlugin_0", "fi-cas-opplugin",new Object[0]) : ResManager.loadKDString("已审核", "ManualJournalFromPlugin_1", "fi-cas-opplugin",new Object[0]);
                                this.addMessage(dataEntity, String.format(ResManager.loadKDString("日记账已生成“%1$s”状态的余额调节表“%2$s”。",
                                        "ManualJournalFromPlugin_2", "fi-cas-opplugin",new Object[0]), billSatus, balanceAdust.getString("billno")));
                            }
                            if (!CasHelper.isEmpty(initDys)) {
                                DynamicObject init = initDys[0];
                                DynamicObject currPeriod = init.getDynamicObject("currentperiod");
                                DynamicObject period = bankJournal.getDynamicObject("period");
                                if (currPeriod != null && period != null && PeriodHelper.before(bankJournal.getDynamicObject("period"), currPeriod)) {
                                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("当前期间已结账，无法进行新的期间结账。",
                                            "ManualJournalFromPlugin_3", "fi-cas-opplugin",new Object[0])));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
