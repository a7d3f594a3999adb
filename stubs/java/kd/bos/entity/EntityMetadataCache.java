// Stand-in for the platform's metadata cache. A form's entity type is read from the project's
// metadata, src/main/resources/metadata/<formId>.json:
//   {"caption": "...", "app": "sm", "bill": true,
//    "fields": {"billno": "text", "org": "basedata:bos_org", "qty": "decimal", ...},
//    "entries": {"billentry": {"fields": {...}, "entries": {...}}},
//    "plugins": [...], "listPlugins": [...], "importPlugins": [...]}
// Field kinds: text, decimal, integer, long, boolean, date, combo, object, basedata:<entity>, and
// basedata:<entity>:<type field> for base data whose entity the type field names when it is set.
// Entry rows have id and seq. An entry "<entry>_lk" (its value {}) is a link entry, LinkEntryType. An entity with no metadata gets an open type.
// The forms layer (kd.bos.mvc) also reads: "entity" (the data entity, default the form id),
// "defaults" (field: value for new data, in the header and in an entry; "today" is today's date,
// "currentorg" the request's current org), "mainOrg" (the bill's main org field, which new data
// takes from the request's current org), "defaultRows" (in an entry: the rows a new bill a user
// opens starts with), "keyField" (in an entry: the field without which saving drops a row),
// "controls" (key: kind), "operations" (key: type), "filterColumns" (a list's common filter columns).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.TimeServiceHelper;

public final class EntityMetadataCache {
    /**
     * The fields a bill starts afresh, in the header and in its rows: its id, bill number, status
     * and progress. A conversion does not map them by name and a copy does not keep them.
     */
    public static final Set<String> AFRESH_FIELDS = Set.of("id", "billno", "billstatus", "closestatus",
            "rowclosestatus", "rowterminatestatus", "associatedqty", "associatedbaseqty");
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> FORMS = new ConcurrentHashMap<>();
    private static final JSONObject NONE = new JSONObject();

    private EntityMetadataCache() {
    }

    /** The raw metadata of a form, or null when the project has none. */
    public static JSONObject getFormMeta(String formId) {
        JSONObject meta = FORMS.computeIfAbsent(formId, EntityMetadataCache::read);
        return meta == NONE ? null : meta;
    }

    private static JSONObject read(String formId) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + formId + ".json")) {
            if (in == null) {
                return NONE;
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read metadata of " + formId, e);
        }
    }

    /** The "defaults" of a form's (or entry's) metadata on new data: "today" and "currentorg" as of now, others as they are. */
    public static void applyDefaults(DynamicObject obj, JSONObject meta) {
        JSONObject defaults = meta == null ? null : meta.getJSONObject("defaults");
        if (defaults != null) {
            for (String key : defaults.keySet()) {
                Object value = defaults.get(key);
                obj.set(key, "today".equals(value) ? TimeServiceHelper.today()
                        : "currentorg".equals(value) ? (Object) RequestContext.get().getOrgId() : value);
            }
        }
    }

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, EntityMetadataCache::build);
    }

    private static MainEntityType build(String name) {
        JSONObject meta = getFormMeta(name);
        if (meta == null) {
            return new MainEntityType(name, true, null, name);
        }
        MainEntityType type = meta.getBooleanValue("bill")
                ? new BillEntityType(name, meta.getString("app"), meta.getString("caption"))
                : new MainEntityType(name, false, meta.getString("app"), meta.getString("caption"));
        fill(type, meta);
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject meta) {
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                String[] kind = fields.getString(key).split(":");
                DynamicProperty p = type.addProperty(new DynamicProperty(key, kind[0], kind.length > 1 ? kind[1] : null, null));
                if (kind.length > 2) {
                    p.setTypeField(kind[2]);
                }
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                if (key.endsWith("_lk")) {
                    type.addProperty(new DynamicProperty(key, "entry", null, new LinkEntryType(key)));
                    continue;
                }
                DynamicObjectType rowType = new DynamicObjectType(key, false);
                rowType.addProperty(new DynamicProperty("seq", "integer", null, null));
                fill(rowType, entries.getJSONObject(key));
                type.addProperty(new DynamicProperty(key, "entry", null, rowType));
            }
        }
    }
}
