// Stand-in for the tax service's fill-back result: the values that a bill takes back from its tax
// records, header fields by key and entry fields by entry row id, which the fill-back writes onto
// the open bill.
package kd.bos.ext.scmc.taxc;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaxcRecordFillBack {
    private final Map<String, Object> headValues = new LinkedHashMap<>();
    private final Map<Object, Map<String, Object>> entryValues = new LinkedHashMap<>();

    public Map<String, Object> getHeadValues() {
        return headValues;
    }

    /** Entry row id to the values of that row. */
    public Map<Object, Map<String, Object>> getEntryValues() {
        return entryValues;
    }
}
