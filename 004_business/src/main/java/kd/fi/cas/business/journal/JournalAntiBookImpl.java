/*
 * Reverses the posting of cash and bank journals by deleting them and clearing their balance data.
 * validate checks one journal with its own lookups, while validates makes the same checks against
 * maps the caller preloads. processes runs the parent processing, one bulk delete and the balance
 * cleanup inside one transaction. process(DynamicObject[]) runs the same steps with one delete per
 * journal. getSelector names the fields every checked journal must carry.
 */
package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.errorcode.CasErrorCode;
import kd.fi.cas.business.errorcode.JournalErrorCode;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.errorcode.KDBatchDealDBException;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * 反过帐服务：
 * 过帐日期早于当前期间的日记账不能反过帐
 */
public class JournalAntiBookImpl extends AbstractOpService {
    private static Log logger = LogFactory.getLog(JournalAntiBookImpl.class);


    /**
     * The checks below read org, bookdate, ischeck, accountbank and accountcash, and the bulk path
     * needs id, so these keys must stay in the list.
     */
    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>();
        lst.add("id");
        lst.add("org.id");
        lst.add("accountbank");
        lst.add("accountcash");
        lst.add("sourcebilltype");
        lst.add("sourcebillid");
        lst.add("sourcebillentryid");
        lst.add("ischeck");
        lst.add("bookdate"); /** 过帐日期 **/
        lst.add("billstatus");
        lst.add("entry"); /** 分录 **/
        lst.add("currency"); /**币别**/
        lst.add("debitamount"); /** 借方发生金额 **/
        lst.add("creditamount"); /** 贷方发生金额 **/
        lst.add("billno");
        return lst;
    }


    /**
     * Checks run in a fixed order, and the first failure throws. The org must have a current
     * period, and the book date may not precede that period's begin date. After that the journal
     * takes either the bank branch or the cash branch. Example: a period beginning on the 1st
     * rejects a bookdate on the 30th of the previous month, but a bookdate equal to the begin date
     * passes, because after is false.
     */
    @Override
    public void validate(DynamicObject info) throws KDException {
        //过帐日期早于当前期间的日记账不能反过帐
        DynamicObject period = SystemStatusCtrolHelper.getCurrentPeriod(info.getLong("org.id"));
        // No current period means the org is not initialized, and the message names the org by its
        // localized name.
        if (period == null) {
            throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(info.getDynamicObject("org"), "name")));
        }
        // The current-period object is reloaded by id to obtain begindate. A null bookDate makes
        // Date.after throw NullPointerException.
        period = PeriodHelper.getPeriodById(period.getLong("id"));
        Date bookDate = info.getDate("bookdate");
        if (period.getDate("begindate").after(bookDate)) {
            throw new KDBizException(new JournalErrorCode().CHECKED_CANNOT_OPERTION());
        }

        String entityName = info.getDynamicObjectType().getName();
        // Only the cas_bankjournal type takes the bank branch; every other type is treated as a
        // cash journal.
        if ("cas_bankjournal".equals(entityName)) {

            /** 已对账的日记账 **/
            boolean isCheck = info.getBoolean("ischeck");
            if (isCheck) {
                throw new KDBizException(new JournalErrorCode().CHECKED_CANNOT_OPERTION());
            }

            DynamicObject accountBank = info.getDynamicObject("accountbank");
            // Authorization is checked only when a bank account is set, using the journal's own
            // org.
            if (!CasHelper.isEmpty(accountBank)) {
                //当前组织没有银行账户的授权权限时，不能反过帐

                if (!AccountBankHelper.isEntrustCanUseAccount(info.getDynamicObject("org").getLong("id"), accountBank.getLong("id"))) {
                    throw new KDBizException(new CasErrorCode().ORG_NOT_ACCTAUTH());
                }
            }


            /**
             * 校验银行余额调节表，存在时不能反过帐
             */
            String errorMsg = AccountBankHelper.checkBalanceAdjust(info, false);
            // A non-empty message from the balance adjustment check aborts the operation with that
            // message as its text.
            if (!CasHelper.isEmpty(errorMsg)) {
                throw new KDBizException(errorMsg);
            }
        } else {
            //现金日记账
            /** 如果账户已经关闭，不能反过帐 **/
            DynamicObject accountCash = info.getDynamicObject("accountcash");

            if (accountCash != null) {
                // The cash account is reloaded to read its current closestatus, where nonzero
                // means closed. If no row is found, the check passes.
                accountCash = QueryServiceHelper.queryOne("cas_accountcash", "id,closestatus", new QFilter[]{new QFilter("id", "=", accountCash.getLong("id"))});
                if (accountCash != null && 0 != accountCash.getInt("closestatus")) {
                    throw new KDBizException(new CasErrorCode().ACCT_IS_CLOSE());
                }
            }
        }
    }

    /**
     * The batch form of validate. orgInitMap and systemParamsMap are keyed by the org id as a
     * string, periodsMap by the period id as a Long, and bankResultMap by accountId_orgId. A
     * present key in bankResultMap means authorized, and cashResultMap holds the ids of closed
     * cash accounts. An org missing from orgInitMap makes the call throw NullPointerException.
     */
    public void validates(Map<Object, DynamicObject> periodsMap,
                           Map<String, DynamicObject> orgInitMap, DynamicObject info, Map<String, Boolean> bankResultMap,
                           Map<String, Map<String, Object>> systemParamsMap, Map<String, DynamicObject> balanceResultMap, Set<Long> cashResultMap,
                           boolean needCheck) throws KDException {

        long orgId = DynamicObjectHelper.getPk(info, "org");
        String orgIdStr = String.valueOf(orgId);
        DynamicObject orgInit = orgInitMap.get(orgIdStr);
        DynamicObject currentperiod = orgInit.getDynamicObject("currentperiod");
        // With no current period, the start period is used only under the init-only configuration.
        // If there is still none, the method returns without any check, unlike validate, which
        // throws.
        if (currentperiod == null && ExtendConfigHelper.isInitOnlySet()) {
            currentperiod = orgInit.getDynamicObject("startperiod");
        }
        if (currentperiod == null) {
            return;
        }
        Long periodId = currentperiod.getLong("id");
        //过帐日期早于当前期间的日记账不能反过帐
        DynamicObject period = periodsMap.get(periodId);
        Date bookDate = info.getDate("bookdate");
        if (period.getDate("begindate").after(bookDate)) {
            throw new KDBizException(new JournalErrorCode().CHECKED_CANNOT_OPERTION());
        }

        String entityName = info.getDynamicObjectType().getName();
        if ("cas_bankjournal".equals(entityName)) {
            /** 已对账的日记账 **/
            boolean isCheck = info.getBoolean("ischeck");
            // A checked bank journal is rejected only when needCheck is true, and with a different
            // error code than validate uses.
            if (needCheck) {
                if (isCheck) {
                    throw new KDBizException(new JournalErrorCode().CHECKED_CANNOT_OPERTION2());
                }
            }

            DynamicObject accountBank = info.getDynamicObject("accountbank");
            if (!CasHelper.isEmpty(accountBank)) {
                //当前组织没有银行账户的授权权限时，不能反过帐

                String keyStr = accountBank.getLong("id") + "_" + orgIdStr;
                // Example: account 1001 and org 20 form the key 1001_20, and a missing key means
                // the org may not use the account.
                if (!bankResultMap.containsKey(keyStr)) {
                    throw new KDBizException(new CasErrorCode().ORG_NOT_ACCTAUTH());
                }
            }

            /**
             * 校验银行余额调节表，存在时不能反过帐
             */
            Object value = systemParamsMap.get(orgIdStr).get("cs095");
            // The org's cs095 parameter and the preloaded balanceResultMap replace the lookups
            // that validate's balance adjustment check makes on its own.
            boolean parameterBooleans = SystemParameterHelper.getBoolean(value);
            String errorMsg = AccountBankHelper.checkBalanceAdjust(info, false, parameterBooleans, balanceResultMap);
            if (!CasHelper.isEmpty(errorMsg)) {
                throw new KDBizException(errorMsg);
            }
        } else {

            //现金日记账
            /** 如果账户已经关闭，不能反过帐 **/
            DynamicObject accountCash = info.getDynamicObject("accountcash");
            if (accountCash != null) {
                Long accountCashId = accountCash.getLong("id");
                // Membership in the preloaded set rejects the journal without any query.
                if (cashResultMap.contains(accountCashId)) {
                    throw new KDBizException(new CasErrorCode().ACCT_IS_CLOSE());
                }
            }
        }
    }

    public void processes(DynamicObject[] infos, String dataTypeName) throws KDException {
        // Process, delete and balance cleanup share one transaction. Any failure is logged,
        // marks rollback and is thrown to the caller.
        try (TXHandle tx = TX.required()) {
            try {
                super.process(infos);
                // Collecting primary keys into a Set drops duplicates. One delete call covers them
                // all, so every entry in infos must belong to dataTypeName.
                Set<Object> pkIdSet = Arrays.stream(infos).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                journalDeletes(pkIdSet, dataTypeName);
                try {
                    // A balance failure is replaced by a KDBatchDealDBException with a localized
                    // message. The outer catch then logs it again and marks the rollback.
                    CasBankJournalHelper.deleteBalance(infos);
                } catch (Exception e) {
                    logger.error(e);
                    throw new KDBatchDealDBException(ResManager.loadKDString("余额数据更新失败。", "CasErrorCode_11", "fi-cas-business", new Object[0]));
                }
            } catch (KDBatchDealDBException e) {
                logger.error(e);
                tx.markRollback();
                throw e;
            } catch (Exception e) {
                logger.error(e);
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Deletes all ids in one operation flagged delByOp=op. Any error info or exception, including
     * its own KDBizException, is logged with the journal type and rethrown as a KDBizException
     * with the same localized message.
     */
    private void journalDeletes(Set<Object> pkIdSet, String dataTypeName) {
        try {
            OperateOption create = OperateOption.create();
            create.setVariableValue("delByOp", "op");
            OperationResult op = OperateServiceHelper.execOperate("delete", dataTypeName, pkIdSet.toArray(), create);
            if (null != op.getAllErrorInfo() && op.getAllErrorInfo().size() > 0) {
                throw new KDBizException(ResManager.loadKDString("日记账删除失败。", "CasErrorCode_10", "fi-cas-business", new Object[0]));
            }
        } catch (Exception e) {
            logger.error("journalType:" + dataTypeName + "has error:", e);
            throw new KDBizException(ResManager.loadKDString("日记账删除失败。", "CasErrorCode_10", "fi-cas-business", new Object[0]));
        }
    }


    /**
     * Deletes only; no parent processing and no balance cleanup run for a single journal.
     */
    @Override
    public void process(DynamicObject info) throws KDException {
        // 删除日记账
        journalDelete(info);
    }

    @Override
    public void process(DynamicObject[] infos) throws KDException {
        // This path deletes journals one by one, stops at the first failed delete, and runs without the
        // rollback handling of processes.
        super.process(infos);
        for (DynamicObject journal : infos) {
            journalDelete(journal);
        }
        // Balance cleanup is reached only after every delete has succeeded.
        CasBankJournalHelper.deleteBalance(infos);
    }

    /**
     * Takes the entity name from each journal, so bank and cash journals can be mixed here, unlike
     * journalDeletes, which uses one type name for all ids.
     */
    private void journalDelete(DynamicObject journal) {
        OperateOption create = OperateOption.create();
        // 标记删除由操作发起
        create.setVariableValue("delByOp", "op");
        OperationResult op = OperateServiceHelper.execOperate("delete", journal.getDataEntityType().getName(), new Object[]{journal.getPkValue()}, create);
        // A null or empty error list counts as a successful delete.
        if (null != op.getAllErrorInfo() && op.getAllErrorInfo().size() > 0) {
            throw new KDBizException(ResManager.loadKDString("日记账删除失败。", "CasErrorCode_10", "fi-cas-business", new Object[0]));
        }
    }

}
