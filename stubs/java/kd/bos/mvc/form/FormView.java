// Stand-in for the platform's view of an open form. It holds the form's plug-ins (joined by
// FormHost from the form's metadata), its model, controls and page cache; it keeps what the user
// would see (messages, notifications, confirms waiting for an answer, forms shown) and prints each
// to standard output; it keeps the enabled/visible state set on its fields; and it runs operations
// with their plug-in events.
// Controls come from the metadata's "controls" map (key: toolbar, label, entrygrid, subentrygrid,
// basedata, amount, control), else from the entity's fields (entry: grid, base data: BasedataEdit,
// decimal: AmountEdit, other: Control). A key the form does not have gives null. Every plug-in
// hears the items of the main toolbar "tbmain".
// Operation types come from the metadata's "operations" map (key: type); by default the type is
// the key.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.IntUnaryOperator;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;

public class FormView implements IFormView {
    private final FormShowParameter formShowParameter;
    private final String formId;
    private final String entityId;
    private final JSONObject meta;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    protected BillModel model;
    private boolean opened = true;

    public FormView(FormShowParameter formShowParameter, String entityId) {
        this.formShowParameter = formShowParameter;
        String billFormId = formShowParameter instanceof ListShowParameter
                ? ((ListShowParameter) formShowParameter).getBillFormId() : null;
        this.formId = billFormId == null ? formShowParameter.getFormId() : billFormId;
        this.entityId = entityId;
        this.meta = EntityMetadataCache.getFormMeta(formId);
        this.model = new BillModel(this, entityId);
    }

    /** A confirm shown to the user, waiting for the answer. */
    public static class Confirm {
        private final String message;
        private final ConfirmCallBackListener listener;
        private final String customValue;

        Confirm(String message, ConfirmCallBackListener listener, String customValue) {
            this.message = message;
            this.listener = listener;
            this.customValue = customValue;
        }

        public String getMessage() {
            return message;
        }

        public ConfirmCallBackListener getListener() {
            return listener;
        }

        public String getCustomValue() {
            return customValue;
        }
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** The form whose metadata the view has: the listed bill form for a list. */
    public String getFormId() {
        return formId;
    }

    /** The form's raw metadata, or null. */
    public JSONObject getMeta() {
        return meta;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control != null) {
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    protected Control createControl(String key) {
        JSONObject declared = meta == null ? null : meta.getJSONObject("controls");
        String kind = declared == null ? null : declared.getString(key);
        if (kind == null) {
            DynamicProperty p = (DynamicProperty) model.getProperty(key);
            if (p == null) {
                return null;
            }
            if (p.isEntry()) {
                kind = p.getParent().getParent() == null ? "entrygrid" : "subentrygrid";
            } else if (p.isBasedata()) {
                kind = "basedata";
            } else {
                kind = "decimal".equals(p.getKind()) ? "amount" : "control";
            }
        }
        switch (kind) {
            case "toolbar":
                Toolbar toolbar = new Toolbar(key, this);
                if ("tbmain".equals(key)) {
                    // The form's main toolbar: every plug-in of the form hears its items.
                    for (IFormPlugin plugin : plugins) {
                        if (plugin instanceof ItemClickListener) {
                            toolbar.addItemClickListener((ItemClickListener) plugin);
                        }
                    }
                }
                return toolbar;
            case "label":
                return new Label(key, this);
            case "entrygrid":
                return new EntryGrid(key, this);
            case "subentrygrid":
                return new SubEntryGrid(key, this);
            case "basedata":
                return new BasedataEdit(key, this);
            case "amount":
                return new AmountEdit(key, this);
            default:
                return new Control(key, this);
        }
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type.isInstance(clientViewProxy) ? (T) clientViewProxy : null;
    }

    public ClientViewProxy getClientViewProxy() {
        return clientViewProxy;
    }

    // ---- what the user sees ----

    private void show(String kind, String text) {
        messages.add(kind + ": " + text);
        System.out.println("[" + formId + "] " + kind + ": " + text);
    }

    /** Everything shown to the user so far, as "kind: text" (kind: message, tip, error, success, confirm, form). */
    public List<String> getMessages() {
        return messages;
    }

    /** The forms shown from this one, with their parameters. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The confirms waiting for the user's answer. */
    public List<Confirm> getConfirms() {
        return confirms;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        show("form", parameter.toString());
    }

    @Override
    public void showMessage(String message) {
        show("message", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        show("message", detail == null || detail.isEmpty() ? message : message + " / " + detail);
    }

    @Override
    public void showTipNotification(String message) {
        show("tip", message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        show("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        show("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        show("success", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, null, options, ConfirmTypes.Default, null, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        showConfirm(message, detail, options, type, listener, btnNameMaps, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customVaule) {
        String text = detail == null || detail.isEmpty() ? message : message + " / " + detail;
        confirms.add(new Confirm(text, listener, customVaule));
        show("confirm", text + " [" + options + "]");
    }

    // ---- field state ----

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    /** Locks or unlocks a field on an entry row; row -1 means the whole column, every row. */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            if (row < 0) {
                enabled.keySet().removeIf(k -> k.startsWith(key + "#"));
                enabled.put(key, enable);
            } else {
                enabled.put(key + "#" + row, enable);
            }
        }
    }

    /**
     * Rows of an entry were added or deleted: the locks of its rows move with them. moved gives
     * a row's new index, or -1 for a deleted row.
     */
    public void moveRowStates(String entryKey, IntUnaryOperator moved) {
        Map<String, Boolean> kept = new HashMap<>();
        for (Iterator<Map.Entry<String, Boolean>> it = enabled.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Boolean> e = it.next();
            int hash = e.getKey().lastIndexOf('#');
            DynamicProperty p = hash < 0 ? null : (DynamicProperty) model.getProperty(e.getKey().substring(0, hash));
            if (p != null && p.getParent().getName().equalsIgnoreCase(entryKey)) {
                it.remove();
                int row = moved.applyAsInt(Integer.parseInt(e.getKey().substring(hash + 1)));
                if (row >= 0) {
                    kept.put(e.getKey().substring(0, hash + 1) + row, e.getValue());
                }
            }
        }
        enabled.putAll(kept);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** Whether a field or control is enabled (true unless set otherwise). */
    public boolean isEnable(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    /** Whether a field is enabled on an entry row: the row's own state, else the field's. */
    public boolean isEnable(String key, int row) {
        Boolean cell = enabled.get(key + "#" + row);
        return cell != null ? cell : isEnable(key);
    }

    /** Whether a field or control is visible (true unless set otherwise). */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    @Override
    public void updateView() {
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof AbstractGrid) {
                ((AbstractGrid) control).bindData();
            }
        }
    }

    @Override
    public void updateView(String key) {
        Control control = controls.get(key);
        if (control instanceof AbstractGrid) {
            ((AbstractGrid) control).bindData();
        }
    }

    @Override
    public void updateView(String key, int row) {
        // The client redraws one cell from the model; the model already holds the value.
    }

    // ---- open and close ----

    /** Whether the form opened (a plug-in may cancel the open in preOpenForm). */
    public boolean isOpened() {
        return opened;
    }

    /** The open was cancelled: the user sees the cancel message. */
    public void cancelOpen(String message) {
        opened = false;
        if (message != null) {
            showMessage(message);
        }
    }

    @Override
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeClosed(event);
        }
        if (!event.isCancel()) {
            System.out.println("[" + formId + "] closed");
        }
    }

    // ---- operations ----

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    /**
     * Fires beforeDoOperation on every plug-in; unless one cancels, runs the operation and fires
     * afterDoOperation with its result. A cancelled operation gives a failed result and no
     * afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        AbstractOperate operate = createOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, getSelectedForOperation());
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            System.out.println("[" + formId + "] " + operateKey + ": cancelled");
            return cancelled;
        }
        OperationResult result = runOperation(operate);
        System.out.println("[" + formId + "] " + operateKey + ": " + result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    private AbstractOperate createOperate(String key, OperateOption option) {
        JSONObject types = meta == null ? null : meta.getJSONObject("operations");
        String type = types != null && types.containsKey(key) ? types.getString(key) : key;
        switch (type) {
            case "save":
                return new Save(key, entityId, option);
            case "submit":
                return new Submit(key, entityId, option);
            case "audit":
                return new Audit(key, entityId, option);
            case "refresh":
            case "close":
                return new FormOperate(key, type, entityId, option);
            default:
                return new EntityOperate(key, type, entityId, option);
        }
    }

    /** The list rows an operation works on; none on a form. */
    protected ListSelectedRowCollection getSelectedForOperation() {
        return new ListSelectedRowCollection();
    }

    /** Runs the operation itself; a plain form has no data to change. */
    protected OperationResult runOperation(AbstractOperate operate) {
        return new OperationResult();
    }

    /** Fires an event with this view as source on every plug-in. */
    public void fire(BiConsumer<IFormPlugin, EventObject> event) {
        EventObject e = new EventObject(this);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin, e);
        }
    }
}
