// Stand-in for the platform's filter of a list to show: a main filter and a list of more filters,
// all of which the shown rows must pass.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Replaces the filters with these; the list kept is its own, so more can be added later. */
    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters);
    }

    /** The main filter and the others together. */
    public List<QFilter> getAllFilters() {
        List<QFilter> all = new ArrayList<>(qFilters);
        if (filter != null) {
            all.add(0, filter);
        }
        return all;
    }

    @Override
    public String toString() {
        return getAllFilters().toString();
    }
}
