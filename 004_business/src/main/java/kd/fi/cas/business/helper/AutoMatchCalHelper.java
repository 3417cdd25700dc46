package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.compare.CompareEngine;
import kd.fi.cas.compare.data.CompareRule;
import kd.fi.cas.compare.result.CompareResult;
import kd.fi.cas.compare.strategy.MultiRuleOneToOneCompareStrategy;
import kd.fi.cas.enums.MatchBizTypeEnum;

/**
 * The calculation of the automatic match of bank transaction details with the business bills of
 * their org that are not fully matched yet: a detail and a bill are paired one to one when the
 * amounts are equal and the counterparty is the same, else when the amounts alone are equal.
 */
public class AutoMatchCalHelper {

    private static final String TRANS_DETAIL = "bei_transdetail_cas";

    /**
     * For each org, its smart match scheme (cas_smartmatch) with the pairs found among its selected
     * details (the source) and its bills of the business type (the target).
     */
    public static List<Pair<Object, List<CompareResult>>> autoMatchCal(Set<Object> companyPKs,
            Map<Object, List<Object>> tdIdMap, MatchBizTypeEnum biztype) {
        List<Pair<Object, List<CompareResult>>> results = new ArrayList<>(companyPKs.size());
        String[] bill = getBill(biztype);
        // A type with no bill to match gives an empty list, never null.
        if (bill == null) {
            return results;
        }
        boolean isRec = MatchBizTypeEnum.REC == biztype;
        for (Object orgId : companyPKs) {
            List<Object> detailIds = tdIdMap.get(orgId);
            // An org with no selected details gets no entry, so the result can be shorter than
            // companyPKs.
            if (detailIds == null || detailIds.isEmpty()) {
                continue;
            }
            DynamicObjectCollection details = QueryServiceHelper.query(TRANS_DETAIL,
                    "id,debitamount,creditamount,oppunit", new QFilter[]{new QFilter("id", "in", detailIds)});
            List<Map<String, Object>> srcList = new ArrayList<>(details.size());
            for (DynamicObject detail : details) {
                // a receipt answers money received (credit), a payment money paid (debit)
                BigDecimal amount = detail.getBigDecimal(isRec ? "creditamount" : "debitamount");
                srcList.add(row(detail.get("id"), amount, detail.getString("oppunit")));
            }
            // Candidate bills are limited to the org and to matchflag 0 or 2.
            DynamicObjectCollection bills = QueryServiceHelper.query(bill[0],
                    String.join(",", "id", bill[1], bill[2]), new QFilter[]{new QFilter("org", "=", orgId),
                            new QFilter("matchflag", "in", Arrays.asList("0", "2"))});
            List<Map<String, Object>> tarList = new ArrayList<>(bills.size());
            for (DynamicObject bizBill : bills) {
                tarList.add(row(bizBill.get("id"), bizBill.getBigDecimal(bill[1]), bizBill.getString(bill[2])));
            }
            // The rule sets are listed in order of preference: amount and name first, then amount
            // alone.
            List<List<CompareRule>> rules = new ArrayList<>(2);
            rules.add(Arrays.asList(new CompareRule(CompareRule.Symbol.EQUALS, "amount"),
                    new CompareRule(CompareRule.Symbol.EQUALS, "name")));
            rules.add(Arrays.asList(new CompareRule(CompareRule.Symbol.EQUALS, "amount")));
            List<CompareResult> pairs = new CompareEngine(srcList, tarList)
                    .compare(new MultiRuleOneToOneCompareStrategy(rules));
            // getScheme queries once per org and may give null when no enabled scheme fits.
            results.add(Pair.of(getScheme(orgId), pairs));
        }
        return results;
    }

    /**
     * The bill entity with its amount and counterparty fields; null for a type that has none to
     * match here.
     */
    private static String[] getBill(MatchBizTypeEnum biztype) {
        switch (biztype) {
        case REC:
            return new String[]{"cas_recbill", "actrecamt", "payername"};
        case PAY:
            return new String[]{"cas_paybill", "actpayamt", "payeename"};
        case AGENTPAY:
            return new String[]{"cas_agentpaybill", "payamount", "payeename"};
        default:
            return null;
        }
    }

    /**
     * The org's enabled smart match scheme, else a shared one (no org); null when there is none.
     */
    private static Object getScheme(Object orgId) {
        DynamicObjectCollection schemes = QueryServiceHelper.query("cas_smartmatch", "id,org_entry.u_org",
                new QFilter[]{new QFilter("enable", "=", "1")});
        Object shared = null;
        for (DynamicObject scheme : schemes) {
            Object schemeOrg = scheme.get("org_entry.u_org");
            // Ids are compared as strings, so an org id of another numeric type still matches the
            // scheme's org.
            if (schemeOrg != null && String.valueOf(schemeOrg).equals(String.valueOf(orgId))) {
                return scheme.get("id");
            }
            // The first enabled scheme with no org, or org 0, is kept as the fallback; an
            // org-specific scheme found later still wins.
            if (shared == null && (schemeOrg == null || Long.valueOf(0L).equals(schemeOrg))) {
                shared = scheme.get("id");
            }
        }
        return shared;
    }

    private static Map<String, Object> row(Object id, BigDecimal amount, String name) {
        Map<String, Object> row = new HashMap<>(4);
        row.put(CompareEngine.ID, id);
        // Trailing zeros are stripped so that 100.00 and 100 compare equal; a null amount counts
        // as zero.
        row.put("amount", amount == null ? BigDecimal.ZERO : amount.stripTrailingZeros());
        row.put("name", name);
        return row;
    }
}
