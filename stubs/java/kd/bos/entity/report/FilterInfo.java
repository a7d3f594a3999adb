// Stand-in for the platform's report filter: values by filter field, in the order added.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterInfo {
    private final Map<String, Object> items = new LinkedHashMap<>();

    public void addFilterItem(String propName, Object value) {
        items.put(propName, value);
    }

    public Object getValue(String propName) {
        return items.get(propName);
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
