// Stand-in for the host platform: the table of the project's own operation plug-ins by entity and operation key (the platform reads them from its metadata).
package host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;

/**
 * The operations that the project's code runs by key (OperationServiceHelper.executeOperate,
 * OperateServiceHelper.execOperate ...) and that a plug-in of the project serves: entity, operation
 * key, plug-in classes. An operation not listed here has the plain effect only.
 */
public final class OperationPlugins {

    private static final String OP = "kd.fi.cas.opplugin.";

    private static final String[][] TABLE = {
        {"cas_recbill", "save", OP + "ReceivingBillSaveOp"},
        {"cas_recbill", "submit", OP + "ReceivingBillSubmitOp"},
        {"cas_recbill", "audit", OP + "ReceivingBillAuditOp"},
        {"cas_recbill", "unsubmit", OP + "recbill.ReceivingBillUnSubmitOp"},
        {"cas_recbill", "unaudit", OP + "ReceivingBillUnAuditOp"},
        {"cas_recbill", "delete", OP + "ReceivingDeleteOp"},
        {"cas_recbill", "deletenotvalidate", OP + "ReceivingDeleteWithoutValOp"},
        {"cas_recbill", "deletehotrecbills", OP + "xnyos.RecBillDeleteHotOp"},
        {"cas_recbill", "receivingrec", OP + "ReceivRecOp"},
        {"cas_recbill", "refund_backstage", OP + "recbill.RecBackstageRefundRenoteOp"},
        {"cas_paybill", "save", OP + "PaymentSaveOp"},
        {"cas_paybill", "submit", OP + "PaymentSubmitOp"},
        {"cas_paybill", "audit", OP + "PaymentAuditOp"},
        {"cas_paybill", "pay", OP + "PaymentPayOp"},
        {"cas_paybill", "cancelpay", OP + "PaymentCancelPayOp"},
        {"cas_paybill", "delete", OP + "arap.PaymentDeleteForArApOp"},
        {"cas_paybill", "transrefund", OP + "RefundOrRenoteOp"},
        {"cas_paybill", "transrefund", OP + "ReceivingBillRefundOp"},
        {"cas_paybill", "paytemplate", OP + "PayImpTemplateOp"},
        {"cas_agentpaybill", "beforecommitbe", OP + "AgentPayBeforeCommitBeOp"},
        {"cas_agentpaybill", "pay", OP + "AgentPayPayOP"},
        {"cas_claimcenterbill", "claimaccount", OP + "recclaim.RecClaimToAccountOp"},
        {"cas_claimbill", "save", OP + "recclaim.ClaimBillClaimSaveOp"},
        {"cas_claimbill", "submit", OP + "recclaim.ClaimBillClaimSubmitOp"},
        {"cas_bankvccheck", "autocheck", OP + "checkAcct.BankAutoMatchCheckOp"},
        {"cas_bankstatement", "save", OP + "bankstatement.BankStatementSaveOp", OP + "bankstatement.BankStatementSaveUniquenessCheck"},
        {"cas_bankstatement_manual", "b_save", OP + "BankStatementManualSaveOP"},
        {"cas_bankjournal", "save", OP + "journal.BankJournalSaveOp"},
        {"cas_recbill_refund", "returnmoney", OP + "ReceivingBillRefundOp"},
        {"cas_recbill_refund", "refund", OP + "ReceivingBillRefundOp"},
        {"cas_bankjournaldownload", "download", OP + "journal.BankJournalDownloadOp"},
    };

    private static final String VAL = "kd.fi.cas.validator.";

    /** The validators that an operation's metadata attaches (entity, operation key, validator classes): every run of it adds them first. */
    private static final String[][] VALIDATORS = {
        {"cas_autocalresult", "confirmmatch", VAL + "smartmatch.ConfirmMatchValidator"},
        {"cas_paybill", "paypushchg", VAL + "paymentbill.PaybillChgValidator"},
        {"cas_paybill", "recpushchg", VAL + "paymentbill.PaybillChgValidator"},
        {"cas_paybill", "cancelpay", OP + "arap.PaymentIsSettleValidator"},
        {"cas_paybill", "cancelmatch", VAL + "CancelMatchValidator"},
        {"cas_paybill", "delete", VAL + "PaymentBillDeleteValidator"},
        {"cas_paybill", "pay", VAL + "freeze.PaymentBillFreezeValidator"},
        {"cas_resetinitbalance", "submit", "kd.fi.cas.business.init.CasResetInitBalanceValidator"},
        {"cas_accountcash", "save", VAL + "AccountCashSaveValidator"},
        {"cas_agentpaybill", "submit", VAL + "AgentPayBillSaveOrSubmitValidator", VAL + "agent.AgentDcepSubmitValidator",
            VAL + "settletype.AgentBillSettleTypeValidator"},
        // not BankStatementValidator: it checks the platform import's rows of cas_bankstatement (the unused amount left null), not a save
        // by key of built statements (both amounts set, one 0, as BankStatementManualSaveOP gives them)
        {"cas_bankvccheck", "autocheck", VAL + "BankVCAutoCheckValidator"},
        {"cas_bankvccheck", "balanceadjust", VAL + "BankVcAdjustValidator"},
        {"cas_recbill", "audit", VAL + "BillAutoAuditValidator"},
        {"cas_recbill", "cancelrec", VAL + "RecBillCancelRecForIfmValidator"},
        {"cas_reconciliationrule", "save", VAL + "ReconciliationlRuleValidator"},
        {"cas_balanceadjust", "delete", VAL + "checkAcct.BalanceAdjustUnValidator"},
        {"cas_balanceadjust", "unaudit", VAL + "checkAcct.BalanceAdjustUnValidator"},
        {"cas_bankjournal", "delete", VAL + "journal.BankJournalDeleteValidate"},
        {"cas_mq_record", "replay", VAL + "mqrecord.MqRecordReplayTimeValidator", VAL + "mqrecord.MqRecordReplayValidator"},
        {"cas_payapplyentryfieldext", "save", VAL + "payapply.PayApplyEntryFieldExtValidator"},
        {"cas_claimbill", "audit", VAL + "recclaim.ClaimBillAuditValidator"},
        {"cas_claimcontrol", "save", VAL + "recclaim.ClaimControlSaveValidator"},
        {"cas_claimcenterbill", "pushandsave", VAL + "recclaim.RecClaimPushSaveValidator"},
        {"cas_rec_init", "finishinit", VAL + "recinit.RecInitFinishInitValidator"},
        {"cas_transferapply", "audit", VAL + "transferapply.TransferApplyAuditValidator"},
        {"cas_transferapply", "delete", VAL + "transferapply.TransferApplyDelValidator"},
    };

    /** The operation business rules (as bos_opbizruleset names them) and the classes of their actions. */
    private static final String[][] RULES = {
        {"BankWorkCalControl", "kd.fi.cas.bizrule.bankworkcal.BankWorkCalendarCtrlAction"},
    };

    private OperationPlugins() {
    }

    /**
     * New instances of the validators that the operation's metadata attaches (each through a plug-in that
     * adds it), of the plug-ins of the entity's operation, then the actions of the business rules
     * stored for it (bos_opbizruleset); none when neither lists one (or when their classes are not
     * deployed, as in a part that does not hold them).
     */
    public static List<AbstractOperationServicePlugIn> of(String entity, String operationKey) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String[] row : VALIDATORS) {
            for (int i = 2; row[0].equals(entity) && row[1].equals(operationKey) && i < row.length; i++) {
                add(plugins, row[i]);
            }
        }
        for (String[] row : TABLE) {
            if (row[0].equals(entity) && row[1].equals(operationKey)) {
                for (int i = 2; i < row.length; i++) {
                    add(plugins, row[i]);
                }
            }
        }
        List<String> rules = kd.bos.entity.OpBizRuleSetReader.getOpBizRuleSet(entity, operationKey);
        for (String[] rule : RULES) {
            if (rules.contains(rule[0])) {
                add(plugins, rule[1]);
            }
        }
        return plugins;
    }

    private static void add(List<AbstractOperationServicePlugIn> plugins, String className) {
        try {
            Object created = Class.forName(className).getDeclaredConstructor().newInstance();
            plugins.add(created instanceof AbstractValidator ? Lifecycle.adding((AbstractValidator) created)
                    : (AbstractOperationServicePlugIn) created);
        } catch (ClassNotFoundException notDeployed) {
            // the part holding it is not on this class path
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className + ": " + e, e);
        }
    }
}
