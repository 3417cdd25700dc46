/*
 * Turns a manually entered bank statement bill into one saved cas_bankstatement record per detail
 * entry. beginOperationTransaction first deletes the ids passed in the "add" option, but stops if
 * any of them is already checked. It then calls transformBill, which either updates existing
 * statements (modify mode) or builds new ones with period, sort number and validity filled in. The
 * records are saved in one of two ways, chosen by the "needBankStatementVerify" option. Either
 * way, an audit is queued on a thread pool after commit. Ids and messages go back to the caller
 * through option variables "key", "msg" and "warning_message_list".
 */
package kd.fi.cas.opplugin;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OperateOptionHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.BankStatementManualSaveValidator;

import org.apache.commons.lang.StringUtils;

/**
 * Description: 手动维护对账单保存操作插件
 */
public class BankStatementManualSaveOP extends AbstractOperationServicePlugIn {
    /**
     * 按组织缓存已查询到的会计期间
     */
    private Map<Long, List<DynamicObject>> periodCache = new HashMap<>();

    /**
     * Registers the bill-level validator so it runs before beginOperationTransaction.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new BankStatementManualSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // "add" holds comma-separated ids of existing statements that this save replaces. Each id
        // goes through Long.parseLong, so a non-numeric value throws NumberFormatException.
        String key = this.getOption().getVariableValue("add");
        if (key != null) {
            String[] keys = key.split(",");
            boolean isBlending = false;
            // Stops at the first id whose statement has ischeck = "1". For "11,12", if 11 is
            // checked, 12 is never queried.
            for (int i = 0; i < keys.length; i++) {
                QFilter filter = new QFilter("id", "=", Long.parseLong(keys[i])).and(new QFilter("ischeck", "=", "1"));
                boolean exists = QueryServiceHelper.exists("cas_bankstatement", new QFilter[]{filter});
                if (exists) {
                    isBlending = true;
                    break;
                }
            }
            if (isBlending) {
                // Returns without deleting or building anything. The caller reads "msg", and the
                // cleared "key" tells it that nothing was saved.
                this.getOption().setVariableValue("msg", ResManager.loadKDString("数据已被勾对。无法重复保存。", "BankStatementManualSaveOP_0", "fi-cas-opplugin", new Object[0]));
                this.getOption().setVariableValue("key", null);
                return;
            } else {
                Long[] pkIds = new Long[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    pkIds[i] = Long.parseLong(keys[i]);
                }
                // The delete is logged to the balance model before the rows are removed, while
                // they still exist. The new records built below take their place within the same
                // operation.
                BalanceModelLogHelper.doBalanceModelLog(new HashSet(Arrays.asList(pkIds)),"cas_bankstatement", OperateType.DELETE);
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cas_bankstatement"), pkIds);
            }
        }
        // Runs after the deletion, so new statements never coexist with the ones they replace.
        DynamicObject[] dynamicObjects = transformBill(e);
        // Defaults to false when the option is absent, which selects the direct save path.
        boolean needBankStatementVerify = Boolean.parseBoolean(getOption().getVariableValue("needBankStatementVerify", "false"));
        if (!needBankStatementVerify) {
            // The direct path bypasses the save operation's own validators and plug-ins. It writes
            // through SaveServiceHelper inside saveAndDispose.
            List<String> result = this.saveAndDispose(dynamicObjects);
            this.getOption().setVariableValue("key", StringUtils.join(result, ","));
            this.getOption().setVariableValue("msg", null);
            List<Object> objectList = new ArrayList<>(result);
            this.getOperationResult().setSuccessPkIds(objectList);
        } else {
            // The verify path runs the full "save" operation, so its validators and plug-ins apply
            // to each statement.
            OperateOption option = OperateOption.create();
            option.setVariableValue("orm_commitPkSnapshot", "true");
            // 删除数据缓存
            option.setVariableValue("orm_removeDataCache", "true");
            option.setVariableValue("warning_message_list", SerializationUtils.toJsonString(new ArrayList<>()));
            OperationResult result = this.save(dynamicObjects, option);
            List<Object> successPkIds = result.getSuccessPkIds();
            this.getOption().setVariableValue("key", StringUtils.join(successPkIds, ","));
            this.getOption().setVariableValue("warning_message_list", option.getVariableValue("warning_message_list"));
            this.operationResult.mergeOperateResult(result);
            // Any failure, even a partial one, is raised as a single KDBizException. Its text is
            // built from the merged result, which aborts this operation.
            if (!result.isSuccess()) {
                String errorMsg = OperateOptionHelper.handleMultiErrorMsg(this.operationResult);
                throw new KDBizException(errorMsg);
            }
        }
    }

    /**
     * Builds the statements from the entry collection of the first data entity only. Each array
     * slot i corresponds to entry i.
     */
    private DynamicObject[] transformBill(BeginOperationTransactionArgs e) {
        DynamicObject[] de = e.getDataEntities();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cas_bankstatement");
        DynamicObjectCollection entryentitys = de[0].getDynamicObjectCollection("entryentity");
        DynamicObject[] dataEntities = new DynamicObject[entryentitys.size()];
        // Pre-generates one bill number per statement to be created, counting entities times
        // entries. The loop below consumes them in order through count.
        String[] genStringIds = DB.genStringIds("T_cas_BankStatement", de.length * entryentitys.size());
        String source = this.getOption().getVariableValue("source");
        String isModify = this.getOption().getVariableValue("isModify");
        // Modify mode reuses the statements linked through each entry's bankstatementid, instead
        // of creating new ones.
        if (EmptyUtil.isNotEmpty(isModify) && "true".equals(isModify)) {
            Map<Long, DynamicObject> bankStatementMap = new HashMap<Long, DynamicObject>(16);
            List<Long> bankStatementIds = entryentitys.stream().map(o -> o.getLong("bankstatementid")).collect(Collectors.toList());
            DynamicObject[] bankStatements = BusinessDataServiceHelper.load(bankStatementIds.toArray(), MetadataServiceHelper.getDataEntityType("cas_bankstatement"));
            bankStatementMap = Arrays.stream(bankStatements).collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
            for (int i = 0; i < entryentitys.size(); i++) {
                DynamicObject entrydy = entryentitys.get(i);
                // 获取明细对应的对账单
                DynamicObject bankState = bankStatementMap.get(entrydy.getLong("bankstatementid"));
                // Only sortno and the entry-level fields are overwritten. Org, account, period,
                // source and validity keep their stored values.
                DynamicObjectHelper.setValue(bankState, "sortno", entrydy.getLong("sortno"));
                setEntryValues(entrydy, bankState);
                dataEntities[i] = bankState;
            }
        } else {
            // Entries with sortno 0 count as unfilled. For 3 entries with sort numbers 5, 0 and 7
            // the list is [5, 7], so checkFlag is true and the import fails. With 0, 0 and 0 the
            // list is empty and needReSort is true.
            List<Long> sortNoList = entryentitys.stream().map(o -> o.getLong("sortno")).filter(c -> c != 0).collect(Collectors.toList());
            boolean needReSort = sortNoList.size() < 1;
            boolean checkFlag = sortNoList.size() > 0 && sortNoList.size() < entryentitys.size();
            // 只有部分明细填写了排序号时不允许导入
            if (checkFlag) {
                String accountNumber = de[0].getDynamicObject("accountbank").getString("bankaccountnumber");
                String currencyNumber = de[0].getDynamicObject("currency").getString("number");
                String errMsg = String.format(ResManager.loadKDString("账户%1$s（%2$s）本次导入数据中只有部分填写了排序号，请全部填写排序号后再导入；也可以全部清空，系统将自动根据数据导入时间进行排序。", "BankStatementManualSaveOP_2", "", new Object[0]),
                        accountNumber, currencyNumber);
                throw new KDBizException(errMsg);
            }
            // Indexes genStringIds and also feeds the generated sort number, so it keeps rising
            // across all entities.
            int count = 0;
            for (DynamicObject dynamicObject : de) {
                // 获取期初期间
                DynamicObject casRecEdc = recDecPeriod(dynamicObject);
                for (int i = 0; i < entryentitys.size(); i++) {
                    DynamicObject entrydy = entryentitys.get(i);
                    DynamicObject bankState = new DynamicObject(entityType);
                    bankState.set("org", dynamicObject.get("org"));
                    String number = genStringIds[count++];
                    DynamicObjectHelper.setValue(bankState, "billno", number);
                    bankState.set("accountbank", dynamicObject.get("accountbank"));
                    bankState.set("currency", dynamicObject.get("currency"));
                    // Resolved through the per-org cache in getPeriod, so entries in the same
                    // period cost a single query.
                    DynamicObject period = getPeriod(dynamicObject.getLong("org.id"), entrydy.getDate("bizdate"));
                    bankState.set("period", period);
                    DynamicObjectHelper.setValue(bankState, "settlementtype", null);
                    // 未填写排序号时，按当前毫秒数*100000加上序号对100000取模生成排序号
                    Long sortNo = needReSort ? (new Timestamp(System.currentTimeMillis()).getTime() * 100000 + count % 100000) : entrydy.getLong("sortno");
                    DynamicObjectHelper.setValue(bankState, "sortno", sortNo);
                    DynamicObjectHelper.setValue(bankState, "vouchernumber", null);
                    DynamicObjectHelper.setValue(bankState, "biztype", null);
                    DynamicObjectHelper.setValue(bankState, "ischeck", 0);
                    // Falls back to source 4 when the caller passes no "source" option.
                    DynamicObjectHelper.setValue(bankState, "source", (EmptyUtil.isEmpty(source) ? 4 : source));
                    DynamicObjectHelper.setValue(bankState, "sourcebillid", dynamicObject.get("id"));
                    DynamicObjectHelper.setValue(bankState, "createtime", new Date());
                    setEntryValues(entrydy, bankState);
                    // Uses bizdate as transtime when the entry has no transaction time.
                    DynamicObjectHelper.setValue(bankState, "transtime", EmptyUtil.isEmpty(entrydy.get("transtime")) ? entrydy.get("bizdate") : entrydy.get("transtime"));
                    // 记录有效性
                    setValid(bankState, dynamicObject, casRecEdc, entrydy);
                    dataEntities[i] = bankState;
                }
            }
        }
        return dataEntities;
    }

    /**
     * Copies the shared detail fields. Both new and modified statements use it, and it marks each
     * one with billstatus "B".
     */
    private void setEntryValues(DynamicObject entrydy, DynamicObject bankState) {
        DynamicObjectHelper.setValue(bankState, "billstatus", "B");
        DynamicObjectHelper.setValue(bankState, "bizdate", entrydy.get("bizdate"));
        DynamicObjectHelper.setValue(bankState, "description", entrydy.get("description"));
        DynamicObjectHelper.setValue(bankState, "settlementnumber", entrydy.get("settlementnumber"));
        DynamicObjectHelper.setValue(bankState, "debitamount", entrydy.get("debitamount"));
        DynamicObjectHelper.setValue(bankState, "creditamount", entrydy.get("creditamount"));
        // A nonzero debit gives direction 1, and anything else gives 2. For example, debit 0 and
        // credit 50 gives direction 2.
        int direction = entrydy.getBigDecimal("debitamount").doubleValue() != 0 ? 1 : 2;
        DynamicObjectHelper.setValue(bankState, "direction", direction);
        DynamicObjectHelper.setValue(bankState, "balanceamt", entrydy.get("balanceamt"));
        DynamicObjectHelper.setValue(bankState, "tradenumber", entrydy.get("tradenumber"));
        DynamicObjectHelper.setValue(bankState, "cashier", entrydy.get("cashier"));
        DynamicObjectHelper.setValue(bankState, "oppunit", entrydy.get("oppunitname"));
        DynamicObjectHelper.setValue(bankState, "oppaccountnumber", entrydy.get("oppaccountnumber"));
        DynamicObjectHelper.setValue(bankState, "oppbank", entrydy.get("oppbank"));
        DynamicObjectHelper.setValue(bankState, "bankcheckflag", entrydy.get("bankcheckflag"));
        DynamicObjectHelper.setValue(bankState, "bankvouvherno", entrydy.get("bankvouvherno"));
        DynamicObjectHelper.setValue(bankState, "bankdetailno", entrydy.get("bankdetailno"));
        DynamicObjectHelper.setValue(bankState, "vouchernumber", entrydy.get("vouchernumber"));
        DynamicObjectHelper.setValue(bankState, "ratesdate", entrydy.get("ratesdate"));
    }

    /**
     * 获取期初期间
     */
    private DynamicObject recDecPeriod(DynamicObject dynamicObject) {
        // 获取银行账户开户组织的期初期间
        DynamicObject account = dynamicObject.getDynamicObject("accountbank");
        // The reconciliation start record is keyed by the account's opening organisation, not by
        // the statement's org. loadSingle returns null when none exists.
        DynamicObject accountOrg = account.getDynamicObject("openorg");
        QFilter filterRecEdc = new QFilter("org", "=", accountOrg.getPkValue());
        return BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod, startperiod", new QFilter[]{filterRecEdc});
    }

    /**
     * 记录有效性
     */
    private void setValid(DynamicObject bankState, DynamicObject dynamicObject, DynamicObject casRecEdc, DynamicObject entrydy) {
        // 如果找不到期初期间则默认为有效数据
        if (EmptyUtil.isEmpty(casRecEdc)) {
            // Without a start record there is no reconciliation period to compare against, so
            // every entry counts as valid.
            DynamicObjectHelper.setValue(bankState, "isvalid", true);
            return;
        }
        // 获取会计期间
        DynamicObject period = getPeriod(dynamicObject.getLong("org.id"), entrydy.getDate("bizdate"));
        // A statement whose period falls before the start record's recperiod is marked invalid. A
        // statement in or after that period is valid.
        if (PeriodHelper.before(period, casRecEdc.getDynamicObject("recperiod"))) {
            DynamicObjectHelper.setValue(bankState, "isvalid", false);
            return;
        }
        DynamicObjectHelper.setValue(bankState, "isvalid", true);
    }

    /**
     * 保存对账单，成功后异步审核
     *
     * @param bankStates 对账单
     */
    private OperationResult save(DynamicObject[] bankStates, OperateOption option) {
        // execOperateWithoutThrow reports failures in the returned result instead of throwing. The
        // caller decides whether to raise an error.
        OperationResult re = OperateServiceHelper.execOperateWithoutThrow("save", "cas_bankstatement", bankStates, option);
        if (re.isSuccess()) {
            List<Object> successPkIds = re.getSuccessPkIds();
            // The audit runs on another thread. It runs only when at least one id was saved, and
            // only after the transaction commits. Its outcome is not reported back to this
            // operation.
            if (successPkIds != null && successPkIds.size() > 0) {
                // The audit runs on another thread, only when at least one id was saved and only
                // after the transaction commits. Its outcome is not reported back to this operation.
                TX.addCommitListener(new CommitListener() {
                    @Override
                    public void onEnded(final boolean rollbacked) {
                        // Skips the audit when the transaction rolled back, so statements that
                        // were never committed are not audited.
                        if (rollbacked) {
                            return;
                        }
                        ThreadPools.executeOnceIncludeRequestContext(ResManager.loadKDString("对账单电子归档", "BankStatementManualSaveOP_1", "fi-cas-opplugin", new Object[0]),
                                () -> OperateServiceHelper.execOperateWithoutThrow("audit","cas_bankstatement", successPkIds.toArray(), OperateOption.create())
                        );
                    }
                });
            }
        }
        return re;
    }

    /**
     * 在事务中保存对账单，事务结束后异步审核
     *
     * @param bankStates 对账单
     */
    private List<String> saveAndDispose(DynamicObject[] bankStates) {
        // TX.required joins the surrounding operation transaction or opens one. The
        // try-with-resources closes the handle after commit or rollback.
        try (TXHandle tx = TX.required()) {
            try {
                Object[] result = SaveServiceHelper.save(bankStates);
                // Logs the additions inside the same transaction, so a rollback discards the log
                // together with the rows.
                BalanceModelLogHelper.doBalanceModelLog(bankStates, OperateType.ADD);
                List<String> savedPks = new ArrayList<>(result.length);
                for (int j = 0; j < result.length; j++) {
                    DynamicObject obj = (DynamicObject) result[j];
                    // Ids are returned as strings. They become the comma-joined "key" and the
                    // success ids of the operation result.
                    savedPks.add(obj.getString("id"));
                }
                // The audit of the saved ids is queued once the transaction ends, on a thread that
                // carries the request context.
                TX.addCommitListener(new CommitListener() {
                    @Override
                    public void onEnded(final boolean rollbacked) {
                        ThreadPools.executeOnceIncludeRequestContext(ResManager.loadKDString("对账单电子归档", "BankStatementManualSaveOP_1", "fi-cas-opplugin", new Object[0]),
                                () -> OperateServiceHelper.execOperateWithoutThrow("audit","cas_bankstatement", savedPks.toArray(), OperateOption.create())
                        );
                    }
                });

                return savedPks;
            } catch (Exception e) {
                // Marks the transaction for rollback before rethrowing, so the partial save and
                // the balance log are undone.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Caches periods per org. It scans the cached periods for one whose begindate to enddate
     * range, both ends inclusive, contains bizDate. Only on a miss does it query PeriodHelper, and
     * it appends the result. For example, for org 100, the first date in a period triggers a query
     * and later dates in the same range hit the cache.
     */
    private DynamicObject getPeriod(Long orgId, Date bizDate) {
        List<DynamicObject> periodList = periodCache.get(orgId);
        if (periodList != null) {
            for (DynamicObject period : periodList) {
                // A null result from an earlier lookup is also cached, so it has to be skipped
                // here.
                if (EmptyUtil.isEmpty(period)) {
                    continue;
                }
                Date beginDate = period.getDate("begindate");
                Date endDate = period.getDate("enddate");
                if (bizDate.compareTo(beginDate) >= 0 && bizDate.compareTo(endDate) <= 0) {
                    return period;
                }
            }
        }
        DynamicObject period = PeriodHelper.getPeriodByDate(orgId, bizDate);
        if (periodList == null) {
            periodList = new ArrayList<>();
            periodCache.put(orgId, periodList);
        }
        periodList.add(period);
        return period;
    }
}
