// Stand-in for the host's part of the platform: opens forms as the platform does and does what a
// user's actions do. A form's plug-ins are created from its metadata (bill plug-ins "plugins",
// list plug-ins "listPlugins", import plug-ins "importPlugins"; a plug-in no metadata lists is not
// joined) and hear the open events in order: preOpenForm (which may cancel the open), initialize,
// registerListener, afterCreateNewData (new data, with the metadata's defaults) or afterLoadData
// (a bill by pk, loaded from the store), beforeBindData, the grids' data binding, afterBindData;
// a list then builds its filter container (filterContainerInit) and loads its rows (setFilter,
// beforeCreateListDataProvider). The view's entity is the metadata's "entity", else the form id.
// It also pushes source bills through a conversion rule, and fills tax records back onto a bill.
// Plug-in exceptions propagate as they would.
package kd.bos.mvc.form;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.ext.scmc.taxc.formplugin.AbstractTradingTaxFillBackPlugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryQuery;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class FormHost {
    private FormHost() {
    }

    // ---- opening forms ----

    /** Opens a new bill of the form. */
    public static BillView openNew(String formId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.ADDNEW);
        return (BillView) open(parameter);
    }

    /** Opens the stored bill with this pk. */
    public static BillView openBill(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.EDIT);
        return (BillView) open(parameter);
    }

    /** Opens the list of the bill form. */
    public static ListView openList(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        return (ListView) open(parameter);
    }

    /**
     * Opens a form from its show parameter: a list for a ListShowParameter, a bill for a bill form
     * (loaded when the BillShowParameter has a pk), else a plain form with new data.
     */
    public static FormView open(FormShowParameter parameter) {
        boolean list = parameter instanceof ListShowParameter;
        String formId = list && ((ListShowParameter) parameter).getBillFormId() != null
                ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        JSONObject meta = describe(parameter, formId);
        String entityId = meta != null && meta.containsKey("entity") ? meta.getString("entity") : formId;
        FormView view;
        if (list) {
            view = new ListView((ListShowParameter) parameter, entityId);
        } else if (parameter instanceof BillShowParameter || meta != null && meta.getBooleanValue("bill")) {
            view = new BillView(parameter, entityId);
        } else {
            view = new FormView(parameter, entityId);
        }
        join(view, meta, list ? "listPlugins" : "plugins");

        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.preOpenForm(preOpen);
        }
        if (preOpen.isCancel()) {
            view.cancelOpen(preOpen.getCancelMessage());
            return view;
        }
        view.fire((plugin, e) -> plugin.initialize());
        view.fire(IFormPlugin::registerListener);
        if (!list) {
            BillModel model = (BillModel) view.getModel();
            Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
            EventObject e = new EventObject(model);
            if (pk != null) {
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entityId, null);
                if (bill == null) {
                    throw new IllegalArgumentException("No " + entityId + " with pk " + pk);
                }
                model.setDataEntity(bill);
                for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
                    plugin.afterLoadData(e);
                }
            } else {
                model.createNewData();
                model.createDefaultRows();
                for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
                    plugin.afterCreateNewData(e);
                }
            }
        }
        view.fire(IFormPlugin::beforeBindData);
        view.updateView();
        view.fire(IFormPlugin::afterBindData);
        if (list) {
            ((ListView) view).initFilterContainer();
            ((ListView) view).refresh();
        }
        System.out.println("[" + view.getFormId() + "] opened" + (list ? " (list)" : ""));
        return view;
    }

    /** The form's metadata; the show parameter takes the form's name and app from it. */
    private static JSONObject describe(FormShowParameter parameter, String formId) {
        JSONObject meta = EntityMetadataCache.getFormMeta(formId);
        if (meta != null) {
            parameter.setFormName(meta.getString("caption"));
            parameter.setAppId(meta.getString("app"));
        }
        return meta;
    }

    private static void join(FormView view, JSONObject meta, String... keys) {
        for (String key : keys) {
            JSONArray names = meta == null ? null : meta.getJSONArray(key);
            if (names == null) {
                continue;
            }
            for (int i = 0; i < names.size(); i++) {
                IFormPlugin plugin;
                try {
                    plugin = (IFormPlugin) Class.forName(names.getString(i)).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create plug-in " + names.getString(i), e);
                }
                plugin.setView(view);
                view.getPlugins().add(plugin);
            }
        }
    }

    // ---- a user's actions on a form ----

    /** Clicks an item of a toolbar: its listeners hear beforeItemClick, then (unless cancelled) itemClick. */
    public static boolean clickItem(FormView view, String toolbarKey, String itemKey) {
        Toolbar toolbar = view.getControl(toolbarKey);
        if (toolbar == null) {
            throw new IllegalArgumentException("No toolbar " + toolbarKey + " on " + view.getFormId());
        }
        return toolbar.clickItem(itemKey);
    }

    /** Clicks a control: its click listeners hear it. */
    public static void click(FormView view, String key) {
        Control control = view.getControl(key);
        control.click();
    }

    /**
     * Clicks the F7 button of a base data field on a row (0 for a header field): the listeners hear
     * beforeF7Select; returns the look-up list's parameter with its filters, or null if cancelled.
     */
    public static ListShowParameter clickF7(FormView view, String fieldKey, int row) {
        BasedataEdit edit = view.getControl(fieldKey);
        return edit.openF7(row);
    }

    /** Clicks a row of an entry grid: the row gets the focus and the grid's listeners hear entryRowClick. */
    public static void clickRow(FormView view, String entryKey, int row) {
        AbstractGrid grid = view.getControl(entryKey);
        grid.clickRow(row);
    }

    /**
     * Types a value into a field on a row: the row of an entry field gets the focus, the plug-ins
     * hear beforeFieldPostBack; unless cancelled the model takes it.
     */
    public static boolean enter(FormView view, String key, Object value, int row) {
        DynamicProperty property = (DynamicProperty) view.getModel().getProperty(key);
        if (property != null && property.getParent().getParent() != null) {
            view.getModel().setEntryCurrentRowIndex(property.getParent().getName(), row);
        }
        BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(view.getControl(key), key, value, row);
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.beforeFieldPostBack(event);
        }
        if (event.isCancel()) {
            return false;
        }
        view.getModel().setValue(key, value, row);
        return true;
    }

    /** Answers the last confirm shown: the plug-in of its listener hears confirmCallBack (a confirmed OK as Yes). */
    public static void answerConfirm(FormView view, MessageBoxResult result) {
        if (result == MessageBoxResult.OK) {
            result = MessageBoxResult.Yes;
        }
        if (view.getConfirms().isEmpty()) {
            throw new IllegalStateException("No confirm to answer on " + view.getFormId());
        }
        FormView.Confirm confirm = view.getConfirms().remove(view.getConfirms().size() - 1);
        System.out.println("[" + view.getFormId() + "] answer: " + result);
        if (confirm.getListener() != null) {
            confirm.getListener().getPlugin().confirmCallBack(new MessageBoxClosedEvent(view,
                    confirm.getListener().getCallBackId(), result, confirm.getCustomValue()));
        }
    }

    /** A form shown from this one closes with return data: the plug-in of its close call-back hears closedCallBack. */
    public static void closeChild(FormView view, FormShowParameter child, Object returnData) {
        System.out.println("[" + view.getFormId() + "] closed " + child.getFormId() + " with " + returnData);
        CloseCallBack callBack = child.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), returnData));
        }
    }

    // ---- a user's actions on a list ----

    /** Selects these bills in the list (the last is the current row). */
    public static void selectRows(ListView view, Object... pks) {
        view.getSelectedRows().clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, view.getEntityId(), null);
            if (bill != null && bill.containsProperty("org") && bill.get("org") != null) {
                row.setMainOrgId(bill.getLong("org"));
            }
            view.getSelectedRows().add(row);
        }
    }

    /** Searches the list by field values: the plug-ins hear filterContainerSearchClick, then the rows reload. */
    public static void search(ListView view, Map<String, Object> values) {
        view.search(values);
    }

    /**
     * Clicks a hyperlink field on a list row (the bill's pk, the entry row's pk or null): the
     * plug-ins hear billListHyperLinkClick; unless one cancels, the bill opens for viewing.
     */
    public static void clickHyperLink(ListView view, String fieldName, Object pk, Object entryPk) {
        ListSelectedRow row = new ListSelectedRow(pk, entryPk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(
                new BillListHyperLinkClickEvent(view.getBillList(), fieldName, row));
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(view.getBillFormId());
            bill.setPkId(pk);
            bill.setStatus(OperationStatus.VIEW);
            view.showForm(bill);
        }
    }

    // ---- import ----

    /**
     * Imports bills of a form from source data (field key: value; base data as {"number": ..} or
     * {"id": ..}, a number or a text number; an entry as a list of rows; dates as yyyy-MM-dd),
     * read as the parsed JSON of an import file. A
     * view of the form with its bill and import plug-ins hears initImportData once (which may cancel
     * all bills or some), then for each bill beforeImportData, the values go into a new bill (each
     * row first with its entry's defaults),
     * afterImportData (unless the plug-in turned it off), and the bill is saved. A cancelled bill is not saved. Returns the cancel
     * messages.
     */
    public static List<String> importData(String formId, List<Map<String, Object>> sourceBills) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        JSONObject meta = describe(parameter, formId);
        String entityId = meta != null && meta.containsKey("entity") ? meta.getString("entity") : formId;
        BillView view = new BillView(parameter, entityId);
        join(view, meta, "plugins", "importPlugins");
        view.fire((plugin, e) -> plugin.initialize());
        view.fire(IFormPlugin::registerListener);
        BillModel model = (BillModel) view.getModel();
        List<String> messages = new ArrayList<>();
        List<Map<String, Object>> bills = new ArrayList<>();
        for (Map<String, Object> source : sourceBills) {
            bills.add(JSON.parseObject(JSON.toJSONString(source)));
        }
        InitImportDataEventArgs init = new InitImportDataEventArgs(model, bills);
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.initImportData(init);
        }
        messages.addAll(init.getCancelMessages());
        if (init.isCancel()) {
            return print(formId, messages);
        }
        for (int i = 0; i < bills.size(); i++) {
            if (init.isCancelled(i)) {
                continue;
            }
            JSONObject data = (JSONObject) bills.get(i);
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(model, data);
            for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
                plugin.beforeImportData(before);
            }
            messages.addAll(before.getCancelMessages());
            if (before.isCancel()) {
                continue;
            }
            model.createNewData();
            fill(model.getDataEntity(), data, EntityMetadataCache.getFormMeta(entityId));
            if (before.isFireAfterImportData()) {
                ImportDataEventArgs after = new ImportDataEventArgs(model);
                for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
                    plugin.afterImportData(after);
                }
                messages.addAll(after.getCancelMessages());
                if (after.isCancel()) {
                    continue;
                }
            }
            SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity()});
            System.out.println("[" + formId + "] imported " + model.getDataEntity().getPkValue());
        }
        return print(formId, messages);
    }

    private static List<String> print(String formId, List<String> messages) {
        for (String message : messages) {
            System.out.println("[" + formId + "] import: " + message);
        }
        return messages;
    }

    /** Sets the imported values on the target; each imported entry row first takes its entry's defaults. */
    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject target, Map<String, Object> data, JSONObject meta) {
        DynamicObjectType type = target.getDataEntityType();
        JSONObject entries = meta == null || meta.getJSONObject("entries") == null ? new JSONObject() : meta.getJSONObject("entries");
        for (Map.Entry<String, Object> e : data.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            if (p == null) {
                continue;
            }
            Object v = e.getValue();
            if (p.isEntry() && v instanceof List) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(p.getName());
                for (Object row : (List<Object>) v) {
                    DynamicObject r = rows.addNew();
                    if (r.containsProperty("seq")) {
                        r.set("seq", rows.size());
                    }
                    EntityMetadataCache.applyDefaults(r, entries.getJSONObject(p.getName()));
                    fill(r, (Map<String, Object>) row, entries.getJSONObject(p.getName()));
                }
            } else if (p.isBasedata()) {
                target.set(p.getName(), baseData(p.getRefEntity(target), v));
            } else if ("date".equals(p.getKind()) && v instanceof String) {
                try {
                    target.set(p.getName(), new SimpleDateFormat("yyyy-MM-dd").parse((String) v));
                } catch (ParseException ex) {
                    throw new IllegalArgumentException("Not a date: " + v, ex);
                }
            } else {
                target.set(p.getName(), v);
            }
        }
    }

    /** The stored base data that a source value names, by id or by number. */
    private static Object baseData(String entity, Object v) {
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            if (m.get("id") != null) {
                return m.get("id");
            }
            v = m.get("number");
        }
        if (v == null || v instanceof Number) {
            return v;
        }
        List<DynamicObject> found = MemoryQuery.find(entity, new QFilter[] {new QFilter("number", "=", v)}, null);
        return found.isEmpty() ? null : found.get(0).getPkValue();
    }

    // ---- conversion and tax fill-back ----

    /**
     * Pushes stored source bills through a conversion rule (metadata/botp/<ruleId>.json): the
     * rule's conversion plug-ins hear their events. Returns the target bills, not saved.
     */
    public static List<DynamicObject> push(String ruleId, Long... srcBillPks) {
        List<DynamicObject> targets = ConvertServiceHelper.push(ruleId, Arrays.asList(srcBillPks), null);
        System.out.println("[" + ruleId + "] pushed " + srcBillPks.length + " bill(s) to " + targets.size() + " target(s)");
        return targets;
    }

    /** Pushes and saves the targets: the rule's save plug-ins hear beforeSave, then the sources are written back. */
    public static List<DynamicObject> pushAndSave(String ruleId, Long... srcBillPks) {
        return ConvertServiceHelper.saveTargets(ruleId, push(ruleId, srcBillPks));
    }

    /** The tax service fills its tax records back onto the open bill's rows: its tax fill-back plug-ins do it. */
    public static void taxFillBack(BillView view, List<DynamicObject> taxRecords) {
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (plugin instanceof AbstractTradingTaxFillBackPlugin) {
                ((AbstractTradingTaxFillBackPlugin) plugin).executeFillBack("billentry", taxRecords);
            }
        }
    }
}
