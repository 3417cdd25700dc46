/*
 * Resolves a short service key to an implementation object for the cash module, so callers can
 * obtain a service without a compile-time reference to its class. A static table, filled once when
 * the class initializes, maps each key to a fully qualified class name. getService looks up the
 * key and hands the name to TypesContainer.createInstance. Unknown keys fail at once with a
 * RuntimeException carrying a localized message. The table is the only shared state, and a key
 * must be registered there before any caller asks for it.
 */
package kd.fi.cas.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * service工厂
 *
 */
public class ServiceFactory {

    /**
     * Key-to-class-name table. The values are plain strings, not Class references, so this module
     * compiles without the target classes. As a result, a misspelled or moved class name shows up
     * only when getService is called for that key, not at startup. HashMap matches keys exactly
     * and case-sensitively, so "viewreceipt" and "ViewReceipt" would be different keys.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        // Registrations run once during class initialization, before getService can be reached.
        // Targets are not limited to this module's package: this first entry points into kd.fi.ap.
        // If the same key were put twice, HashMap keeps the later value, so the lower line would
        // silently win.
        serviceMap.put("appaysettle", "kd.fi.ap.mservice.ApPaymentSettleService");
        serviceMap.put("AgentPayBillHelper", "kd.fi.cas.helper.AgentPayBillHelper");
        serviceMap.put("viewreceipt", "kd.fi.cas.business.service.ViewReceiptService");
        serviceMap.put("voucherbook", "kd.fi.cas.business.journal.VoucherBookService");
        serviceMap.put("tmcbookservice", "kd.fi.cas.business.journal.TmcBookService");
        // Key spelling is part of the contract. Callers must pass "autovcchek" exactly as written
        // here, and renaming a key breaks every caller that still sends the old string, even
        // though the class itself is unchanged.
        serviceMap.put("autovcchek", "kd.fi.cas.business.schedule.BankVCCheckSchedule");
        serviceMap.put("downloadbankstatement", "kd.fi.cas.business.schedule.BankStatementDownloadSchedule");
        serviceMap.put("RecPayRuleHelper", "kd.fi.cas.business.opservice.helper.RecPayRuleHelper");
        serviceMap.put("MatchingRuleSynDataServiceImpl", "kd.fi.cas.init.MatchingRuleSynDataServiceImpl");
        serviceMap.put("RuleSynDataOrgChangeServiceImpl", "kd.fi.cas.init.RuleSynDataOrgChangeServiceImpl");
        serviceMap.put("agentPayInfoService", "kd.fi.cas.business.service.AgentPayInfoService");
        serviceMap.put("RecPayerIdService", "kd.fi.cas.business.service.RecPayerIdService");
        // The key "casEbService" shares no wording with the class it yields, EBPayRpcApiImpl. To
        // find which implementation a caller receives, look the key up in this table instead of
        // searching by class name.
        serviceMap.put("casEbService", "kd.fi.cas.business.ebservice.rpc.EBPayRpcApiImpl");
        serviceMap.put("payScheService", "kd.fi.cas.business.paysche.rpc.PayScheRpcApiImpl");
        serviceMap.put("diffPayHisDataUpService", "kd.fi.cas.business.task.DiffPayHisDataUpService");
        serviceMap.put("delFinOrgPreInsDataService", "kd.fi.cas.business.task.FinOrgPreInsDataDelService");
        serviceMap.put("BankJournalDataDealServiceImpl", "kd.fi.cas.init.BankJournalDataDealServiceImpl");
        serviceMap.put("PayBillSyncStatusIfmService", "kd.fi.cas.business.ebservice.service.sync.impl.PayBillSyncStatusIfmService");
        serviceMap.put("RecBillOpLogService", "kd.fi.cas.business.service.RecBillOpLogServiceImpl");
        serviceMap.put("agentPayEncodeUpServiceImpl", "kd.fi.cas.init.AgentPayEncodeUpServiceImpl");
        serviceMap.put("accountAmountService", "kd.fi.cas.business.service.AccountAmountService");
        serviceMap.put("BalanceCountService", "kd.fi.cas.business.service.BalanceCountService");
        serviceMap.put("payBillFreezeService", "kd.fi.cas.business.service.freeze.PayBillFreezeService");
        serviceMap.put("PermissionUpgradeUtils", "kd.fi.cas.formplugin.permission.PermissionUpgradeUtils");
        // The key ends in Service but the value names RecBillSourceTypeSynDataServiceHelper. The
        // value, not the key, must match the real class name for instantiation to work.
        serviceMap.put("RecBillSourceTypeSynDataService", "kd.fi.cas.init.RecBillSourceTypeSynDataServiceHelper");
        serviceMap.put("FundTransPushService", "kd.fi.cas.business.fundtrans.FundTransPushService");
        serviceMap.put("pushTargetBillService", "kd.fi.cas.business.service.loanser.PushTargetBillService");
        // A key need not match its class's simple name. "BankAutoMatchStrategy" resolves to
        // BankAutoMatchStrategyV2, so callers keep the stable key while this value decides which
        // implementation they get. Swapping the implementation means editing only this value.
        serviceMap.put("BankAutoMatchStrategy", "kd.fi.cas.business.compare.BankAutoMatchStrategyV2");
        serviceMap.put("PaySynPayApplyService", "kd.fi.cas.business.service.PaySynPayApplyService");
        serviceMap.put("PaySynTransferApplyService", "kd.fi.cas.business.service.PaySynTransferApplyService");
        serviceMap.put("PayInfoChgDataUpdateService", "kd.fi.cas.init.PayInfoChgDataUpdateService");
        serviceMap.put("CslFunctionService", "kd.fi.cas.business.function.CslFunctionService");
        serviceMap.put("hisDataUpService", "kd.fi.cas.business.service.HisDataUpService");
        serviceMap.put("HisBankCheckFlagUpService", "kd.fi.cas.business.service.HisBankCheckFlagUpService");
        serviceMap.put("PayChgHisDataUpgrade", "kd.fi.cas.business.service.PayChgHisDataUpgrade");
        serviceMap.put("ICollectionClaims", "kd.fi.cas.mservice.CollectionClaimsImpl");
        serviceMap.put("payBillGenPurTxService", "kd.fi.cas.opplugin.PayBillGenPurTxService");
        serviceMap.put("payBillDelPurTxService", "kd.fi.cas.opplugin.PayBillDelPurTxService");
        serviceMap.put("recBusinessAccountService", "kd.fi.cas.formplugin.rec.matchRecBill.RecBusinessAccountImpl");
        serviceMap.put("receiveCancelRecTxService", "kd.fi.cas.opplugin.ReceiveCancelRecTxService");
        serviceMap.put("downloadbankjournal", "kd.fi.cas.business.schedule.BankJournalDownloadSchedule");
        serviceMap.put("HisPayRecSettleUpService", "kd.fi.cas.business.service.HisPayRecSettleUpService");
        serviceMap.put("receiveBillSynUse", "kd.fi.cas.business.service.ReceiveBillSynUseService");
        serviceMap.put("hisCasInitDataUpService", "kd.fi.cas.business.service.HisCasInitDataUpService");
        serviceMap.put("PayApplyVoucherUpgradeService", "kd.fi.cas.business.service.PayApplyVoucherUpgradeService");
        serviceMap.put("RecPayRuleApiServiceImpl", "kd.fi.cas.business.recpayrule.api.impl.RecPayRuleApiServiceImpl");
        // Another key whose class name differs: VoucherBookEndConsistentService yields an instance
        // of VoucherBookECConsumer. When tracing a call, search this table by key.
        serviceMap.put("VoucherBookEndConsistentService", "kd.fi.cas.business.service.VoucherBookECConsumer");
        serviceMap.put("BatchWriteBackTxService", "kd.fi.cas.business.service.BatchWriteBackTxService");
        serviceMap.put("RecPayWriteDetailService", "kd.fi.cas.business.writeback.RecPayWriteDetailService");
        serviceMap.put("BankCheckFlagUpdateService", "kd.fi.cas.business.service.BankCheckFlagUpdateService");
        serviceMap.put("PayBillWriteBackPayApplyService", "kd.fi.cas.writeback.PayBillWriteBackPayApplyService");
        serviceMap.put("BatchWriteRecTxService", "kd.fi.cas.business.service.BatchWriteRecTxService");
        serviceMap.put("ClaimWriteDetailService", "kd.fi.cas.business.writeback.ClaimWriteDetailService");
        serviceMap.put("RecChgDataUpgrade", "kd.fi.cas.business.service.RecChgDataUpgrade");
        serviceMap.put("hisBalanceModelUpService", "kd.fi.cas.business.balancemodel.up.HisBalanceModelUpService");
        serviceMap.put("CasToPayTanBotpServiceEC", "kd.fi.cas.business.ec.CasToPayTanBotpServiceEC");
        serviceMap.put("RecBillDataUpgrade", "kd.fi.cas.business.service.RecBillDataUpgrade");
        serviceMap.put("ClaimBankDetailNoDataUpgrade", "kd.fi.cas.business.service.ClaimBankDetailNoDataUpgrade");
        serviceMap.put("bankStatementCheckService", "kd.fi.cas.business.statement.BankStatementCheck");
        serviceMap.put("RefundAndRenoteTxService", "kd.fi.cas.business.service.RefundAndRenoteTxService");
        serviceMap.put("CasEntryTypeUpgrade", "kd.fi.cas.business.service.CasEntryTypeUpgrade");
        serviceMap.put("BankStatementCheckUpgrade", "kd.fi.cas.business.statement.BankStatementCheckUpgrade");
        // The key "DeletBosBillTypeCache" maps to CasDleteCache. Both strings must stay exactly as
        // they are: the key is what callers send, and the value has to equal the real class name.
        serviceMap.put("DeletBosBillTypeCache", "kd.fi.cas.business.service.CasDleteCache");
        serviceMap.put("JournalRptDataService", "kd.fi.cas.business.service.JournalRptDataService");
        serviceMap.put("CasXnyosTransEC", "kd.fi.cas.business.xnyos.CasXnyosTransEC");
        serviceMap.put("PaymentFeeWriteUpgrade", "kd.fi.cas.business.statement.PaymentFeeWriteUpgrade");
        serviceMap.put("CasRefundUpgrade", "kd.fi.cas.business.refund.CasRefundUpgrade");
        serviceMap.put("PayWriteBackPayApplyService", "kd.fi.cas.business.writeback.payapply.service.PayWriteBackPayApplyService");
        serviceMap.put("PayApplyRefundUpgradeService", "kd.fi.cas.business.upgrade.payapply.PayApplyRefundUpgradeService");
        serviceMap.put("checkByHandService", "kd.fi.cas.business.service.CheckByHandService");
        serviceMap.put("IntelRecPermUpgradeService", "kd.fi.cas.business.upgrade.detail.IntelRecPermUpgradeService");
        serviceMap.put("IntelPayPermUpgradeService", "kd.fi.cas.business.upgrade.detail.IntelPayPermUpgradeService");
        serviceMap.put("ClosePeriodPermUpgradeService", "kd.fi.cas.business.upgrade.closeperiod.ClosePeriodPermUpgradeService");
        serviceMap.put("EntrustPayUpgrade", "kd.fi.cas.business.upgrade.entrust.EntrustPayUpgrade");
        serviceMap.put("DetailRenotePermUpgradeService", "kd.fi.cas.business.upgrade.detail.DetailRenotePermUpgradeService");
        serviceMap.put("RefundService", "kd.fi.cas.business.refund.RefundService");
        // LcCallCasBillService resolves to LetterCreditService. The key and the built class carry
        // unrelated names, so renaming either side needs this line updated.
        serviceMap.put("LcCallCasBillService", "kd.fi.cas.business.service.LetterCreditService");
        serviceMap.put("MarkRenotePermUpgradeService", "kd.fi.cas.business.upgrade.detail.MarkRenotePermUpgradeService");
        serviceMap.put("CoreBillSettingHandInput", "kd.fi.cas.mservice.corebill.CoreBillSettingHandInputService");
        serviceMap.put("PayBillPermUpgradeService", "kd.fi.cas.business.upgrade.paybill.PayBillPermUpgradeService");
        serviceMap.put("PayBillVoucherUpgradeService", "kd.fi.cas.business.upgrade.paybill.PayBillVoucherUpgradeService");
        serviceMap.put("BankStatementUpgradeService", "kd.fi.cas.business.upgrade.statement.BankStatementUpgradeService");
        serviceMap.put("BankVcCheckUpgradeService", "kd.fi.cas.business.upgrade.vccheck.BankVcCheckUpgradeService");
        serviceMap.put("PayBillEntryDpAmtUpgrade", "kd.fi.cas.business.upgrade.paybill.PayBillEntryDpAmtUpgrade");
        serviceMap.put("CrossTypeAppPermUpgradeService", "kd.fi.cas.business.upgrade.crosstype.CrossTypeAppPermUpgradeService");
        serviceMap.put("RecInitUpgradeService", "kd.fi.cas.business.upgrade.init.RecInitUpgradeService");
        serviceMap.put("BalanceAdjustUpgradeService", "kd.fi.cas.business.upgrade.vccheck.BalanceAdjustUpgradeService");
        serviceMap.put("BankJournalUpgradeService", "kd.fi.cas.business.upgrade.vccheck.BankJournalUpgradeService");
        serviceMap.put("CashJournalUpgradeService", "kd.fi.cas.business.upgrade.vccheck.CashJournalUpgradeService");
        serviceMap.put("CasRecEdcUpgradeService", "kd.fi.cas.business.upgrade.init.CasRecEdcUpgradeService");
        serviceMap.put("RecChangeBillUpgradeService", "kd.fi.cas.business.upgrade.rec.RecChangeBillUpgradeService");
        serviceMap.put("BankWorkCalCheckService", "kd.fi.cas.mservice.bankworkcal.BankWorkCalCheckService");
        serviceMap.put("BankStatementUpdateService", "kd.fi.cas.business.service.BankStatementUpdateService");
        serviceMap.put("ExchangeBillAmtUpgradeService", "kd.fi.cas.business.upgrade.exchange.ExchangeBillAmtUpgradeService");
        serviceMap.put("SysParamUpgradeService", "kd.fi.cas.business.upgrade.params.SysParamUpgradeService");
        serviceMap.put("CheckedResultUpgradeService", "kd.fi.cas.business.upgrade.vccheck.CheckedResultUpgradeService");
        serviceMap.put("CasUpdateAcctBankLogService", "kd.fi.cas.business.service.CasUpdateAcctBankLogService");
        serviceMap.put("CashVerifiPermUpgradeService", "kd.fi.cas.business.upgrade.cash.CashVerifiPermUpgradeService");
        serviceMap.put("RecChgBillUpgradeService", "kd.fi.cas.business.upgrade.rec.RecChgBillUpgradeService");
        serviceMap.put("ExchangeBillPermUpgradeService", "kd.fi.cas.business.upgrade.exchange.ExchangeBillPermUpgradeService");
        serviceMap.put("RecBillOpPermUpgradeService", "kd.fi.cas.business.upgrade.rec.RecBillOpPermUpgradeService");
        serviceMap.put("RecBillPermUpgradeService", "kd.fi.cas.business.upgrade.rec.RecBillPermUpgradeService");
        serviceMap.put("AgentPayBillPermUpgradeService", "kd.fi.cas.business.upgrade.agent.AgentPayBillPermUpgradeService");
        serviceMap.put("AgentPayBillOpPermUpgradeService", "kd.fi.cas.business.upgrade.agent.AgentPayBillOpPermUpgradeService");
        // PaymentBillPermissonUpgradeService and PaymentBillPermUpgradeService on the next line
        // are separate keys bound to separate classes. One does not alias the other.
        serviceMap.put("PaymentBillPermissonUpgradeService", "kd.fi.cas.business.upgrade.paybill.PaymentBillPermissonUpgradeService");
        serviceMap.put("PaymentBillPermUpgradeService", "kd.fi.cas.business.upgrade.paybill.PaymentBillPermUpgradeService");
        serviceMap.put("ViewReceiptOpPermUpgradeService", "kd.fi.cas.business.upgrade.claim.ViewReceiptOpPermUpgradeService");
        serviceMap.put("ApplyEntryBankNameUpgradeService", "kd.fi.cas.business.upgrade.payapply.ApplyEntryBankNameUpgradeService");
        serviceMap.put("ApplyEntryChgBankNameUpgradeService", "kd.fi.cas.business.upgrade.payapply.ApplyEntryChgBankNameUpgradeService");
        serviceMap.put("PayInfoEntryBankNameUpgradeService", "kd.fi.cas.business.upgrade.payapply.PayInfoEntryBankNameUpgradeService");
        serviceMap.put("PayChangeEntryBankNameUpgradeService", "kd.fi.cas.business.upgrade.payapply.PayChangeEntryBankNameUpgradeService");
        serviceMap.put("SysParamConfirmPayDateUpgradeService", "kd.fi.cas.business.upgrade.params.SysParamConfirmPayDateUpgradeService");
        serviceMap.put("PayBillSubBillRangeUpgradeService", "kd.fi.cas.business.upgrade.paybill.PayBillSubBillRangeUpgradeService");
        serviceMap.put("AgentUpgradeBookDate", "kd.fi.cas.business.upgrade.bookdate.AgentUpgradeBookDate");
        serviceMap.put("ExchangeUpgradeBookDate", "kd.fi.cas.business.upgrade.bookdate.ExchangeUpgradeBookDate");
        serviceMap.put("PaymentUpgradeBookDate", "kd.fi.cas.business.upgrade.bookdate.PaymentUpgradeBookDate");
        serviceMap.put("ReceiveUpgradeBookDate", "kd.fi.cas.business.upgrade.bookdate.ReceiveUpgradeBookDate");
        serviceMap.put("PaymentBillTraceUpgradeService", "kd.fi.cas.business.upgrade.paybill.PaymentBillTraceUpgradeService");
        serviceMap.put("BookDateUpdateService", "kd.fi.cas.business.upgrade.bookdate.BookDateUpdateService");
        serviceMap.put("PaymentWriteDrafBilllCasEntry", "kd.fi.cas.business.writeback.PaymentWriteDrafBilllCasEntry");
        serviceMap.put("TransferApplyPermUpgradeService", "kd.fi.cas.business.upgrade.transapply.TransferApplyPermUpgradeService");
        serviceMap.put("BalanceAdjustPermissionUpgradeService", "kd.fi.cas.business.upgrade.balance.BalanceAdjustPermissionUpgradeService");
        serviceMap.put("InitGuidePermissionUpgradeService", "kd.fi.cas.business.upgrade.init.InitGuidePermissionUpgradeService");
        serviceMap.put("PayApplyPermissionUpgradeService", "kd.fi.cas.business.upgrade.payapply.PayApplyPermissionUpgradeService");
        serviceMap.put("BankVccheckPermissionUpgradeService", "kd.fi.cas.business.upgrade.vccheck.BankVccheckPermissionUpgradeService");
        serviceMap.put("PaymentBillPermissionService", "kd.fi.cas.business.upgrade.paybill.PaymentBillPermissionService");
        // This is the last registration. A new key added inside this block becomes available to
        // getService with no other change in this class.
        serviceMap.put("PaymentChgBillPermissionService", "kd.fi.cas.business.upgrade.paybill.PaymentChgBillPermissionService");
    }

    /**
     * Returns the implementation for the given key as a plain Object, so the caller casts it to
     * the type it expects. A mismatched cast fails at the caller with ClassCastException, not
     * inside this method.
     */
    public static Object getService(String serviceName) {
        // Only reads the static table. Nothing in this class writes to it after the static block,
        // so repeated lookups of one key always resolve to the same class name.
        String className = serviceMap.get(serviceName);
        // A null result means the key was never registered. A null serviceName also ends here,
        // since no null key is ever put. Failing here gives a message naming the missing key
        // instead of passing null on to createInstance.
        if (className == null) {
            // The message template is loaded through ResManager with key ServiceFactory_0 and
            // project fi-cas-servicehelper. String.format then fills its %s with serviceName. For
            // example, an unknown key "foo" yields a message starting with foo, and a null key
            // yields one starting with null.
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到",
                    "ServiceFactory_0", "fi-cas-servicehelper", new Object[0]), serviceName));
        }
        // The fully qualified name from the table is handed to TypesContainer.createInstance, and
        // its result is returned unchanged. Because the table holds only strings, a stale or
        // misspelled class name can only surface from this call.
        return TypesContainer.createInstance(className);
    }
}
