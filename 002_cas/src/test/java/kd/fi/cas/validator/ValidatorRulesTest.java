/*
 * Tests single validators by wrapping each one in an anonymous operation plugin that only adds it.
 * Each runs through the host lifecycle on bills stored in the in-memory DataStore, and the test
 * reads back which pks passed and what messages came out. passed returns just the success pks,
 * while check returns the whole result so messages can be checked. Some tests set up related rows
 * first, such as an org's cashier init, a held mutex lock or a bank transaction detail.
 */
package kd.fi.cas.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.opplugin.Bills;
import kd.fi.cas.validator.common.TxLockValidator;
import kd.fi.cas.validator.paymentbill.PaymentAuditValidator;
import kd.fi.cas.validator.paymentbill.PaymentLCOpenValidator;
import kd.fi.cas.validator.payapply.PayApplyAmountValidator;
import kd.fi.cas.validator.receivingbill.ReceivingIntelRecValidator;

/** The rules of the validators, each run as the only validator of an operation on stored bills. */
class ValidatorRulesTest {

    @BeforeEach
    void clearStore() {
        // Clears the shared store, so each test sees only the bills it stores itself.
        DataStore.clear();
    }

    /** Runs the validator in an operation on the bills; gives the pks of the bills that passed. */
    private static List<Object> passed(AbstractValidator validator, String entity, DynamicObject... bills) {
        // Keeps only the success pks and drops the messages; use check where the text matters.
        return check(validator, entity, bills).getSuccessPkIds();
    }

    private static OperationResult check(AbstractValidator validator, String entity, DynamicObject... bills) {
        // The anonymous plugin adds nothing but the given validator, so the result reflects that
        // validator's rules alone.
        AbstractOperationServicePlugIn op = new AbstractOperationServicePlugIn() {
            @Override
            public void onAddValidators(AddValidatorsEventArgs e) {
                e.addValidator(validator);
            }
        };
        // The operation key is check, and no option is passed.
        return Lifecycle.runOperation(op, entity, "check", bills, null);
    }

    @Test
    void billStatusRules() {
        DynamicObject submitted = Bills.stored("cas_paybill", "billstatus", "B");
        DynamicObject saved = Bills.stored("cas_paybill", "billstatus", "A");
        // PaymentAuditValidator passes only status B, so of B and A only the submitted bill's pk
        // comes back.
        assertEquals(Collections.singletonList(submitted.getPkValue()), passed(new PaymentAuditValidator(), "cas_paybill", submitted, saved));

        DynamicObject savedRec = Bills.stored("cas_recbill", "billstatus", "A");
        DynamicObject auditedRec = Bills.stored("cas_recbill", "billstatus", "C");
        assertEquals(Collections.singletonList(savedRec.getPkValue()), passed(new RecBillDeleteValidator(), "cas_recbill", savedRec, auditedRec));

        DynamicObject paid = Bills.stored("cas_paybill", "billstatus", "D");
        DynamicObject paidByBank = Bills.stored("cas_paybill", "billstatus", "D", "iscommitbe", true);
        DynamicObject audited = Bills.stored("cas_paybill", "billstatus", "C");
        // Of the three bills, only the paid one that was not committed to the bank passes, and the
        // message gives the bank commit reason.
        OperationResult cancel = check(new PaymentCancelPayValidator(), "cas_paybill", paid, paidByBank, audited);
        assertEquals(Collections.singletonList(paid.getPkValue()), cancel.getSuccessPkIds());
        assertTrue(cancel.getValidateResult().getMessage().contains("提交银企的，不能取消付款。"));
    }

    @Test
    void crossBorderPaymentNeedsTheLicence() {
        DynamicObject domestic = Bills.stored("cas_paybill", "iscrosspay", false);
        DynamicObject crossBorder = Bills.stored("cas_paybill", "iscrosspay", true);

        // Nothing in the store grants the licence, so the cross-border bill is refused and the
        // domestic one passes.
        OperationResult result = check(new CrossBorderPayLicenseValidator(), "cas_paybill", domestic, crossBorder);

        assertEquals(Collections.singletonList(domestic.getPkValue()), result.getSuccessPkIds());
        assertTrue(result.getValidateResult().getMessage().contains("未获得跨境支付的许可"));
    }

    @Test
    void orgMustHaveFinishedCashierInit() {
        DynamicObject ready = Bills.stored("bos_org", "name", "Ready");
        DynamicObject fresh = Bills.stored("bos_org", "name", "Fresh");
        // Only Ready gets a cashier init row with isfinishinit true; Fresh has none, and the
        // refusal message names it.
        Bills.stored("cas_cashmgtinit", "org", ready, "isfinishinit", true);
        DynamicObject good = Bills.stored("cas_paybill", "org", ready);
        DynamicObject bad = Bills.stored("cas_paybill", "org", fresh);

        OperationResult result = check(new OrgFinishinitValidator(), "cas_paybill", good, bad);

        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
        assertTrue(result.getValidateResult().getMessage().contains("Fresh"));
    }

    @Test
    void amountRules() {
        // Application rows of 60 and 40 total 100: a business row of 100 passes, 90 is refused for
        // the mismatch, and the zero row is refused before any totals are compared.
        DynamicObject balanced = payApply(new BigDecimal("60"), new BigDecimal("40"), new BigDecimal("100"));
        DynamicObject unbalanced = payApply(new BigDecimal("60"), new BigDecimal("40"), new BigDecimal("90"));
        DynamicObject zero = payApply(BigDecimal.ZERO, new BigDecimal("10"), new BigDecimal("10"));
        assertEquals(Collections.singletonList(balanced.getPkValue()),
                passed(new PayApplyAmountValidator(), "cas_payapplybill", balanced, unbalanced, zero));

        DynamicObject draftType = Bills.stored("bd_settlementtype", "settlementtype", "6");
        // A receipt of 100 against drafts of 70 and 30 balances; 70 alone falls 30 short and is
        // refused.
        DynamicObject matching = recWithDrafts(draftType, "100", "70", "30");
        DynamicObject short_ = recWithDrafts(draftType, "100", "70");
        assertEquals(Collections.singletonList(matching.getPkValue()), passed(new RecDraftSaveValidator(), "cas_recbill", matching, short_));
    }

    @Test
    void letterOfCreditOpeningNeedsItsNumber() {
        DynamicObject lcOpen = Bills.stored("bd_settlementtype", "settlementtype", "16");
        // Both bills share the same settlement type, so only the settle number decides which one
        // passes.
        DynamicObject withNumber = Bills.stored("cas_paybill", "settletype", lcOpen, "settletnumber", "LC-1");
        DynamicObject without = Bills.stored("cas_paybill", "settletype", lcOpen);

        assertEquals(Collections.singletonList(withNumber.getPkValue()), passed(new PaymentLCOpenValidator(), "cas_paybill", withNumber, without));
    }

    @Test
    void quotationIsFilledOrChecked() {
        DynamicObject blank = Bills.stored("cas_paybill", "quotation", "");
        DynamicObject wrong = Bills.stored("cas_paybill", "quotation", "7");

        // The empty quotation passes, while the bill with 7 is refused.
        assertEquals(Collections.singletonList(blank.getPkValue()), passed(new QuotationOpPayOrAgentValidator(), "cas_paybill", blank, wrong));
        // The empty quotation comes back as 0 in the store, so the validator writes into the bill
        // and does not only check it.
        assertEquals("0", DataStore.byId("cas_paybill", blank.getPkValue()).getString("quotation"));
    }

    @Test
    void billBeingPaidIsLocked() {
        DynamicObject free = Bills.stored("cas_paybill", "billno", "P1");
        DynamicObject paying = Bills.stored("cas_paybill", "billno", "P2");
        // Holds the pay mutex for P2 under the key pay plus its pk, as a payment in progress
        // would.
        MutexServiceHelper.batchRequest(Collections.singletonList("pay" + paying.getPkValue()), "cas_paybill", "paylockcas_paybill");
        try {
            OperationResult result = check(new TxLockValidator(), "cas_paybill", free, paying);
            assertEquals(Collections.singletonList(free.getPkValue()), result.getSuccessPkIds());
            assertTrue(result.getValidateResult().getMessage().contains("P2"));
        } finally {
            MutexServiceHelper.batchRelease(Collections.singletonList("pay" + paying.getPkValue()), "cas_paybill", "paylockcas_paybill");
        }
    }

    @Test
    void manualStatementRefusalNamesTheUndatedRow() {
        // Account bank and currency are set, and the one row has a credit amount but no date, so
        // the missing date is what the message reports.
        DynamicObject statement = Bills.of("cas_bankstatement_manual", "accountbank", Bills.stored("bd_accountbanks"),
                "currency", Bills.stored("bd_currency"));
        statement.getDynamicObjectCollection("entryentity").addNew().set("creditamount", BigDecimal.ONE);
        DataStore.put("cas_bankstatement_manual", statement);

        OperationResult result = check(new BankStatementManualSaveValidator(), "cas_bankstatement_manual", statement);

        // The whole message is compared, so both its prefix and its 1-based row number are fixed.
        assertEquals("保存失败，第1行：请填写日期信息。", result.getValidateResult().getMessage());
    }

    @Test
    void validatorNamedByClassIsAttachedAndItsThrownRefusalFailsTheOperation() {
        DynamicObject first = Bills.stored("cas_paybill", "billstatus", "C");
        DynamicObject second = Bills.stored("cas_paybill", "billstatus", "C");

        // Here the operation is named by class rather than built inline. Two bills break the
        // validator's single-bill rule, and that refusal is thrown.
        OperationResult result = Lifecycle.runOperation("kd.fi.cas.validator.paymentbill.PaybillChgValidator", "cas_paybill",
                "paypushchg", new DynamicObject[] {first, second}, null);

        assertFalse(result.isSuccess());
        // The thrown refusal fails both bills, unlike the added messages in the other tests, which
        // fail only their own bill.
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals("请选择单条数据进行支付信息变更。", result.getMessage());
    }

    @Test
    void receiptsFromTransactionDetailsAreEachCheckedAgainstTheirDetail() {
        // One detail with credit 100: the receipt of 90 does not match, the one pointing at pk 999
        // finds no detail, and only the third passes.
        DynamicObject detail = Bills.stored("bei_transdetail", "billno", "TD-1", "creditamount", new BigDecimal("100"));
        DynamicObject wrongAmount = recFromDetail(detail.getPkValue(), "90");
        DynamicObject detailGone = recFromDetail(999L, "100");
        DynamicObject good = recFromDetail(detail.getPkValue(), "100");

        assertEquals(Collections.singletonList(good.getPkValue()),
                passed(new ReceivingIntelRecValidator(), "cas_recbill", wrongAmount, detailGone, good));
    }

    /**
     * Stores an application with two application rows and one business row, as the amount rule
     * needs.
     */
    private static DynamicObject payApply(BigDecimal first, BigDecimal second, BigDecimal business) {
        DynamicObject bill = Bills.of("cas_payapplybill");
        for (BigDecimal amount : Arrays.asList(first, second)) {
            bill.getDynamicObjectCollection("cas_payapplyentry").addNew().set("e_payeeamount", amount);
        }
        bill.getDynamicObjectCollection("cas_businessentry").addNew().set("e_buspayeeamount", business);
        return DataStore.put("cas_payapplybill", bill)[0];
    }

    private static DynamicObject recFromDetail(Object detailId, String received) {
        // Source type bei_intelrec, together with the detail's pk and number, ties the receipt to
        // its transaction detail.
        return Bills.stored("cas_recbill", "basecurrency", Bills.stored("bd_currency"), "actrecamt", new BigDecimal(received),
                "sourcebilltype", "bei_intelrec", "sourcebillid", detailId, "sourcebillnumber", "TD-1");
    }

    private static DynamicObject recWithDrafts(DynamicObject settleType, String received, String... drafts) {
        // Each draft amount becomes a cas_draftinfo row, and the test expects the rows to add up
        // to actrecamt.
        DynamicObject bill = Bills.of("cas_recbill", "settletype", settleType, "actrecamt", new BigDecimal(received));
        for (String amount : drafts) {
            bill.getDynamicObjectCollection("cas_draftinfo").addNew().set("transamount", new BigDecimal(amount));
        }
        return DataStore.put("cas_recbill", bill)[0];
    }
}
