package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform: a condition (=, in, not in, like, >, <) joined by and/or, evaluated in memory.
 * A path entry.field matches when one row of that entry matches; read on a row, the entry's name names the row.
 * QFilter.of(text) keeps the text and is not evaluated.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final String text;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, String text) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.text = text;
    }

    public static QFilter of(String text, Object... params) {
        return new QFilter(null, null, params, text);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean isEvaluable() {
        return text == null && nests.stream().allMatch(nest -> ((QFilter) nest[1]).isEvaluable());
    }

    public boolean test(DynamicObject dataEntity) {
        boolean result = matches(dataEntity, property.split("\\."), 0);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(dataEntity);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean matches(Object current, String[] path, int index) {
        if (current instanceof Collection) {
            return ((Collection<?>) current).stream().anyMatch(row -> matches(row, path, index));
        }
        if (index == path.length || !(current instanceof DynamicObject)) {
            return compare(current);
        }
        DynamicObject dataEntity = (DynamicObject) current;
        if (index < path.length - 1 && path[index].equals(dataEntity.getDynamicObjectType().getName())) {
            return matches(dataEntity, path, index + 1);
        }
        return matches(dataEntity.get(path[index]), path, index + 1);
    }

    private boolean compare(Object actual) {
        String key = key(actual);
        switch (cp.trim().toLowerCase()) {
            case "=":
                return key.equals(key(value));
            case "in":
                return keys().contains(key);
            case "not in":
                return !keys().contains(key);
            case "like":
                return Pattern.matches(Arrays.stream(key(value).split("%", -1)).map(Pattern::quote)
                        .collect(Collectors.joining(".*")), key);
            case ">":
            case "<":
                int order = actual instanceof Date ? ((Date) actual).compareTo((Date) value)
                        : new BigDecimal(key).compareTo(new BigDecimal(key(value)));
                return ">".equals(cp.trim()) ? order > 0 : order < 0;
            // Operators other than the six above throw here, while the platform's QFilter also
            // accepts others, such as >= and <=.
            default:
                throw new IllegalArgumentException("compare " + cp);
        }
    }

    private List<String> keys() {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
        return values.stream().map(QFilter::key).collect(Collectors.toList());
    }

    private static String key(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value);
    }
}
