// Stand-in for the host platform: FormulaEngine, evaluates condition formulas such as "amount >= 100 and (org.number = 'A' or not isdone)": and/or/not, = == <> != > >= < <= like in, + - * /, parentheses, numbers, 'text', true/false/null and (dotted) variables.
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FormulaEngine {

    /** The variable names of the formula, in order of first use. */
    public static String[] extractVariables(String formula) {
        Set<String> vars = new LinkedHashSet<>();
        for (String[] t : tokenize(formula)) {
            if ("id".equals(t[0]) && !isKeyword(t[1])) {
                vars.add(t[1]);
            }
        }
        return vars.toArray(new String[0]);
    }

    /** The formula's value with the variables taken from params (a missing variable is null). */
    public static Object execExcelFormula(String formula, Map<String, Object> params) {
        Parser p = new Parser(tokenize(formula), params);
        Object value = p.or();
        if (p.pos < p.tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + p.tokens.get(p.pos)[1] + "' in formula: " + formula);
        }
        return value;
    }

    private static boolean isKeyword(String word) {
        switch (word.toLowerCase()) {
            case "and": case "or": case "not": case "like": case "in": case "true": case "false": case "null":
                return true;
            default:
                return false;
        }
    }

    private static List<String[]> tokenize(String s) {
        List<String[]> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int j = s.indexOf(c, i + 1);
                if (j < 0) {
                    throw new IllegalArgumentException("Unclosed text in formula: " + s);
                }
                tokens.add(new String[] {"str", s.substring(i + 1, j)});
                i = j + 1;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(new String[] {"num", s.substring(i, j)});
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.' || s.charAt(j) == '$')) {
                    j++;
                }
                tokens.add(new String[] {"id", s.substring(i, j)});
                i = j;
            } else {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if (two.equals("==") || two.equals("<>") || two.equals("!=") || two.equals(">=") || two.equals("<=")
                        || two.equals("&&") || two.equals("||")) {
                    tokens.add(new String[] {"op", two});
                    i += 2;
                } else {
                    tokens.add(new String[] {"op", String.valueOf(c)});
                    i++;
                }
            }
        }
        return tokens;
    }

    private static final class Parser {
        private final List<String[]> tokens;
        private final Map<String, Object> params;
        private int pos;

        Parser(List<String[]> tokens, Map<String, Object> params) {
            this.tokens = tokens;
            this.params = params;
        }

        private boolean accept(String... texts) {
            if (pos < tokens.size()) {
                String t = tokens.get(pos)[1];
                for (String text : texts) {
                    if (t.equalsIgnoreCase(text) && !"str".equals(tokens.get(pos)[0])) {
                        pos++;
                        return true;
                    }
                }
            }
            return false;
        }

        Object or() {
            Object left = and();
            while (accept("or", "||")) {
                Object right = and();
                left = truth(left) || truth(right);
            }
            return left;
        }

        Object and() {
            Object left = not();
            while (accept("and", "&&")) {
                Object right = not();
                left = truth(left) && truth(right);
            }
            return left;
        }

        Object not() {
            if (accept("not", "!")) {
                return !truth(not());
            }
            return compare();
        }

        Object compare() {
            Object left = add();
            if (accept("in")) {
                expect("(");
                boolean found = false;
                do {
                    found |= same(left, add());
                } while (accept(","));
                expect(")");
                return found;
            }
            for (String op : new String[] {"==", "=", "<>", "!=", ">=", "<=", ">", "<", "like"}) {
                if (accept(op)) {
                    Object right = add();
                    switch (op) {
                        case "==": case "=": return same(left, right);
                        case "<>": case "!=": return !same(left, right);
                        case "like": return left != null && right != null && like(String.valueOf(left), String.valueOf(right));
                        default:
                            if (left == null || right == null) {
                                return false;
                            }
                            int c = order(left, right);
                            return ">=".equals(op) ? c >= 0 : "<=".equals(op) ? c <= 0 : ">".equals(op) ? c > 0 : c < 0;
                    }
                }
            }
            return left;
        }

        Object add() {
            Object left = mul();
            while (true) {
                if (accept("+")) {
                    Object right = mul();
                    left = number(left) != null && number(right) != null ? number(left).add(number(right)) : String.valueOf(left) + right;
                } else if (accept("-")) {
                    left = number(left).subtract(number(mul()));
                } else {
                    return left;
                }
            }
        }

        Object mul() {
            Object left = unary();
            while (true) {
                if (accept("*")) {
                    left = number(left).multiply(number(unary()));
                } else if (accept("/")) {
                    left = number(left).divide(number(unary()), 10, BigDecimal.ROUND_HALF_UP);
                } else {
                    return left;
                }
            }
        }

        Object unary() {
            if (accept("-")) {
                return number(unary()).negate();
            }
            return primary();
        }

        Object primary() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("Formula ends too early");
            }
            String[] t = tokens.get(pos++);
            switch (t[0]) {
                case "num":
                    return new BigDecimal(t[1]);
                case "str":
                    return t[1];
                case "id":
                    if ("true".equalsIgnoreCase(t[1])) {
                        return Boolean.TRUE;
                    } else if ("false".equalsIgnoreCase(t[1])) {
                        return Boolean.FALSE;
                    } else if ("null".equalsIgnoreCase(t[1])) {
                        return null;
                    }
                    return params == null ? null : params.get(t[1]);
                default:
                    if ("(".equals(t[1])) {
                        Object v = or();
                        expect(")");
                        return v;
                    }
                    throw new IllegalArgumentException("Unexpected '" + t[1] + "' in formula");
            }
        }

        private void expect(String text) {
            if (!accept(text)) {
                throw new IllegalArgumentException("Expected '" + text + "' in formula");
            }
        }
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && !"false".equalsIgnoreCase(String.valueOf(v)) && !"0".equals(String.valueOf(v));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Object plain(Object v) {
        // A referenced object compares by its pk.
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue();
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** SQL-style like: % for any text, _ for one character; without a % it means "contains". */
    private static boolean like(String text, String pattern) {
        if (!pattern.contains("%") && !pattern.contains("_")) {
            return text.contains(pattern);
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return text.matches(regex.toString());
    }
}
