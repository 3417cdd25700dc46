/*
 * Carries out the exchange step on foreign currency exchange bills, from validation through
 * booking and write-back. Validation requires each bill to be audited, rejects closed accounts on
 * bank-account bills, and checks the book date and the journal booking. Before the transaction,
 * bills that carry a source bill type are captured; when the transaction begins they are queued as
 * realtime write-back tasks. At the end of the transaction each bill is booked, marked "F", given
 * its exchange date and book date, and saved; after the transaction, bills whose stored status is
 * "F" get a voucher check.
 */
package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.VoucherCheckHepler;
import kd.fi.cas.business.journal.ExchangeBillBookJournalBuilder;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.writeback.PaymentSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.InitCashHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.opplugin.helper.BillOperateHelper;
import kd.fi.cas.opplugin.helper.ExchangeOpFiledRegister;
import kd.fi.cas.validator.ExchangeBillWriteBackValidator;

public class ExchangeBillExchangeOp extends AbstractOperationServicePlugIn {

    /**
     * One adapter instance serves both validateBook in the validator and book in
     * endOperationTransaction. getJournalMap4Book is read from it right after each book call.
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
    /**
     * Starts empty, so beginOperationTransaction queues nothing when no bill was captured. Each
     * beforeExecuteOperationTransaction call replaces the list rather than appending to it.
     */
    private List<DynamicObject> srcBillList = new ArrayList<>(0);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the keys from ExchangeOpFiledRegister.getChange() to the fields the platform loads
        // for the bills in this operation.
        e.getFieldKeys().addAll(this.getSelector());
    }

    private List<String> getSelector() {
        return ExchangeOpFiledRegister.getChange();
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new ExchangeBillWriteBackValidator(WriteBackOperateEnum.EXCHANGEVALIDATE));

        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // Collects the distinct org ids across the batch, so the parameter and cash-init
                // lookups below run once for the whole batch instead of once per bill.
                Set<Long> orgIdSet = Arrays.stream(this.dataEntities).map(item -> item.getDataEntity().getLong("org.id")).collect(Collectors.toSet());
                SystemParameterHelper.getSysParamCS1051(new ArrayList<>(orgIdSet));
                //同步银企业务时间启用标识
                Map<String, Object> syncBookDate = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIdSet), "cs1052");
                Map<Long, DynamicObject> initCashes = InitCashHelper.getCashInitByOrgs(orgIdSet);
                Map<String, Object> orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIdSet), "cs105");
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject exchangeBill = dataEntity.getDataEntity();
                    //只有已审核的单据才允许兑换
                    String billStatus = exchangeBill.getString("billstatus");
                    // Throwing instead of adding a per-bill error stops the loop at the first bill
                    // that is not "C". Later bills in the batch are then not checked.
                    if (!"C".equals(billStatus)) {
                        throw new KDBizException(ResManager.loadKDString("单据状态必须为已审核，方可兑换。",
                                "ExchangeBillExchangeOp_0", "fi-cas-opplugin"));
                    }
                    // The closed-account check only runs when accounttype is bd_accountbanks. A
                    // null buying or selling account is skipped rather than rejected.
                    if ("bd_accountbanks".equals(exchangeBill.getString("accounttype"))) {
                        DynamicObject accountBank = exchangeBill.getDynamicObject("buyingaccount");
                        if (null != accountBank && AccountBankHelper.isClosed(accountBank.getLong("id"))) {
                            throw new KDBizException(String.format(ResManager.loadKDString("账户%s已销户，无法进行业务处理。", "PaymentErrorCode_47", "fi-cas-business", new Object[0]), accountBank.getString("bankaccountnumber")));
                        }
                        DynamicObject sellAccountBank = exchangeBill.getDynamicObject("sellingaccount");
                        if (null != sellAccountBank && AccountBankHelper.isClosed(sellAccountBank.getLong("id"))) {
                            throw new KDBizException(String.format(ResManager.loadKDString("账户%s已销户，无法进行业务处理。", "PaymentErrorCode_47", "fi-cas-business", new Object[0]), sellAccountBank.getString("bankaccountnumber")));
                        }
                    }
                    // 有实际交易时间时以其作为兑换日期
                    Date actDate = exchangeBill.getDate("acttradedate");
                    if (actDate != null) {
                        // Overwrites exchangedate on the entity during validation, so payBookDate
                        // below works from the actual trade date. endOperationTransaction repeats
                        // the same override before booking.
                        exchangeBill.set("exchangedate", actDate);
                    }
                    // Derives the book date from the exchange date, using the batch-level cs1052
                    // and cs105 parameter maps and the cash-init records keyed by org.
                    BookDateHelper.payBookDate(syncBookDate, initCashes, exchangeBill, exchangeBill.getDate("exchangedate"), orgParamMap);
                    // Checks that the bill can be booked by the same adapter that later books it
                    // in endOperationTransaction.
                    ExchangeBillExchangeOp.this.journalServiceAdapter.validateBook(new ExchangeBillBookJournalBuilder(), exchangeBill);
                }

            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        //筛选出有来源单据类型的单据
        srcBillList = Arrays.stream(infos).parallel().filter(d -> CasHelper.isNotEmpty(d.getString("sourcebilltype"))).collect(Collectors.toList());
    }

    /**
     * 将兑换单的状态改为已兑换
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] exchangeBills = e.getDataEntities();
        // Bills with no org, or with an empty org id, are left out of the set, so the parameter
        // lookups below get no entry for them.
        Set<Long> orgIds = Arrays.stream(exchangeBills).parallel().filter(d -> CasHelper.isNotEmpty(d.getDynamicObject("org")) && CasHelper.isNotEmpty(d.getDynamicObject("org").getLong("id"))).map(d -> d.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        Map<String, Object> syncBookDate = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIds), "cs1052");
        Map<String, Object> orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIds), "cs105");
        Map<Long, DynamicObject> initCashes = InitCashHelper.getCashInitByOrgs(orgIds);
        for (DynamicObject exchangeBill : exchangeBills) {
            // Books the journal before the status is switched to "F". An exception here leaves the
            // bill's status unchanged in memory.
            this.journalServiceAdapter.book(exchangeBill);
            exchangeBill.set("billstatus", "F");
            // 有实际交易时间时以其作为兑换日期
            Date actDate = exchangeBill.getDate("acttradedate");
            if (actDate != null) {
                exchangeBill.set("exchangedate", actDate);
            }
            DynamicObject org = exchangeBill.getDynamicObject("org");
            long orgId = CasHelper.isEmpty(org) ? 0L : org.getLong("id");
            BookDateHelper.payBookDate(syncBookDate, initCashes, exchangeBill, exchangeBill.getDate("exchangedate"), orgParamMap);
            // The journal map is read after this bill's book call. It is handed, together with the
            // bill, to BillOperateHelper.setBookDate.
            Map<Object, List<DynamicObject>> journalMap4Book = this.journalServiceAdapter.getJournalMap4Book();
            BillOperateHelper.setBookDate(journalMap4Book, exchangeBill);
        }

        // Persists all bills in one batch save, including the status, exchange date and book date
        // set in the loop above.
        SaveServiceHelper.save(exchangeBills);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        for (DynamicObject info : e.getDataEntities()) {
            // Reloads only billstatus from storage, so the voucher check depends on the saved
            // status rather than the in-memory value.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(info.getPkValue(), info.getDataEntityType().getName(), "billstatus");
            if ("F".equals(bill.getString("billstatus"))) {
                VoucherCheckHepler.doVoucherCheck(info);
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Write-back only runs when at least one bill had a source bill type.
        if (srcBillList.size() > 0) {
            // Capacity is sized to every entity in the operation, though the list may end up
            // holding fewer tasks.
            List<WriteBackTaskInfo> taskInfos = new ArrayList<>(e.getDataEntities().length);
            for (DynamicObject bill : srcBillList) {
                WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                // The cast requires the bill's primary key to be a Long.
                taskInfo.setBillId((Long) bill.getPkValue());
                taskInfo.setDataEntity(bill.getDataEntityType().getName());
                taskInfo.setSourceEntity(bill.getString("sourcebilltype"));
                Map<String, Object> param = new HashMap<>();
                // The "operate" = "exchange" entry is the only parameter passed to the write-back
                // task.
                param.put("operate", "exchange");
                taskInfo.setParam(param);
                taskInfos.add(taskInfo);
            }
            // All tasks are queued in one call under the EXCHANGE operation, to be handled by
            // PaymentSaveOrSubmitWriteBackConsumer.
            WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.EXCHANGE, PaymentSaveOrSubmitWriteBackConsumer.class);
        }
    }
}
