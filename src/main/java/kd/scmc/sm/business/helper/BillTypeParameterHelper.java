package kd.scmc.sm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 单据类型参数: reads the parameters that a bill type of a sales form carries (form sm_billtypeparam).
 */
public class BillTypeParameterHelper {

    /** The parameter form of the sales bills' bill types. */
    private static final String BILLTYPE_PARAM_FORM = "sm_billtypeparam";

    private BillTypeParameterHelper() {
    }

    /**
     * The bill type parameter of the form's bill type, or null when the bill type has none.
     */
    public static DynamicObject getBillTypeParameter(String formId, Long billTypeId) {
        if (formId == null || billTypeId == null) {
            return null;
        }
        return SystemParamServiceHelper.getBillTypeParameter(formId, BILLTYPE_PARAM_FORM, billTypeId);
    }
}
