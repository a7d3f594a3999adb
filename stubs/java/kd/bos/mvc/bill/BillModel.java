// Stand-in for the platform's data model of a form (the stand-in's only model): the form's data
// entity with its type from the metadata, values by field key (an entry field by row, by default
// the entry's current row; a nested entry's rows are those of its parent entry's current row),
// and the plug-in events the platform fires on changes: setValue (null clears a field to its
// default: decimal 0, text "", false) fires propertyChanged when the value changes, unless
// between beginInit and endInit; adding rows fires beforeAddRow/afterAddRow, deleting rows
// beforeDeleteRow/afterDeleteRow. A new entity gets the metadata's "defaults" (field: value, in
// the header and in each entry); a new bill a user opens also gets an entry's "defaultRows" rows.
package kd.bos.mvc.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryQuery;

public class BillModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject dataEntity;
    private int initLevel;

    public BillModel(FormView view, String entityId) {
        this.view = view;
        this.type = EntityMetadataCache.getDataEntityType(entityId);
        this.dataEntity = new DynamicObject(type);
    }

    /**
     * A new entity with the metadata's defaults. As on the platform, the main org field that the
     * metadata names ("mainOrg") takes the request's current org when one is set, and the bill
     * type field (billtype) the form's default bill type (bos_billtype with its billformid and
     * isdefault).
     */
    public void createNewData() {
        currentRows.clear();
        dataEntity = new DynamicObject(type);
        JSONObject meta = EntityMetadataCache.getFormMeta(type.getName());
        String mainOrg = meta == null ? null : meta.getString("mainOrg");
        if (mainOrg != null && RequestContext.get().getOrgId() != 0L) {
            dataEntity.set(mainOrg, RequestContext.get().getOrgId());
        }
        if (type.getProperty("billtype") != null) {
            List<DynamicObject> billTypes = MemoryQuery.find("bos_billtype", new QFilter[] {
                    new QFilter("billformid", "=", type.getName()), new QFilter("isdefault", "=", Boolean.TRUE)}, null);
            if (!billTypes.isEmpty()) {
                dataEntity.set("billtype", billTypes.get(0).getPkValue());
            }
        }
        EntityMetadataCache.applyDefaults(dataEntity, meta);
    }

    /** The first rows of a new bill a user opens: each entry's "defaultRows" rows with its defaults, no events. */
    public void createDefaultRows() {
        JSONObject meta = EntityMetadataCache.getFormMeta(type.getName());
        JSONObject entries = meta == null || meta.getJSONObject("entries") == null ? new JSONObject() : meta.getJSONObject("entries");
        for (String key : entries.keySet()) {
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(key);
            for (int i = entries.getJSONObject(key).getIntValue("defaultRows"); i > 0; i--) {
                EntityMetadataCache.applyDefaults(rows.addNew(), entries.getJSONObject(key));
            }
            renumber(rows);
        }
    }

    /** The data entity of a loaded or copied bill. */
    public void setDataEntity(DynamicObject dataEntity) {
        currentRows.clear();
        this.dataEntity = dataEntity;
    }

    /**
     * The model's bill becomes a copy of it: its values kept, but for what a copy starts afresh (the
     * AFRESH_FIELDS and the business date), which takes a new bill's value, in the header and rows.
     */
    public void copyData() {
        DynamicObject copy = dataEntity.copy();
        startAfresh(copy, EntityMetadataCache.getFormMeta(type.getName()));
        setDataEntity(copy);
    }

    private static void startAfresh(DynamicObject obj, JSONObject meta) {
        DynamicObject fresh = new DynamicObject(obj.getDataEntityType());
        EntityMetadataCache.applyDefaults(fresh, meta);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (((DynamicProperty) p).isEntry()) {
                obj.getDynamicObjectCollection(name).forEach(row -> startAfresh(row, entryMeta(meta, name)));
            } else if (EntityMetadataCache.AFRESH_FIELDS.contains(name) || "bizdate".equals(name)) {
                obj.set(name, fresh.get(name));
            }
        }
    }

    private JSONObject entryMeta(String entryKey) {
        return entryMeta(EntityMetadataCache.getFormMeta(type.getName()), entryKey);
    }

    private static JSONObject entryMeta(JSONObject meta, String entryKey) {
        JSONObject entries = meta == null ? null : meta.getJSONObject("entries");
        if (entries == null) {
            return null;
        }
        for (String key : entries.keySet()) {
            if (key.equalsIgnoreCase(entryKey)) {
                return entries.getJSONObject(key);
            }
            JSONObject inner = entryMeta(entries.getJSONObject(key), entryKey);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The field with this key, in the header or in any entry; null when the form has none. */
    @Override
    public IDataEntityProperty getProperty(String key) {
        return find(type, key);
    }

    private static DynamicProperty find(DynamicObjectType t, String key) {
        DynamicProperty p = t.getProperty(key);
        if (p != null) {
            return p;
        }
        int dot = key.indexOf('.');
        if (dot > 0 && t.findEntryType(key.substring(0, dot)) != null) {
            // "<entry>.<field>" names a field of that entry, e.g. billentry.id, the row's key.
            return t.findEntryType(key.substring(0, dot)).getProperty(key.substring(dot + 1));
        }
        for (IDataEntityProperty q : t.getProperties()) {
            DynamicProperty dp = (DynamicProperty) q;
            if (dp.isEntry() && dp.getItemType() != null) {
                DynamicProperty inner = find(dp.getItemType(), key);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** The entry that holds a field, or null for a header field. */
    private String entryOf(DynamicProperty p) {
        DynamicObjectType owner = p.getParent();
        return owner == null || owner.getParent() == null ? null : owner.getName();
    }

    private DynamicObjectType entryType(String entryKey) {
        DynamicObjectType rowType = type.findEntryType(entryKey);
        if (rowType == null) {
            throw new IllegalArgumentException("No entry " + entryKey + " on " + type.getName());
        }
        return rowType;
    }

    private DynamicProperty entryProp(String entryKey) {
        return entryType(entryKey).getParent().getProperty(entryKey);
    }

    /** The rows of an entry: a nested entry's rows are those of its parent entry's current row. */
    private DynamicObjectCollection rows(String entryKey) {
        DynamicObjectType rowType = entryType(entryKey);
        DynamicObjectType owner = rowType.getParent();
        if (owner.getParent() == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = getEntryRowEntity(owner.getName(), getEntryCurrentRowIndex(owner.getName()));
        return parentRow == null ? new DynamicObjectCollection(rowType, null)
                : parentRow.getDynamicObjectCollection(entryKey);
    }

    private int parentRowOf(String entryKey) {
        DynamicObjectType owner = entryType(entryKey).getParent();
        return owner.getParent() == null ? -1 : getEntryCurrentRowIndex(owner.getName());
    }

    @Override
    public Object getValue(String key) {
        DynamicProperty p = find(type, key);
        String entry = p == null ? null : entryOf(p);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicProperty p = find(type, key);
        key = p == null ? key : p.getName();
        String entry = p == null ? null : entryOf(p);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObject target = getEntryRowEntity(entry, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        DynamicProperty p = find(type, key);
        String entry = p == null ? null : entryOf(p);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicProperty p = find(type, key);
        key = p == null ? key : p.getName();
        String entry = p == null ? null : entryOf(p);
        DynamicObject target = entry == null ? dataEntity : getEntryRowEntity(entry, row);
        if (target == null) {
            return;
        }
        Object oldValue = target.get(key);
        if (value == null && p != null && !p.isBasedata()) {
            value = p.defaultValue(target);
        }
        target.set(key, value);
        Object newValue = target.get(key);
        if (p == null || initLevel > 0 || same(oldValue, newValue)) {
            return;
        }
        target.getDataEntityState().setBizChanged(p.getOrdinal(), true);
        ChangeData change = new ChangeData(entry == null ? 0 : row, entry == null ? -1 : parentRowOf(entry), target,
                oldValue, newValue);
        PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[] {change});
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.propertyChanged(args);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        if (initLevel > 0) {
            initLevel--;
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey);
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int count = rows(entryKey).size();
        Integer current = currentRows.get(entryKey.toLowerCase());
        if (current == null || current >= count) {
            return count == 0 ? -1 : 0;
        }
        return current;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey.toLowerCase(), row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        int[] added = insertRows(entryKey, rows(entryKey).size(), 1);
        return added.length == 0 ? -1 : added[0];
    }

    /** Adds rows after the given row (at the end when it is the last or out of range). */
    @Override
    public int[] appendEntryRow(String entryKey, int row, int rowCount) {
        int size = rows(entryKey).size();
        return insertRows(entryKey, row < 0 || row >= size ? size : row + 1, rowCount);
    }

    private int[] insertRows(String entryKey, int at, int count) {
        DynamicProperty prop = entryProp(entryKey);
        BeforeAddRowEventArgs before = new BeforeAddRowEventArgs(prop, at);
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.beforeAddRow(before);
        }
        if (before.isCancel()) {
            return new int[0];
        }
        DynamicObjectCollection rows = rows(entryKey);
        JSONObject meta = entryMeta(entryKey);
        RowDataEntity[] added = new RowDataEntity[count];
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            EntityMetadataCache.applyDefaults(row, meta);
            rows.add(at + i, row);
            added[i] = new RowDataEntity(at + i, row);
            indexes[i] = at + i;
        }
        renumber(rows);
        view.moveRowStates(entryKey, r -> r >= at ? r + count : r);
        setEntryCurrentRowIndex(entryKey, at + count - 1);
        AfterAddRowEventArgs after = new AfterAddRowEventArgs(prop, added);
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.afterAddRow(after);
        }
        return indexes;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicProperty prop = entryProp(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(prop, rowIndexes);
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.beforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        removeRows(entryKey, sorted);
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(prop);
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.afterDeleteRow(after);
        }
    }

    /** Removes the rows at these sorted indexes, with no events; the view's row states move with the rows left. */
    private void removeRows(String entryKey, int[] sorted) {
        DynamicObjectCollection rows = rows(entryKey);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        view.moveRowStates(entryKey, r -> Arrays.binarySearch(sorted, r) >= 0 ? -1
                : r - (int) Arrays.stream(sorted).filter(d -> d < r).count());
    }

    /** Removes all rows of an entry, with no events. */
    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey).clear();
        view.moveRowStates(entryKey, r -> -1);
        currentRows.remove(entryKey.toLowerCase());
    }

    /** Removes, with no events, the rows of the header's entries whose every value is empty. */
    @Override
    public void clearNoDataRow() {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.isEntry() && !dp.getName().endsWith("_lk")) {
                DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(dp.getName());
                List<DynamicObject> empty = new ArrayList<>();
                for (DynamicObject row : rows) {
                    if (isEmptyRow(row)) {
                        empty.add(row);
                    }
                }
                rows.removeAll(empty);
                renumber(rows);
            }
        }
    }

    /** Removes, with no events, the rows of the header's entries whose key field (entry metadata "keyField") is empty. */
    public void deleteRowsWithoutKey() {
        JSONObject meta = EntityMetadataCache.getFormMeta(type.getName());
        JSONObject entries = meta == null || meta.getJSONObject("entries") == null ? new JSONObject() : meta.getJSONObject("entries");
        for (String key : entries.keySet()) {
            String keyField = entries.getJSONObject(key).getString("keyField");
            if (keyField != null) {
                DynamicObjectCollection rows = rows(key);
                removeRows(key, IntStream.range(0, rows.size()).filter(i -> rows.get(i).get(keyField) == null).toArray());
            }
        }
    }

    @Override
    public void forceClearNoDataRow() {
        clearNoDataRow();
    }

    private static boolean isEmptyRow(DynamicObject row) {
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            String name = p.getName();
            if ("id".equals(name) || "seq".equals(name)) {
                continue;
            }
            Object v = row.get(name);
            boolean empty = v == null || "".equals(v) || Boolean.FALSE.equals(v)
                    || v instanceof BigDecimal && ((BigDecimal) v).signum() == 0
                    || v instanceof Number && ((Number) v).longValue() == 0L
                    || v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty();
            if (!empty) {
                return false;
            }
        }
        return true;
    }

    /** The platform keeps the model in its page cache; here the model stays in memory. */
    @Override
    public void updateCache() {
    }
}
