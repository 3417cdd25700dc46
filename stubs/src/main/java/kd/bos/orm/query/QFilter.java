// Stand-in for the host platform: QFilter (a query condition "property cp value" with AND/OR nested conditions; host.Filters evaluates it on stored rows).
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String AND = "AND";
    public static final String OR = "OR";

    private String property;
    private String cp;
    private Object value;
    /** Set for QFilter.of: an expression with "?" parameters. */
    private String expression;
    private Object[] parameters;
    /** Set for sqlExpress: the value is an expression on the same row. */
    private boolean valueIsExpression;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** A condition written as an expression ("a = ? or b >= ?") with its parameters. */
    public static QFilter of(String expression, Object... parameters) {
        QFilter filter = new QFilter(null, null, null);
        filter.expression = expression;
        filter.parameters = parameters;
        return filter;
    }

    /** A condition whose value is an expression on the same row ("arrivalamount > flockamount"). */
    public static QFilter sqlExpress(String property, String cp, String expression) {
        QFilter filter = new QFilter(property, cp, expression);
        filter.valueIsExpression = true;
        return filter;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(this, AND, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(this, OR, filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Puts a condition first among the nested ones. */
    public QFilter addFirstNest(QFilter filter, String op) {
        nests.add(0, new QFilterNest(this, op, filter));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public String getExpression() {
        return expression;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public boolean isValueExpression() {
        return valueIsExpression;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** Makes this condition always true ("1 = 1"); the nested conditions stay. */
    public void maskCurrent() {
        property = "1";
        cp = QCP.equals;
        value = 1;
        expression = null;
        valueIsExpression = false;
    }

    /** The nested conditions; with {@code recursive}, also those nested in them. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            if (recursive) {
                all.addAll(nest.getFilter().getNests(true));
            }
        }
        return all;
    }

    public void clearNests() {
        nests.clear();
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        copy.expression = expression;
        copy.parameters = parameters;
        copy.valueIsExpression = valueIsExpression;
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(copy, nest.getOp(), nest.getFilter().copy()));
        }
        return copy;
    }

    public String toSerializedString() {
        return com.alibaba.fastjson.JSON.toJSONString(host.Filters.toMap(this));
    }

    public static QFilter fromSerializedString(String text) {
        return host.Filters.fromMap(com.alibaba.fastjson.JSON.parseObject(text));
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        if (expression != null) {
            text.append('(').append(expression).append(')');
            if (parameters != null && parameters.length > 0) {
                text.append(Arrays.toString(parameters));
            }
        } else {
            text.append(property).append(' ').append(cp);
            if (!QCP.is_null.equals(cp) && !QCP.is_notnull.equals(cp)) {
                text.append(' ').append(valueText());
            }
        }
        for (QFilterNest nest : nests) {
            text.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return text.toString();
    }

    private String valueText() {
        if (value instanceof Object[]) {
            return Arrays.toString((Object[]) value);
        }
        if (value instanceof String && !valueIsExpression) {
            return "'" + value + "'";
        }
        return String.valueOf(value);
    }

    /** A condition joined to its parent with AND or OR. */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final QFilter parent;
        private final String op;
        private final QFilter filter;

        public QFilterNest(QFilter parent, String op, QFilter filter) {
            this.parent = parent;
            this.op = op;
            this.filter = filter;
        }

        public QFilter getParent() {
            return parent;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }
}
