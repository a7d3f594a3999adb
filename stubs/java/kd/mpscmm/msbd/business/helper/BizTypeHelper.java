// Stand-in for the maker's business type helper: the business types a bill type allows come from its
// bill type parameter ("defaultbiztype", and "biztypes", a list of bd_biztype), the line types a
// business type allows from its bd_biztype row ("defaultlinetype", and "linetypes", a list of
// bd_linetype). List elements may be entities, multi-select rows (fbasedataid) or ids.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class BizTypeHelper {

    private BizTypeHelper() {
    }

    /** The default business type of the bill type, or null. */
    public static Long getDefaultBizType(String formId, Long billTypeId, String paramFormId) {
        DynamicObject param = SystemParamServiceHelper.getBillTypeParameter(formId, paramFormId, billTypeId);
        return param == null ? null : id(param.get("defaultbiztype"));
    }

    /** The business types the bill type allows, the default first. */
    public static List<Long> getAllBizTypes(String entityId, Long billTypeId, String paramFormId) {
        DynamicObject param = SystemParamServiceHelper.getBillTypeParameter(entityId, paramFormId, billTypeId);
        return param == null ? new ArrayList<>() : ids(param, "defaultbiztype", "biztypes");
    }

    /** The default line type of the business type, or null. */
    public static Long getDefaultLineType(Long bizTypeId) {
        DynamicObject bizType = bizTypeId == null ? null : BusinessDataServiceHelper.loadSingle(bizTypeId, "bd_biztype", null);
        return bizType == null ? null : id(bizType.get("defaultlinetype"));
    }

    /** The line types the business type allows, the default first. */
    public static List<Long> getAllLineTypes(Long bizTypeId) {
        DynamicObject bizType = bizTypeId == null ? null : BusinessDataServiceHelper.loadSingle(bizTypeId, "bd_biztype", null);
        return bizType == null ? new ArrayList<>() : ids(bizType, "defaultlinetype", "linetypes");
    }

    private static List<Long> ids(DynamicObject obj, String defaultKey, String listKey) {
        List<Long> ids = new ArrayList<>();
        Long def = id(obj.get(defaultKey));
        if (def != null) {
            ids.add(def);
        }
        Object list = obj.get(listKey);
        if (list instanceof Collection) {
            for (Object item : (Collection<?>) list) {
                Long id = id(item);
                if (id != null && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    private static Long id(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Object ref = obj.containsProperty("fbasedataid") ? obj.get("fbasedataid") : null;
            value = ref != null ? ref : obj.getPkValue();
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
        }
        return value instanceof Number && ((Number) value).longValue() != 0L ? ((Number) value).longValue() : null;
    }
}
