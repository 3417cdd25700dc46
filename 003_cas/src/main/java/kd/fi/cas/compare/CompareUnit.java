/*
 * Holds one comparison rule together with the source and target property values it reads, and
 * works out which source rows match which target rows under that rule. fromPropValList builds one
 * unit per rule by pooling every value whose property name equals the rule's source or target
 * property. compare then fills the result list, and skip empties it. Equality rules group rows by
 * a normalized key, so one result can join many sources with many targets. Every other symbol
 * tests each source against each target and yields one result per matched source row.
 */
package kd.fi.cas.compare;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.fi.cas.compare.data.CompareData;
import kd.fi.cas.compare.data.ComparePropValue;
import kd.fi.cas.compare.data.CompareRule;
import kd.fi.cas.compare.result.CompareUnitResult;

/**
 * 比对单元：一条比对规则，以及该规则源属性与目标属性的全部取值
 */
public class CompareUnit {
    /**
     * Milliseconds in 24 hours, used to turn a date gap into whole days.
     */
    private static final long DAY_MILLIS = 24L * 3600 * 1000;
    /**
     * Matches plain decimal text with a point and digits on at least one side, such as -12.50, 3.
     * or .5. It does not match 1e3 or 1,000.50.
     */
    private static final java.util.regex.Pattern DECIMAL = java.util.regex.Pattern.compile("-?\\d*\\.\\d+|-?\\d+\\.\\d*");

    private final CompareRule compareRule;
    private final Set<ComparePropValue> srcValList;
    private final Set<ComparePropValue> tarValList;
    /**
     * Filled by compare and cleared by skip; callers hold this same list object, so its content
     * changes with each call.
     */
    private final List<CompareUnitResult> result = new ArrayList<>();

    public CompareUnit(CompareRule compareRule, Set<ComparePropValue> srcValList, Set<ComparePropValue> tarValList) {
        this.compareRule = compareRule;
        this.srcValList = srcValList;
        this.tarValList = tarValList;
    }

    /**
     * 按规则顺序为每条规则生成一个比对单元，取值为数据的拷贝
     */
    public static List<CompareUnit> fromPropValList(List<CompareData> srcDataList, List<CompareData> tarDataList,
                                                    List<CompareRule> ruleList) {
        List<CompareUnit> units = new ArrayList<>();
        // A null rule list yields no units.
        if (ruleList == null) {
            return units;
        }
        for (CompareRule rule : ruleList) {
            units.add(new CompareUnit(rule, findValues(srcDataList, rule.getPropNameSrc()),
                    findValues(tarDataList, rule.getPropNameTgt())));
        }
        return units;
    }

    private static Set<ComparePropValue> findValues(List<CompareData> dataList, String propName) {
        // Values from every data entry with the same property name are merged. Equality is
        // property name plus row id, so addAll drops a second value for a row that is already
        // present and keeps the first.
        Set<ComparePropValue> values = new HashSet<>();
        for (CompareData data : dataList) {
            if (Objects.equals(propName, data.getPropName())) {
                values.addAll(data.getPropValues());
            }
        }
        return values;
    }

    public CompareRule getCompareRule() {
        return compareRule;
    }

    public Set<ComparePropValue> getSrcValList() {
        return srcValList;
    }

    public Set<ComparePropValue> getTarValList() {
        return tarValList;
    }

    public List<CompareUnitResult> getResult() {
        return result;
    }

    /**
     * 无可比对数据时跳过：本单元无匹配结果
     */
    public void skip() {
        result.clear();
    }

    /**
     * 按规则符号比对源值与目标值。相等比对按值分组（多对多），其余按源行逐条给出匹配的目标行。
     */
    public void compare() {
        // Clearing first means a repeated call does not add to earlier results.
        result.clear();
        // A missing symbol is treated as EQUALS.
        if (compareRule.getSymbol() == null || compareRule.getSymbol() == CompareRule.Symbol.EQUALS) {
            Map<Object, CompareUnitResult> groups = new LinkedHashMap<>();
            for (ComparePropValue src : srcValList) {
                // Example: sources A=100.00 and B=100 share the key "100" and form one group. A
                // target C="100.0" then joins that group, giving {A,B}→{C}.
                groups.computeIfAbsent(equalsKey(src.getData()), k -> new CompareUnitResult())
                        .getSrcIdSet().add(src.getId());
            }
            for (ComparePropValue tar : tarValList) {
                // A target whose key has no source group is ignored.
                CompareUnitResult group = groups.get(equalsKey(tar.getData()));
                if (group != null) {
                    group.getTarIdSet().add(tar.getId());
                }
            }
            // Groups with sources but no target are dropped. The rest keep the order in which
            // their first source was met.
            for (CompareUnitResult group : groups.values()) {
                if (!group.getTarIdSet().isEmpty()) {
                    result.add(group);
                }
            }
            return;
        }
        // Each source row is tested against every target, and each result holds exactly one source
        // id.
        for (ComparePropValue src : srcValList) {
            Set<Object> tarIds = new HashSet<>();
            for (ComparePropValue tar : tarValList) {
                if (match(src.getData(), tar.getData())) {
                    tarIds.add(tar.getId());
                }
            }
            if (!tarIds.isEmpty()) {
                Set<Object> srcIds = new HashSet<>();
                srcIds.add(src.getId());
                result.add(new CompareUnitResult(srcIds, tarIds));
            }
        }
    }

    private boolean match(Object src, Object tar) {
        Object extraVal = compareRule.getExtraVal();
        // A null value becomes the four-letter text null here, not an empty string.
        String srcStr = String.valueOf(src).trim();
        String tarStr = String.valueOf(tar).trim();
        switch (compareRule.getSymbol()) {
            case STR_MATCH:
                // Blank text never matches, because an empty string is contained in every string.
                if (srcStr.isEmpty() || tarStr.isEmpty()) {
                    return false;
                }
                // 1: 源包含目标；-1: 目标包含源；其它: 任一方包含另一方
                int mode = extraVal == null ? 0 : Integer.parseInt(extraVal.toString());
                if (mode > 0) {
                    return srcStr.contains(tarStr);
                } else if (mode < 0) {
                    return tarStr.contains(srcStr);
                }
                // Mode 0 or a null extra value: "ab" matches "abc" in either direction.
                return srcStr.contains(tarStr) || tarStr.contains(srcStr);
            case DATE_DIFF:
                // Dates come either from Date objects or from the first ten characters of text in
                // yyyy-MM-dd form.
                Date srcDate = toDate(src);
                Date tarDate = toDate(tar);
                if (srcDate == null || tarDate == null) {
                    return false;
                }
                // Integer division truncates the gap. A gap of 47 hours is 1 day, so it matches
                // with extra value 1; a gap of 48 hours is 2 days, so it does not.
                long days = Math.abs(srcDate.getTime() - tarDate.getTime()) / DAY_MILLIS;
                // A null extra value allows only gaps under 24 hours.
                return days <= (extraVal == null ? 0 : Integer.parseInt(extraVal.toString()));
            case CONST:
                // Both sides must equal the constant text. With a null extra value, the constant
                // is the text null.
                String constVal = String.valueOf(extraVal);
                return constVal.equals(srcStr) && constVal.equals(tarStr);
            case NUM_LT:
                // Null values never match. Empty text compares as zero, and text that is not a
                // number makes new BigDecimal throw NumberFormatException.
                if (src == null || tar == null) {
                    return false;
                }
                // compareTo ignores scale, so 1.0 is not less than 1.00.
                return toNumber(srcStr).compareTo(toNumber(tarStr)) < 0;
            case NUM_GT:
                if (src == null || tar == null) {
                    return false;
                }
                return toNumber(srcStr).compareTo(toNumber(tarStr)) > 0;
            case CONTAINS:
                // 一方按分隔符拆开的各值中包含另一方的值，如对账标识"a,b"包含"a"
                String sep = extraVal == null ? "," : extraVal.toString();
                // The check runs both ways: with separator ",", source "a" matches target "a,b",
                // and source "a,b" matches target "a".
                return splitContains(tarStr, srcStr, sep) || splitContains(srcStr, tarStr, sep);
            default:
                // Any other symbol falls back to the normalized equality key.
                return Objects.equals(equalsKey(src), equalsKey(tar));
        }
    }

    private static boolean splitContains(String joined, String value, String sep) {
        // Pattern.quote makes the separator literal, so "." or "|" splits on that character only.
        // split also drops trailing empty parts.
        for (String part : joined.split(java.util.regex.Pattern.quote(sep))) {
            // Parts are trimmed, and the value was already trimmed by the caller, so "a, b"
            // contains "b".
            if (part.trim().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static Object equalsKey(Object data) {
        // Numbers map to plain text without trailing zeros, so 100.00 and 1E+2 both become "100".
        if (data instanceof BigDecimal) {
            return ((BigDecimal) data).stripTrailingZeros().toPlainString();
        }
        if (data instanceof Number) {
            // Other Number types go through their toString; a Double of 1.5 becomes "1.5".
            return new BigDecimal(data.toString()).stripTrailingZeros().toPlainString();
        }
        if (data instanceof String) {
            String text = ((String) data).trim();
            // 金额文本(含小数点)按数值比较，如 100.00 与 100 相等；编号等其它文本按原文比较
            if (text.indexOf('.') >= 0 && DECIMAL.matcher(text).matches()) {
                return new BigDecimal(text).stripTrailingZeros().toPlainString();
            }
            // Text without a point stays as written. "100" shares the key "100" with the number
            // 100, but "00100" does not.
            return text;
        }
        // Other types, including Date and null, are compared with their own equals.
        return data;
    }

    private static BigDecimal toNumber(String value) {
        // Empty text counts as zero.
        return value.isEmpty() ? BigDecimal.ZERO : new BigDecimal(value);
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        String str = String.valueOf(value).trim();
        // Text shorter than yyyy-MM-dd cannot hold a date, so it yields null; a null value becomes
        // "null" and also ends here.
        if (str.length() < 10) {
            return null;
        }
        try {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe.
            // Default lenient parsing rolls over out-of-range parts such as month 13.
            return new SimpleDateFormat("yyyy-MM-dd").parse(str.substring(0, 10));
        } catch (ParseException e) {
            return null;
        }
    }
}
