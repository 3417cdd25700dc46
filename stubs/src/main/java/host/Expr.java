// Stand-in for the host platform: a small evaluator of the expressions that filters, query select lists and DataSets take.
package host;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Parses and evaluates expressions such as {@code a = ? or (b >= c and d in (1,2))},
 * {@code case when x = 0 then y else null end}, {@code cast(x as integer)}, {@code a + b * 2}.
 * Names are looked up through the resolver the caller gives; "?" takes the next parameter.
 */
public final class Expr {

    /** A parsed expression node. */
    interface Node {
        Object eval(Function<String, Object> names, Object[] params);
    }

    private static final Map<String, Expr> CACHE = new ConcurrentHashMap<>();

    private final Node root;
    private final List<String> names;

    private Expr(Node root, List<String> names) {
        this.root = root;
        this.names = names;
    }

    public static Expr parse(String text) {
        Expr expr = CACHE.get(text);
        if (expr == null) {
            Parser parser = new Parser(text);
            Node root = parser.expression();
            if (parser.pos < parser.tokens.size()) {
                throw new IllegalArgumentException("cannot read expression: " + text);
            }
            expr = new Expr(root, parser.names);
            CACHE.put(text, expr);
        }
        return expr;
    }

    /** The names (fields) the expression reads. */
    public List<String> names() {
        return names;
    }

    public Object eval(Function<String, Object> names, Object... params) {
        return root.eval(names, params == null ? new Object[0] : params);
    }

    public boolean test(Function<String, Object> names, Object... params) {
        return truth(eval(names, params));
    }

    // ---- values

    static boolean truth(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return value != null && !"".equals(value) && !"0".equals(value) && !"false".equals(value);
    }

    /** A stored value as compared: a referenced object by its pk, a locale text by its text. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    static BigDecimal number(Object value) {
        value = plain(value);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Compares two values as the database would: numbers by value, dates by time, else as text. Null sorts first. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Number || b instanceof Number || a instanceof Date || b instanceof Date) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean same(Object a, Object b) {
        if (plain(a) == null || plain(b) == null) {
            return false;
        }
        return compare(a, b) == 0;
    }

    /** SQL "like": % any text, _ one character; without wildcards, "contains". */
    public static boolean like(Object value, Object pattern, boolean anywhere) {
        value = plain(value);
        if (value == null || pattern == null) {
            return false;
        }
        String text = pattern.toString();
        if (anywhere && text.indexOf('%') < 0) {
            return value.toString().contains(text);
        }
        StringBuilder regex = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value.toString()).matches();
    }

    /** The values of a collection, array or single value. */
    public static List<Object> list(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                items.addAll(list(item));
            }
        } else if (value instanceof Object[]) {
            items.addAll(list(Arrays.asList((Object[]) value)));
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                items.add(java.lang.reflect.Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    public static boolean in(Object value, Object values) {
        for (Object item : list(values)) {
            if (same(value, item)) {
                return true;
            }
        }
        return false;
    }

    static Object arithmetic(char op, Object a, Object b) {
        if (op == '+' && (plain(a) instanceof String || plain(b) instanceof String)
                && (number(a) == null || number(b) == null)) {
            // When one side is non-numeric text, a null on the other side is appended as the text
            // "null", so 'ab' + null gives "abnull", whereas standard SQL gives null for a null
            // operand.
            return String.valueOf(plain(a)) + plain(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x == null || y == null) {
            return null;
        }
        switch (op) {
            case '+':
                return x.add(y);
            case '-':
                return x.subtract(y);
            case '*':
                return x.multiply(y);
            case '/':
                return y.signum() == 0 ? null : x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros();
            default:
                return x.remainder(y);
        }
    }

    static Object cast(Object value, String type) {
        String t = type.toLowerCase();
        BigDecimal n = number(value);
        if (t.startsWith("int")) {
            // intValue drops the fraction and keeps only the low 32 bits, so 2.9 casts to 2 and a
            // value beyond the int range wraps silently, where SQL raises an out-of-range error
            // instead.
            return n == null ? null : n.intValue();
        }
        if (t.equals("long") || t.equals("bigint")) {
            return n == null ? null : n.longValue();
        }
        if (t.startsWith("dec") || t.equals("bigdecimal") || t.equals("numeric")) {
            return n;
        }
        if (t.equals("double") || t.equals("float")) {
            return n == null ? null : n.doubleValue();
        }
        if (t.startsWith("bool")) {
            return truth(value);
        }
        return value == null ? null : String.valueOf(plain(value));
    }

    static Object function(String name, List<Object> args) {
        String f = name.toLowerCase();
        Object first = args.isEmpty() ? null : plain(args.get(0));
        switch (f) {
            case "isnull":
            case "ifnull":
            case "nvl":
            case "coalesce":
                for (Object arg : args) {
                    if (arg != null) {
                        return arg;
                    }
                }
                return null;
            case "abs":
                return number(first) == null ? null : number(first).abs();
            case "round":
                return number(first) == null ? null
                        : number(first).setScale(args.size() > 1 ? number(args.get(1)).intValue() : 0, RoundingMode.HALF_UP);
            case "upper":
                return first == null ? null : first.toString().toUpperCase();
            case "lower":
                return first == null ? null : first.toString().toLowerCase();
            case "len":
            case "length":
                return first == null ? null : first.toString().length();
            case "trim":
                return first == null ? null : first.toString().trim();
            case "concat":
                StringBuilder text = new StringBuilder();
                for (Object arg : args) {
                    text.append(arg == null ? "" : plain(arg));
                }
                return text.toString();
            case "substring":
            case "substr":
                if (first == null) {
                    return null;
                }
                String s = first.toString();
                int from = Math.max(0, number(args.get(1)).intValue() - 1);
                int to = args.size() > 2 ? Math.min(s.length(), from + number(args.get(2)).intValue()) : s.length();
                return from >= s.length() ? "" : s.substring(from, to);
            case "month":
            case "day":
                if (!(first instanceof Date)) {
                    return null;
                }
                java.util.Calendar calendar = java.util.Calendar.getInstance();
                calendar.setTime((Date) first);
                return "month".equals(f) ? calendar.get(java.util.Calendar.MONTH) + 1 : calendar.get(java.util.Calendar.DAY_OF_MONTH);
            case "to_date":
                if (first == null || first instanceof Date) {
                    return first;
                }
                try {
                    String format = args.size() > 1 ? String.valueOf(args.get(1)) : "yyyy-MM-dd";
                    String date = first.toString();
                    return new java.text.SimpleDateFormat(format.length() > date.length() ? format.substring(0, date.length()) : format)
                            .parse(date);
                } catch (java.text.ParseException e) {
                    throw new IllegalArgumentException("to_date cannot read " + first, e);
                }
            default:
                throw new IllegalArgumentException("function not known to the stand-in: " + name);
        }
    }

    // ---- parser

    private static final class Parser {

        final List<String> tokens = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        int pos;
        int paramCount;
        final String text;

        Parser(String text) {
            this.text = text;
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'' || c == '"') {
                    int end = i + 1;
                    StringBuilder s = new StringBuilder();
                    while (end < text.length()) {
                        if (text.charAt(end) == c) {
                            if (end + 1 < text.length() && text.charAt(end + 1) == c) {
                                s.append(c);
                                end += 2;
                                continue;
                            }
                            break;
                        }
                        s.append(text.charAt(end++));
                    }
                    // An unclosed quote raises no error here: the literal simply runs to the end
                    // of the text, where SQL rejects an unterminated literal.
                    tokens.add("'" + s);
                    i = end + 1;
                } else if (Character.isDigit(c)) {
                    int end = i;
                    while (end < text.length() && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.')) {
                        end++;
                    }
                    tokens.add(text.substring(i, end));
                    i = end;
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    int end = i;
                    while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end))
                            || text.charAt(end) == '_' || text.charAt(end) == '.' || text.charAt(end) == '$')) {
                        end++;
                    }
                    tokens.add(text.substring(i, end));
                    i = end;
                } else if (i + 1 < text.length() && Arrays.asList("<>", "!=", ">=", "<=", "==").contains(text.substring(i, i + 2))) {
                    tokens.add(text.substring(i, i + 2));
                    i += 2;
                } else {
                    tokens.add(String.valueOf(c));
                    i++;
                }
            }
        }

        String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        boolean accept(String word) {
            if (peek().equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String word) {
            if (!accept(word)) {
                throw new IllegalArgumentException("expected '" + word + "' at '" + peek() + "' in: " + text);
            }
        }

        Node expression() {
            Node left = and();
            while (accept("or")) {
                Node l = left;
                Node r = and();
                left = (n, p) -> truth(l.eval(n, p)) || truth(r.eval(n, p));
            }
            return left;
        }

        Node and() {
            Node left = not();
            while (accept("and")) {
                Node l = left;
                Node r = not();
                left = (n, p) -> truth(l.eval(n, p)) && truth(r.eval(n, p));
            }
            return left;
        }

        Node not() {
            if (accept("not")) {
                Node inner = not();
                // Under SQL's three-valued logic, NOT of an unknown comparison stays unknown and
                // the row is left out; here a comparison with a null operand gives false, so NOT
                // turns it into true and, for example, not (x > 1) holds for a null x.
                return (n, p) -> !truth(inner.eval(n, p));
            }
            return comparison();
        }

        Node comparison() {
            Node left = sum();
            String op = peek().toLowerCase();
            // No case handles between, which SQL has: after a between token this switch falls to
            // default, the token stays unread, and parsing then throws IllegalArgumentException.
            switch (op) {
                case "=":
                case "==":
                case "<>":
                case "!=":
                case ">":
                case ">=":
                case "<":
                case "<=": {
                    pos++;
                    boolean nullLiteral = peek().equalsIgnoreCase("null");
                    Node right = sum();
                    if (nullLiteral && (op.startsWith("=") || op.equals("<>") || op.equals("!="))) {
                        boolean wantNull = op.startsWith("=");
                        return (n, p) -> (plain(left.eval(n, p)) == null) == wantNull;
                    }
                    return (n, p) -> {
                        Object a = left.eval(n, p);
                        Object b = right.eval(n, p);
                        if (plain(a) == null || plain(b) == null) {
                            return false;
                        }
                        int c = compare(a, b);
                        switch (op) {
                            case ">":
                                return c > 0;
                            case ">=":
                                return c >= 0;
                            case "<":
                                return c < 0;
                            case "<=":
                                return c <= 0;
                            case "<>":
                            case "!=":
                                return c != 0;
                            default:
                                return c == 0;
                        }
                    };
                }
                case "is": {
                    pos++;
                    boolean negate = accept("not");
                    expect("null");
                    return (n, p) -> (plain(left.eval(n, p)) == null) != negate;
                }
                case "not":
                case "in":
                case "like": {
                    pos++;
                    boolean negate = op.equals("not");
                    String what = negate ? tokens.get(pos++).toLowerCase() : op;
                    if (what.equals("like")) {
                        Node pattern = sum();
                        return (n, p) -> like(left.eval(n, p), pattern.eval(n, p), false) != negate;
                    }
                    expect("(");
                    List<Node> items = new ArrayList<>();
                    if (!peek().equals(")")) {
                        do {
                            items.add(expression());
                        } while (accept(","));
                    }
                    expect(")");
                    return (n, p) -> {
                        Object value = left.eval(n, p);
                        if (plain(value) == null) {
                            return false;
                        }
                        List<Object> values = new ArrayList<>();
                        for (Node item : items) {
                            values.add(item.eval(n, p));
                        }
                        // In SQL, x not in (1, null) is unknown when x is not 1, because the
                        // comparison with the null item is unknown; here same gives false for the
                        // null item, so not in gives true.
                        return in(value, values) != negate;
                    };
                }
                default:
                    return left;
            }
        }

        Node sum() {
            Node left = product();
            while (peek().equals("+") || peek().equals("-") || peek().equals("|")) {
                String op = tokens.get(pos++);
                if (op.equals("|")) {
                    expect("|");
                    Node l = left;
                    Node r = product();
                    // A null operand is concatenated as the text "null", so 'a' || null gives
                    // "anull", whereas standard SQL concatenation with a null operand gives null.
                    left = (n, p) -> String.valueOf(plain(l.eval(n, p))) + plain(r.eval(n, p));
                    continue;
                }
                Node l = left;
                Node r = product();
                left = (n, p) -> arithmetic(op.charAt(0), l.eval(n, p), r.eval(n, p));
            }
            return left;
        }

        Node product() {
            Node left = unary();
            while (peek().equals("*") || peek().equals("/") || peek().equals("%")) {
                char op = tokens.get(pos++).charAt(0);
                Node l = left;
                Node r = unary();
                left = (n, p) -> arithmetic(op, l.eval(n, p), r.eval(n, p));
            }
            return left;
        }

        Node unary() {
            if (accept("-")) {
                Node inner = unary();
                return (n, p) -> arithmetic('-', BigDecimal.ZERO, inner.eval(n, p));
            }
            return primary();
        }

        Node primary() {
            String token = peek();
            if (token.isEmpty()) {
                throw new IllegalArgumentException("unexpected end of expression: " + text);
            }
            pos++;
            if (token.equals("(")) {
                Node inner = expression();
                expect(")");
                return inner;
            }
            if (token.equals("?")) {
                int index = paramCount++;
                return (n, p) -> index < p.length ? p[index] : null;
            }
            if (token.startsWith("'")) {
                String value = token.substring(1);
                return (n, p) -> value;
            }
            if (Character.isDigit(token.charAt(0))) {
                Object value = token.contains(".") ? new BigDecimal(token)
                        : token.length() > 9 ? (Object) Long.valueOf(token) : (Object) Integer.valueOf(token);
                return (n, p) -> value;
            }
            String word = token.toLowerCase();
            if (word.equals("null")) {
                return (n, p) -> null;
            }
            if (word.equals("true") || word.equals("false")) {
                Boolean value = Boolean.valueOf(word);
                return (n, p) -> value;
            }
            if (word.equals("case")) {
                return caseWhen();
            }
            if (word.equals("cast")) {
                expect("(");
                Node inner = expression();
                expect("as");
                String type = tokens.get(pos++);
                if (accept("(")) {
                    while (!accept(")")) {
                        pos++;
                    }
                }
                expect(")");
                return (n, p) -> cast(inner.eval(n, p), type);
            }
            if (accept("(")) {
                List<Node> args = new ArrayList<>();
                if (!peek().equals(")")) {
                    do {
                        args.add(expression());
                    } while (accept(","));
                }
                expect(")");
                return (n, p) -> {
                    List<Object> values = new ArrayList<>();
                    for (Node arg : args) {
                        values.add(arg.eval(n, p));
                    }
                    return function(token, values);
                };
            }
            names.add(token);
            return (n, p) -> n.apply(token);
        }

        Node caseWhen() {
            Node subject = peek().equalsIgnoreCase("when") ? null : sum();
            List<Node[]> branches = new ArrayList<>();
            while (accept("when")) {
                Node when = expression();
                expect("then");
                branches.add(new Node[] {when, expression()});
            }
            Node otherwise = accept("else") ? expression() : null;
            expect("end");
            return (n, p) -> {
                Object value = subject == null ? null : subject.eval(n, p);
                for (Node[] branch : branches) {
                    Object when = branch[0].eval(n, p);
                    if (subject == null ? truth(when) : same(value, when)) {
                        return branch[1].eval(n, p);
                    }
                }
                return otherwise == null ? null : otherwise.eval(n, p);
            };
        }
    }
}
