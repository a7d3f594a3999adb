// Stand-in for the platform's conversion service: pushes source bills through a conversion rule of
// src/main/resources/metadata/botp/<ruleId>.json, saves the targets with the rule's save plug-ins,
// and writes back to the source bills when a target is saved, audited or unaudited.
//   {"id": "...", "source": "sm_salorder", "target": "sm_delivernotice",
//    "sourceEntry": "billentry", "targetEntry": "billentry", "groupBy": ["id"],
//    "fields": {"srcbillid": "id", "billentry.srcbillentryid": "billentry.id", "billno": null},
//    "entries": {"recplanentry": {"from": "recplanentry", "fields": {"srcbillrecentryid": "id"}}},
//    "plugins": [...], "savePlugins": [...], "writeBackPlugins": [...]}
// A target field takes the source field of the same name unless "fields" lists it (null: not
// mapped); id, billno and the status and progress fields (billstatus, closestatus, rowclosestatus,
// rowterminatestatus, associatedqty, associatedbaseqty) are not mapped by name, so a pushed bill
// starts with them as a new bill of its form does; the target form's "defaults" come first. One
// target bill is built for each group of source rows ("groupBy": source field keys, by default the
// bill id); each target entry row comes from one source entry row, records it in its link entry
// "<entry>_lk" and names the source form in its "srcbillentity" unless the rule maps that field.
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class ConvertServiceHelper {
    private static final String CONVERT_SOURCE = "ConvertSource";
    private static Map<String, JSONObject> rules;

    private ConvertServiceHelper() {
    }

    /** The rules, by id, read once from metadata/botp. */
    private static synchronized Map<String, JSONObject> getRules() {
        if (rules == null) {
            rules = new LinkedHashMap<>();
            URL dir = ConvertServiceHelper.class.getResource("/metadata/botp");
            if (dir != null) {
                try (Stream<Path> files = Files.list(Paths.get(dir.toURI()))) {
                    for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                        try (InputStream in = Files.newInputStream(file)) {
                            JSONObject rule = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            rules.put(rule.getString("id"), rule);
                        }
                    }
                } catch (IOException | URISyntaxException e) {
                    throw new IllegalStateException("Cannot read the conversion rules", e);
                }
            }
        }
        return rules;
    }

    public static JSONObject getRule(String ruleId) {
        JSONObject rule = getRules().get(ruleId);
        if (rule == null) {
            throw new IllegalArgumentException("No conversion rule " + ruleId);
        }
        return rule;
    }

    /** The id of the first rule from the source form to the target form, or null. */
    public static String findRuleId(String source, String target) {
        for (JSONObject rule : getRules().values()) {
            if (rule.getString("source").equals(source) && rule.getString("target").equals(target)) {
                return rule.getString("id");
            }
        }
        return null;
    }

    /** The id of the table of a form's entry, kept in a link row as "_stableid". */
    public static long tableId(String formId, String entryKey) {
        return Math.abs((long) (formId + "." + entryKey).hashCode());
    }

    /**
     * Pushes the stored source bills (only the entry rows listed, or all when srcEntryIds is null)
     * through the rule and returns the target bills, not saved.
     */
    public static List<DynamicObject> push(String ruleId, Collection<Long> srcBillIds, Collection<Long> srcEntryIds) {
        JSONObject rule = getRule(ruleId);
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(rule.getString("source"));
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(rule.getString("target"));
        String srcEntry = rule.getString("sourceEntry");
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String name : strings(rule.getJSONArray("plugins"))) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) create(name);
            plugin.setMainTypes(srcType, tgtType);
            plugins.add(plugin);
        }

        // the query: the header fields and the fields of the source entry, by field key
        Set<String> fields = new LinkedHashSet<>();
        DynamicObjectType entryType = srcType.findEntryType(srcEntry);
        for (IDataEntityProperty p : srcType.getProperties()) {
            if (!((DynamicProperty) p).isEntry()) {
                fields.add(p.getName());
            }
        }
        for (IDataEntityProperty p : entryType.getProperties()) {
            if (!((DynamicProperty) p).isEntry()) {
                fields.add("id".equals(p.getName()) || "seq".equals(p.getName()) ? srcEntry + "." + p.getName() : p.getName());
            }
        }
        AfterBuildQueryParemeterEventArgs queryArgs = new AfterBuildQueryParemeterEventArgs(fields);
        plugins.forEach(p -> p.afterBuildQueryParemeter(queryArgs));

        // the source rows: one flat row for each selected source entry row
        DynamicObjectType rowType = new DynamicObjectType(srcType.getName(), true);
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        for (String key : fields) {
            DynamicProperty src = sourceProperty(srcType, entryType, srcEntry, key);
            String kind = src == null ? "object" : src.isBasedata() ? "long" : src.getKind();
            fldProperties.put(key, rowType.addProperty(new DynamicProperty(key, kind, null, null)));
        }
        Map<Object, DynamicObject> srcBills = new HashMap<>();
        Map<Object, DynamicObject> srcEntryRows = new HashMap<>();
        List<DynamicObject> sourceRows = new ArrayList<>();
        for (Long billId : srcBillIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, srcType.getName(), null);
            if (bill == null) {
                continue;
            }
            srcBills.put(bill.getPkValue(), bill);
            for (DynamicObject entryRow : bill.getDynamicObjectCollection(srcEntry)) {
                if (srcEntryIds != null && !srcEntryIds.contains(entryRow.getLong("id"))) {
                    continue;
                }
                srcEntryRows.put(entryRow.getPkValue(), entryRow);
                DynamicObject row = new DynamicObject(rowType);
                for (String key : fields) {
                    Object value = sourceValue(bill, entryRow, entryType, srcEntry, key);
                    row.set(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                sourceRows.add(row);
            }
        }
        AfterGetSourceDataEventArgs dataArgs = new AfterGetSourceDataEventArgs(sourceRows, fldProperties);
        plugins.forEach(p -> p.afterGetSourceData(dataArgs));

        // the targets: one for each group of source rows
        Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();
        List<String> groupBy = rule.containsKey("groupBy") ? strings(rule.getJSONArray("groupBy")) : List.of("id");
        for (DynamicObject row : dataArgs.getSourceRows()) {
            List<Object> key = new ArrayList<>();
            for (String field : groupBy) {
                key.add(row.get(field));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        JSONObject map = rule.containsKey("fields") ? rule.getJSONObject("fields") : new JSONObject();
        String tgtEntry = rule.getString("targetEntry");
        long stableId = tableId(srcType.getName(), srcEntry);
        List<DynamicObject> targets = new ArrayList<>();
        JSONObject tgtMeta = EntityMetadataCache.getFormMeta(tgtType.getName());
        JSONObject entryMeta = tgtMeta == null || tgtMeta.getJSONObject("entries") == null ? null
                : tgtMeta.getJSONObject("entries").getJSONObject(tgtEntry);
        for (List<DynamicObject> rows : groups.values()) {
            DynamicObject target = new DynamicObject(tgtType);
            DynamicObject first = rows.get(0);
            EntityMetadataCache.applyDefaults(target, tgtMeta);
            mapFields(target, first, map, "");
            DynamicObjectCollection tgtRows = target.getDynamicObjectCollection(tgtEntry);
            for (DynamicObject row : rows) {
                DynamicObject tgtRow = tgtRows.addNew();
                EntityMetadataCache.applyDefaults(tgtRow, entryMeta);
                mapFields(tgtRow, row, map, tgtEntry + ".");
                if (tgtRow.containsProperty("srcbillentity") && !map.containsKey(tgtEntry + ".srcbillentity")) {
                    tgtRow.set("srcbillentity", srcType.getName());
                }
                if (tgtRow.containsProperty(tgtEntry + "_lk")) {
                    DynamicObject link = tgtRow.getDynamicObjectCollection(tgtEntry + "_lk").addNew();
                    link.set(tgtEntry + "_lk_sbillid", row.get("id"));
                    link.set(tgtEntry + "_lk_sid", row.get(srcEntry + ".id"));
                    link.set(tgtEntry + "_lk_stableid", stableId);
                }
                copyEntries(rule, tgtRow, srcEntryRows.get(row.get(srcEntry + ".id")));
            }
            copyEntries(rule, target, srcBills.get(first.get("id")));
            targets.add(target);
        }

        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.Parse(targets.toArray(new DynamicObject[0]), tgtType);
        ExtendedDataEntity[] bills = set.FindByEntityKey(tgtType.getName());
        int i = 0;
        for (List<DynamicObject> rows : groups.values()) {
            bills[i++].setValue(CONVERT_SOURCE, rows);
        }
        AfterConvertEventArgs convertArgs = new AfterConvertEventArgs(set, fldProperties);
        plugins.forEach(p -> p.afterConvert(convertArgs));
        List<DynamicObject> result = new ArrayList<>();
        for (ExtendedDataEntity bill : set.FindByEntityKey(tgtType.getName())) {
            result.add(bill.getDataEntity());
        }
        return result;
    }

    private static DynamicProperty sourceProperty(MainEntityType srcType, DynamicObjectType entryType, String srcEntry, String key) {
        if (key.startsWith(srcEntry + ".")) {
            return entryType.getProperty(key.substring(srcEntry.length() + 1));
        }
        DynamicProperty p = "id".equals(key) ? null : entryType.getProperty(key);
        return p != null ? p : srcType.getProperty(key);
    }

    /** The value of a field key: "<entry>.id"/"<entry>.seq" and the entry's fields from the entry row, others from the bill. */
    private static Object sourceValue(DynamicObject bill, DynamicObject entryRow, DynamicObjectType entryType, String srcEntry, String key) {
        if (key.startsWith(srcEntry + ".")) {
            return entryRow.get(key.substring(srcEntry.length() + 1));
        }
        String head = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
        DynamicObject owner = !"id".equals(head) && entryType.getProperty(head) != null ? entryRow : bill;
        return owner.containsProperty(head) ? owner.get(key) : null;
    }

    /** Sets each field of the target (a bill or an entry row) from the source row by the mapping. */
    private static void mapFields(DynamicObject target, DynamicObject row, JSONObject map, String prefix) {
        for (IDataEntityProperty p : target.getDataEntityType().getProperties()) {
            DynamicProperty tp = (DynamicProperty) p;
            String name = tp.getName();
            if (tp.isEntry() || "seq".equals(name)) {
                continue;
            }
            String key = map.containsKey(prefix + name) ? map.getString(prefix + name)
                    : EntityMetadataCache.AFRESH_FIELDS.contains(name) ? null : name;
            if (key != null && !key.isEmpty() && row.getDataEntityType().getProperty(key) != null) {
                target.set(name, row.get(key));
            }
        }
    }

    /** Copies the rule's further entries of a target (bill or entry row) from its source, row by row. */
    private static void copyEntries(JSONObject rule, DynamicObject target, DynamicObject source) {
        JSONObject entries = rule.getJSONObject("entries");
        if (entries == null || source == null) {
            return;
        }
        for (String key : entries.keySet()) {
            JSONObject entry = entries.getJSONObject(key);
            String from = entry.getString("from");
            if (!target.containsProperty(key) || !source.containsProperty(from)) {
                continue;
            }
            JSONObject map = entry.containsKey("fields") ? entry.getJSONObject("fields") : new JSONObject();
            DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
            for (DynamicObject srcRow : source.getDynamicObjectCollection(from)) {
                DynamicObject row = rows.addNew();
                for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                    String name = p.getName();
                    String srcName = map.containsKey(name) ? map.getString(name) : "id".equals(name) ? null : name;
                    if (!((DynamicProperty) p).isEntry() && srcName != null && srcRow.containsProperty(srcName)) {
                        row.set(name, srcRow.get(srcName));
                    }
                }
            }
        }
    }

    /** Saves converted targets: the rule's save plug-ins run first, then the write-back of "save". */
    public static List<DynamicObject> saveTargets(String ruleId, List<DynamicObject> targets) {
        BeforeSaveEventArgs args = new BeforeSaveEventArgs(targets);
        for (String name : strings(getRule(ruleId).getJSONArray("savePlugins"))) {
            ((ICtSavePlugIn) create(name)).beforeSave(args);
        }
        SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
        writeBack("save", targets.toArray(new DynamicObject[0]));
        return targets;
    }

    /**
     * Writes back to the source bills of these targets after the operation (save, audit, unaudit):
     * for each rule into the targets' form that has write-back plug-ins, the source bills that the
     * targets' link rows name are read, saved, and handed to the plug-ins.
     */
    public static void writeBack(String opKey, DynamicObject[] targets) {
        if (targets.length == 0) {
            return;
        }
        String target = targets[0].getDataEntityType().getName();
        for (JSONObject rule : getRules().values()) {
            JSONArray names = rule.getJSONArray("writeBackPlugins");
            if (!target.equals(rule.getString("target")) || names == null || names.isEmpty()) {
                continue;
            }
            long stableId = tableId(rule.getString("source"), rule.getString("sourceEntry"));
            Set<Object> srcBillIds = new LinkedHashSet<>();
            for (DynamicObject bill : targets) {
                collectLinks(bill, stableId, srcBillIds);
            }
            MainEntityType srcType = EntityMetadataCache.getDataEntityType(rule.getString("source"));
            List<DynamicObject> srcBills = new ArrayList<>();
            for (Object id : srcBillIds) {
                DynamicObject src = BusinessDataServiceHelper.loadSingle(id, srcType.getName(), null);
                if (src != null) {
                    srcBills.add(src);
                }
            }
            if (srcBills.isEmpty()) {
                continue;
            }
            List<AbstractWriteBackPlugIn> plugins = new ArrayList<>();
            for (String name : strings(names)) {
                AbstractWriteBackPlugIn plugin = (AbstractWriteBackPlugIn) create(name);
                plugin.setOpType(opKey);
                plugins.add(plugin);
            }
            BeforeReadSourceBillEventArgs readArgs = new BeforeReadSourceBillEventArgs(srcType);
            plugins.forEach(p -> p.beforeReadSourceBill(readArgs));
            SaveServiceHelper.save(srcBills.toArray(new DynamicObject[0]));
            AfterSaveSourceBillEventArgs savedArgs = new AfterSaveSourceBillEventArgs((BillEntityType) srcType,
                    srcBills.toArray(new DynamicObject[0]));
            plugins.forEach(p -> p.afterSaveSourceBill(savedArgs));
        }
    }

    private static void collectLinks(DynamicObject obj, long stableId, Set<Object> srcBillIds) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (!dp.isEntry()) {
                continue;
            }
            for (DynamicObject row : obj.getDynamicObjectCollection(dp.getName())) {
                if (dp.getItemType() instanceof LinkEntryType) {
                    if (row.getLong(dp.getName() + "_stableid") == stableId && row.getLong(dp.getName() + "_sbillid") != 0L) {
                        srcBillIds.add(row.getLong(dp.getName() + "_sbillid"));
                    }
                } else {
                    collectLinks(row, stableId, srcBillIds);
                }
            }
        }
    }

    private static List<String> strings(JSONArray array) {
        return array == null ? List.of() : array.toJavaList(String.class);
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plug-in " + className, e);
        }
    }
}
