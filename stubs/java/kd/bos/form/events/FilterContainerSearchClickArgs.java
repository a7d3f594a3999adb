// Stand-in for the platform's search-click event of a list's filter container: the values the
// user searches by, per field.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> filterValues;

    public FilterContainerSearchClickArgs(Object source, Map<String, Object> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }
}
