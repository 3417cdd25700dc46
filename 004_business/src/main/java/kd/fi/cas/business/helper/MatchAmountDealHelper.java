package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.enums.AutoMatchFlagEnum;

/**
 * Matched and unmatched amounts and match flags of the bills that bank transactions are matched
 * with.
 */
public class MatchAmountDealHelper {

    /**
     * The bill types a transaction can be matched with.
     */
    public static final List<String> BUSINESS_TYPE = Arrays.asList("cas_paybill", "cas_paybill_synonym",
            "cas_paybill_spanmainpart", "cas_paybill_dcep", "cas_recbill", "cas_agentpaybill", "cas_exchangebill");

    /**
     * The bill types matched as a whole bill (by their header amounts).
     */
    public static final List<String> A_BUSINESS_TYPE = Arrays.asList("cas_paybill", "cas_recbill");

    /**
     * Adds a matched amount to a bill or an entry row: the fields prefix + "matchamount",
     * "unmatchamount", "matchflag" and "matcherrmsg" of target are set anew.
     */
    public static void dealWithMatchProperty(DynamicObject target, DynamicObject bill, BigDecimal amount,
            String prefix) {
        String matchProp = prefix + "matchamount";
        String unMatchProp = prefix + "unmatchamount";
        // A null amount adds nothing. The target's current matched and unmatched amounts are the
        // base for the new ones.
        Map<String, Object> result = AutoMatchHelper.getMatchAmount(amount == null ? BigDecimal.ZERO : amount,
                target.getBigDecimal(matchProp), target.getBigDecimal(unMatchProp));
        // All four fields are written together, so the amounts, the flag and the message stay
        // consistent with one another.
        target.set(matchProp, result.get("matchAmount"));
        target.set(unMatchProp, result.get("unMatchAmount"));
        target.set(prefix + "matchflag", result.get("matchFlag"));
        target.set(prefix + "matcherrmsg", result.get("matchFlagMsg"));
    }

    /**
     * After rows of a bill were matched, its header follows them: an agent pay bill sums its
     * rows' matched amounts, an exchange bill takes its flag from the buy, sell and fee flags.
     */
    public static void matchManyToOne(DynamicObject bill, String kind, BigDecimal amount, String billType) {
        // Only agent pay and exchange bills are updated here; other bill types are left as they
        // are.
        if ("cas_agentpaybill".equals(billType)) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
            BigDecimal matched = BigDecimal.ZERO;
            BigDecimal unMatched = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                // The header totals are summed afresh from every row rather than adjusted, so
                // repeating the call gives the same result. A null row amount throws.
                matched = matched.add(row.getBigDecimal("entrymatchamount"));
                unMatched = unMatched.add(row.getBigDecimal("entryunmatchamount"));
            }
            bill.set("matchamount", matched);
            bill.set("unmatchamount", unMatched);
            bill.set("matchflag", flagOf(matched, unMatched));
        } else if ("cas_exchangebill".equals(billType)) {
            updataExchangeBill(bill);
        }
    }

    /**
     * The header flag of an exchange bill: matched when every part to match (buy, sell, fee) is
     * matched, unmatched when none is, partly matched otherwise. Parts that need no match are left
     * out.
     */
    public static void updataExchangeBill(DynamicObject bill) {
        int parts = 0;
        int matched = 0;
        int unMatched = 0;
        for (String part : new String[]{"buy", "sell", "fee"}) {
            String flag = bill.getString(part + "matchflag");
            // A part with no flag or NONEED is not counted. A counted flag other than ALL or NONE
            // adds to neither tally: buy ALL, sell NONE and fee NONEED give SOME.
            if (flag == null || AutoMatchFlagEnum.NONEED.getValue().equals(flag)) {
                continue;
            }
            parts++;
            if (AutoMatchFlagEnum.ALL.getValue().equals(flag)) {
                matched++;
            } else if (AutoMatchFlagEnum.NONE.getValue().equals(flag)) {
                unMatched++;
            }
        }
        String flag;
        // When no part needs matching, the bill itself needs none.
        if (parts == 0) {
            flag = AutoMatchFlagEnum.NONEED.getValue();
        } else if (matched == parts) {
            flag = AutoMatchFlagEnum.ALL.getValue();
        } else if (unMatched == parts) {
            flag = AutoMatchFlagEnum.NONE.getValue();
        } else {
            flag = AutoMatchFlagEnum.SOME.getValue();
        }
        bill.set("matchflag", flag);
    }

    private static String flagOf(BigDecimal matched, BigDecimal unMatched) {
        // Zero matched gives NONE even when the unmatched amount is also zero, never ALL.
        if (matched.signum() == 0) {
            return AutoMatchFlagEnum.NONE.getValue();
        }
        return unMatched.signum() == 0 ? AutoMatchFlagEnum.ALL.getValue() : AutoMatchFlagEnum.SOME.getValue();
    }
}
