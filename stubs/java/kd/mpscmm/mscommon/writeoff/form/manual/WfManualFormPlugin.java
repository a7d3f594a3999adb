// Stand-in for the maker's manual write-off page (its own form logic, listed first among the page's
// plug-ins in the metadata): the page's "query" and "wfmanual" operations, run in afterDoOperation
// once no plug-in has cancelled them, calling the page's IWfManualExtService plug-ins.
// query: the page's write-off type (writeofftype) names its bills in writeoffbillentry, the first
// for entry_a and the second for entry_b, each with its org field (orgfield), date field
// (datefield) and write-off field (wffield). An entry lists the stored bills of its bill that pass
// the page filter of the entry (addDefaultPageFilterConditon) and the bill filters (addBillFilter);
// a query without a filter on the org field and on the date field shows wfQueryCheckMessage and
// lists nothing. Page field "<f>_a" takes the bill's field "<f>", from the header or from the rows
// of the entry that holds it (a page row per entry row), and "<f>_cur_a" starts at "<f>".
// wfmanual: when the selected rows' sums of "<wffield>_cur_a" and "<wffield>_cur_b" differ, the user
// is asked with wfManualConfirmMessage (else this page's own text), the operation fails and
// nothing is written off.
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WfManualFormPlugin extends AbstractFormPlugin {
    private static final String[] ENTRIES = {"entry_a", "entry_b"};

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        DynamicObject type = (DynamicObject) getModel().getValue("writeofftype");
        List<DynamicObject> bills = type == null ? Collections.emptyList()
                : type.getDynamicObjectCollection("writeoffbillentry");
        if ("query".equals(e.getOperateKey())) {
            for (int i = 0; i < ENTRIES.length; i++) {
                getModel().deleteEntryData(ENTRIES[i]);
                if (i < bills.size()) {
                    query(ENTRIES[i], bills.get(i));
                }
                getView().updateView(ENTRIES[i]);
            }
        } else if ("wfmanual".equals(e.getOperateKey()) && bills.size() > 1
                && sum(ENTRIES[0], bills.get(0)).compareTo(sum(ENTRIES[1], bills.get(1))) != 0) {
            String message = null;
            for (IWfManualExtService ext : extensions()) {
                message = message != null ? message : ext.wfManualConfirmMessage();
            }
            getView().showConfirm(message != null ? message : "匹配双方本次核销的数量或金额不相等，请重新选择。", MessageBoxOptions.OK);
            e.getOperationResult().setSuccess(false);
        }
    }

    private List<IWfManualExtService> extensions() {
        List<IWfManualExtService> found = new ArrayList<>();
        for (Object plugin : ((FormView) getView()).getPlugins()) {
            if (plugin instanceof IWfManualExtService) {
                found.add((IWfManualExtService) plugin);
            }
        }
        return found;
    }

    /** Lists into the entry the stored bills of the write-off type's bill row that pass the query's filters. */
    private void query(String entryKey, DynamicObject billRow) {
        String number = billRow.getDynamicObject("writeoffbilltype").getString("number");
        List<SimpleFilterRow> pageFilter = new ArrayList<>();
        List<QFilter> billFilters = new ArrayList<>();
        Map<String, Object> pageData = new HashMap<>();
        pageData.put("view", getView());
        pageData.put("model", getModel());
        for (IWfManualExtService ext : extensions()) {
            String condition = ext.addDefaultPageFilterConditon(getView(), entryKey);
            if (condition != null) {
                pageFilter.addAll(SerializationUtils.fromJsonString(condition, FilterCondition.class).getFilterRow());
            }
            ext.addBillFilter(entryKey, number, billFilters, pageData);
        }
        if (!filtered(billRow.getString("orgfield"), pageFilter, billFilters)
                || !filtered(billRow.getString("datefield"), pageFilter, billFilters)) {
            String name = EntityMetadataCache.getDataEntityType(number).getDisplayName().getLocaleValue();
            String message = null;
            for (IWfManualExtService ext : extensions()) {
                message = message != null ? message : ext.wfQueryCheckMessage(name, number);
            }
            getView().showTipNotification(message != null ? message
                    : String.format("查询“%s”时，需要指定组织和日期作为过滤条件。", name));
            return;
        }
        String suffix = entryKey.substring(entryKey.length() - 2);
        List<String> pageFields = new ArrayList<>();
        for (IDataEntityProperty p : getModel().getEntryEntity(entryKey).getDynamicObjectType().getProperties()) {
            if (p.getName().endsWith(suffix)) {
                pageFields.add(p.getName());
            }
        }
        getModel().beginInit();
        for (DynamicObject bill : BusinessDataServiceHelper.load(number, null, null)) {
            List<QFilter> filters = new ArrayList<>(billFilters);
            for (SimpleFilterRow row : pageFilter) {
                String head = row.getFieldName().split("\\.")[0];
                String path = path(bill, head);
                filters.add(filter(path == null ? row.getFieldName() : path + row.getFieldName().substring(head.length()), row));
            }
            String entry = null;
            for (String pageField : pageFields) {
                String path = path(bill, billField(pageField));
                if (entry == null && path != null && path.contains(".")) {
                    entry = path.substring(0, path.indexOf('.'));
                }
            }
            List<DynamicObject> rows = entry == null ? Collections.singletonList(null) : bill.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows) {
                Map<String, DynamicObject> bound = entry == null ? Collections.emptyMap()
                        : Collections.singletonMap(entry.toLowerCase(), row);
                if (filters.stream().allMatch(f -> f.test(bill, bound))) {
                    int pageRow = getModel().createNewEntryRow(entryKey);
                    for (String pageField : pageFields) {
                        String f = billField(pageField);
                        DynamicObject source = row != null && row.containsProperty(f) ? row : bill.containsProperty(f) ? bill : null;
                        if (source != null) {
                            getModel().setValue(pageField, source.get(f), pageRow);
                        }
                    }
                }
            }
        }
        getModel().endInit();
    }

    /** The bill field of a page field: "<f>" for "<f>_a" and "<f>_cur_a". */
    private static String billField(String pageField) {
        String f = pageField.substring(0, pageField.length() - 2);
        return f.endsWith("_cur") ? f.substring(0, f.length() - 4) : f;
    }

    /** The path of a bill's field: the field on the header, "<entry>.<field>" in an entry's rows, or null. */
    private static String path(DynamicObject bill, String field) {
        if (bill.containsProperty(field) && !(bill.get(field) instanceof DynamicObjectCollection)) {
            return field;
        }
        for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
            Object rows = bill.get(p.getName());
            if (rows instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) rows).getDynamicObjectType().getProperty(field) != null) {
                return p.getName() + "." + field;
            }
        }
        return null;
    }

    /** Whether the query filters the field (the page filter's field or a bill filter's property); true when none is named. */
    private static boolean filtered(String field, List<SimpleFilterRow> pageFilter, List<QFilter> billFilters) {
        if (field == null || field.isEmpty()) {
            return true;
        }
        List<String> filtered = new ArrayList<>();
        pageFilter.forEach(row -> filtered.add(row.getFieldName() + " "));
        billFilters.forEach(f -> filtered.add(f.getProperty() + " "));
        return filtered.stream().anyMatch(s -> s.startsWith(field + " ") || s.startsWith(field + "."));
    }

    /**
     * A page filter row on the bill's path: LESSTHANOREQUALTODAY takes dates up to today; EQUAL
     * and ORGEQUAL take the value, a "yyyy-MM-dd" text as that day.
     */
    private static QFilter filter(String path, SimpleFilterRow row) {
        if (CompareTypeEnum.LESSTHANOREQUALTODAY.getId().equals(row.getCompareType())) {
            return new QFilter(path, "<", day(LocalDate.now().plusDays(1)));
        }
        Object value = row.getValue().isEmpty() ? null : row.getValue().get(0).getValue();
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}")) {
            LocalDate day = LocalDate.parse((String) value);
            return new QFilter(path, ">=", day(day)).and(path, "<", day(day.plusDays(1)));
        }
        return new QFilter(path, "=", value);
    }

    private static Date day(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The sum of the selected rows' current write-off field of the entry's bill (0 when the bill names none). */
    private BigDecimal sum(String entryKey, DynamicObject billRow) {
        BigDecimal sum = BigDecimal.ZERO;
        String field = billRow.getString("wffield");
        if (field == null || field.isEmpty()) {
            return sum;
        }
        for (int row : ((EntryGrid) getControl(entryKey)).getSelectRows()) {
            Object value = getModel().getValue(field + "_cur" + entryKey.substring(entryKey.length() - 2), row);
            sum = value instanceof BigDecimal ? sum.add((BigDecimal) value) : sum;
        }
        return sum;
    }
}
