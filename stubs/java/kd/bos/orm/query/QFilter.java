// Stand-in for the platform's query filter: a condition "property cp value" over a dotted path
// (base data references and entry rows included, e.g. billentry.material.id), with and/or nests
// that change the filter in place, evaluated over DynamicObjects in memory. A path through an
// entry matches when any row matches, unless the query binds the row (see MemoryQuery); through an
// empty entry it is null.
// Comparisons follow the database's view of stored values: base data compares by its id, an unset
// value counts as 0, "" or false against a number, text or boolean, text is compared trimmed, and
// booleans equal "1"/"0".
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryQuery;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern EXPRESSION = Pattern.compile("^\\s*(.+?)\\s*(<>|!=|>=|<=|=|>|<)\\s*(.+?)\\s*$");

    private final String property;
    private final String cp;
    private final Object value;
    private final Object[] params;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, Object[] params) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
        this.params = params;
    }

    /** A filter written as an expression "left op right"; each side is a number, 'text', ? or a path. */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, "expr", null, params);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter like(String property, String pattern) {
        return new QFilter(property, "like", pattern);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {Boolean.FALSE, filter});
        return this;
    }

    /** The property the filter compares (its expression for one written as an expression). */
    public String getProperty() {
        return property;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether an entity passes the filter. */
    public boolean test(DynamicObject entity) {
        return test(entity, Collections.emptyMap());
    }

    /** Whether an entity passes, with the entry rows that a query row has bound by entry path. */
    public boolean test(DynamicObject entity, Map<String, DynamicObject> bound) {
        boolean result = testSelf(entity, bound);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(entity, bound);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject entity, Map<String, DynamicObject> bound) {
        if ("expr".equals(cp)) {
            Matcher m = EXPRESSION.matcher(property);
            if (!m.matches()) {
                throw new IllegalArgumentException("Cannot read filter " + property);
            }
            int[] next = {0};
            List<Object> left = operand(m.group(1), entity, bound, next);
            List<Object> right = operand(m.group(3), entity, bound, next);
            for (Object l : left) {
                for (Object r : right) {
                    if (match(l, m.group(2), r)) {
                        return true;
                    }
                }
            }
            return false;
        }
        for (Object v : values(entity, property, bound)) {
            if (match(v, cp, value)) {
                return true;
            }
        }
        return false;
    }

    private List<Object> operand(String text, DynamicObject entity, Map<String, DynamicObject> bound, int[] next) {
        if ("?".equals(text)) {
            return Collections.singletonList(params[next[0]++]);
        }
        if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
            return Collections.singletonList(text.substring(1, text.length() - 1));
        }
        if (text.matches("-?\\d+(\\.\\d+)?")) {
            return Collections.singletonList(new BigDecimal(text));
        }
        return values(entity, text, bound);
    }

    /** The values of a path; a path through an empty entry gives null, as the database's outer join does. */
    private static List<Object> values(DynamicObject entity, String path, Map<String, DynamicObject> bound) {
        List<Object> values = MemoryQuery.values(entity, path, bound);
        return values.isEmpty() ? Collections.singletonList(null) : values;
    }

    private static boolean match(Object field, String cp, Object value) {
        switch (cp) {
            case "=":
            case "==":
                return same(field, value);
            case "!=":
            case "<>":
                return !same(field, value);
            case ">":
            case ">=":
            case "<":
            case "<=":
                int c = compare(field, value);
                return c != Integer.MIN_VALUE && (c == 0 ? cp.endsWith("=") : cp.startsWith(">") == c > 0);
            case "in":
                return in(field, value);
            case "not in":
                return !in(field, value);
            case "like":
                return like(field, value);
            case "not like":
                return !like(field, value);
            case "is null":
                return blank(field);
            case "is not null":
                return !blank(field);
            default:
                throw new IllegalArgumentException("Unknown compare type " + cp);
        }
    }

    private static boolean in(Object field, Object values) {
        for (Object v : list(values)) {
            if (same(field, v)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> list(Object values) {
        List<Object> list = new ArrayList<>();
        if (values instanceof Collection) {
            list.addAll((Collection<?>) values);
        } else if (values != null && values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                list.add(Array.get(values, i));
            }
        } else {
            list.add(values);
        }
        return list;
    }

    private static boolean like(Object field, Object pattern) {
        if (field == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return normal(field).toString().matches("(?s)" + regex);
    }

    private static boolean blank(Object field) {
        Object v = normal(field);
        return v == null || "".equals(v);
    }

    /** The stored form of a value: base data by id, numbers as decimals, text trimmed. */
    private static Object normal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String || v instanceof Character) {
            return v.toString().trim();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    /** The value an unset field has beside a value of this kind. */
    private static Object unset(Object other) {
        if (other instanceof BigDecimal) {
            return BigDecimal.ZERO;
        }
        if (other instanceof String) {
            return "";
        }
        if (other instanceof Boolean) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static boolean same(Object a, Object b) {
        a = normal(a);
        b = normal(b);
        if (a == null) {
            a = unset(b);
        }
        if (b == null) {
            b = unset(a);
        }
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return flag(a).equals(flag(b));
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = decimal(a);
            BigDecimal y = decimal(b);
            return x != null && y != null ? x.compareTo(y) == 0 : a.toString().equals(b.toString());
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    private static String flag(Object v) {
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) ? "1" : "false".equalsIgnoreCase(s) ? "0" : s;
    }

    private static BigDecimal decimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return new BigDecimal(v.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Order of field against value; Integer.MIN_VALUE when they cannot be ordered (never matches). */
    private static int compare(Object field, Object value) {
        Object a = normal(field);
        Object b = normal(value);
        if (a == null) {
            a = unset(b);
        }
        if (a == null || b == null) {
            return Integer.MIN_VALUE;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = decimal(a);
        BigDecimal y = decimal(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("expr".equals(cp) ? property
                : property + " " + cp + (value == null ? "" : " " + list(value)));
        for (Object[] nest : nests) {
            s.insert(0, "(").append((Boolean) nest[0] ? " and " : " or ").append(nest[1]).append(")");
        }
        return s.toString();
    }
}
