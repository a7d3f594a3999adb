// Stand-in for the platform's view of an open list. Its list control "billlistap" shows the stored
// entities of the listed entity that pass the list's filters: the show parameter's filters, the
// filter container's values (the common filter columns' defaults, until the user searches; the
// columns are the metadata's "filterColumns") and the filters the plug-ins add in setFilter. Its
// operations work on the selected bills in the store (see BillOperations), then reload the rows.
// Its toolbar "toolbarap" passes item clicks to every list plug-in.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillOperations;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends FormView implements IListView {
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private Map<String, Object> searchValues;

    public ListView(ListShowParameter formShowParameter, String entityId) {
        super(formShowParameter, entityId);
        JSONArray columns = getMeta() == null ? null : getMeta().getJSONArray("filterColumns");
        if (columns != null) {
            for (int i = 0; i < columns.size(); i++) {
                commonFilterColumns.add(new FilterColumn(columns.getString(i)));
            }
        }
    }

    @Override
    public ListShowParameter getFormShowParameter() {
        return (ListShowParameter) super.getFormShowParameter();
    }

    @Override
    public String getBillFormId() {
        String billFormId = getFormShowParameter().getBillFormId();
        return billFormId == null ? getFormShowParameter().getFormId() : billFormId;
    }

    @Override
    protected Control createControl(String key) {
        if ("toolbarap".equals(key)) {
            Toolbar toolbar = new Toolbar(key, this);
            for (IFormPlugin plugin : getPlugins()) {
                if (plugin instanceof ItemClickListener) {
                    toolbar.addItemClickListener((ItemClickListener) plugin);
                }
            }
            return toolbar;
        }
        return "billlistap".equals(key) ? new BillList(key, this) : super.createControl(key);
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    /** The rows the list shows. */
    public List<DynamicObject> getRows() {
        return getBillList().getRows();
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) plugin);
            }
        }
        return list;
    }

    /** The filter container is built: the plug-ins hear filterContainerInit. */
    public void initFilterContainer() {
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, commonFilterColumns);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerInit(args);
        }
    }

    /** The user searches by these values: the plug-ins hear filterContainerSearchClick, then the rows reload. */
    public void search(Map<String, Object> values) {
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerSearchClick(args);
        }
        searchValues = values;
        refresh();
    }

    private Map<String, Object> containerValues() {
        if (searchValues != null) {
            return searchValues;
        }
        Map<String, Object> defaults = new LinkedHashMap<>();
        for (FilterColumn column : commonFilterColumns) {
            if (column.getDefaultValues() != null && !column.getDefaultValues().isEmpty()) {
                defaults.put(column.getFieldName(), column.getDefaultValues());
            }
        }
        return defaults;
    }

    /** Reloads the rows: the plug-ins hear setFilter and beforeCreateListDataProvider. */
    @Override
    public void refresh() {
        List<QFilter> list = new ArrayList<>(getFormShowParameter().getListFilterParameter().getAllFilters());
        for (Map.Entry<String, Object> e : containerValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof Collection && ((Collection<?>) v).size() == 1) {
                v = ((Collection<?>) v).iterator().next();
            }
            if (!(v instanceof Collection) || !((Collection<?>) v).isEmpty()) {
                list.add(new QFilter(e.getKey(), v instanceof Collection ? "in" : "=", v));
            }
        }
        SetFilterEvent setFilter = new SetFilterEvent(this, list);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.setFilter(setFilter);
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListDataProvider(args);
        }
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setEntityId(getEntityId());
        provider.setFilters(setFilter.getQFilters());
        // Every matching row is loaded in one call, from row 0 with no limit, so this stub has no
        // paging; the platform's list fetches its rows a page at a time through the data provider.
        getBillList().setRows(provider.getData(0, Integer.MAX_VALUE));
        // Each reload prints the form id and row count to standard output, which the platform's
        // list view does not do.
        System.out.println("[" + getFormId() + "] list shows " + getRows().size() + " rows");
    }

    @Override
    protected ListSelectedRowCollection getSelectedForOperation() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(getSelectedRows());
        return copy;
    }

    /** Runs the operation on each selected bill (and its selected entry rows), then reloads the rows. */
    @Override
    protected OperationResult runOperation(AbstractOperate operate) {
        OperationResult total = new OperationResult();
        for (Object pk : getSelectedRows().getPrimaryKeyValues()) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, getEntityId(), null);
            if (bill == null) {
                continue;
            }
            List<DynamicObject> entryRows = new ArrayList<>();
            for (ListSelectedRow row : getSelectedRows()) {
                if (pk.equals(row.getPrimaryKeyValue()) && row.getEntryPrimaryKeyValue() != null
                        && bill.containsProperty("billentry")) {
                    for (DynamicObject entryRow : bill.getDynamicObjectCollection("billentry")) {
                        if (String.valueOf(entryRow.getPkValue()).equals(String.valueOf(row.getEntryPrimaryKeyValue()))) {
                            entryRows.add(entryRow);
                        }
                    }
                }
            }
            OperationResult one = BillOperations.run(operate.getType(), bill, entryRows, this);
            total.getSuccessPkIds().addAll(one.getSuccessPkIds());
            total.getValidateResult().getValidateErrors().addAll(one.getValidateResult().getValidateErrors());
        }
        refresh();
        return total;
    }
}
