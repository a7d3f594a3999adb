// Stand-in for the platform's system parameter service: the bill type parameters that a run sets,
// read back by form, parameter form and bill type; app parameters by app and org, and bill
// parameters by form, likewise set by a run.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SystemParamServiceHelper {
    private static final Map<String, DynamicObject> BILL_TYPE_PARAMETERS = new HashMap<>();

    private SystemParamServiceHelper() {
    }

    /** Stand-in's own: sets the parameter (an entity of the parameter form) of a bill type of a form. */
    public static void setBillTypeParameter(String formId, String paramFormId, Long billTypeId, DynamicObject parameter) {
        BILL_TYPE_PARAMETERS.put(formId + "|" + paramFormId + "|" + billTypeId, parameter);
    }

    /** The parameter a run set for the bill type, or null. */
    public static DynamicObject getBillTypeParameter(String formId, String paramFormId, Long billTypeId) {
        return BILL_TYPE_PARAMETERS.get(formId + "|" + paramFormId + "|" + billTypeId);
    }

    private static final Map<String, Object> APP_PARAMETERS = new HashMap<>();
    private static final Map<String, Object> BILL_PARAMETERS = new HashMap<>();

    /** Stand-in's own: sets an app parameter of an org (null: of every org without its own value). */
    public static void setAppParameter(String appId, Long orgId, String paramKey, Object value) {
        APP_PARAMETERS.put(appId + "|" + orgId + "|" + paramKey, value);
    }

    /** The app parameter a run set for the org, else for every org, or null. */
    public static Object getAppParameter(String appId, Long orgId, String paramKey) {
        Object value = APP_PARAMETERS.get(appId + "|" + orgId + "|" + paramKey);
        return value != null ? value : APP_PARAMETERS.get(appId + "|null|" + paramKey);
    }

    /** Stand-in's own: sets a bill parameter of a form. */
    public static void setBillParameter(String formId, String paramKey, Object value) {
        BILL_PARAMETERS.put(formId + "|" + paramKey, value);
    }

    /** The bill parameter a run set for the form, or null. */
    public static Object getBillParameter(String formId, String paramKey) {
        return BILL_PARAMETERS.get(formId + "|" + paramKey);
    }

    /** Stand-in's own: forgets every parameter a run set. */
    public static void clearParameters() {
        BILL_TYPE_PARAMETERS.clear();
        APP_PARAMETERS.clear();
        BILL_PARAMETERS.clear();
    }
}
