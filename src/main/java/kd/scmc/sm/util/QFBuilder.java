package kd.scmc.sm.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects filter conditions that all have to hold, for the platform's QFilter[] arguments.
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }
}
