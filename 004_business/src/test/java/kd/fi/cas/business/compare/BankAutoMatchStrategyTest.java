/*
 * Stores one bank statement crediting 100 and two journals each debiting 100, all with check flag
 * F1. It then runs the comparison engine with a rule group that matches on amount and on
 * bankcheckflag. The engine works on plain maps holding id, amount "100" and flag "F1", while the
 * stored rows carry the debit and credit figures. Exactly one result is expected, and its source
 * id set must hold only the statement.
 */
package kd.fi.cas.business.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.compare.CompareEngine;
import kd.fi.cas.compare.data.CompareRule;
import kd.fi.cas.compare.data.CompareRule.Symbol;
import kd.fi.cas.compare.data.CompareRuleGroup;
import kd.fi.cas.compare.result.CompareResult;

/**
 * Automatic bank check: a statement that matches several journals under a check-flag rule.
 */
class BankAutoMatchStrategyTest {

    /**
     * Every map has the same amount and flag, so the rules cannot tell the two journal rows apart;
     * only the id differs.
     */
    private static Map<String, Object> row(long id) {
        Map<String, Object> row = new HashMap<>();
        row.put(CompareEngine.ID, id);
        row.put("amount", "100");
        row.put("bankcheckflag", "F1");
        return row;
    }

    /**
     * Sets both bankcheckflag and bankcheckflag_tag to F1, alongside the given debit and credit.
     */
    private static void store(String entity, long id, String debit, String credit) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("id", id);
        bill.set("bankcheckflag", "F1");
        bill.set("bankcheckflag_tag", "F1");
        bill.set("debitamount", new BigDecimal(debit));
        bill.set("creditamount", new BigDecimal(credit));
        DataStore.put(bill);
    }

    @Test
    void statementMatchingTwoJournalsByCheckFlagIsMatched() {
        DataStore.clear();
        store("cas_bankstatement", 1L, "0", "100");
        store("cas_bankjournal", 11L, "100", "0");
        store("cas_bankjournal", 12L, "100", "0");
        CompareRuleGroup group = new CompareRuleGroup();
        group.setRuleId(7L);
        // The second rule names bankcheckflag on both sides of the comparison.
        group.setCompareRuleList(Arrays.asList(new CompareRule(Symbol.EQUALS, "amount"),
                new CompareRule(Symbol.EQUALS, "bankcheckflag", "bankcheckflag")));

        // The statement list is passed first and the journal list second; the result's source ids
        // come from the first list.
        List<CompareResult> results = new CompareEngine(Arrays.asList(row(1L)),
                Arrays.asList(row(11L), row(12L)))
                .compare(new BankAutoMatchStrategy(Arrays.asList(group), true));

        assertEquals(1, results.size());
        assertEquals(Collections.singleton(1L), results.get(0).getSrcIdSet());
    }
}
