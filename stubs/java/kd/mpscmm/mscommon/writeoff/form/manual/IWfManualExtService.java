// Stand-in for the maker's manual write-off page extension: the calls the write-off framework makes
// into a form plug-in of a manual write-off page. Every method has a default, as implementers leave
// some out.
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public interface IWfManualExtService {

    /** Adds filters for the bills of an entry; pageDataMap holds "view" and "model". */
    default void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageDataMap) {
    }

    /** The default filter of an entry's filter panel as FilterCondition JSON, or null for none. */
    default String addDefaultPageFilterConditon(IFormView view, String curEntryKey) {
        return null;
    }

    /** The text asking the user to match again, or null for the framework's own. */
    default String wfManualConfirmMessage() {
        return null;
    }

    /** The text shown when the query of a bill (name, number) lacks its required filters, or null. */
    default String wfQueryCheckMessage(String name, String number) {
        return null;
    }
}
