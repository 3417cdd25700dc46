/*
 * Checks CompareEngine with StandardCompareStrategy on small in-memory rows. Each row is a map
 * holding the engine's ID key plus field values; match runs the engine and turns its results into
 * a map from target id to the set of matched source ids, so a target missing from the map matched
 * nothing. The tests cover combined rules, numerically equal text, the direction of fuzzy text
 * matching, flags gathered across entry rows and the ways empty values may match.
 */
package kd.fi.cas.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.fi.cas.compare.data.CompareRule;
import kd.fi.cas.compare.data.CompareRule.Symbol;
import kd.fi.cas.compare.result.CompareResult;
import kd.fi.cas.compare.strategy.StandardCompareStrategy;

class CompareEngineTest {

    /**
     * kv alternates field name and value, so an odd count throws ArrayIndexOutOfBoundsException,
     * and a repeated name keeps its last value.
     */
    private static Map<String, Object> row(Object id, Object... kv) {
        Map<String, Object> row = new HashMap<>();
        row.put(CompareEngine.ID, id);
        for (int i = 0; i < kv.length; i += 2) {
            row.put((String) kv[i], kv[i + 1]);
        }
        return row;
    }

    /** Target id -> matched source ids. */
    private static Map<Object, Set<Object>> match(List<Map<String, Object>> src, List<Map<String, Object>> tar, CompareRule... rules) {
        List<CompareResult> results = new CompareEngine(src, tar).compare(new StandardCompareStrategy(Arrays.asList(rules)));
        // A target named in several results collects the union of their source ids.
        Map<Object, Set<Object>> byTarget = new HashMap<>();
        for (CompareResult r : results) {
            for (Object t : r.getTarIdSet()) {
                byTarget.computeIfAbsent(t, k -> new HashSet<>()).addAll(r.getSrcIdSet());
            }
        }
        return byTarget;
    }

    private static Set<Object> ids(Object... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    void statementRowsMatchJournalRowsOnEveryRuleOfTheGroup() {
        List<Map<String, Object>> statements = Arrays.asList(
                row(1L, "amount", "100", "bizdate", "2026-01-05"),
                row(2L, "amount", "200", "bizdate", "2026-01-05"));
        List<Map<String, Object>> journals = Arrays.asList(
                row(11L, "amount", "100", "bookdate", "2026-01-06"),
                row(12L, "amount", "200", "bookdate", "2026-02-01"),
                row(13L, "amount", "300", "bookdate", "2026-01-05"));
        Map<Object, Set<Object>> result = match(statements, journals,
                new CompareRule(Symbol.EQUALS, "amount"),
                new CompareRule(Symbol.DATE_DIFF, 2, "bizdate", "bookdate"));
        // Only journal 11 matches: same amount as statement 1 and one day from 2026-01-05, within
        // the 2 allowed. Journal 12 has statement 2's amount but is 27 days off, and journal 13's
        // amount matches no statement.
        assertEquals(1, result.size());
        assertEquals(ids(1L), result.get(11L));
    }

    @Test
    void equalValuesMatchAsOneGroupOnBothSides() {
        Map<Object, Set<Object>> result = match(
                Arrays.asList(row(1L, "amount", "100.00"), row(2L, "amount", "100")),
                Arrays.asList(row(11L, "amount", "100"), row(12L, "amount", "100.0"), row(13L, "amount", "99")),
                new CompareRule(Symbol.EQUALS, "amount"));
        // 100.00, 100 and 100.0 compare equal, so both statements match both journals as one
        // group, while 99 matches none.
        assertEquals(ids(1L, 2L), result.get(11L));
        assertEquals(ids(1L, 2L), result.get(12L));
        assertEquals(2, result.size());
    }

    @Test
    void fuzzyTextMatchFollowsItsDirection() {
        List<Map<String, Object>> src = Arrays.asList(row(1L, "desc", "rent"));
        List<Map<String, Object>> tar = Arrays.asList(row(11L, "desc", "rent for May"), row(12L, "desc", "re"));
        // With -1 the source text must lie inside the target's ("rent" in "rent for May"); with 1
        // the target's must lie inside the source's ("re" in "rent"); 0 accepts either.
        assertEquals(ids(11L), match(src, tar, new CompareRule(Symbol.STR_MATCH, -1, "desc", "desc")).keySet());
        assertEquals(ids(12L), match(src, tar, new CompareRule(Symbol.STR_MATCH, 1, "desc", "desc")).keySet());
        assertEquals(ids(11L, 12L), match(src, tar, new CompareRule(Symbol.STR_MATCH, 0, "desc", "desc")).keySet());
    }

    @Test
    void checkFlagIsFoundAmongTheFlagsOfAJournalsEntries() {
        // Two entry rows of journal 11 carry flags a and b; the engine joins them to "a,b".
        List<Map<String, Object>> journals = new ArrayList<>(Arrays.asList(
                row(11L, CompareEngine.ENTRY_FLAG, "a"),
                row(11L, CompareEngine.ENTRY_FLAG, "b"),
                row(12L, CompareEngine.ENTRY_FLAG, "c")));
        // The rule's second argument is the separator: "b" is one of journal 11's joined flags
        // "a,b" but not journal 12's "c".
        Map<Object, Set<Object>> result = match(Arrays.asList(row(1L, "bankcheckflag", "b")), journals,
                new CompareRule(Symbol.CONTAINS, ",", "bankcheckflag", CompareEngine.ENTRY_FLAG));
        assertEquals(ids(11L), result.keySet());
    }

    @Test
    void emptyValuesMatchOnlyAsTheRuleAllows() {
        List<Map<String, Object>> src = Arrays.asList(row(1L, "payer", ""), row(2L, "payer", "ACME"));
        List<Map<String, Object>> tar = Arrays.asList(row(11L, "payer", null), row(12L, "payer", "ACME"));
        CompareRule plain = new CompareRule(Symbol.EQUALS, "payer");
        // By default the empty payer of source 1 and the null payer of target 11 match nothing,
        // leaving only the two ACME rows.
        assertEquals(ids(12L), match(src, tar, plain).keySet());

        CompareRule bothEmpty = new CompareRule(Symbol.EQUALS, "payer");
        // With allNullMatch, "" and null count as equal, so 1 pairs with 11 while 2 still pairs
        // with 12.
        bothEmpty.setAllNullMatch(true);
        Map<Object, Set<Object>> result = match(src, tar, bothEmpty);
        assertEquals(ids(1L), result.get(11L));
        assertEquals(ids(2L), result.get(12L));

        // The final constructor flag lets an empty value match any value: source 1 with an empty
        // payer also reaches 12, and target 11 with a null payer also takes source 2.
        CompareRule emptyMatchesAny = new CompareRule(Symbol.EQUALS, null, "payer", "payer", true);
        result = match(src, tar, emptyMatchesAny);
        assertTrue(result.get(12L).containsAll(ids(1L, 2L)));
        assertTrue(result.get(11L).contains(2L));
    }
}
